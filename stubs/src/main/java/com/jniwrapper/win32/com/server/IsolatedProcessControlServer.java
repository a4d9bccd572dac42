/* Stand-in for the native library's isolated-process control object, written for running without Windows. */
package com.jniwrapper.win32.com.server;

import com.jniwrapper.DoubleFloat;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;
import com.jniwrapper.util.Logger;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.Rect;
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.automation.isolatedprocess.server.IIsolatedProcessControlVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.SafeArray;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.GUID;
import com.jniwrapper.win32.system.EventObject;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The control object of the isolated process. Its methods are those of IIsolatedProcessControlVTBL,
 * with that table's argument types; results go out through the pointers.
 */
public class IsolatedProcessControlServer extends ProxyStubControlServer
{
    private static final Logger LOG = Logger.getInstance(IsolatedProcessControlServer.class);
    static final int E_INVALIDARG = 0x80070057;
    static final int ERROR_INVALID_HANDLE = 0x80070006;
    static final int ERROR_INTERNET_INVALID_OPTION = 0x80072EE9;
    static final int ERROR_INTERNET_CANNOT_CONNECT = 0x80072EFD;
    private final int threadId;
    private final List<IUnknownServer> created = new ArrayList<>();
    private final Map<Long, Object[]> hooks = new LinkedHashMap<>();
    private final Map<Long, Object[]> accelerators = new LinkedHashMap<>();
    private final Map<Integer, Handle> handles = new HashMap<>();
    private final Map<String, Map<Long, Parameter>> connectionOptions = new HashMap<>();
    private long nextCookie = 1;
    private int nextHandle = 0x00CC0004;
    private EventObject stopEvent;
    private long parentProcessId;
    private boolean failSilently;
    private boolean killSelfAtExit;

    public IsolatedProcessControlServer(int threadId)
    {
        super(new CoClassMetaInfo(IIsolatedProcessControlVTBL.class));
        this.threadId = threadId;
    }

    /** True once the stop event is signalled, the parent process is gone, or the last object is released. */
    public boolean isDone()
    {
        if (stopEvent != null && stopEvent.isSignaled())
            return true;
        if (parentProcessId != 0 && !ProcessHandle.of(parentProcessId).map(ProcessHandle::isAlive).orElse(false))
            return true;
        return killSelfAtExit && !created.isEmpty() && created.stream().allMatch(IUnknownServer::isReleased);
    }

    /** Calls the hooks and accelerator callbacks registered for the thread and window of a dispatched message. */
    public void messageDispatched(Msg msg)
    {
        long wnd = msg.getWnd().getValue();
        for (Object[] hook : new ArrayList<>(hooks.values()))
            if (matches(hook, wnd))
                notify(hook, "message", msg.getWnd(), new Int32((int)msg.getMessage().getValue()), msg.getWParam(), msg.getLParam(),
                        new Int32((int)msg.getTime().getValue()), new Int32((int)msg.getPoint().getX()), new Int32((int)msg.getPoint().getY()));
        for (Object[] callback : new ArrayList<>(accelerators.values()))
            if (matches(callback, wnd))
                notify(callback, "translateAccelerator", msg);
    }

    private boolean matches(Object[] registration, long wnd)
    {
        long hwnd = ((Int32)registration[0]).getValue();
        long thread = ((Int32)registration[1]).getValue();
        return (thread == 0 || thread == threadId) && (hwnd == 0 || hwnd == wnd);
    }

    private void notify(Object[] registration, String method, Object... args)
    {
        try
        {
            ((IUnknownImpl)registration[2]).invoke(method, args);
        }
        catch (RuntimeException e)
        {
            LOG.error("Callback " + method + " failed", e);
        }
    }

    public HResult startServer(Pointer.Const<GUID> clsid, Pointer<IUnknownImpl> object)
    {
        IUnknownServer server = (IUnknownServer)ClassTable.create(new CLSID(clsid.getReferencedObject()));
        created.add(server);
        object.getReferencedObject().attach(server);
        return new HResult(0);
    }

    public HResult setStopProcessEventName(BStr name)
    {
        stopEvent = new EventObject(name.getValue());
        return new HResult(0);
    }

    public HResult setParentProcessID(Int32 processId)
    {
        parentProcessId = processId.getValue();
        return new HResult(0);
    }

    private HResult register(Map<Long, Object[]> registrations, Int32 hwnd, Int32 thread, IUnknownImpl callback, Pointer<UInt32> cookie)
    {
        long value = nextCookie++;
        registrations.put(value, new Object[] {hwnd, thread, callback});
        cookie.getReferencedObject().setValue(value);
        return new HResult(0);
    }

    private HResult revoke(Map<Long, Object[]> registrations, UInt32 cookie)
    {
        return new HResult(registrations.remove(cookie.getValue()) == null ? E_INVALIDARG : 0);
    }

    public HResult registerMessageHook(Int32 hwnd, Int32 thread, IUnknownImpl hook, Pointer<UInt32> cookie)
    {
        return register(hooks, hwnd, thread, hook, cookie);
    }

