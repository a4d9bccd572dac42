/*
 * Starts a separate helper process through rundll32, running an entry point of the native library,
 * and reaches a control COM object in it under a freshly generated CLSID. Java calls are then
 * forwarded to that object: object creation, interface marshalling registration, message-loop
 * hooks, flags, module listing, OLE drawing and WinINet calls. A daemon monitor thread launches
 * the process and waits for it to exit. After exit it clears the control reference, cancels
 * pending COM calls from threads that created objects and runs the exit callback. StartStopValue
 * is the state shared between that thread and callers: the constructor polls for the control
 * object until it succeeds, the process stops or the timeout passes, and stop() signals a named
 * event before waiting and, if needed, killing the process.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.DoubleFloat;
import com.jniwrapper.Function;
import com.jniwrapper.Int32;
import com.jniwrapper.Library;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;
import com.jniwrapper.util.Logger;
import com.jniwrapper.win32.MessageLoopListener;
import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.Rect;
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.automation.isolatedprocess.IIsolatedProcessControl;
import com.jniwrapper.win32.automation.isolatedprocess.IMessageHook;
import com.jniwrapper.win32.automation.isolatedprocess.IProxyStubControl;
import com.jniwrapper.win32.automation.isolatedprocess.impl.IIsolatedProcessControlImpl;
import com.jniwrapper.win32.automation.isolatedprocess.impl.IMessageHookImpl;
import com.jniwrapper.win32.automation.isolatedprocess.impl.IProxyStubControlImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.SafeArray;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.ComFunctions;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.IClassFactoryServer;
import com.jniwrapper.win32.com.server.IUnknownServer;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;
import com.jniwrapper.win32.system.EventObject;
import com.jniwrapper.win32.system.Kernel32;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Class represents a special process which can be used to safely run COM objects.
 * <p/>
 * The class starts an additional process which is isolated to the main process AND
 * creates some COM objects if necessary. These objects runs in the context of the
 * isolated process, thus they do not affect the main process stability. In the case something
 * goes wrong the isolated process can be easily killed without affect the main process.
 * The process has predefined COM object which control it.
 */
public final class IsolatedProcess
{
    private static final Logger logger = Logger.getInstance(IsolatedProcess.class);

    /**
     * Assigned by the monitor thread once exec succeeds; stop() uses it to destroy the child.
     */
    private Process process;
    /**
     * Shared by the monitor thread and callers; its own monitor synchronizes the state changes and
     * the waits.
     */
    private final StartStopValue startStopValue = new StartStopValue();
    /**
     * Null until the constructor's retry loop obtains it, and set back to null by the monitor
     * thread after the child exits; every forwarding method reads it.
     */
    private IIsolatedProcessControl control;
    private IProxyStubControl proxyStubControl = null;
    private File nativeLibrary;
    private EventObject stopEvent;
    private Runnable onExit;
    /**
     * Integer ids of threads that called createComObject, read by the monitor thread after the
     * child exits.
     */
    private Set threadIds = Collections.synchronizedSet(new HashSet());

    /**
     * Starts an isolated process and then returns an instance of the class.
     * <p/>
     * The same as {IsolatedProcess#start(null)}
     *
     * @return IsolatedProcess object corresponding to the started process.
     * @throws RuntimeException in the case an error occured during process start
     * @see IsolatedProcess#start(Runnable)
     * @see #stop()
     */
    public static IsolatedProcess start()
    {
        // Delegates with no exit callback, so nothing runs when the child terminates.
        return start(null);
    }

    /**
     * Starts an isolated process and then returns an instance of the class.
     * <p/>
     * If the termination of the isolated process will be detected then the onExit object's method run() will be called.
     * You can use this object as callback for notification the termination of the process.
     * <p/>
     * Note: the run() method of the onExit runnable will be called in the separate thread
     * so you can perform some long operations inside of it
     *
     * @param onExit runnable object for notifying termination of the process
     * @return IsolatedProcess object corresponding to the started process.
     * @throws RuntimeException in the case an error occured during process start
     * @see #start()
     * @see #stop()
     */
    public static IsolatedProcess start(Runnable onExit)
    {
        // Construction blocks until the control object is reachable or an exception is thrown.
        return new IsolatedProcess(onExit);
    }

