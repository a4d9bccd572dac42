/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper;

public class Function
{
    public interface Body
    {
        void call(Parameter[] args);
    }

    private final Body body;

    Function(Body body) { this.body = body; }

    /** Exported functions are plain Java calls here, so the convention changes nothing. */
    public void setCallingConvention(byte callingConvention) {}

    public void invoke(Parameter returnValue, Parameter... args) { body.call(args); }
}
