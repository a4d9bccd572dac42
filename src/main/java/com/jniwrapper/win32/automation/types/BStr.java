/*
 * Holds a Java string as a call parameter. The no-argument form leaves the string null, which
 * toString renders as "null" through String.valueOf.
 */
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Parameter;

/**
 * An automation string.
 */
public class BStr extends Parameter
{
    private String value;

    public BStr()
    {
    }

    public BStr(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public void assignFrom(Parameter other)
    {
        // The cast means that assigning from any parameter other than a BStr throws
        // ClassCastException.
        value = ((BStr)other).value;
    }

    public String toString()
    {
        return String.valueOf(value);
    }
}