    /**
     * This constructor is private to avoid of using it out from the class
     *
     * @param onExit runnable object for notifying termination of the process
     * @see java.lang.Process
     */
    private IsolatedProcess(Runnable onExit)
    {
        // Locates the native library file; its absolute path becomes the rundll32 argument below.
        nativeLibrary = DefaultLibraryLoader.getInstance().findLibrary(Library.NATIVE_CODE);
        this.onExit = onExit;
        final String fileName = nativeLibrary.getAbsolutePath();

        logger.debug("JNIWrapper location: " + fileName);

        // The field is still null here because its initializer has just run, so this block runs
        // for every new instance; the local nativeLibrary inside is a Library and shadows the File
        // field.
        if (proxyStubControl == null)
        {
            final Library nativeLibrary = new Library(Library.NATIVE_CODE);
            Function fn = nativeLibrary.getFunction("GetProxyStubControl");
            fn.setCallingConvention((byte) 1);
            IUnknownImpl punk = new IUnknownImpl();
            // The native function writes an interface pointer into punk through the Pointer
            // argument, and punk is then wrapped as the proxy stub control.
            fn.invoke(null, new Pointer(punk));
            proxyStubControl = new IProxyStubControlImpl((IUnknown)punk);
        }

        // A new GUID per instance gives each isolated process its own class id and its own
        // stop-event name.
        CLSID clsid = new CLSID(ComFunctions.coCreateGuid());
        final String evName = "JNIWrapper.Stop." + clsid.toString();
        stopEvent = new EventObject(evName);

        // Produces a line of the form <system dir>rundll32.exe "<library
        // path>",_LocalServerMain@16 <clsid>; the retry loop below connects using that same CLSID.
        final String commandLine =
                Kernel32.getSystemDirectory() + "rundll32.exe" +
                " \"" + fileName + "\"," + "_" + "LocalServerMain@16" +
                " " + clsid.toString();

        // A one-element array lets the anonymous Runnable hand an exception back to the
        // constructor, because captured locals must be final.
        final Throwable[] startErrors = new Throwable[1];

        Runnable runnable = new Runnable()
        {
            public void run()
            {
                try
                {
                    logger.info("Executing command: " + commandLine);
                    // The state moves past 0 before exec, so if exec throws, the catch records the
                    // error and the finally block still moves the state to 2.
                    startStopValue.setStarted();
                    process = Runtime.getRuntime().exec(commandLine);
                    // Blocks the monitor thread for the whole lifetime of the child process.
                    process.waitFor();
                    // Clearing control makes revokeTranslateAcceleratorCallback a no-op once the
                    // child has gone.
                    control = null;
                    // Each recorded thread gets a cancel request with a timeout argument of 100;
                    // failures are ignored so the remaining threads and onExit are still handled.
                    for (Iterator i = new ArrayList(threadIds).iterator(); i.hasNext();)
                    {
                        Integer threadId = (Integer)i.next();
                        try
                        {
                            ComFunctions.coCancelCall(threadId.intValue(), 100);
                        }
                        catch (Throwable ignored)
                        {
                        }
                    }

                    if (IsolatedProcess.this.onExit != null)
                    {
                        // The callback runs on this monitor thread before setStopped, so a stop()
                        // call waiting for state 2 also waits for it, within its 5000 ms bounds.
                        IsolatedProcess.this.onExit.run();
                    }
                }
                catch (Throwable e)
                {
                    logger.error("Unable to start the process because of exception:", e);
                    startErrors[0] = e;
                }
                finally
                {
                    // The finally block sets state 2 and wakes waiters on every path; both the
                    // startup loop and stop() rely on this.
                    startStopValue.setStopped();
                }
            }
        };

        Thread thread = new Thread(runnable, "Isolated Process Thread");

        // A daemon thread, so a still running child does not keep the JVM alive.
        thread.setDaemon(true);

        thread.start();

        // A 30000 ms budget, reduced by 50 for each failed attempt: 600 failures bring it to
        // exactly 0, which is still allowed, and the 601st makes it -50 and throws. Since await
        // can return early when notified, the real elapsed time may be shorter.
        long maxWaitTime = 1000 * 30;
        final long sleepInterval = 50;

        // Retry while the server class is not yet registered by the starting process
        while (control == null)
        {
            try
            {
                // Creating the implementation asks COM for the object in a local server process;
                // until the child has made it available, this throws ComException.
                control = new IIsolatedProcessControlImpl(clsid, ClsCtx.LOCAL_SERVER);
            }
            catch (ComException e)
            {
                // Only this one HRESULT is retried; any other ComException propagates at once.
                if (e.getHResult() == -2147221164)
                {
                    // True means the monitor thread has reached state 2: either exec failed, with
                    // the cause in startErrors[0], or the child has already exited, leaving the
                    // cause null.
                    if (startStopValue.await(sleepInterval))
                    {
                        throw new RuntimeException("Unable to start the process", startErrors[0]);
                    }
                    maxWaitTime -= sleepInterval;

                    if (maxWaitTime < 0)
                    {
                        throw new RuntimeException("Unable to start the process: startup timeout");
                    }
                }
                else
                {
                    throw e;
                }
            }
        }

        // The child's control object receives this process id and the stop event name; stop()
        // later signals that same named event.
        int currentProcessID = Kernel32.getCurrentProcessId();
        control.setParentProcessID(new Int32(currentProcessID));
        control.setStopProcessEventName(new BStr(evName));
    }

