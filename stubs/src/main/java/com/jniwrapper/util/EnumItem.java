package com.jniwrapper.util;

public class EnumItem
{

}
