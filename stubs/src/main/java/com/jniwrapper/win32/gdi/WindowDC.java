/* Stand-in for Windows GDI, written for running without Windows: bitmaps are BufferedImages. */
package com.jniwrapper.win32.gdi;

import com.jniwrapper.win32.ui.Wnd;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** The device context of a window: reads the AWT component's pixels and draws onto it. */
public class WindowDC extends DC
{
    private final Component component;
    private BufferedImage pixels;

    private WindowDC(Component component) { this.component = component; }

    public static WindowDC getWindowDC(Wnd wnd) { return new WindowDC(wnd.getComponent()); }

    protected BufferedImage pixels()
    {
        if (pixels == null)
        {
            pixels = new BufferedImage(Math.max(component.getWidth(), 1), Math.max(component.getHeight(), 1), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = pixels.createGraphics();
            component.printAll(g);
            g.dispose();
        }
        return pixels;
    }

    protected void flush()
    {
        Graphics g = component.getGraphics();
        if (g != null)
        {
            g.drawImage(pixels, 0, 0, null);
            g.dispose();
        }
    }

    public void release() { pixels = null; }
}
