package com.jniwrapper.win32.automation.isolatedprocess.impl;

public class IIsolatedProcessControlImpl
{

}
