package com.jniwrapper.win32.ole.impl;

public class IOleObjectImpl
{

}
