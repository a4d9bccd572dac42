package com.jniwrapper.win32;

public interface MessageLoopListener
{

}
