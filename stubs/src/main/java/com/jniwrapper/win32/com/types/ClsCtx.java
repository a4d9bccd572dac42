package com.jniwrapper.win32.com.types;

public class ClsCtx
{

}
