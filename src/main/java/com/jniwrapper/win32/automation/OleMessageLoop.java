/*
 * One daemon thread, made lazily by getInstance, pulls items from its Win32 message queue.
 * Runnables posted by doInvokeAndWait run there, and each Msg goes to the listeners and is
 * dispatched unless one of them consumes it. Other threads reach it only by blocking:
 * doInvokeAndWait posts a Task and waits for it, doInvokeMethod finds a method by name and runs it
 * through that path, and bindObject wraps a COM object in a proxy whose every call takes that
 * path. doStart must finish before anything is posted, since posting needs the thread id it waits
 * for.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.util.Logger;
import com.jniwrapper.win32.MessageLoopListener;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.system.Kernel32;
import com.jniwrapper.win32.ui.User32;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The OLE thread: runs tasks, and dispatches the messages posted to the windows that it owns,
 * from its message queue. Message listeners see each message first.
 */
public class OleMessageLoop implements Runnable
{
    private static final Logger LOG = Logger.getInstance(OleMessageLoop.class);
    private static OleMessageLoop instance;

    /**
     * Guarded by its own lock and copied before notifying, so a listener may add or remove
     * listeners from onMessage.
     */
    private final List listeners = new ArrayList();
    private Thread thread;
    /**
     * Zero until the loop thread records its id; written and read under this object's monitor.
     */
    private int threadId;
    /**
     * Volatile because the loop thread rechecks it on every pass while doStop writes it from
     * another thread.
     */
    private volatile boolean started;

    public static synchronized OleMessageLoop getInstance()
    {
        if (instance == null)
        {
            instance = new OleMessageLoop();
            instance.doStart();
        }
        return instance;
    }

