/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32;

public class Rect extends com.jniwrapper.Parameter
{
    private int left, top, right, bottom;

    public Rect() {}

    public Rect(int left, int top, int right, int bottom) { this.left = left; this.top = top; this.right = right; this.bottom = bottom; }

    public int getLeft() { return left; }

    public int getTop() { return top; }

    public int getRight() { return right; }

    public int getBottom() { return bottom; }
}
