/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32;

public class Size extends com.jniwrapper.Parameter
{
    private int cx, cy;

    public Size() {}

    public Size(int cx, int cy) { this.cx = cx; this.cy = cy; }

    public int getCx() { return cx; }

    public int getCy() { return cy; }

    public void assignFrom(com.jniwrapper.Parameter other) { cx = ((Size)other).cx; cy = ((Size)other).cy; }
}
