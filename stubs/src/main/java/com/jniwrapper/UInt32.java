/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper;

public class UInt32 extends Parameter
{
    private long value;

    public UInt32() {}

    public UInt32(long value) { setValue(value); }

    public long getValue() { return value; }

    /**
     * Stores any long unchanged, so setValue(-1) keeps -1, where a native unsigned 32-bit value
     * would hold 4294967295.
     */
    public void setValue(long value) { this.value = (long)(long)value; }

    public void assignFrom(Parameter other) { value = ((UInt32)other).value; }

    public boolean equals(Object o) { return o instanceof UInt32 && ((UInt32)o).value == value; }

    public int hashCode() { return (int)value; }

    public String toString() { return String.valueOf(value); }
}
