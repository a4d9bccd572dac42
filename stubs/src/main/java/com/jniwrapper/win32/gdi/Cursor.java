/* Stand-in for Windows GDI, written for running without Windows: bitmaps are BufferedImages. */
package com.jniwrapper.win32.gdi;

import com.jniwrapper.win32.Point;

import java.awt.MouseInfo;
import java.awt.PointerInfo;

public class Cursor
{
    public static Point getCursorPosition()
    {
        PointerInfo info = MouseInfo.getPointerInfo();
        java.awt.Point p = info == null ? new java.awt.Point() : info.getLocation();
        return new Point(p.x, p.y);
    }
}
