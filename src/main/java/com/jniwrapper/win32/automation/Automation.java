package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.Variant;

/**
 * Calls the methods of an automation object by name.
 */
public class Automation
{
    private final IDispatchImpl dispatch;

    public Automation(IDispatchImpl dispatch)
    {
        this.dispatch = dispatch;
    }

    /**
     * Marks the object as a dispatch interface. Every call here goes through IDispatch::Invoke, so
     * nothing changes.
     */
    public void setDispInterface(boolean dispInterface)
    {
    }

    public Variant invoke(String methodName, Variant[] params)
    {
        return dispatch.invoke(dispatch.getIDsOfNames(methodName), params);
    }
}
