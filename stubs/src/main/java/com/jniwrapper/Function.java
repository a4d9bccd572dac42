/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper;

public class Function
{
    public interface Body
    {
        void call(Parameter[] args);
    }

    private final Body body;
    private byte callingConvention;

    Function(Body body) { this.body = body; }

    public void setCallingConvention(byte callingConvention) { this.callingConvention = callingConvention; }

    public void invoke(Parameter returnValue, Parameter... args) { body.call(args); }
}
