package com.jniwrapper.win32.com;

public interface IUnknown
{

}
