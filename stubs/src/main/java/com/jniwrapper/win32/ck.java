/* Stand-in for Windows (Win32 API), written for running without Windows. */
package com.jniwrapper.win32;

import java.awt.Component;
import java.awt.event.KeyEvent;

/** Turns a keyboard message (WM_KEYDOWN, WM_KEYUP, WM_CHAR) into an AWT key event. */
public class ck
{
    public static KeyEvent a(Component source, Msg msg)
    {
        int message = (int)msg.getMessage().getValue();
        int key = (int)msg.getWParam().getValue();
        long when = msg.getTime().getValue();
        if (message == 258 || message == 262)
            return new KeyEvent(source, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, (char)key);
        int id = (message == 257 || message == 261) ? KeyEvent.KEY_RELEASED : KeyEvent.KEY_PRESSED;
        return new KeyEvent(source, id, when, 0, key, KeyEvent.CHAR_UNDEFINED);
    }
}