    /**
     * Creates a COM object for the specified CLSID in the isolated process and returns
     * an IUnknown object which is a proxy of the original COM object that was created
     * in the isolated process.
     *
     * @param clsid CLSID of the object which has to be created in the process
     * @return proxy for an IUnknown interface of the created object
     */
    public IUnknown createComObject(CLSID clsid)
    {
        // Records the calling thread so its pending calls can be cancelled when the child exits;
        // the Set keeps one entry per thread, however many objects it creates.
        threadIds.add(new Integer(Kernel32.getCurrentThreadId()));
        return control.startServer(clsid);
    }

    /**
     * Adds an interface with the IID value to the list of marshalled interfaces,
     * so this interface and any of its proxy can be freely marshalled to/from this process.
     *
     * @param iid  interface id
     * @param name the name of the interface
     * @throws ComException if there is an invalid parameter or the interface is already added
     */
    public void registerAdditionalMarshalledInterface(IID iid, String name) throws ComException
    {
        BStr bstr = new BStr(name);

        try
        {
            // Registers on this side first; a ComException with HResult 1 is tolerated and
            // registration in the child still proceeds, while any other error aborts before the
            // child is touched.
            proxyStubControl.registerPSForInterface(iid, bstr);
        }
        catch (ComException e)
        {
            if (e.getHResult() != 1)
            {
                throw e;
            }
        }

        // Registers the same interface with the child so proxies can be marshalled in both
        // directions.
        control.registerPSForInterface(iid, bstr);
    }


    /**
     * Sends a message to the isolated process to stop. Then waits for 5000 milliseconds
     * for the process's termination after that the process will be killed.
     *
     * @see #stop(boolean)
     * @see #start()
     */
    public void stop()
    {
        // Non-immediate stop: the child gets a grace period before being destroyed.
        stop(false);
    }

    /**
     * Sends a message to the isolated process for the termination. Waits for 5000
     * milliseconds for the process to stop and then kills the process.
     *
     * @param imediate if TRUE then the process will be killed immediately, if FALSE then sends a command to the process
     *                 and waits 5000 milliseconds for the process will stop.
     * @see #stop()
     * @see #start()
     */
    public void stop(boolean imediate)
    {
        // Signals the named event first, so the child can shut down on its own before any forced
        // kill.
        stopEvent.notifyEvent();

        // With imediate set, short-circuit evaluation skips the wait and the process is destroyed
        // at once; otherwise it is destroyed only if state 2 is not reached within 5000 ms.
        if (imediate || !startStopValue.await(5000))
        {
            logger.error("Stopping the process");
            process.destroy();
        }

        // A second wait lets the monitor thread finish after a destroy; it returns immediately if
        // the state is already 2.
        startStopValue.await(5000);
    }

    public File getNativeLibrary()
    {
        return nativeLibrary;
    }

    /**
     * Registers an IDispatch object in message loop to run it's TranslateAccelerator
     * method on every message.
     *
     * @param wndHandle   window handle of window messages from which will be trapped
     * @param threadId    thread id of the thread in which message loop pretranslation is required
     * @param dispatchObj IDispatch object to be added to the message loop to translate messages
     * @return long id of add message loop registration
     * @see #revokeTranslateAcceleratorCallback(long)
     * @see #registerMessageHook(int, int, MessageLoopListener)
     */
    public long registerTranslateAcceleratorCallback(int wndHandle, int threadId, IUnknown dispatchObj)
    {
        // The returned cookie is what revokeTranslateAcceleratorCallback expects.
        return control.registerTranslateAcceleratorCallback(new Int32(wndHandle), new Int32(threadId), dispatchObj).getValue();
    }

