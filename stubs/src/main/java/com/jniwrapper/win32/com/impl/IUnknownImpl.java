package com.jniwrapper.win32.com.impl;

public class IUnknownImpl
{

}
