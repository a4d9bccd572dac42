package com.jniwrapper;

public class Function
{

}