    public synchronized void doStart()
    {
        if (started)
        {
            return;
        }
        // Set before the thread starts, so a second doStart returns at once.
        started = true;
        thread = new Thread(this, "OLE Message Loop");
        thread.setDaemon(true);
        thread.start();
        // Blocks until run publishes the thread id and calls notifyAll; wait releases the monitor
        // meanwhile, so run can enter its synchronized block.
        while (threadId == 0)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    public void doStop()
    {
        // Only clears the flag; the loop leaves after its current getMessage call returns.
        started = false;
    }

    public boolean isStarted()
    {
        return started;
    }

    public void run()
    {
        synchronized (this)
        {
            threadId = Kernel32.getCurrentThreadId();
            notifyAll();
        }
        while (started)
        {
            try
            {
                // The timeout lets the loop wake to recheck started even when no message arrives.
                Object message = User32.getMessage(threadId, 100);
                if (message instanceof Runnable)
                {
                    ((Runnable)message).run();
                }
                else if (message instanceof Msg && !notifyListeners((Msg)message))
                {
                    User32.dispatchMessage((Msg)message);
                }
            }
            catch (Throwable e)
            {
                LOG.error("Message loop error", e);
            }
        }
    }

    private boolean notifyListeners(Msg msg)
    {
        Object[] current;
        synchronized (listeners)
        {
            current = listeners.toArray();
        }
        for (int i = 0; i < current.length; i++)
        {
            // The first listener that returns true consumes the message; later listeners and
            // dispatch are skipped.
            if (((MessageLoopListener)current[i]).onMessage(msg))
            {
                return true;
            }
        }
        return false;
    }

    public void doAddMessageListener(MessageLoopListener listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    public void doRemoveMessageListener(MessageLoopListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    /**
     * Runs the task on the loop thread and waits for it; its failure is thrown as the cause of an
     * InvocationTargetException.
     */
    public void doInvokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException
    {
        Task task = new Task(runnable);
        // A call from the loop thread runs inline, since posting and then waiting there would wait
        // on itself forever.
        if (Thread.currentThread() == thread)
        {
            task.run();
        }
        else
        {
            if (!started)
            {
                throw new IllegalStateException("MessageLoop is already stopped");
            }
            User32.postThreadMessage(threadId, task);
            task.await();
        }
        if (task.error != null)
        {
            throw new InvocationTargetException(task.error);
        }
    }

    public Object doInvokeMethod(Object target, String methodName) throws InterruptedException, InvocationTargetException
    {
        return doInvokeMethod(target, methodName, null);
    }

    /** Calls the target's public method of that name whose parameters take the arguments, on the loop thread. */
    public Object doInvokeMethod(final Object target, String methodName, Object[] params)
        throws InterruptedException, InvocationTargetException
    {
        // Null params become an empty array, so only zero-parameter methods match.
        final Object[] args = params == null ? new Object[0] : params;
        // Lookup happens on the calling thread, so a missing method surfaces as a plain
        // IllegalArgumentException, not wrapped.
        final Method method = findMethod(target.getClass(), methodName, args);
        final Object[] result = new Object[1];
        doInvokeAndWait(() -> {
            try
            {
                result[0] = method.invoke(target, args);
            }
            catch (IllegalAccessException e)
            {
                // Reaches the caller as an InvocationTargetException whose cause is this
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
            catch (InvocationTargetException e)
            {
                // Task.run unwraps Failure, so the caller's InvocationTargetException carries the
                // method's own exception rather than the reflective wrapper.
                throw new Task.Failure(e.getCause());
            }
        });
        return result[0];
    }

    private static Method findMethod(Class type, String name, Object[] args)
    {
        Method[] methods = type.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Class[] types = methods[i].getParameterTypes();
            boolean matches = methods[i].getName().equals(name) && types.length == args.length;
            for (int j = 0; matches && j < types.length; j++)
            {
                // The first public method in getMethods order with the name, the count and fitting
                // arguments wins. A null argument fits any parameter, and only int, boolean and
                // long are boxed, so a parameter of another primitive type accepts only null; an
                // Integer argument matches a parameter of type int or Integer.
                matches = args[j] == null || box(types[j]).isInstance(args[j]);
            }
            if (matches)
            {
                return methods[i];
            }
        }
        throw new IllegalArgumentException("No method " + name + Arrays.asList(args) + " in " + type.getName());
    }

    private static Class box(Class type)
    {
        return type == Integer.TYPE ? Integer.class : type == Boolean.TYPE ? Boolean.class : type == Long.TYPE ? Long.class : type;
    }

    /**
     * Binds a COM object to the loop: each call of the returned proxy runs on the loop thread.
     */
    public IUnknown bindObject(IUnknown unknown)
    {
        Set interfaces = new LinkedHashSet();
        for (Class type = unknown.getClass(); type != null; type = type.getSuperclass())
        {
            // Interfaces come from the whole superclass chain; the LinkedHashSet drops duplicates
            // and keeps their order. The proxy implements only these, so it can be cast to any of
            // them but not to the object's class.
            interfaces.addAll(Arrays.asList(type.getInterfaces()));
        }
        return (IUnknown)Proxy.newProxyInstance(unknown.getClass().getClassLoader(),
            (Class[])interfaces.toArray(new Class[0]), new BoundObjectHandler(this, unknown));
    }

    private static class BoundObjectHandler
        implements InvocationHandler
    {

        private final IUnknown unknown;
        private final OleMessageLoop owner;

        public BoundObjectHandler(OleMessageLoop oleMessageLoop, IUnknown iunknown)
        {
            owner = oleMessageLoop;
            unknown = iunknown;
        }

        public Object invoke(Object obj, final Method method, final Object args[])
            throws Throwable
        {
            final Object results[] = new Object[1];
            final Exception exceptions[] = new Exception[1];
            Runnable runnable = new Runnable() {

                public void run()
                {
                    try
                    {
                        // The real object is called here, not the proxy, on the loop thread.
                        results[0] = method.invoke(unknown, args);
                    }
                    catch(Exception e)
                    {
                        LOG.debug("", e);
                        // Recorded rather than thrown, so the Task itself ends without error and
                        // the exception is rethrown below on the calling thread.
                        exceptions[0] = e;
                    }
                }
            };
            owner.doInvokeAndWait(runnable);
            if(exceptions[0] != null)
            {
                if(exceptions[0] instanceof InvocationTargetException)
                {
                    Throwable cause = exceptions[0].getCause();
                    if(cause instanceof ComException)
                    {
                        ComException comException = (ComException)cause;
                        // A ComException is rebuilt from itself and its HRESULT before being
                        // thrown on the caller's thread.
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

    /**
     * A task posted to the loop, with the failure it ended with.
     */
    private static class Task implements Runnable
    {
        private final Runnable runnable;
        /**
         * Written before the synchronized block and read only after await or on the same thread,
         * so the monitor makes it visible to the waiter.
         */
        private Throwable error;
        private boolean done;

        Task(Runnable runnable)
        {
            this.runnable = runnable;
        }

        public void run()
        {
            try
            {
                runnable.run();
            }
            catch (Failure e)
            {
                error = e.getCause();
            }
            catch (Throwable e)
            {
                error = e;
            }
            // done is set after a failure as well, so await returns once the runnable ends.
            synchronized (this)
            {
                done = true;
                notifyAll();
            }
        }

        synchronized void await() throws InterruptedException
        {
            while (!done)
            {
                wait();
            }
        }

        /** Carries a called method's own exception out of the task. */
        static class Failure extends RuntimeException
        {
            Failure(Throwable cause)
            {
                super(cause);
            }
        }
    }
}
