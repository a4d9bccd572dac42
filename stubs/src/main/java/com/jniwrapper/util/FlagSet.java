/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.util;

public class FlagSet
{
    private final long flags;

    public FlagSet(long flags) { this.flags = flags; }

    public boolean contains(int flag) { return (flags & flag) == flag; }
}
