package com.jniwrapper;

public class DoubleFloat
{

}
