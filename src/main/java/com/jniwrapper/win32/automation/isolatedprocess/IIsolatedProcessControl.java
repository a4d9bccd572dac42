/*
 * Declares the calls that the control object of an isolated process answers: starting a server
 * object from a CLSID, process setup, message hooks and accelerator callbacks, two flags, the
 * module list, drawing, and a set of internet handle operations, on top of the proxy/stub
 * registration it inherits.
 */
package com.jniwrapper.win32.automation.isolatedprocess;

import com.jniwrapper.Int32;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.Rect;
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;

/**
 * The control object of an isolated process; its method table is IIsolatedProcessControlVTBL.
 */
public interface IIsolatedProcessControl extends IProxyStubControl
{
    /**
     * The started server object comes back as an IUnknown.
     */
    IUnknown startServer(CLSID clsid);

    void setStopProcessEventName(BStr name);

    void setParentProcessID(Int32 processId);

    /**
     * The returned cookie is what revokeMessageHook takes to undo the registration.
     */
    UInt32 registerMessageHook(Int32 hwnd, Int32 threadId, IUnknown hook);

    void revokeMessageHook(UInt32 cookie);

    /**
     * Paired the same way with revokeTranslateAcceleratorCallback through its cookie.
     */
    UInt32 registerTranslateAcceleratorCallback(Int32 hwnd, Int32 threadId, IUnknown callback);

    void revokeTranslateAcceleratorCallback(UInt32 cookie);

    VariantBool getFailSilently();

    void setFailSilently(VariantBool value);

    VariantBool getKillSelfAtExit();

    void setKillSelfAtExit(VariantBool value);

    Variant getLoadedModulesList();

    void carefulUnloadDllOnExit(BStr dllName);

    Variant oleDraw(IUnknownImpl punk, Int32 dwAspect, Rect rcBounds, Size rcWBounds);

    /**
     * Internet handles are plain Int32 values in both directions.
     */
    Int32 internetOpen(BStr userAgent, UInt32 accessType, BStr proxyName, BStr proxyBypass, UInt32 flags);

    UInt32 internetQueryDWORDOption(Int32 handle, UInt32 option);

    void internetSetDWORDOption(Int32 handle, UInt32 option, UInt32 value);

    void internetQueryPerConnectionOptions(Int32 flags, BStr connectionName, Variant optCodes, Variant values, UInt32 retCode);

    void internetSetPerConnectionOptions(Int32 flags, BStr connectionName, Variant optCodes, Variant values, UInt32 retCode);

    Int32 internetConnect(Int32 session, BStr serverName, UInt32 serverPort, BStr userName, BStr password,
                          UInt32 serviceType, UInt32 flags, UInt32 context);

    Int32 httpOpenRequest(Int32 connect, BStr verb, BStr objectName, BStr version, BStr referrer,
                          Variant acceptTypes, UInt32 flags, UInt32 context);

    void httpSendRequest(Int32 request, BStr headers, Variant optional);

    void internetCloseHandle(Int32 handle);
}