    /**
     * Terminates operation of the message loop, previously registered by call to registerTranslateAcceleratorCallback method
     *
     * @param cookie id of registered message loop
     * @see #registerTranslateAcceleratorCallback(int, int, com.jniwrapper.win32.com.IUnknown)
     */
    public void revokeTranslateAcceleratorCallback(long cookie)
    {
        // Control is null after the child exits, so revoking at that point silently does nothing.
        if (control != null)
        {
            control.revokeTranslateAcceleratorCallback(new UInt32(cookie));
        }
    }

    /**
     * Registers the hook to trap messages in a message loop using high level interface
     *
     * @param wndHandle window handle of window messages from which will be trapped
     * @param threadId  thread id of the thread in which message loop pretranslation is required
     * @param listener  listener object to receive notifications on trappable message events
     * @return long id of add message loop registration
     * @see #revokeTranslateAcceleratorCallback(long)
     * @see #registerTranslateAcceleratorCallback(int, int, com.jniwrapper.win32.com.IUnknown)
     */
    public long registerMessageHook(int wndHandle, int threadId, MessageLoopListener listener)
    {
        // The factory creates COM server objects of the MessageHookImpl class.
        IClassFactoryServer classFactory = new IClassFactoryServer(MessageHookImpl.class);
        IMessageHookImpl hookImpl = new IMessageHookImpl();
        // Creates an instance for this IID and writes its interface pointer into hookImpl.
        classFactory.createInstance(null, new IID("{EF191B2A-452F-42A3-9B4B-D2399A3D7DE0}"), hookImpl);
        Pointer.Void p = new Pointer.Void();
        hookImpl.asVoidPointer(p);
        // Maps the interface pointer back to the Java server object; the cast requires the factory
        // to produce a MessageHookImpl.
        MessageHookImpl obj = (MessageHookImpl)classFactory.getInstanceByInterfacePointer(p);
        // The listener is set before registration, so messages delivered as soon as the child
        // registers the hook already have a receiver.
        obj.listener = listener;

        // The child receives the hookImpl proxy and returns a cookie for revokeMessageHook.
        return control.registerMessageHook(new Int32(wndHandle), new Int32(threadId), hookImpl).getValue();
    }

    /**
     * Terminates operation of the message hook, previously registered by call to registerMessageHook method
     *
     * @param cookie id of registered message hook
     * @see #registerTranslateAcceleratorCallback(int, int, com.jniwrapper.win32.com.IUnknown)
     * @see #registerMessageHook(int, int, MessageLoopListener) ;
     */
    public void revokeMessageHook(long cookie)
    {
        control.revokeMessageHook(new UInt32(cookie));
    }

    /**
     * Retrieves the current value of the <em>FailSilently</em> flag
     * <p/>
     * FailSilently flag specifies that if <em>true</em>, the hosted object won't popup any dialog in case of error
     * and instead will return errors via hresult value
     *
     * @return current value of the flag
     * @see #setFailSilentlyFlag(boolean)
     */
    public boolean getFailSilentlyFlag()
    {
        // Read from the child on every call; no value is cached on this side.
        return control.getFailSilently().getBooleanValue();
    }

    /**
     * Changes current value of the <em>FailSilently</em> flag
     * <p/>
     * FailSilently flag specifies that if <em>true</em>, the hosted object won't popup any dialog in case of error
     * and instead will return errors via hresult value
     *
     * @param value new flag value
     * @see #getFailSilentlyFlag()
     */
    public void setFailSilentlyFlag(boolean value)
    {
        control.setFailSilently(new VariantBool(value));
    }

    /**
     * Retrieves value of the <em>Control.KillSelfAtExit</em> flag
     * <p/>
     * By setting this flag you can cause server to kill itself when no object is alive.
     *
     * @return current value of the flag
     * @see #setKillSelfAtExitFlag(boolean)
     */
    public boolean getKillSelfAtExitFlag()
    {
        return control.getKillSelfAtExit().getBooleanValue();
    }

    /**
     * Controls termination of the server after last client has been released
     *
     * @param value new flag value
     * @see #getKillSelfAtExitFlag()
     */
    public void setKillSelfAtExitFlag(boolean value)
    {
        control.setKillSelfAtExit(new VariantBool(value));
    }

