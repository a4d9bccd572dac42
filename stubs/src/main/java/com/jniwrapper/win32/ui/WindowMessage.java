/* Stand-in for Windows (Win32 API), written for running without Windows. */
package com.jniwrapper.win32.ui;

import com.jniwrapper.win32.Msg;

/** A message as a window procedure sees it. */
public class WindowMessage
{
    private final Msg msg;

    public WindowMessage(Msg msg) { this.msg = msg; }

    public int getMsg() { return (int)msg.getMessage().getValue(); }

    public long getWParam() { return msg.getWParam().getValue(); }
}
