package com.jniwrapper.win32.ui;

public class WindowMessage
{

}
