/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32;

public class Point extends com.jniwrapper.Parameter
{
    private long x;
    private long y;

    public Point() {}

    public Point(long x, long y) { this.x = x; this.y = y; }

    public long getX() { return x; }

    public long getY() { return y; }

    public void setX(long x) { this.x = x; }

    public void setY(long y) { this.y = y; }
}
