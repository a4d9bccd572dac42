/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.util;

public class EnumItem implements java.io.Serializable
{
    private final int value;

    protected EnumItem(int value) { this.value = value; }

    public int getValue() { return value; }

    public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((EnumItem)o).value == value; }

    public int hashCode() { return value; }
}
