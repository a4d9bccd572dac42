package com.jniwrapper;

public class DefaultLibraryLoader
{

}
