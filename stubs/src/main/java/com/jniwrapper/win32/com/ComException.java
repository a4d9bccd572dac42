/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com;

public class ComException extends RuntimeException
{
    private final int hResult;

    public ComException(int hResult) { this(hResult, "COM error 0x" + Integer.toHexString(hResult)); }

    public ComException(int hResult, String message) { super(message); this.hResult = hResult; }

    public int getHResult() { return hResult; }

    /** Builds a new exception for the current thread from one raised on another. */
    public static ComException createComException(ComException cause, int hResult)
    {
        ComException e = new ComException(hResult, cause.getMessage());
        e.initCause(cause);
        return e;
    }
}
