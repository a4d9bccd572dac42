/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper;

public class Int32 extends Parameter
{
    private long value;

    public Int32() {}

    public Int32(int value) { setValue(value); }

    public long getValue() { return value; }

    public void setValue(long value) { this.value = (long)(int)value; }

    public void assignFrom(Parameter other) { value = ((Int32)other).value; }

    public boolean equals(Object o) { return o instanceof Int32 && ((Int32)o).value == value; }

    public int hashCode() { return (int)value; }

    public String toString() { return String.valueOf(value); }
}
