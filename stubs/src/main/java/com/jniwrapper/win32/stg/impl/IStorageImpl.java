/* Stand-in for Windows structured storage, written for running without Windows. */
package com.jniwrapper.win32.stg.impl;

import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.stg.IStorage;

import java.util.HashMap;
import java.util.Map;

/** A storage kept in memory (StgCreateDocfile with no file). */
public class IStorageImpl implements IStorage
{
    private final Map<String, byte[]> streams = new HashMap<>();

    public byte[] readStream(String name)
    {
        byte[] data = streams.get(name);
        if (data == null)
            throw new ComException(0x80030002, "Stream not found: " + name);
        return data.clone();
    }

    public void writeStream(String name, byte[] data) { streams.put(name, data.clone()); }
}
