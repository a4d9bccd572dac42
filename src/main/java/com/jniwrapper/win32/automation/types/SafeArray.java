/*
 * Holds one of two stores, never both: an array of parameter slots, or a private copy of a byte
 * array. It also records the element type code that Variant ORs into its array flag. getCount
 * reads whichever store is present.
 */
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.DoubleFloat;
import com.jniwrapper.Parameter;

/**
 * A one-dimensional automation array of parameters of one type, or of bytes.
 */
public class SafeArray extends Parameter
{
    private Parameter[] items;
    private byte[] bytes;
    private final int vt;

    public SafeArray(int count, Class elementType)
    {
        items = new Parameter[count];
        // Any element class other than BStr, Variant or DoubleFloat falls back to code 3. The
        // array starts with every slot null.
        vt = elementType == BStr.class ? 8 : elementType == Variant.class ? 12 : elementType == DoubleFloat.class ? 5 : 3;
    }

    public SafeArray(byte[] data)
    {
        // A null array becomes empty, so getCount reports 0 instead of failing. items stays null
        // here, so get and set throw on a byte array.
        bytes = data == null ? new byte[0] : (byte[])data.clone();
        vt = 17;
    }

    /** The variant type of the elements. */
    public int getElementVt()
    {
        return vt;
    }

    public int getCount()
    {
        return bytes != null ? bytes.length : items.length;
    }

    public Parameter get(int index)
    {
        return items[index];
    }

    public void set(int index, Parameter value)
    {
        items[index] = value;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public void setAutoDelete(boolean autoDelete)
    {
    }

    public void release()
    {
        // After release getCount is 0 for either kind, because bytes is null and items is an empty
        // array.
        items = new Parameter[0];
        bytes = null;
    }
}
