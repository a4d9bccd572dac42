/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com.types;

public class ClsCtx extends com.jniwrapper.util.EnumItem
{
    public static final ClsCtx INPROC_SERVER = new ClsCtx(1);
    public static final ClsCtx LOCAL_SERVER = new ClsCtx(4);

    private ClsCtx(int value) { super(value); }
}
