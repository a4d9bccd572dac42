package com.jniwrapper.win32.automation.types;

public class VariantBool
{

}
