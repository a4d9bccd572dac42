package com.jniwrapper.win32.automation.isolatedprocess;

public interface IMessageHook
{

}
