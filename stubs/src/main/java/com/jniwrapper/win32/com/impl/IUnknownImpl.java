/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com.impl;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.server.ClassTable;
import com.jniwrapper.win32.com.server.IUnknownServer;
import com.jniwrapper.win32.com.server.RemoteObject;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

/**
 * An interface pointer. It points at a target: an object in this JVM, whose public methods are
 * called by name, or a remote reference to an object in another process (Java RMI on 127.0.0.1).
 */
public class IUnknownImpl extends Parameter implements IUnknown
{
    public static final int E_NOTIMPL = 0x80004001;
    private Object target;

    public IUnknownImpl() {}

    public IUnknownImpl(IUnknown other)
    {
        target = other instanceof IUnknownImpl ? ((IUnknownImpl)other).target : other;
    }

    /** Creates an object of the class: in-process from the class table, else the local server's. */
    public IUnknownImpl(CLSID clsid, ClsCtx context)
    {
        target = context.getValue() == ClsCtx.LOCAL_SERVER.getValue() ? RemoteObject.lookup(clsid) : ClassTable.create(clsid);
    }

    public void attach(Object target) { this.target = target; }

    public Object getTarget() { return target; }

    public boolean isNull() { return target == null; }

    public void setAutoDelete(boolean autoDelete) {}

    public void release()
    {
        if (target != null)
            invoke("release");
        target = null;
    }

    public void asVoidPointer(Pointer.Void pointer) { pointer.assignFrom(new Pointer.Void(this)); }

    public void assignFrom(Parameter other) { target = ((IUnknownImpl)other).target; }

    /** Answers whether the target holds a method of this name. */
    public boolean supports(String method)
    {
        if (target instanceof RemoteObject.Ref)
            return true;
        for (Method m : target.getClass().getMethods())
            if (m.getName().equals(method))
                return true;
        return false;
    }

    /**
     * Calls the target's method of this name. Out-arguments are pointers that the target fills. A
     * failed HResult (negative) becomes a ComException.
     */
    public Object invoke(String method, Object... args)
    {
        if (target == null)
            throw new ComException(0x80004003, "Null interface pointer");
        Object result;
        if (target instanceof RemoteObject.Ref)
        {
            Object[] answer;
            try
            {
                answer = ((RemoteObject.Ref)target).call(method, args);
            }
            catch (RemoteException e)
            {
                throw new ComException(0x800706BA, "The RPC server is unavailable: " + e.getMessage());
            }
            for (int i = 0; i < args.length; i++)
                if (args[i] instanceof Pointer && !(args[i] instanceof Pointer.Const))
                    ((Pointer<?>)args[i]).assignFrom((Parameter)answer[i + 1]);
            result = answer[0];
        }
        else
        {
            result = call(target, method, args);
        }
        if (result instanceof HResult && ((HResult)result).getValue() < 0)
            throw new ComException(((HResult)result).getValue());
        return result;
    }

    /** Runs the public method of that name and argument count on a target in this JVM. */
    public static Object call(Object target, String method, Object[] args)
    {
        if (target instanceof IUnknownServer && !((IUnknownServer)target).declares(method))
            throw new ComException(E_NOTIMPL, method + " is not implemented");
        for (Method m : target.getClass().getMethods())
        {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length)
                continue;
            try
            {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
            catch (InvocationTargetException e)
            {
                if (e.getCause() instanceof RuntimeException)
                    throw (RuntimeException)e.getCause();
                throw new ComException(0x80004005, String.valueOf(e.getCause()));
            }
            catch (IllegalAccessException | IllegalArgumentException e)
            {
                continue;
            }
        }
        throw new ComException(E_NOTIMPL, method + " is not implemented by " + target.getClass().getName());
    }

    /** An interface pointer travels to another process as a remote reference to its target. */
    protected Object writeReplace()
    {
        IUnknownImpl copy = new IUnknownImpl();
        copy.target = target == null || target instanceof RemoteObject.Ref ? target : RemoteObject.export(target);
        return copy;
    }
}
