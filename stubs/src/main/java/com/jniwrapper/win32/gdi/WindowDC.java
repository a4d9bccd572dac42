/* Stand-in for Windows GDI, written for running without Windows: bitmaps are BufferedImages. */
package com.jniwrapper.win32.gdi;

import com.jniwrapper.win32.ui.Wnd;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * The device context of a window: stands for the pixels that the window shows. As on a screen,
 * what is drawn on the window stays there until something draws over it, and the windows inside it
 * (the components in it) show over that.
 */
public class WindowDC extends DC
{
    private static final Map<Component, BufferedImage> SHOWN = new WeakHashMap<>();
    private final Component component;

    private WindowDC(Component component) { this.component = component; }

    public static WindowDC getWindowDC(Wnd wnd) { return new WindowDC(wnd.getComponent()); }

    /** The window's pixels, at its current size, with the components in it drawn over a copy of them. */
    protected BufferedImage pixels()
    {
        synchronized (SHOWN)
        {
            BufferedImage drawn = shown();
            BufferedImage shown = new BufferedImage(drawn.getWidth(), drawn.getHeight(), BufferedImage.TYPE_INT_RGB);
            shown.setData(drawn.getRaster());
            Container content = component instanceof RootPaneContainer ? ((RootPaneContainer)component).getContentPane() : (Container)component;
            for (Component child : content.getComponents())
            {
                if (!child.isVisible())
                    continue;
                Point at = SwingUtilities.convertPoint(content, child.getLocation(), component);
                Graphics2D g = shown.createGraphics();
                g.translate(at.x, at.y);
                child.printAll(g);
                g.dispose();
            }
            return shown;
        }
    }

    private BufferedImage shown()
    {
        BufferedImage shown = SHOWN.get(component);
        int width = Math.max(component.getWidth(), 1);
        int height = Math.max(component.getHeight(), 1);
        if (shown == null || shown.getWidth() != width || shown.getHeight() != height)
        {
            BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = resized.createGraphics();
            g.setColor(component.getBackground());
            g.fillRect(0, 0, width, height);
            g.drawImage(shown, 0, 0, null);
            g.dispose();
            SHOWN.put(component, shown = resized);
        }
        return shown;
    }

    protected void draw(BufferedImage image, int x, int y)
    {
        synchronized (SHOWN)
        {
            Graphics2D g = shown().createGraphics();
            g.drawImage(image, x, y, null);
            g.dispose();
        }
        Graphics g = component.getGraphics();
        if (g != null)
        {
            g.drawImage(image, x, y, null);
            g.dispose();
        }
    }

    public void release() {}
}
