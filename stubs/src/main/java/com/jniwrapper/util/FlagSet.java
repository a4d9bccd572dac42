package com.jniwrapper.util;

public class FlagSet
{

}
