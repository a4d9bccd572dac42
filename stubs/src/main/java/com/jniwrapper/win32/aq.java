/* Stand-in for Windows (Win32 API), written for running without Windows. */
package com.jniwrapper.win32;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A global mouse hook, built on AWT's event listener: tells its listeners of each mouse press. */
public class aq implements AWTEventListener
{
    private static final aq INSTANCE = new aq();
    private final List<MouseHookListener> listeners = new CopyOnWriteArrayList<>();
    private boolean installed;

    public static aq c() { return INSTANCE; }

    public void a(MouseHookListener listener) { listeners.add(listener); }

    public void b(MouseHookListener listener) { listeners.remove(listener); }

    public synchronized boolean a() { return installed; }

    public synchronized void b()
    {
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);
        installed = true;
    }

    /**
     * Only presses in this JVM's AWT windows reach this, unlike a Windows low-level mouse hook,
     * which sees input to every application.
     */
    public void eventDispatched(AWTEvent event)
    {
        if (event.getID() != java.awt.event.MouseEvent.MOUSE_PRESSED)
            return;
        java.awt.Point p = ((java.awt.event.MouseEvent)event).getLocationOnScreen();
        MouseEvent mouseEvent = new MouseEvent(new Point(p.x, p.y));
        for (MouseHookListener listener : listeners)
            listener.mousePressed(mouseEvent);
    }

    public interface MouseHookListener
    {
        void mousePressed(MouseEvent mouseEvent);
    }

    public static class MouseEvent
    {
        private final Point pt;

        public MouseEvent(Point pt) { this.pt = pt; }

        public Point getPt() { return pt; }
    }
}
