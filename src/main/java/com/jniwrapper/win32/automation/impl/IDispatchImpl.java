package com.jniwrapper.win32.automation.impl;

public class IDispatchImpl
{

}
