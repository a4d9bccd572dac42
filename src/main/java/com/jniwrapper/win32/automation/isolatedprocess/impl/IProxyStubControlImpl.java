/*
 * Wraps a COM object that registers or revokes a proxy-stub for an interface identifier. The
 * wrapper is bound either to an existing IUnknown or to a new object created from a class ID and
 * context. Both public operations go through call, which invokes the named method and turns a
 * nonzero HResult into a ComException carrying that value.
 */
package com.jniwrapper.win32.automation.isolatedprocess.impl;

import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.isolatedprocess.IProxyStubControl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;
import com.jniwrapper.win32.com.types.IID;

/**
 * Client of IProxyStubControl. Any HResult other than S_OK, S_FALSE included, is thrown.
 */
public class IProxyStubControlImpl extends IUnknownImpl implements IProxyStubControl
{
    public IProxyStubControlImpl(IUnknown object)
    {
        super(object);
    }

    public IProxyStubControlImpl(CLSID clsid, ClsCtx context)
    {
        super(clsid, context);
    }

    protected void call(String method, Object... args)
    {
        HResult result = (HResult)invoke(method, args);
        // A null result counts as success and raises nothing, so only a returned nonzero value
        // stops the caller.
        if (result != null && result.getValue() != 0)
        {
            throw new ComException(result.getValue());
        }
    }

    public void registerPSForInterface(IID iid, BStr name)
    {
        // The IID is passed as a constant GUID pointer, followed by the name.
        call("registerPSForInterface", new Pointer.Const<GUID>(iid), name);
    }

    public void revokePSForInterface(IID iid)
    {
        call("revokePSForInterface", new Pointer.Const<GUID>(iid));
    }
}
