/* Stand-in for Windows structured storage, written for running without Windows. */
package com.jniwrapper.win32.stg;

/** A structured storage: named streams. */
public interface IStorage
{
    byte[] readStream(String name);

    void writeStream(String name, byte[] data);
}
