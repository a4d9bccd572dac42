package com.jniwrapper.win32.com.server;

public class CoClassMetaInfo
{

}