    /**
     * Retrieves the list of loaded DLL modules in the server process.
     *
     * @return module names list
     * @see #carefulUnloadDllOnExit(String)
     */
    public String[] getLoadedModules()
    {
        // The list comes back from the child as a Variant holding a SafeArray.
        SafeArray array = control.getLoadedModulesList().getSafeArray();
        String[] retVal = new String[array.getCount()];
        // Each element is expected to be a BStr; an empty module list gives a zero-length array.
        for (int i = 0; i < retVal.length; i++)
        {
            retVal[i] = ((BStr)array.get(i)).getValue();
        }
        return retVal;
    }

    /**
     * IOleObject::DrawEx emulation
     *
     * @param punk       Object to be drawn
     * @param dwAspect   Draw aspect
     * @param rcBounds   Draw bounds
     * @param rcWBounds  Window bounds
     * @return contents of the safe array returned by the server
     */
    public int[] oleDraw(IUnknownImpl punk, Int32 dwAspect, Rect rcBounds, Size rcWBounds)
    {
        // The array is returned inside a Variant, whose type is checked before any element is
        // read.
        Variant value = control.oleDraw(punk, dwAspect, rcBounds, rcWBounds);
        // VT_ARRAY | VT_I4
        if (value.getVt().getValue() != 8195L)
        {
            throw new RuntimeException("Returned safe array has incorrect type, probably wrong jniwrap.dll version");
        }
        SafeArray safeArray = value.getSafeArray();
        int[] result = new int[safeArray.getCount()];
        for (int i = 0; i < result.length; i++)
        {
            // Values are narrowed from unsigned to int, so 4294967295 becomes -1.
            result[i] = (int)((UInt32)safeArray.get(i)).getValue();
        }
        // Automatic deletion is turned off and the array is released explicitly once its values
        // are copied.
        safeArray.setAutoDelete(false);
        safeArray.release();
        return result;
    }

    /**
     * Initializes an application's use of the WinINet functions.
     *
     * @param userAgent   Specifies the name of the application or entity calling the Internet functions.
     * @param accessType  Specifies how to access the Internet
     * @param proxyName   Specifies the proxy name
     * @param proxyBypass Specifies an optional list of host names or IP addresses, or both,
     *                    that should not be routed through the proxy when the <em>proxyName</em> parameter indicates that
     *                    a proxy is to be used
     * @param flags       Options
     * @return handle to opened session on success or 0 otherwise
     */
    public long internetOpen(String userAgent, long accessType, String proxyName, String proxyBypass, long flags)
    {
        // The returned session handle is a plain long, to be passed into the other internet
        // methods.
        return control.internetOpen(new BStr(userAgent), new UInt32(accessType), new BStr(proxyName), new BStr(proxyBypass),
                new UInt32(flags)).getValue();
    }

    /**
     * Retrieves an unsigned long value associated with an option on an Internet handle.
     *
     * @param handle Handle on which information is being queried.
     * @param option Internet option to query.
     * @return Integer containing the requested information
     */
    public long internetQueryDWORDOption(long handle, long option)
    {
        // The handle is narrowed to int, keeping only its low 32 bits: 0x100000005 becomes 5.
        Int32 hnd = new Int32((int)handle);
        UInt32 opt = new UInt32(option);
        return control.internetQueryDWORDOption(hnd, opt).getValue();
    }

    /**
     * Sets an internet option.
     *
     * @param handle Handle on which a value is to be set. If this handle is <em>NULL</em>
     *               the option is global to the process.
     * @param option Internet option to set.
     * @param value  New setting for the Internet option.
     */
    public void internetSetDWORDOption(long handle, long option, long value)
    {
        // Handle narrowed to int in the same way as internetQueryDWORDOption.
        control.internetSetDWORDOption(new Int32((int)handle), new UInt32(option), new UInt32(value));
    }

