/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper;

import java.util.HashMap;
import java.util.Map;

/** Native library stand-in: exported functions are Java code registered by name. */
public class Library
{
    public static final String NATIVE_CODE = "jniwrap";

    private static final Map<String, Function.Body> EXPORTS = new HashMap<>();

    static
    {
        // The proxy-stub control hands back a fresh object that records registered interfaces.
        export("GetProxyStubControl", args -> ((com.jniwrapper.win32.com.impl.IUnknownImpl)((Pointer<?>)args[0]).getReferencedObject())
                .attach(new com.jniwrapper.win32.com.server.ProxyStubControlServer()));
    }

    private final String name;

    public Library(String name) { this.name = name; }

    private static void export(String function, Function.Body body) { EXPORTS.put(function, body); }

    public Function getFunction(String functionName)
    {
        Function.Body body = EXPORTS.get(functionName);
        if (body == null)
            throw new IllegalArgumentException(functionName + " is not exported by " + name);
        return new Function(body);
    }
}
