/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com;

import com.jniwrapper.win32.com.types.GUID;

public class ComFunctions
{
    public static GUID coCreateGuid() { return new GUID(java.util.UUID.randomUUID().toString()); }

    /** Calls are not blocked across processes here, so there is never a pending call to cancel. */
    public static void coCancelCall(int threadId, int timeout) {}
}
