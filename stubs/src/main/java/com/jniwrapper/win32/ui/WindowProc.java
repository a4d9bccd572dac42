/* Stand-in for Windows (Win32 API), written for running without Windows. */
package com.jniwrapper.win32.ui;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A window procedure put in place of a window's own, calling its listeners. */
public class WindowProc
{
    private static final Map<Long, WindowProc> INSTALLED = new ConcurrentHashMap<>();
    private final Wnd wnd;
    private final List<WindowMessageListenerEx> listeners = new CopyOnWriteArrayList<>();

    public WindowProc(Wnd wnd) { this.wnd = wnd; }

    static WindowProc of(long handle) { return INSTALLED.get(handle); }

    public void addMessageListener(WindowMessageListenerEx listener) { listeners.add(listener); }

    public void removeMessageListener(WindowMessageListenerEx listener) { listeners.remove(listener); }

    public void substitute() { INSTALLED.put(wnd.getValue(), this); }

    public void restoreNative() { INSTALLED.remove(wnd.getValue(), this); }

    public void dispose() { listeners.clear(); }

    /**
     * No original window procedure runs between the two passes; a before-listener that answers
     * false to isCallWindowProc ends dispatch, which skips the after pass.
     */
    void dispatch(WindowMessage msg)
    {
        for (WindowMessageListenerEx listener : listeners)
            if (listener.canHandle(msg, true))
            {
                listener.handle(msg);
                if (!listener.isCallWindowProc(msg))
                    return;
            }
        for (WindowMessageListenerEx listener : listeners)
            if (listener.canHandle(msg, false))
                listener.handle(msg);
    }
}
