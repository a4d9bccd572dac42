/*
 * Forwards one window message to the COM object behind this client: message passes its seven Int32
 * values unchanged and in order to invoke under the method name "message", and propagates any
 * ComException.
 */
package com.jniwrapper.win32.automation.isolatedprocess.impl;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.isolatedprocess.IMessageHook;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.impl.IUnknownImpl;

/**
 * Client of IMessageHook.
 */
public class IMessageHookImpl extends IUnknownImpl implements IMessageHook
{
    public void message(Int32 hwnd, Int32 message, Int32 wParam, Int32 lParam, Int32 time, Int32 ptX, Int32 ptY) throws ComException
    {
        invoke("message", hwnd, message, wParam, lParam, time, ptX, ptY);
    }
}
