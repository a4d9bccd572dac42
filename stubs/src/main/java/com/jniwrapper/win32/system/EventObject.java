/* Stand-in for Windows (Win32 API), written for running without Windows. */
package com.jniwrapper.win32.system;

import java.io.File;
import java.io.IOException;

/** A named event: signalled by creating a file named after it in the temp directory. */
public class EventObject
{
    private final File file;

    public EventObject(String name)
    {
        file = new File(System.getProperty("java.io.tmpdir"), name.replaceAll("[^A-Za-z0-9.-]", "_") + ".event");
        file.delete();
    }

    public void notifyEvent()
    {
        try
        {
            file.createNewFile();
            file.deleteOnExit();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public boolean isSignaled() { return file.exists(); }
}
