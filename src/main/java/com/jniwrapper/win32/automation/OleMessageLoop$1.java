package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Proxy handler that runs each interface call on the OLE message loop thread and hands the result
 * or exception back to the calling thread.
 */
public class OleMessageLoop$1
    implements InvocationHandler
{

    private final IUnknown unknown;
    private final OleMessageLoop owner;

    public OleMessageLoop$1(OleMessageLoop oleMessageLoop, IUnknown iunknown)
        throws Throwable
    {
        owner = oleMessageLoop;
        unknown = iunknown;
    }

    public Object invoke(Object obj, final Method method, final Object args[])
        throws Throwable
    {
        // The single-element arrays carry the result and exception out of the runnable.
        final Object results[] = new Object[1];
        final Exception exceptions[] = new Exception[1];
        Runnable runnable = new Runnable() {

            public void run()
            {
                try
                {
                    results[0] = method.invoke(unknown, args);
                }
                catch(Exception e)
                {
                    OleMessageLoop.getLogger().debug("", e);
                    exceptions[0] = e;
                }
            }
        };
        owner.doInvokeAndWait(runnable);
        if(exceptions[0] != null)
        {
            // Reflection wraps exceptions thrown by the target. The cause is rethrown, and a
            // ComException is recreated with its original HResult. Other failures, such as access
            // errors, are wrapped in RuntimeException.
            if(exceptions[0] instanceof InvocationTargetException)
            {
                Throwable cause = exceptions[0].getCause();
                if(cause instanceof ComException)
                {
                    ComException comException = (ComException)cause;
                    throw ComException.createComException(comException, comException.getHResult());
                } else
                {
                    throw cause;
                }
            } else
            {
                throw new RuntimeException(exceptions[0]);
            }
        } else
        {
            return results[0];
        }
    }
}
