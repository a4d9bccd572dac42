/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com.types;

public class CLSID extends GUID
{
    public CLSID() {}

    public CLSID(String text) { super(text); }

    public CLSID(GUID guid) { super(guid); }
}
