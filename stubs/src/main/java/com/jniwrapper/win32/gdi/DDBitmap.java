/* Stand-in for Windows GDI, written for running without Windows: bitmaps are BufferedImages. */
package com.jniwrapper.win32.gdi;

import java.awt.image.BufferedImage;

/** A device-dependent bitmap of the given size. */
public class DDBitmap extends Bitmap
{
    public DDBitmap(int width, int height) { super(new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB)); }
}
