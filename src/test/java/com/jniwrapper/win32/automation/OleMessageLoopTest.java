/*
 * Checks OleMessageLoop, whose worker thread is named "OLE Message Loop". Tasks and reflective
 * method calls run on that thread, and calls through bound objects are routed there. ComExceptions
 * keep their HResult, message listeners see posted messages before dispatch and can swallow them,
 * and a stopped loop rejects container calls. Probe reports its calling thread, and its isNull
 * throws a ComException when it runs off the loop thread.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.ole.IOleObject;
import com.jniwrapper.win32.ui.WindowMessage;
import com.jniwrapper.win32.ui.WindowMessageListenerEx;
import com.jniwrapper.win32.ui.WindowProc;
import com.jniwrapper.win32.ui.Wnd;
import org.junit.Test;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class OleMessageLoopTest
{
    /** A COM object whose calls report the thread they ran on. */
    public static class Probe implements IOleObject
    {
        public boolean isNull()
        {
            // This makes isNull a routing check: it succeeds only on the loop thread.
            if (!Thread.currentThread().getName().equals("OLE Message Loop"))
                throw new ComException(0x8001010E);
            return false;
        }

        public String threadName()
        {
            return Thread.currentThread().getName();
        }

        public String fail(Integer hResult)
        {
            throw new ComException(hResult.intValue());
        }
    }

    @Test
    public void runsTasksAndMethodsOnTheLoopThread() throws Exception
    {
        OleMessageLoop loop = OleMessageLoop.getInstance();
        final String[] thread = new String[1];
        loop.doInvokeAndWait(() -> thread[0] = Thread.currentThread().getName());
        assertEquals("OLE Message Loop", thread[0]);
        assertEquals("OLE Message Loop", loop.doInvokeMethod(new Probe(), "threadName"));
        // Passes only if the bound proxy ran isNull on the loop thread.
        assertFalse(((IOleObject)loop.bindObject(new Probe())).isNull());
    }

    @Test
    public void comExceptionsReachTheCallerWithTheirHResult() throws Exception
    {
        OleMessageLoop loop = OleMessageLoop.getInstance();
        try
        {
            // doInvokeMethod wraps the thrown ComException in InvocationTargetException, as
            // reflection does, and the original is its target.
            loop.doInvokeMethod(new Probe(), "fail", new Object[] {Integer.valueOf(0x80004005)});
            fail();
        }
        catch (InvocationTargetException e)
        {
            assertEquals(0x80004005, ((ComException)e.getTargetException()).getHResult());
        }
        try
        {
            // Called directly on the test thread, the probe must throw, which confirms that the
            // routing check works.
            new Probe().isNull();
            fail("off the loop thread the probe fails");
        }
        catch (ComException e)
        {
            // The override always throws, so this shows that a bound call rethrows the
            // ComException itself, unwrapped and with its HResult.
            IUnknown bound = loop.bindObject(new Probe() {
                public boolean isNull()
                {
                    throw new ComException(0x80070005);
                }
            });
            try
            {
                ((IOleObject)bound).isNull();
                fail();
            }
            catch (ComException ex)
            {
                assertEquals(0x80070005, ex.getHResult());
            }
        }
    }

    @Test
    public void listenersSeeAndSwallowMessagesOfLoopWindows() throws Exception
    {
        // A private loop is used, so stopping it at the end leaves the shared instance running.
        OleMessageLoop loop = new OleMessageLoop();
        loop.doStart();
        final Wnd[] wnd = new Wnd[1];
        final BlockingQueue<Integer> dispatched = new ArrayBlockingQueue<>(10);
        final BlockingQueue<Integer> heard = new ArrayBlockingQueue<>(10);
        // The window and its subclassing procedure are created on the loop thread, so that thread
        // dispatches their messages.
        loop.doInvokeAndWait(() -> {
            wnd[0] = new Wnd(new java.awt.Canvas());
            WindowProc proc = new WindowProc(wnd[0]);
            proc.addMessageListener(new WindowMessageListenerEx() {
                // The listener handles messages only before the default procedure and returns true
                // from isCallWindowProc, so the default procedure still runs.
                public boolean canHandle(WindowMessage msg, boolean before) { return before; }
                public int handle(WindowMessage msg) { dispatched.add(msg.getMsg()); return 0; }
                public boolean isCallWindowProc(WindowMessage msg) { return true; }
            });
            proc.substitute();
        });
        // Returning true for 0x0101 swallows it: the message is heard but never dispatched, so
        // dispatched sees 0x0100 and then 0x0102.
        loop.doAddMessageListener((Msg msg) -> {
            heard.add((int)msg.getMessage().getValue());
            return msg.getMessage().getValue() == 0x0101;
        });
        wnd[0].postMessage(0x0100, 65, 0);
        wnd[0].postMessage(0x0101, 65, 0);
        wnd[0].postMessage(0x0102, 65, 0);
        assertEquals(Integer.valueOf(0x0100), heard.poll(5, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(0x0100), dispatched.poll(5, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(0x0101), heard.poll(5, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(0x0102), dispatched.poll(5, TimeUnit.SECONDS));
        loop.doStop();
    }

    @Test
    public void aStoppedLoopFailsContainerCalls() throws Exception
    {
        OleMessageLoop loop = new OleMessageLoop();
        loop.doStart();
        loop.doStop();
        // A container bound to a stopped loop fails with IllegalStateException and this exact
        // message.
        OleContainer container = new OleContainer(loop);
        try
        {
            container.createObject("StandIn.Document");
            fail();
        }
        catch (IllegalStateException e)
        {
            assertEquals("MessageLoop is already stopped", e.getMessage());
        }
    }
}
