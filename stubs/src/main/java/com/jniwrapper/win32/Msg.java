/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32;

import com.jniwrapper.Int32;
import com.jniwrapper.UInt32;

public class Msg extends com.jniwrapper.Parameter
{
    private final Int32 wnd = new Int32();
    private final UInt32 message = new UInt32();
    /**
     * Win32 wParam and lParam are pointer-sized; these hold just 32 bits.
     */
    private final Int32 wParam = new Int32();
    private final Int32 lParam = new Int32();
    private final UInt32 time = new UInt32();
    private final Point point = new Point();

    public Int32 getWnd() { return wnd; }

    public UInt32 getMessage() { return message; }

    public Int32 getWParam() { return wParam; }

    public Int32 getLParam() { return lParam; }

    public UInt32 getTime() { return time; }

    public Point getPoint() { return point; }
}
