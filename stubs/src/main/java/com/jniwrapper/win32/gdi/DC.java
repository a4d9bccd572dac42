/* Stand-in for Windows GDI, written for running without Windows: bitmaps are BufferedImages. */
package com.jniwrapper.win32.gdi;

import com.jniwrapper.util.EnumItem;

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

    /** Called once pixels() has been drawn into. */
    protected void flush() {}

    public static void bitBlt(DC dest, int x, int y, int width, int height, DC src, int srcX, int srcY, RasterOperation op)
    {
        BufferedImage from = src.pixels();
        BufferedImage to = dest.pixels();
        for (int j = 0; j < height; j++)
            for (int i = 0; i < width; i++)
                if (srcX + i < from.getWidth() && srcY + j < from.getHeight() && x + i < to.getWidth() && y + j < to.getHeight())
                    to.setRGB(x + i, y + j, from.getRGB(srcX + i, srcY + j));
        dest.flush();
    }

    public static class RasterOperation extends EnumItem
    {
        public static final RasterOperation SRCCOPY = new RasterOperation(0x00CC0020);

        private RasterOperation(int value) { super(value); }
    }
}
