package com.jniwrapper.win32;

public class aq
{
public interface MouseHookListener{} public static class MouseEvent{}
}
