/* Stand-in for Windows GDI, written for running without Windows: bitmaps are BufferedImages. */
package com.jniwrapper.win32.gdi;

import com.jniwrapper.util.EnumItem;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** A device context drawing into its selected bitmap. */
public class DC
{
    private Bitmap selected = new Bitmap(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));

    public static DC createCompatibleDC(DC dc) { return new DC(); }

    public static void deleteDC(DC dc) { dc.selected = null; }

    public Bitmap selectObject(Bitmap bitmap)
    {
        Bitmap previous = selected;
        selected = bitmap;
        return previous;
    }

    /** The pixels that this context shows. */
    protected BufferedImage pixels() { return selected.image; }

    /** Draws the image at x, y on what this context shows. */
    protected void draw(BufferedImage image, int x, int y)
    {
        Graphics2D g = selected.image.createGraphics();
        g.drawImage(image, x, y, null);
        g.dispose();
    }

    public static void bitBlt(DC dest, int x, int y, int width, int height, DC src, int srcX, int srcY, RasterOperation op)
    {
        BufferedImage from = src.pixels();
        width = Math.min(width, from.getWidth() - srcX);
        height = Math.min(height, from.getHeight() - srcY);
        if (width > 0 && height > 0)
            dest.draw(from.getSubimage(srcX, srcY, width, height), x, y);
    }

    public static class RasterOperation extends EnumItem
    {
        public static final RasterOperation SRCCOPY = new RasterOperation(0x00CC0020);

        private RasterOperation(int value) { super(value); }
    }
}
