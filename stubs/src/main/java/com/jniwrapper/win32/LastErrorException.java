/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32;

public class LastErrorException extends RuntimeException
{
    public LastErrorException(String message) { super(message); }
}
