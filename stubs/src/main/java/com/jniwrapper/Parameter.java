/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper;

public abstract class Parameter implements java.io.Serializable
{
    /** Copies the value of another parameter of the same type into this one (used for out-arguments). */
    public void assignFrom(Parameter other)
    {
        throw new UnsupportedOperationException(getClass().getName());
    }
}
