/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.util;

/** Writes to standard error; debug output only with -Djniwrapper.debug=true. */
public class Logger
{
    private static final boolean DEBUG = Boolean.getBoolean("jniwrapper.debug");
    private final String name;

    private Logger(String name) { this.name = name; }

    public static Logger getInstance(Class<?> c) { return new Logger(c.getName()); }

    public void debug(String message) { debug(message, null); }

    public void debug(String message, Throwable e) { if (DEBUG) log("DEBUG", message, e); }

    public void info(String message) { log("INFO", message, null); }

    public void error(String message) { log("ERROR", message, null); }

    public void error(String message, Throwable e) { log("ERROR", message, e); }

    private void log(String level, String message, Throwable e)
    {
        System.err.println(level + " " + name + ": " + message);
        if (e != null)
            e.printStackTrace();
    }
}
