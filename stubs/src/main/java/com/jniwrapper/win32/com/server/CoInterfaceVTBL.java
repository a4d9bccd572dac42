package com.jniwrapper.win32.com.server;

public class CoInterfaceVTBL
{
public static class VirtualMethodCallback{}
}
