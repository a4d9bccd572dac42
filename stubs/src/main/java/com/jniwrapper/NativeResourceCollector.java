package com.jniwrapper;

public class NativeResourceCollector
{

}
