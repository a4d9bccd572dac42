package com.jniwrapper;

public class Int32
{

}
