package com.jniwrapper;

public class Parameter
{

}
