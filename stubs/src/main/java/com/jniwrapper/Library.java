package com.jniwrapper;

public class Library
{

}
