package com.jniwrapper.win32.ui;

public interface WindowMessageListenerEx
{

}
