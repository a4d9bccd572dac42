package com.jniwrapper.win32.ole;

public interface IOleObject
{

}
