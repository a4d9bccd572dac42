package com.jniwrapper.win32.automation.impl;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.impl.IUnknownImpl;

/**
 * Client of IDispatch: members are found by name and invoked by their dispatch ID.
 */
public class IDispatchImpl extends IUnknownImpl
{
    public int getIDsOfNames(String name)
    {
        return (int)((Int32)invoke("getIDsOfNames", new BStr(name))).getValue();
    }

    public Variant invoke(int dispId, Variant[] params)
    {
        return (Variant)invoke("invoke", new Int32(dispId), params);
    }
}