    /**
     * Queries an Internet option on a specified connection.
     *
     * @return Array of objects containing values for the requested option. The class of the returned value depends on option requested and can be one of following:
     *         <ul>
     *         <li>String</li>
     *         <li>Integer</li>
     *         <li>Double</li>
     *         </ul>
     * @param flags          Indicates whether the routine operates on a LAN or RAS connection.
     * @param connectionName Name of the RAS or LAN connection to be queried. <em>NULL</em> signifies the default connection.
     * @param optCodes       Specifies an array of internet option to retrieve.
     */
    public Object[] internetQueryPerConnectionOptions(long flags, String connectionName, long[] optCodes)
    {
        // The option codes are packed into a Variant holding a UInt32 SafeArray.
        Variant vOpts = toVariant(optCodes);
        Variant value = new Variant();
        UInt32 retCode = new UInt32();
        // The child fills value with a SafeArray of Variants, one per requested option.
        control.internetQueryPerConnectionOptions(new Int32((int)flags), new BStr(connectionName), vOpts, value, retCode);

        SafeArray sa = value.getSafeArray();
        Object[] res = new Object[sa.getCount()];
        for (int i = 0; i < res.length; i++)
        {
            // Only three element kinds are mapped. A UInt32 is narrowed to an Integer with the
            // same wrap as in oleDraw, and anything else throws, so the result never holds raw
            // wrapper objects.
            Object o = ((Variant)sa.get(i)).getValue();
            if (o instanceof BStr)
            {
                res[i] = ((BStr)o).getValue();
            }
            else if (o instanceof UInt32)
            {
                res[i] = new Integer((int)((UInt32)o).getValue());
            }
            else if (o instanceof DoubleFloat)
            {
                res[i] = new Double(((DoubleFloat)o).getValue());
            }
            else
            {
                throw new IllegalStateException("Type does not expected :" + o.getClass().getName());
            }
        }

        return res;
    }

    /**
     * Packs the codes into a UInt32 SafeArray inside a Variant, in the same order; an empty input
     * gives a zero-length array.
     */
    private Variant toVariant(long[] optCodes)
    {
        SafeArray cc = new SafeArray(optCodes.length, UInt32.class);
        for (int i = 0; i < optCodes.length; i++)
        {
            cc.set(i, new UInt32(optCodes[i]));
        }

        return new Variant(cc);
    }

    /**
     * Sets an Internet option on a specified connection.
     *
     * @param flags          Indicates whether the routine operates on a LAN or RAS connection.
     * @param connectionName Name of the RAS or LAN connection to be queried. <em>NULL</em> signifies the default connection.
     * @param optCodes       Specifies an array of internet option setting to be modified.
     * @param values         New values for the requested Internet options.
     *                       The class of the objects should be one of that described in {@link #internetQueryPerConnectionOptions(long, String, long[]) }
     */
    public long internetSetPerConnectionOptions(long flags, String connectionName, long[] optCodes, Object[] values)
    {
        // Checked before any conversion, so nothing is sent to the child when the lengths differ.
        if (optCodes.length != values.length) throw new IllegalArgumentException("Length of codes and values arrays should be equal");

        Variant vOpts = toVariant(optCodes);
        SafeArray val = new SafeArray(optCodes.length, Variant.class);
        for (int i = 0; i < values.length; i++)
        {
            Object value = values[i];
            // Each value is wrapped by the Variant(Object) constructor; the Javadoc lists the
            // value classes that are expected.
            val.set(i, new Variant(value));
        }
        Variant vValues = new Variant(val);
        UInt32 retCode = new UInt32();

        control.internetSetPerConnectionOptions(new Int32((int)flags), new BStr(connectionName), vOpts, vValues, retCode);

        // The status is written by the child into retCode during the call.
        return retCode.getValue();
    }

    /**
     * Opens an FTP, Gopher, or HTTP session for a given site.
     *
     * @param hSession       Active internet handle
     * @param serverName     Host name of an Internet server
     * @param serverPort     TCP/IP well-known port
     * @param userName       Name of the user to log on
     * @param password       Password to use to log on
     * @param serviceType    Type of service to access
     * @param flags          Options
     * @param context        Application-defined value that associates the returned handle with this operation’s context
     */
    public long internetConnect(long hSession, String serverName, int serverPort, String userName, String password,
                                long serviceType, long flags, long context)
    {
        // The session handle is narrowed to int and the port, service type, flags and context are
        // sent as UInt32.
        return control.internetConnect(new Int32((int)hSession), new BStr(serverName), new UInt32(serverPort),
                new BStr(userName), new BStr(password), new UInt32(serviceType), new UInt32(flags), new UInt32(context)).getValue();
    }

