/* Stand-in for Windows OLE, written for running without Windows. */
package com.jniwrapper.win32.ole.impl;

import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;

public class IOleInPlaceActiveObjectImpl extends IUnknownImpl
{
    public IOleInPlaceActiveObjectImpl(IUnknown object) { super(object); }

    /** S_OK when the object used the key message, S_FALSE when not. */
    public HResult translateAccelerator(Msg msg) { return (HResult)invoke("translateAccelerator", msg); }

    public void onDocWindowActivate(VariantBool activate) { invoke("onDocWindowActivate", activate); }
}
