/*
 * Exercises IsolatedProcess against one child process started for the whole class, and one extra
 * child for the kill-at-exit case. The tests cover COM object creation, flags, loaded modules,
 * marshalled interface registration, message hooks, accelerator callbacks, drawing an object to
 * pixels, and WinINet-style HTTP calls against a local HttpServer. Failures surface as
 * ComException, and each failure case compares its HResult with an exact value. The shared child
 * is stopped after every test has run, and its exit callback must fire within ten seconds.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.Rect;
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.IID;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class IsolatedProcessTest
{
    private static final CLSID DOCUMENT = new CLSID("{00020906-0000-0000-C000-000000000046}");
    /**
     * Counted down by the onExit callback passed to start, so stop can prove that the callback
     * ran.
     */
    private static final CountDownLatch exited = new CountDownLatch(1);
    private static IsolatedProcess process;

    @BeforeClass
    public static void start()
    {
        process = IsolatedProcess.start(exited::countDown);
    }

    @AfterClass
    public static void stop() throws InterruptedException
    {
        process.stop();
        // Waiting on the latch makes stop's exit notification part of the test and not just a side
        // effect.
        assertTrue("onExit runs once the child has stopped", exited.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void createsObjectsAndKeepsFlagsAndModules()
    {
        assertFalse(((IUnknownImpl)process.createComObject(DOCUMENT)).isNull());
        process.setFailSilentlyFlag(true);
        assertTrue(process.getFailSilentlyFlag());
        assertFalse(process.getKillSelfAtExitFlag());
        // The child is checked to be a JVM process: one of its loaded module names contains
        // libjvm.
        assertTrue(Arrays.stream(process.getLoadedModules()).anyMatch(m -> m.contains("libjvm")));
        process.carefulUnloadDllOnExit("ole32.dll");
        assertTrue(process.getNativeLibrary().exists());
        try
        {
            // An unregistered class ID must make creation throw with the HResult checked below,
            // instead of returning a null object.
            process.createComObject(new CLSID("{11111111-0000-0000-0000-000000000000}"));
            fail();
        }
        catch (ComException e)
        {
            assertEquals(0x80040154, e.getHResult());
        }
    }

    @Test
    public void killSelfAtExitEndsTheChildWithItsLastObject() throws InterruptedException
    {
        CountDownLatch ended = new CountDownLatch(1);
        IsolatedProcess child = IsolatedProcess.start(ended::countDown);
        child.setKillSelfAtExitFlag(true);
        IUnknownImpl object = (IUnknownImpl)child.createComObject(DOCUMENT);
        // While the object is still alive the child must keep running, so this 300 ms wait has to
        // time out.
        assertFalse(ended.await(300, TimeUnit.MILLISECONDS));
        // Releasing the last object is what ends the child when the kill flag is set.
        object.release();
        assertTrue(ended.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void registersAMarshalledInterfaceTwice()
    {
        IID iid = new IID("{EF191B2A-452F-42A3-9B4B-D2399A3D7DE1}");
        process.registerAdditionalMarshalledInterface(iid, "IExample");
        // Registering the same IID a second time must not throw.
        process.registerAdditionalMarshalledInterface(iid, "IExample");
    }

    @Test
    public void hooksSeeDispatchedMessagesUntilRevoked()
    {
        final List<Msg> messages = new ArrayList<>();
        // The returned cookie is the only handle for revoking this hook later.
        long cookie = process.registerMessageHook(0, 0, msg -> messages.add(msg));
        // Any call into the child makes it dispatch messages, and the first message the hook sees
        // must have code 0x0400.
        process.getFailSilentlyFlag();
        assertFalse(messages.isEmpty());
        assertEquals(0x0400, messages.get(0).getMessage().getValue());
        process.revokeMessageHook(cookie);
        // The count is taken before the next call, so an unchanged size proves that no message
        // arrives after revocation.
        int seen = messages.size();
        process.getFailSilentlyFlag();
        assertEquals(seen, messages.size());
        try
        {
            // A cookie that is already revoked is rejected with an HResult instead of being
            // ignored.
            process.revokeMessageHook(cookie);
            fail();
        }
        catch (ComException e)
        {
            assertEquals(0x80070057, e.getHResult());
        }
    }

    /** The accelerator callback gets translateAccelerator with each message. */
    public static class Accelerators
    {
        /**
         * Filled by translateAccelerator in call order, so index 0 is the first message the child
         * passed on.
         */
        public final List<Msg> seen = new ArrayList<>();

        public void translateAccelerator(Msg msg)
        {
            seen.add(msg);
        }
    }

    @Test
    public void acceleratorCallbacksSeeMessagesUntilRevoked()
    {
        Accelerators accelerators = new Accelerators();
        IUnknownImpl callback = new IUnknownImpl();
        // attach makes the plain Accelerators object reachable through the COM wrapper that is
        // handed to the child.
        callback.attach(accelerators);
        long cookie = process.registerTranslateAcceleratorCallback(0, 0, callback);
        // The call only makes the child dispatch messages to the callback; its return value is not
        // used.
        process.getKillSelfAtExitFlag();
        assertEquals(0x0400, accelerators.seen.get(0).getMessage().getValue());
        process.revokeTranslateAcceleratorCallback(cookie);
        int seen = accelerators.seen.size();
        process.getKillSelfAtExitFlag();
        assertEquals(seen, accelerators.seen.size());
    }

    @Test
    public void drawsAnObjectOfTheChild()
    {
        IUnknown document = process.createComObject(DOCUMENT);
        // Drawing a 30 by 20 rectangle returns 30 * 20 = 600 pixels. The mask checks the low 24
        // bits of the top-left pixel for white and ignores alpha.
        int[] pixels = process.oleDraw((IUnknownImpl)document, new Int32(1), new Rect(0, 0, 30, 20), new Size(30, 20));
        assertEquals(600, pixels.length);
        assertEquals(0xFFFFFF, pixels[0] & 0xFFFFFF);
    }

    @Test
    public void sendsHttpRequestsThroughTheChild() throws Exception
    {
        // The slots hold the method, path, X-Test header, body and User-Agent, in the order
        // asserted below.
        final String[] received = new String[5];
        // Port 0 lets the system pick a free loopback port, which getAddress reads back for
        // internetConnect.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received[0] = exchange.getRequestMethod();
            received[1] = exchange.getRequestURI().getPath();
            received[2] = exchange.getRequestHeaders().getFirst("X-Test");
            received[3] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            received[4] = exchange.getRequestHeaders().getFirst("User-Agent");
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try
        {
            long session = process.internetOpen("TestAgent/1.0", 0, null, null, 0);
            long connection = process.internetConnect(session, "127.0.0.1", server.getAddress().getPort(), null, null, 3, 0, 0);
            long request = process.httpOpenRequest(connection, "POST", "/items", null, null, new String[] {"text/plain"}, 0, 0);
            // The header block ends with CRLF, and the body is UTF-8 so that the server decodes
            // the same text.
            process.httpSendRequest(request, "X-Test: yes\r\n", "body".getBytes("UTF-8"));
            assertArrayEquals(new String[] {"POST", "/items", "yes", "body", "TestAgent/1.0"}, received);
            // Option 6 set to 5000 must read back unchanged.
            process.internetSetDWORDOption(request, 6, 5000);
            assertEquals(5000, process.internetQueryDWORDOption(request, 6));
            try
            {
                // Querying option 2 on this request handle fails with the HResult checked below.
                process.internetQueryDWORDOption(request, 2);
                fail();
            }
            catch (ComException e)
            {
                assertEquals(0x80072EE9, e.getHResult());
            }
            // Closing only the session must also invalidate the request opened under it, so the
            // next send fails.
            process.internetCloseHandle(session);
            try
            {
                process.httpSendRequest(request, "", null);
                fail("closing the session closes its requests");
            }
            catch (ComException e)
            {
                assertEquals(0x80070006, e.getHResult());
            }
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void refusedConnectionFails() throws Exception
    {
        int port;
        // The socket binds port 0 and closes at once, which leaves a loopback port with no
        // listener, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = socket.getLocalPort();
        }
        long session = process.internetOpen("test", 0, null, null, 0);
        long request = process.httpOpenRequest(process.internetConnect(session, "127.0.0.1", port, null, null, 3, 0, 0),
                "GET", "/", null, null, null, 0, 0);
        try
        {
            process.httpSendRequest(request, "", null);
            fail();
        }
        catch (ComException e)
        {
            assertEquals(0x80072EFD, e.getHResult());
        }
    }

    @Test
    public void perConnectionOptionsRoundTrip()
    {
        long[] codes = {2, 3, 5};
        // The three option codes pair by index with a string, an integer and a double. A return of
        // 0 means success, and the query returns the same values in the same order.
        assertEquals(0, process.internetSetPerConnectionOptions(0, "LAN", codes, new Object[] {"proxy:8080", 7, 1.5}));
        assertArrayEquals(new Object[] {"proxy:8080", 7, 1.5}, process.internetQueryPerConnectionOptions(0, "LAN", codes));
        try
        {
            // One value for three codes is rejected with IllegalArgumentException.
            process.internetSetPerConnectionOptions(0, "LAN", codes, new Object[] {"x"});
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
    }
}
