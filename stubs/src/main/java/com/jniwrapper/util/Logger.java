package com.jniwrapper.util;

public class Logger
{

}
