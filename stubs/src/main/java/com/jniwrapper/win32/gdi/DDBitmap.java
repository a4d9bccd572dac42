package com.jniwrapper.win32.gdi;

public class DDBitmap
{

}
