package com.jniwrapper.win32.automation;

public class OleContainerHelper
{

}
