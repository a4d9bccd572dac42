package com.jniwrapper.win32.stg;

public interface IStorage
{

}
