/* Stand-in for the native library's local-server entry point (_LocalServerMain@16), written for running without Windows. */
package com.jniwrapper;

import com.jniwrapper.util.Logger;
import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.com.server.IsolatedProcessControlServer;
import com.jniwrapper.win32.com.server.RemoteObject;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.system.Kernel32;
import com.jniwrapper.win32.ui.User32;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * The isolated process: registers its control object under the CLSID and serves its calls on this
 * thread, a message loop. Each call reaches the loop as a message, dispatched with the others.
 */
public class LocalServer
{
    /** The message that stands for an incoming call. */
    public static final int WM_CALL = 0x0400;

    public static void main(String[] args) throws Exception
    {
        Logger logger = Logger.getInstance(LocalServer.class);
        if (args.length != 2 || !args[0].equals("_LocalServerMain@16"))
            throw new IllegalArgumentException("Usage: \"<library>\",_LocalServerMain@16 <clsid>");
        int threadId = Kernel32.getCurrentThreadId();
        IsolatedProcessControlServer control = new IsolatedProcessControlServer(threadId);
        RemoteObject.Exported.runner = task -> call(threadId, task);
        RemoteObject.register(new CLSID(args[1]), control);
        while (!control.isDone())
        {
            Object message = User32.getMessage(threadId, 100);
            if (message instanceof Call)
            {
                control.messageDispatched(((Call)message).msg);
                ((Call)message).run();
            }
            else if (message instanceof Msg)
            {
                control.messageDispatched((Msg)message);
                User32.dispatchMessage((Msg)message);
            }
        }
        logger.info("Isolated process exits");
        RemoteObject.registration(new CLSID(args[1])).delete();
        System.exit(0);
    }

    private static Object call(int threadId, Callable<Object> task)
    {
        Call call = new Call(task);
        if (Kernel32.getCurrentThreadId() == threadId)
            call.run();
        else
            User32.postThreadMessage(threadId, call);
        try
        {
            return call.result.get();
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
        catch (ExecutionException e)
        {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException)e.getCause();
            throw new IllegalStateException(e.getCause());
        }
    }

    /** An incoming call, queued as a message to the loop. */
    private static class Call implements Runnable
    {
        final Msg msg = new Msg();
        final CompletableFuture<Object> result = new CompletableFuture<>();
        private final Callable<Object> task;

        Call(Callable<Object> task)
        {
            this.task = task;
            msg.getMessage().setValue(WM_CALL);
            msg.getTime().setValue(System.currentTimeMillis());
        }

        public void run()
        {
            try
            {
                result.complete(task.call());
            }
            catch (Throwable e)
            {
                result.completeExceptionally(e);
            }
        }
    }
}
