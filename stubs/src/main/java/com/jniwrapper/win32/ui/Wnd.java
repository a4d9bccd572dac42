/* Stand-in for Windows (Win32 API), written for running without Windows. */
package com.jniwrapper.win32.ui;

import com.jniwrapper.Parameter;
import com.jniwrapper.util.EnumItem;
import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.system.Kernel32;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A window handle. Handles index a table of windows: an AWT component where there is one, else a
 * plain record of parent, style, class name, owner thread, visibility and bounds.
 */
public class Wnd extends Parameter
{
    private static final Map<Long, Record> WINDOWS = new ConcurrentHashMap<>();
    private static final Map<Component, Long> HANDLES = new IdentityHashMap<>();
    private static long next = 0x10000;
    private long value;

    static class Record
    {
        Component component;
        long parent;
        boolean parentSet;
        long style = 0x10000000L;
        String className;
        /**
         * This is the thread that first wraps the component in a Wnd, not the creating thread that
         * Win32 reports; postMessage queues to this thread.
         */
        int threadId = Kernel32.getCurrentThreadId();
        Rectangle bounds = new Rectangle();
    }

    public Wnd() {}

    public Wnd(long handle) { value = handle; }

    public Wnd(Component component)
    {
        synchronized (HANDLES)
        {
            Long handle = HANDLES.get(component);
            if (handle == null)
            {
                Record record = new Record();
                record.component = component;
                record.className = "SunAwt" + component.getClass().getSimpleName();
                if (!(component instanceof Window))
                    record.style |= 0x40000000L;
                handle = create(record);
                HANDLES.put(component, handle);
            }
            value = handle;
        }
    }

    private static synchronized long create(Record record)
    {
        long handle = next;
        next += 4;
        WINDOWS.put(handle, record);
        return handle;
    }

    private Record record() { return WINDOWS.get(value); }

    public long getValue() { return value; }

    public boolean isNull() { return value == 0; }

    public boolean isWindow() { return record() != null; }

    public Component getComponent()
    {
        Record r = record();
        return r == null ? null : r.component;
    }

    public Wnd getParent()
    {
        Record r = record();
        if (r == null)
            return new Wnd();
        if (r.parentSet || r.component == null)
            return new Wnd(r.parent);
        Component parent = r.component instanceof Window ? null : r.component.getParent();
        return parent == null ? new Wnd() : new Wnd(parent);
    }

    public void setParent(Wnd parent)
    {
        Record r = record();
        if (r != null)
        {
            r.parent = parent.getValue();
            r.parentSet = true;
        }
    }

    public String getWindowClassName()
    {
        Record r = record();
        return r == null ? "" : r.className;
    }

    public long getWindowStyle()
    {
        Record r = record();
        return r == null ? 0 : r.style;
    }

    public void setWindowStyle(long style)
    {
        Record r = record();
        if (r != null)
            r.style = style;
    }

    public int getThreadId()
    {
        Record r = record();
        return r == null ? 0 : r.threadId;
    }

    public Size getSize()
    {
        Rectangle b = getBounds();
        return new Size(b.width, b.height);
    }

    public Rectangle getBounds()
    {
        Record r = record();
        if (r == null)
            return new Rectangle();
        return r.component == null ? new Rectangle(r.bounds) : r.component.getBounds();
    }

    /** SetWindowPos: bounds relative to the parent; a reparented AWT window follows its parent on screen. */
    public void setPosition(Wnd insertAfter, int x, int y, int width, int height, long flags)
    {
        // Unlike SetWindowPos, insertAfter and flags are ignored, so z-order and any flag that
        // keeps size or position have no effect.
        Record r = record();
        if (r == null)
            return;
        r.bounds = new Rectangle(x, y, width, height);
        if (r.component instanceof Window && r.parentSet)
        {
            Component parent = new Wnd(r.parent).getComponent();
            Point origin = parent != null && parent.isShowing() ? parent.getLocationOnScreen() : new Point();
            r.component.setBounds(origin.x + x, origin.y + y, width, height);
        }
        else if (r.component != null)
        {
            r.component.setBounds(x, y, width, height);
        }
    }

    public void setVisible(boolean visible)
    {
        Record r = record();
        // A window with no AWT component keeps no visibility, so showing or hiding it has no
        // effect.
        if (r != null && r.component != null)
            r.component.setVisible(visible);
    }

    public void show(ShowWindowCommand command) { setVisible(!command.equals(ShowWindowCommand.HIDE)); }

    /** Queues the message to the thread that owns the window. */
    public void postMessage(int message, int wParam, int lParam)
    {
        Msg msg = new Msg();
        msg.getWnd().setValue(value);
        msg.getMessage().setValue(message);
        msg.getWParam().setValue(wParam);
        msg.getLParam().setValue(lParam);
        msg.getTime().setValue(System.currentTimeMillis());
        User32.postThreadMessage(getThreadId(), msg);
    }

    /** The deepest showing AWT component under a screen point. */
    public static Wnd getWindowFromPoint(int x, int y)
    {
        // Windows are tried in Window.getWindows order, not z-order, so the first one that
        // contains the point wins, whereas WindowFromPoint takes the topmost; only AWT windows are
        // found.
        for (Window window : Window.getWindows())
        {
            if (!window.isShowing())
                continue;
            Point origin = window.getLocationOnScreen();
            if (!new Rectangle(origin, window.getSize()).contains(x, y))
                continue;
            Component c = window.findComponentAt(x - origin.x, y - origin.y);
            return new Wnd(c == null ? window : c);
        }
        return new Wnd();
    }

    public boolean equals(Object o) { return o instanceof Wnd && ((Wnd)o).value == value; }

    public int hashCode() { return (int)value; }

    public void assignFrom(Parameter other) { value = ((Wnd)other).value; }

    public static class ShowWindowCommand extends EnumItem
    {
        public static final ShowWindowCommand HIDE = new ShowWindowCommand(0);
        public static final ShowWindowCommand SHOW = new ShowWindowCommand(5);

        private ShowWindowCommand(int value) { super(value); }
    }
}