    /**
     * Opens an HTTP request handle.
     *
     * @param hConnect  HTTP session handle
     * @param verb      Pointer to a null-terminated string that contains the HTTP verb to use in the request. If this parameter is <b>null</b>
     * @param objectName    Pointer to a null-terminated string that contains the name of the target object of the specified HTTP verb
     * @param version       Pointer to a null-terminated string that specifies the HTTP version. If this parameter is <b>null</b>
     * @param referrer      Pointer to a null-terminated string that specifies the URL of the document from which the <em>objectName</em> URL was obtained. If this parameter is <b>null</b>
     * @param acceptTypes   Pointer to an array of LPCSTR pointers, indicating media types accepted by the client
     * @param flags         Flags to be used in the request
     * @param context       Application-defined value that associates the returned handle with this operation’s context
     * @return Handle of the HTTP request on success, or 0 otherwise
     */
    public long httpOpenRequest(long hConnect, String verb, String objectName, String version,
                                String referrer, String[] acceptTypes, long flags, long context)
    {
        SafeArray at;
        // A null acceptTypes becomes an empty array, so the child always receives an array-typed
        // Variant.
        if (acceptTypes != null)
        {
            at = new SafeArray(acceptTypes.length, BStr.class);
            for (int i = 0; i < acceptTypes.length; i++)
            {
                String type = acceptTypes[i];
                at.set(i, new BStr(type));
            }
        }
        else
        {
            at = new SafeArray(0, BStr.class);
        }

        return control.httpOpenRequest(new Int32((int)hConnect), new BStr(verb), new BStr(objectName), new BStr(version),
                new BStr(referrer), new Variant(at), new UInt32(flags), new UInt32(context)).getValue();
    }


    public void httpSendRequest(long hRequest, String headers, byte[] optional)
    {
        // The optional body bytes are wrapped as a SafeArray inside a Variant for the call.
        control.httpSendRequest(new Int32((int)hRequest), new BStr(headers), new Variant(new SafeArray(optional)));
    }

    public void internetCloseHandle(long hInet)
    {
        // The handle is narrowed to int, as in the other internet methods.
        control.internetCloseHandle(new Int32((int)hInet));
    }

    /**
     * Asks the server to carefully unload the specified library on exit.
     *
     * @param dllName library name
     * @see #getLoadedModules()
     */
    public void carefulUnloadDllOnExit(String dllName)
    {
        control.carefulUnloadDllOnExit(new BStr(dllName));
    }

    public static Logger getLogger()
    {
        return logger;
    }

    /**
     * The state goes 0 before the monitor thread starts, 1 once it is about to exec, and 2 once it
     * has finished, whether by failure or by the child's exit.
     */
    private static class StartStopValue
    {
        private int state = 0;

        public synchronized void setStarted()
        {
            state = 1;
            notifyAll();
        }

        public synchronized void setStopped()
        {
            state = 2;
            notifyAll();
        }

        /**
         * Waits only once instead of looping, so it can return early on any notifyAll, including
         * the one in setStarted, and the caller checks the returned state. Passing 0 waits without
         * limit until notified.
         */
        public synchronized boolean await(long maxMillis)
        {
            if (state != 2)
            {
                try
                {
                    wait(maxMillis);
                }
                catch (InterruptedException e)
                {
                    // An interruption is logged and absorbed; the method then reports the state as
                    // it is.
                    logger.error("Interrupted", e);
                }
            }
            return state == 2;
        }
    }

    /**
     * A Java COM server object implementing IMessageHook; registerMessageHook creates it through
     * the class factory and hands it to the child.
     */
    private static class MessageHookImpl extends IUnknownServer implements IMessageHook
    {
        private MessageLoopListener listener;

        public MessageHookImpl(CoClassMetaInfo coClass)
        {
            super(coClass);
        }

        public void message(Int32 hwnd, Int32 message, Int32 wParam, Int32 lParam, Int32 time, Int32 ptX, Int32 ptY) throws ComException
        {
            // Copies the seven received values into a Msg so the listener set by
            // registerMessageHook gets one structure per message.
            Msg m = new Msg();
            m.getMessage().setValue(message.getValue());
            m.getWnd().setValue(hwnd.getValue());
            m.getWParam().setValue(wParam.getValue());
            m.getLParam().setValue(lParam.getValue());
            m.getTime().setValue(time.getValue());
            m.getPoint().setX(ptX.getValue());
            m.getPoint().setY(ptY.getValue());

            listener.onMessage(m);
        }
    }
}