    public HResult revokeMessageHook(UInt32 cookie) { return revoke(hooks, cookie); }

    public HResult registerTranslateAcceleratorCallback(Int32 hwnd, Int32 thread, IUnknownImpl callback, Pointer<UInt32> cookie)
    {
        return register(accelerators, hwnd, thread, callback, cookie);
    }

    public HResult revokeTranslateAcceleratorCallback(UInt32 cookie) { return revoke(accelerators, cookie); }

    public HResult getFailSilently(Pointer<VariantBool> value)
    {
        value.getReferencedObject().assignFrom(new VariantBool(failSilently));
        return new HResult(0);
    }

    public HResult setFailSilently(VariantBool value)
    {
        failSilently = value.getBooleanValue();
        return new HResult(0);
    }

    public HResult getKillSelfAtExit(Pointer<VariantBool> value)
    {
        value.getReferencedObject().assignFrom(new VariantBool(killSelfAtExit));
        return new HResult(0);
    }

    public HResult setKillSelfAtExit(VariantBool value)
    {
        killSelfAtExit = value.getBooleanValue();
        return new HResult(0);
    }

    /** The shared libraries mapped into this process. */
    public HResult getLoadedModulesList(Pointer<Variant> list) throws IOException
    {
        Set<String> modules = new LinkedHashSet<>();
        // Reads the Linux memory map, so the list names the .so files mapped in, not the DLLs a
        // Windows process loads, and where /proc/self/maps does not exist the read throws
        // NoSuchFileException.
        for (String line : Files.readAllLines(Paths.get("/proc/self/maps")))
        {
            int slash = line.indexOf('/');
            if (slash >= 0 && line.contains(".so"))
                modules.add(line.substring(slash));
        }
        SafeArray array = new SafeArray(modules.size(), BStr.class);
        int i = 0;
        for (String module : modules)
            array.set(i++, new BStr(module));
        list.getReferencedObject().assignFrom(new Variant(array));
        return new HResult(0);
    }

    /** A Java process loads no DLLs of its own to unload, so the name is accepted as it is. */
    public HResult carefulUnloadDllOnExit(BStr dllName)
    {
        return new HResult(0);
    }

    /** Draws an object of this process into an image of the bounds; answers its pixels (VT_ARRAY|VT_I4). */
    public HResult oleDraw(IUnknownImpl object, Int32 aspect, Rect bounds, Size wBounds, Pointer<Variant> pixels)
    {
        // The aspect and wBounds arguments are ignored and the object paints itself through a Java
        // draw method, whereas OleDraw on Windows draws the aspect it is given into a device
        // context.
        int width = bounds.getRight() - bounds.getLeft();
        int height = bounds.getBottom() - bounds.getTop();
        if (width <= 0 || height <= 0)
            return new HResult(E_INVALIDARG);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        IUnknownImpl.call(RemoteObject.unwrap(object.getTarget()), "draw", new Object[] {g, new Rectangle(0, 0, width, height)});
        g.dispose();
        int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
        SafeArray array = new SafeArray(rgb.length, UInt32.class);
        for (int i = 0; i < rgb.length; i++)
            array.set(i, new UInt32(rgb[i] & 0xFFFFFFFFL));
        pixels.getReferencedObject().assignFrom(new Variant(array));
        return new HResult(0);
    }

    /** A WinINet handle: a session, a connection under it, or a request under that. */
    private static class Handle
    {
        final int parent;
        final String[] fields;
        final Map<Long, Long> options = new HashMap<>();

        Handle(int parent, String... fields)
        {
            this.parent = parent;
            this.fields = fields;
        }
    }

    private Handle handle(Int32 handle)
    {
        Handle h = handles.get((int)handle.getValue());
        if (h == null)
            throw new ComException(ERROR_INVALID_HANDLE, "Invalid handle " + handle);
        return h;
    }

    private HResult open(Handle handle, Pointer<Int32> result)
    {
        int value = nextHandle++;
        handles.put(value, handle);
        result.getReferencedObject().setValue(value);
        return new HResult(0);
    }

    public HResult internetOpen(BStr agent, UInt32 accessType, BStr proxy, BStr proxyBypass, UInt32 flags, Pointer<Int32> session)
    {
        // Only the agent is kept: the access type, proxy, proxy bypass list and flags, which
        // WinINet's InternetOpen uses to choose direct or proxied access, have no effect in this
        // stub.
        return open(new Handle(0, agent.getValue()), session);
    }

    public HResult internetQueryDWORDOption(Int32 handle, UInt32 option, Pointer<UInt32> value)
    {
        Long stored = handle(handle).options.get(option.getValue());
        if (stored == null)
            return new HResult(ERROR_INTERNET_INVALID_OPTION);
        value.getReferencedObject().setValue(stored);
        return new HResult(0);
    }

    public HResult internetSetDWORDOption(Int32 handle, UInt32 option, UInt32 value)
    {
        handle(handle).options.put(option.getValue(), value.getValue());
        return new HResult(0);
    }

