/* Stand-in for Windows (Win32 API), written for running without Windows. */
package com.jniwrapper.win32.ui;

import com.jniwrapper.win32.Msg;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A message queue per thread; dispatching hands a message to its window's procedure. */
public class User32
{
    private static final Map<Integer, BlockingQueue<Object>> QUEUES = new ConcurrentHashMap<>();

    private static BlockingQueue<Object> queue(int threadId) { return QUEUES.computeIfAbsent(threadId, id -> new LinkedBlockingQueue<>()); }

    /** Queues a message, or a task to run, on the thread. */
    public static void postThreadMessage(int threadId, Object message) { queue(threadId).add(message); }

    /** The next message (a Msg) or task (a Runnable) of the thread, or null after the timeout. */
    public static Object getMessage(int threadId, long timeoutMillis) throws InterruptedException
    {
        return queue(threadId).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public static void dispatchMessage(Msg msg)
    {
        WindowProc proc = WindowProc.of(msg.getWnd().getValue());
        if (proc != null)
            proc.dispatch(new WindowMessage(msg));
    }

    /** Focus and keys go through AWT here, so there are no input queues to join. */
    public static void attachThreadInput(int threadId, int attachTo) {}

    public static void detachThreadInput(int threadId, int attachedTo) {}
}
