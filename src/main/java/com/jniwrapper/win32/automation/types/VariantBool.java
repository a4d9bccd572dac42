/*
 * Stores a boolean as a call parameter, false unless a value is given. assignFrom copies the flag
 * from another VariantBool and throws ClassCastException for any other parameter type.
 */
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Parameter;

/**
 * An automation boolean.
 */
public class VariantBool extends Parameter
{
    private boolean value;

    public VariantBool()
    {
    }

    public VariantBool(boolean value)
    {
        this.value = value;
    }

    public boolean getBooleanValue()
    {
        return value;
    }

    public void assignFrom(Parameter other)
    {
        value = ((VariantBool)other).value;
    }
}
