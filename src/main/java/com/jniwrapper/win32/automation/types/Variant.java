/*
 * Pairs a parameter value with a variant type code. A Variant is built from a Java object, from a
 * SafeArray, or as the marker for an omitted argument. The Object constructor picks the code and
 * the wrapper class from the runtime type. assignFrom copies both fields from another Variant and
 * shares its value object.
 */
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.DoubleFloat;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.UInt32;

/**
 * An automation value with its variant type.
 */
public class Variant extends Parameter
{
    private static final int VT_ARRAY = 0x2000;
    private int vt;
    private Parameter value;

    public Variant()
    {
    }

    public Variant(SafeArray array)
    {
        // The array flag is combined with the element code, so a byte SafeArray (code 17) gives
        // 0x2000 | 17 = 0x2011.
        vt = VT_ARRAY | array.getElementVt();
        value = array;
    }

    public Variant(String value)
    {
        // The cast to Object sends the string to the general constructor, which gives code 8 and a
        // BStr.
        this((Object)value);
    }

    /** Strings become BStr, numbers UInt32 or DoubleFloat, booleans VariantBool. */
    public Variant(Object value)
    {
        if (value instanceof String)
        {
            vt = 8;
            this.value = new BStr((String)value);
        }
        else if (value instanceof Double || value instanceof Float)
        {
            vt = 5;
            this.value = new DoubleFloat(((Number)value).doubleValue());
        }
        else if (value instanceof Number)
        {
            vt = 19;
            this.value = new UInt32(((Number)value).longValue());
        }
        else if (value instanceof Boolean)
        {
            vt = 11;
            this.value = new VariantBool(((Boolean)value).booleanValue());
        }
        else if (value != null)
        {
            throw new IllegalArgumentException("Unsupported variant value: " + value.getClass().getName());
        }
    }

    /** A parameter left out of a call (VT_ERROR, DISP_E_PARAMNOTFOUND). */
    public static Variant createUnspecifiedParameter()
    {
        Variant result = new Variant();
        result.vt = 10;
        result.value = new Int32(0x80020004);
        return result;
    }

    public UInt32 getVt()
    {
        return new UInt32(vt);
    }

    public Parameter getValue()
    {
        return value;
    }

    public SafeArray getSafeArray()
    {
        // Throws ClassCastException unless the value is a SafeArray, for example for a string
        // variant.
        return (SafeArray)value;
    }

    public void assignFrom(Parameter other)
    {
        vt = ((Variant)other).vt;
        value = ((Variant)other).value;
    }
}
