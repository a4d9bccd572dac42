/* Stand-in for Windows OLE, written for running without Windows. */
package com.jniwrapper.win32.ole.impl;

import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.ole.IOleInPlaceObject;

public class IOleInPlaceObjectImpl extends IUnknownImpl implements IOleInPlaceObject
{
    public IOleInPlaceObjectImpl(IUnknown object) { super(object); }

    public void inPlaceDeactivate() { invoke("inPlaceDeactivate"); }

    /**
     * DocumentServer's uiDeactivate is empty, so this call changes nothing there.
     */
    public void uiDeactivate() { invoke("uiDeactivate"); }
}
