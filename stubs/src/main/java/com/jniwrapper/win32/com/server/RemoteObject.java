/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com.server;

import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * COM marshalling stand-in: an object of one process as another process reaches it, through Java
 * RMI bound to 127.0.0.1. A local server registers its class object as a file named after the
 * CLSID in the temp directory.
 */
public class RemoteObject
{
    public static final int REGDB_E_CLASSNOTREG = 0x80040154;

    /** A reference to an object of another process. */
    public interface Ref extends Remote
    {
        /** Calls a method; answers its result followed by the arguments as the callee left them. */
        Object[] call(String method, Object[] args) throws RemoteException;
    }

    /** Exports the objects of this process. */
    public static class Exported implements Ref
    {
        private static final Map<Object, Ref> EXPORTS = new IdentityHashMap<>();
        private static final RMIServerSocketFactory LOOPBACK = new Loopback();
        /** Runs incoming calls; a local server sets it to run them on its message loop thread. */
        public static Function<Callable<Object>, Object> runner = task -> {
            try { return task.call(); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new IllegalStateException(e); }
        };
        private final Object target;

        private Exported(Object target) { this.target = target; }

        public Object[] call(String method, Object[] args)
        {
            Object result = runner.apply(() -> IUnknownImpl.call(target, method, args));
            Object[] answer = new Object[args.length + 1];
            answer[0] = result;
            System.arraycopy(args, 0, answer, 1, args.length);
            return answer;
        }
    }

    public static Ref export(Object target)
    {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        synchronized (Exported.EXPORTS)
        {
            return Exported.EXPORTS.computeIfAbsent(target, t -> {
            try
            {
                return (Ref)UnicastRemoteObject.exportObject(new Exported(t), 0, null, Exported.LOOPBACK);
            }
            catch (RemoteException e)
            {
                throw new ComException(0x80004005, e.toString());
            }
        });
        }
    }

    /** The object of this process that a reference received back points at, else the reference. */
    public static Object unwrap(Object target)
    {
        synchronized (Exported.EXPORTS)
        {
            for (Map.Entry<Object, Ref> e : Exported.EXPORTS.entrySet())
                if (e.getValue().equals(target))
                    return e.getKey();
        }
        return target;
    }

    public static File registration(CLSID clsid)
    {
        return new File(System.getProperty("java.io.tmpdir"), "jniwrap-" + clsid.toString() + ".ref");
    }

    /** Registers an object of this process as the class object of a local server. */
    public static void register(CLSID clsid, Object target) throws IOException
    {
        File file = registration(clsid);
        File part = new File(file.getPath() + ".part");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(part)))
        {
            out.writeObject(export(target));
        }
        file.deleteOnExit();
        if (!part.renameTo(file))
            throw new IOException("Cannot register " + clsid);
    }

    public static Ref lookup(CLSID clsid)
    {
        File file = registration(clsid);
        if (!file.isFile())
            throw new ComException(REGDB_E_CLASSNOTREG, "Class not registered: " + clsid);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            return (Ref)in.readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new ComException(REGDB_E_CLASSNOTREG, e.toString());
        }
    }

    /** Server sockets that listen on the loopback address only. */
    static class Loopback implements RMIServerSocketFactory, java.io.Serializable
    {
        public ServerSocket createServerSocket(int port) throws IOException
        {
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }

        public boolean equals(Object o) { return o instanceof Loopback; }

        public int hashCode() { return 1; }
    }
}
