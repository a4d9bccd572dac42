/* Stand-in for Windows OLE, written for running without Windows. */
package com.jniwrapper.win32.ole;

import com.jniwrapper.win32.com.IUnknown;

/** An object active in place in its container's window. */
public interface IOleInPlaceObject extends IUnknown
{
    void inPlaceDeactivate();
}
