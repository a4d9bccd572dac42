/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32;

public class HResult extends com.jniwrapper.Parameter
{
    private int value;

    public HResult() {}

    public HResult(int value) { this.value = value; }

    public int getValue() { return value; }
}
