/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32;

public interface MessageLoopListener
{
    /** @return true when the message has been handled and must not be dispatched */
    boolean onMessage(Msg msg);
}
