package com.jniwrapper.win32.com;

public class ComFunctions
{

}
