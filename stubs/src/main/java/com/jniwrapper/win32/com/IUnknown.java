/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com;

public interface IUnknown
{
}
