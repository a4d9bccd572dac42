/* Stand-in for Windows GDI, written for running without Windows: bitmaps are BufferedImages. */
package com.jniwrapper.win32.gdi;

import java.awt.image.BufferedImage;

public class Bitmap
{
    BufferedImage image;

    public Bitmap(BufferedImage image) { this.image = image; }

    public BufferedImage getImage() { return image; }

    public boolean isNull() { return image == null; }

    public void deleteObject() { image = null; }
}
