/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com.types;

public class IID extends GUID
{
    public IID() {}

    public IID(String text) { super(text); }

    public static IID create(String text) { return new IID(text); }
}
