/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper;

public class DoubleFloat extends Parameter
{
    private double value;

    public DoubleFloat() {}

    public DoubleFloat(double value) { this.value = value; }

    public double getValue() { return value; }

    public void assignFrom(Parameter other) { value = ((DoubleFloat)other).value; }

    public String toString() { return String.valueOf(value); }
}
