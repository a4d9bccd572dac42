/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper;

import java.io.File;

/** Finds the code location that plays the role of the native library (the class path entry of this runtime). */
public class DefaultLibraryLoader
{
    private static final DefaultLibraryLoader INSTANCE = new DefaultLibraryLoader();

    public static DefaultLibraryLoader getInstance() { return INSTANCE; }

    public File findLibrary(String name)
    {
        try
        {
            return new File(Library.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Library not found: " + name, e);
        }
    }
}
