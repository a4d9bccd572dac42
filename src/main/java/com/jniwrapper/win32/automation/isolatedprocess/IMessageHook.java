package com.jniwrapper.win32.automation.isolatedprocess;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

/**
 * Receives the messages that the isolated process dispatches.
 */
public interface IMessageHook extends IUnknown
{
    void message(Int32 hwnd, Int32 message, Int32 wParam, Int32 lParam, Int32 time, Int32 ptX, Int32 ptY) throws ComException;
}
