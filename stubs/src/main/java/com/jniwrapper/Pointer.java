package com.jniwrapper;

public class Pointer<T extends Parameter>
{
public static class Const<T extends Parameter> extends Pointer<T>{} public static class Void extends Pointer<Parameter>{}
}
