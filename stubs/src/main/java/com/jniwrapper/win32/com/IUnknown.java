/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com;

/** Any COM object: a stand-in object implemented in Java, or an interface pointer to one. */
public interface IUnknown
{
}
