/* Stand-in for Windows (Win32 API), written for running without Windows. */
package com.jniwrapper.win32.ui;

/** Sees a window's messages before and after its own procedure. */
public interface WindowMessageListenerEx
{
    boolean canHandle(WindowMessage msg, boolean before);

    int handle(WindowMessage msg);

    boolean isCallWindowProc(WindowMessage msg);
}
