/* Stand-in for Windows OLE, written for running without Windows. */
package com.jniwrapper.win32.ole.impl;

import com.jniwrapper.win32.com.impl.IUnknownImpl;

/** An in-place site pointer; a new one is empty. */
public class IOleInPlaceSiteImpl extends IUnknownImpl
{
}
