/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com.server;

import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.com.IUnknown;

/** Base of COM objects implemented in Java: a call runs the public method of its name. */
public class IUnknownServer implements IUnknown
{
    private final CoClassMetaInfo classMetaInfo;

    public IUnknownServer(CoClassMetaInfo classMetaInfo) { this.classMetaInfo = classMetaInfo; }

    public boolean declares(String method) { return classMetaInfo.declares(method); }

    private boolean released;

    public HResult release()
    {
        released = true;
        return new HResult(0);
    }

    public boolean isReleased() { return released; }
}
