/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com.types;

import java.util.UUID;

public class GUID extends com.jniwrapper.Parameter
{
    private UUID value;

    public GUID() { value = new UUID(0, 0); }

    public GUID(String text) { value = UUID.fromString(text.replace("{", "").replace("}", "")); }

    public GUID(GUID other) { value = other.value; }

    public void assignFrom(com.jniwrapper.Parameter other) { value = ((GUID)other).value; }

    public boolean equals(Object o) { return o instanceof GUID && ((GUID)o).value.equals(value); }

    public int hashCode() { return value.hashCode(); }

    public String toString() { return "{" + value.toString().toUpperCase() + "}"; }
}
