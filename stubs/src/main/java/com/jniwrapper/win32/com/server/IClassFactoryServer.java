/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com.server;

import com.jniwrapper.Pointer;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.IID;

import java.lang.reflect.Constructor;

/** Creates objects of a server class (constructor taking a CoClassMetaInfo). */
public class IClassFactoryServer
{
    private final Class<?> serverClass;

    public IClassFactoryServer(Class<?> serverClass) { this.serverClass = serverClass; }

    /**
     * Ignores outer and iid. COM's CreateInstance fails with CLASS_E_NOAGGREGATION or
     * E_NOINTERFACE when those are unsupported, but here an object is always built and attached.
     */
    public void createInstance(IUnknown outer, IID iid, IUnknownImpl result)
    {
        try
        {
            Constructor<?> constructor = serverClass.getDeclaredConstructor(CoClassMetaInfo.class);
            constructor.setAccessible(true);
            result.attach(constructor.newInstance(new CoClassMetaInfo()));
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException(serverClass.getName(), e);
        }
    }

    public Object getInstanceByInterfacePointer(Pointer.Void pointer)
    {
        return ((IUnknownImpl)pointer.getReferencedObject()).getTarget();
    }
}
