/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com.server;

import java.util.HashSet;
import java.util.Set;

/** Describes a class implemented in Java: the method names of the interface tables it serves. */
public class CoClassMetaInfo
{
    private final Set<String> methods = new HashSet<>();
    private boolean hasTables;

    /** Builds each table class (a CoInterfaceVTBL with a CoClassMetaInfo constructor) against this. */
    public CoClassMetaInfo(Class<?>... vtblClasses)
    {
        for (Class<?> vtbl : vtblClasses)
        {
            try
            {
                vtbl.getConstructor(CoClassMetaInfo.class).newInstance(this);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalArgumentException(vtbl.getName(), e);
            }
        }
    }

    void add(String method)
    {
        hasTables = true;
        methods.add(method);
    }

    /** A class with no tables serves every public method. */
    public boolean declares(String method) { return !hasTables || methods.contains(method); }
}
