/*
 * Registration takes an IID with a name, while revoking needs the IID alone.
 */
package com.jniwrapper.win32.automation.isolatedprocess;

import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.IID;

/**
 * Registers interfaces for marshalling between processes.
 */
public interface IProxyStubControl extends IUnknown
{
    void registerPSForInterface(IID iid, BStr name);

    void revokePSForInterface(IID iid);
}