    public HResult internetQueryPerConnectionOptions(Int32 flags, BStr connection, Variant codes, Pointer<Variant> values, Pointer<UInt32> retCode)
    {
        Map<Long, Parameter> options = connectionOptions.getOrDefault(String.valueOf(connection.getValue()), new HashMap<>());
        SafeArray codeArray = codes.getSafeArray();
        SafeArray result = new SafeArray(codeArray.getCount(), Variant.class);
        for (int i = 0; i < codeArray.getCount(); i++)
        {
            Parameter value = options.get(((UInt32)codeArray.get(i)).getValue());
            result.set(i, value instanceof BStr ? new Variant(((BStr)value).getValue())
                    : value instanceof DoubleFloat ? new Variant(Double.valueOf(((DoubleFloat)value).getValue()))
                    : new Variant(Long.valueOf(value == null ? 0 : ((UInt32)value).getValue())));
        }
        values.getReferencedObject().assignFrom(new Variant(result));
        retCode.getReferencedObject().setValue(0);
        return new HResult(0);
    }

    public HResult internetSetPerConnectionOptions(Int32 flags, BStr connection, Variant codes, Variant values, Pointer<UInt32> retCode)
    {
        Map<Long, Parameter> options = connectionOptions.computeIfAbsent(String.valueOf(connection.getValue()), name -> new HashMap<>());
        SafeArray codeArray = codes.getSafeArray();
        for (int i = 0; i < codeArray.getCount(); i++)
            options.put(((UInt32)codeArray.get(i)).getValue(), ((Variant)values.getSafeArray().get(i)).getValue());
        retCode.getReferencedObject().setValue(0);
        return new HResult(0);
    }

    public HResult internetConnect(Int32 session, BStr server, UInt32 port, BStr user, BStr password, UInt32 service,
                                   UInt32 flags, UInt32 context, Pointer<Int32> connection)
    {
        handle(session);
        // The service and flags are dropped here, while WinINet's InternetConnect uses the service
        // to pick HTTP, FTP or another protocol; every connection made here is later used as HTTP.
        return open(new Handle((int)session.getValue(), server.getValue(), String.valueOf(port.getValue()), user.getValue(), password.getValue()), connection);
    }

    public HResult httpOpenRequest(Int32 connection, BStr verb, BStr objectName, BStr version, BStr referrer, Variant acceptTypes,
                                   UInt32 flags, UInt32 context, Pointer<Int32> request)
    {
        handle(connection);
        SafeArray types = acceptTypes.getSafeArray();
        StringBuilder accept = new StringBuilder();
        for (int i = 0; i < types.getCount(); i++)
            accept.append(i == 0 ? "" : ", ").append(((BStr)types.get(i)).getValue());
        return open(new Handle((int)connection.getValue(), verb.getValue(), objectName.getValue(), referrer.getValue(), accept.toString()), request);
    }

    /** Sends the request with java.net to the host and port of its connection. */
    public HResult httpSendRequest(Int32 request, BStr headers, Variant optional)
    {
        Handle req = handle(request);
        Handle connection = handles.get(req.parent);
        try
        {
            String verb = req.fields[0] == null || req.fields[0].isEmpty() ? "GET" : req.fields[0];
            // The scheme is always http, since the request flags are not kept, so a request that
            // WinINet would send over TLS because of INTERNET_FLAG_SECURE goes out as plain HTTP
            // in this stub.
            HttpURLConnection http = (HttpURLConnection)new URL("http", connection.fields[0], Integer.parseInt(connection.fields[1]), req.fields[1]).openConnection();
            http.setRequestMethod(verb);
            String agent = handles.get(connection.parent).fields[0];
            if (agent != null && !agent.isEmpty())
                http.setRequestProperty("User-Agent", agent);
            if (req.fields[2] != null && !req.fields[2].isEmpty())
                http.setRequestProperty("Referer", req.fields[2]);
            if (!req.fields[3].isEmpty())
                http.setRequestProperty("Accept", req.fields[3]);
            for (String line : String.valueOf(headers.getValue()).split("\r?\n"))
                if (line.indexOf(':') > 0)
                    http.setRequestProperty(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
            byte[] body = optional.getSafeArray() == null ? new byte[0] : optional.getSafeArray().getBytes();
            if (body.length > 0)
            {
                http.setDoOutput(true);
                try (OutputStream out = http.getOutputStream())
                {
                    out.write(body);
                }
            }
            // Only the response status is awaited before disconnecting, so the response body is
            // never kept, whereas WinINet leaves it on the request handle to be read with
            // InternetReadFile.
            http.getResponseCode();
            http.disconnect();
        }
        catch (IOException e)
        {
            throw new ComException(ERROR_INTERNET_CANNOT_CONNECT, e.toString());
        }
        return new HResult(0);
    }

    public HResult internetCloseHandle(Int32 handle)
    {
        handle(handle);
        close((int)handle.getValue());
        return new HResult(0);
    }

    private void close(int handle)
    {
        handles.remove(handle);
        for (Integer child : new ArrayList<>(handles.keySet()))
            if (handles.containsKey(child) && handles.get(child).parent == handle)
                close(child);
    }
}
