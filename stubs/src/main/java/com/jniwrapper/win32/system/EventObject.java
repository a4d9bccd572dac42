package com.jniwrapper.win32.system;

public class EventObject
{

}
