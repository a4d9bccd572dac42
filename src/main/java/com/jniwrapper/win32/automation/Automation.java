package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.Variant;

/**
 * Calls the methods of an automation object by name.
 */
public class Automation
{
    private final IDispatchImpl dispatch;
    private boolean dispInterface;

    public Automation(IDispatchImpl dispatch)
    {
        this.dispatch = dispatch;
    }

    /** Whether the object is a dispatch interface, reached through IDispatch::Invoke alone. */
    public void setDispInterface(boolean dispInterface)
    {
        this.dispInterface = dispInterface;
    }

    public Variant invoke(String methodName, Variant[] params)
    {
        return dispatch.invoke(dispatch.getIDsOfNames(methodName), params);
    }
}
