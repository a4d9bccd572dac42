/*
 * Every method turns its Java call into one invoke by method name through call. Inputs are passed
 * as given, and each result is a new UInt32, Int32, VariantBool, Variant or IUnknownImpl wrapped
 * in a Pointer, filled by the callee and returned once invoke comes back. Because each out-value
 * is created per call, callers get a fresh object every time.
 */
package com.jniwrapper.win32.automation.isolatedprocess.impl;

import com.jniwrapper.Int32;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.Rect;
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.automation.isolatedprocess.IIsolatedProcessControl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;

/**
 * Client of IIsolatedProcessControl: each call passes the arguments of the method table, results
 * coming back through out-pointers.
 */
public class IIsolatedProcessControlImpl extends IProxyStubControlImpl implements IIsolatedProcessControl
{
    public IIsolatedProcessControlImpl(CLSID clsid, ClsCtx context)
    {
        super(clsid, context);
    }

    /** Only failures are thrown: S_FALSE, an interface registered twice in the child, is success. */
    protected void call(String method, Object... args)
    {
        // Every method here goes through this one place, so they all report failures the same way
        // invoke does.
        invoke(method, args);
    }

    public IUnknown startServer(CLSID clsid)
    {
        IUnknownImpl result = new IUnknownImpl();
        // The CLSID goes in through a const pointer, as an input only; the IUnknownImpl is filled
        // with the started server.
        call("startServer", new Pointer.Const<GUID>(clsid), new Pointer<IUnknownImpl>(result));
        return result;
    }

    public void setStopProcessEventName(BStr name)
    {
        call("setStopProcessEventName", name);
    }

    public void setParentProcessID(Int32 processId)
    {
        call("setParentProcessID", processId);
    }

    public UInt32 registerMessageHook(Int32 hwnd, Int32 threadId, IUnknown hook)
    {
        UInt32 result = new UInt32();
        // The cookie written here is the value revokeMessageHook expects.
        call("registerMessageHook", hwnd, threadId, hook, new Pointer<UInt32>(result));
        return result;
    }

    public void revokeMessageHook(UInt32 cookie)
    {
        call("revokeMessageHook", cookie);
    }

    public UInt32 registerTranslateAcceleratorCallback(Int32 hwnd, Int32 threadId, IUnknown callback)
    {
        UInt32 result = new UInt32();
        call("registerTranslateAcceleratorCallback", hwnd, threadId, callback, new Pointer<UInt32>(result));
        return result;
    }

    public void revokeTranslateAcceleratorCallback(UInt32 cookie)
    {
        call("revokeTranslateAcceleratorCallback", cookie);
    }

    public VariantBool getFailSilently()
    {
        VariantBool result = new VariantBool();
        // The flag is read through an out-pointer; the setter below passes the VariantBool by
        // value.
        call("getFailSilently", new Pointer<VariantBool>(result));
        return result;
    }

    public void setFailSilently(VariantBool value)
    {
        call("setFailSilently", value);
    }

    public VariantBool getKillSelfAtExit()
    {
        VariantBool result = new VariantBool();
        call("getKillSelfAtExit", new Pointer<VariantBool>(result));
        return result;
    }

    public void setKillSelfAtExit(VariantBool value)
    {
        call("setKillSelfAtExit", value);
    }

    public Variant getLoadedModulesList()
    {
        Variant result = new Variant();
        // The module list arrives as a Variant, left for the caller to unpack.
        call("getLoadedModulesList", new Pointer<Variant>(result));
        return result;
    }

    public void carefulUnloadDllOnExit(BStr dllName)
    {
        call("carefulUnloadDllOnExit", dllName);
    }

    public Variant oleDraw(IUnknownImpl punk, Int32 dwAspect, Rect rcBounds, Size rcWBounds)
    {
        Variant result = new Variant();
        // The drawing result comes back in the Variant out-pointer placed after the four inputs.
        call("oleDraw", punk, dwAspect, rcBounds, rcWBounds, new Pointer<Variant>(result));
        return result;
    }

    public Int32 internetOpen(BStr userAgent, UInt32 accessType, BStr proxyName, BStr proxyBypass, UInt32 flags)
    {
        Int32 result = new Int32();
        // The new handle comes back in an out-pointer placed after the five inputs.
        call("internetOpen", userAgent, accessType, proxyName, proxyBypass, flags, new Pointer<Int32>(result));
        return result;
    }

    public UInt32 internetQueryDWORDOption(Int32 handle, UInt32 option)
    {
        UInt32 result = new UInt32();
        call("internetQueryDWORDOption", handle, option, new Pointer<UInt32>(result));
        return result;
    }

    public void internetSetDWORDOption(Int32 handle, UInt32 option, UInt32 value)
    {
        call("internetSetDWORDOption", handle, option, value);
    }

    public void internetQueryPerConnectionOptions(Int32 flags, BStr connectionName, Variant optCodes, Variant values, UInt32 retCode)
    {
        // Unlike the set call below, values goes through a pointer here so the callee can fill it;
        // in both, retCode goes through a pointer, so the UInt32 the caller passed in holds the
        // return code afterwards.
        call("internetQueryPerConnectionOptions", flags, connectionName, optCodes, new Pointer<Variant>(values), new Pointer<UInt32>(retCode));
    }

    public void internetSetPerConnectionOptions(Int32 flags, BStr connectionName, Variant optCodes, Variant values, UInt32 retCode)
    {
        // Here values is only read, so it is passed by value.
        call("internetSetPerConnectionOptions", flags, connectionName, optCodes, values, new Pointer<UInt32>(retCode));
    }

    public Int32 internetConnect(Int32 session, BStr serverName, UInt32 serverPort, BStr userName, BStr password, UInt32 serviceType, UInt32 flags, UInt32 context)
    {
        Int32 result = new Int32();
        // Eight inputs, then the out-pointer for the connection handle.
        call("internetConnect", session, serverName, serverPort, userName, password, serviceType, flags, context, new Pointer<Int32>(result));
        return result;
    }

    public Int32 httpOpenRequest(Int32 connect, BStr verb, BStr objectName, BStr version, BStr referrer, Variant acceptTypes, UInt32 flags, UInt32 context)
    {
        Int32 result = new Int32();
        // acceptTypes travels as a Variant by value.
        call("httpOpenRequest", connect, verb, objectName, version, referrer, acceptTypes, flags, context, new Pointer<Int32>(result));
        return result;
    }

    public void httpSendRequest(Int32 request, BStr headers, Variant optional)
    {
        call("httpSendRequest", request, headers, optional);
    }

    public void internetCloseHandle(Int32 handle)
    {
        call("internetCloseHandle", handle);
    }
}
