/* Stand-in for Windows OLE, written for running without Windows. */
package com.jniwrapper.win32.ole;

import com.jniwrapper.win32.com.IUnknown;

/** An embeddable object. */
public interface IOleObject extends IUnknown
{
    boolean isNull();
}
