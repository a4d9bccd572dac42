package com.jniwrapper;

public class UInt32
{

}
