/* Stand-in for Windows OLE, written for running without Windows. */
package com.jniwrapper.win32.ole;

import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.ole.impl.IOleInPlaceActiveObjectImpl;
import com.jniwrapper.win32.ui.Wnd;

/** The container's side of an embedded object: its window, told of in-place and UI activation, asked to save the object. */
public interface IOleClientSite extends IUnknown
{
    Wnd getWindow();

    void onInPlaceActivate(IOleInPlaceObject inPlaceObject);

    void onUIActivate(IOleInPlaceActiveObjectImpl activeObject);

    void onInPlaceDeactivate();

    void saveObject();
}
