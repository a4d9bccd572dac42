/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper;

public class Pointer<T extends Parameter> extends Parameter
{
    private T referent;

    public Pointer(T referent) { this.referent = referent; }

    public T getReferencedObject() { return referent; }

    @SuppressWarnings("unchecked")
    public void assignFrom(Parameter other)
    {
        T value = ((Pointer<T>)other).referent;
        if (referent == null || value == null) referent = value; else referent.assignFrom(value);
    }

    public static class Const<T extends Parameter> extends Pointer<T>
    {
        public Const(T referent) { super(referent); }
    }

    public static class Void extends Pointer<Parameter>
    {
        public Void() { super(null); }

        public Void(Parameter referent) { super(referent); }
    }
}
