/* Stand-in for Windows (Win32 API), written for running without Windows. */
package com.jniwrapper.win32.system;

import java.io.File;

/** Process and thread identities and the system folder. */
public class Kernel32
{
    public static int getCurrentProcessId() { return (int)ProcessHandle.current().pid(); }

    public static int getCurrentThreadId() { return (int)Thread.currentThread().getId(); }

    /** The folder of the rundll32 stand-in, ending with a separator. */
    public static String getSystemDirectory()
    {
        String dir = System.getProperty("win32.systemDirectory",
                new File(System.getProperty("user.dir"), "stubs" + File.separator + "bin").getPath());
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }
}
