/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com.server;

import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.isolatedprocess.server.IProxyStubControlVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.types.GUID;

import java.util.HashMap;
import java.util.Map;

/** The native library's proxy-stub control: keeps the interfaces registered for marshalling. */
public class ProxyStubControlServer extends IUnknownServer
{
    private final Map<GUID, String> registered = new HashMap<>();

    public ProxyStubControlServer() { this(new CoClassMetaInfo(IProxyStubControlVTBL.class)); }

    protected ProxyStubControlServer(CoClassMetaInfo classMetaInfo) { super(classMetaInfo); }

    /** S_FALSE (1) when the interface is registered already. */
    public HResult registerPSForInterface(Pointer.Const<GUID> iid, BStr name)
    {
        GUID key = new GUID(iid.getReferencedObject());
        if (registered.containsKey(key))
            return new HResult(1);
        registered.put(key, name.getValue());
        return new HResult(0);
    }

    public HResult revokePSForInterface(Pointer.Const<GUID> iid)
    {
        return new HResult(registered.remove(new GUID(iid.getReferencedObject())) == null ? 1 : 0);
    }
}
