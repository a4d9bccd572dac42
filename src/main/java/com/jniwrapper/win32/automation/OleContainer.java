package com.jniwrapper.win32.automation;

import com.jniwrapper.NativeResourceCollector;
import com.jniwrapper.util.EnumItem;
import com.jniwrapper.util.Logger;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.MessageLoopListener;
import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.aq;
import com.jniwrapper.win32.ck;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.gdi.Bitmap;
import com.jniwrapper.win32.gdi.DC;
import com.jniwrapper.win32.gdi.DDBitmap;
import com.jniwrapper.win32.gdi.WindowDC;
import com.jniwrapper.win32.ole.IOleClientSite;
import com.jniwrapper.win32.ole.IOleInPlaceObject;
import com.jniwrapper.win32.ole.IOleObject;
import com.jniwrapper.win32.ole.impl.IOleInPlaceActiveObjectImpl;
import com.jniwrapper.win32.ole.impl.IOleObjectImpl;
import com.jniwrapper.win32.stg.IStorage;
import com.jniwrapper.win32.system.Kernel32;
import com.jniwrapper.win32.ui.User32;
import com.jniwrapper.win32.ui.WindowMessage;
import com.jniwrapper.win32.ui.WindowMessageListenerEx;
import com.jniwrapper.win32.ui.WindowProc;
import com.jniwrapper.win32.ui.Wnd;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * OleContainer represents OLE Object's visual container.
 */
public class OleContainer extends Canvas
{
    private static final Logger LOG = Logger.getInstance(OleContainer.class);
    private static boolean jre142Update12;

    private PrintHandler printHandler;
    private FileOperationsHandler fileOperationsHandler;

    private boolean initialized = false;
    private Integer activationVerb = new Integer(-1);

    private AutoActivateMode autoActivateMode = AutoActivateMode.Manual;
    Window hostWindow;
    private Wnd containerWnd = new Wnd();
    private SizeMode sizeMode = SizeMode.Clip;

    private final MessageLoopListener messageLoopListener;
    OleContainerHelper helper = null;
    private OleMessageLoop messageLoop;
    private WindowProc windowProc;
    private WindowMessageListenerEx windowMessageListener;
    private aq.MouseHookListener mouseHookListener;
    private final List focusListeners = new LinkedList();
    private boolean focused = true;

    private boolean handleUpdateAsSave;

    private Runnable shutdownAction;

    public static boolean use3DBorder;

    static
    {
        try
        {
            // A SecurityException while reading the property is ignored, and the flag stays false.
            String s = System.getProperty("java.runtime.version");
            jre142Update12 = s != null && s.startsWith("1.4.2_12");
        }
        catch (Exception e)
        {
        }

        final String prop = "teamdev.comfyj.olecontainer.3DBorder";
        // The 3D border is on by default. Once the property is set at all, only the value "true",
        // in any case, keeps it on.
        use3DBorder = true;
        if (System.getProperty(prop) != null)
        {
            use3DBorder = Boolean.getBoolean(prop);
        }
    }

    public OleContainer()
    {
        messageLoopListener = new OleContainerMessageListener(this);
        helper = new OleContainerHelper(this);
        initListeners();
    }

    /**
     * Creates an OLE Container which is bound to the specified MessageLoop.
     *
     * @param messageLoop bound MessageLoop
     * @see com.jniwrapper.win32.automation.OleMessageLoop
     */
    public OleContainer(OleMessageLoop messageLoop)
    {
        this();
        this.messageLoop = messageLoop;
    }

    /**
     * Creates an OLE container with a ClientSite built on the given class.
     * See {@link com.jniwrapper.win32.automation.OleClientSiteImpl OleClientSiteImpl}
     * class for extension details.
     *
     * @param siteClass the given <code>OleClientSiteImpl</code> class used for ClientSite building requests.
     * @see com.jniwrapper.win32.ole.IOleClientSite
     */
    public OleContainer(Class siteClass)
    {
        this();
        helper.getClientSiteBuilder().a(siteClass);
    }

    public OleContainer(Class siteClass, OleMessageLoop messageLoop)
    {
        this(siteClass);
        this.messageLoop = messageLoop;
    }

    /**
     * Returns the Ole MessageLoop bound to this container or default one.
     *
     * @return the Ole MessageLoop bound to this container or default one
     * @see com.jniwrapper.win32.automation.OleMessageLoop
     */
    public OleMessageLoop getOleMessageLoop()
    {
        // With no loop given to a constructor, the shared default loop is used.
        if (messageLoop == null)
        {
            messageLoop = OleMessageLoop.getInstance();
        }
        return messageLoop;
    }

    /**
     * Sets the size mode for this <code>OleContainer</code>. In the <code>AutoSize</code> mode
     * the container takes the view size of the OLE object.
     *
     * @param sizeMode mode defining how OLE objects are resized on the form
     */
    public void setSizeMode(SizeMode sizeMode)
    {
        // The mode is applied and re-layout happens only when the value actually changes.
        if (!this.sizeMode.equals(sizeMode))
        {
            this.sizeMode = sizeMode;
            adjustBoundsToObject();
            invalidate();
        }
    }

    /**
     * Returns the size mode of this <code>OleContainer</code> object.
     *
     * @return the size mode of this <code>OleContainer</code> object
     */
    public SizeMode getSizeMode()
    {
        return sizeMode;
    }

    /**
     * Sets the focused state programmatically.
     *
     * @param focused flag indicates whether the frame is focused
     */
    public void setFocused(final boolean focused)
    {
        // An unchanged value returns early, so no duplicate events fire. In GetFocus mode,
        // activation happens before listeners are told.
        if (this.focused == focused)
        {
            return;
        }
        this.focused = focused;
        if (this.focused && autoActivateMode.equals(AutoActivateMode.GetFocus))
        {
            activate();
        }
        fireFocusChangeEvent(focused);
    }

    /**
     * Indicates whether the frame is focused.
     *
     * @return <code>true</code> if this frame is focused, <code>false</code> otherwise
     */
    public boolean isFocused()
    {
        return focused;
    }

    private void fireFocusChangeEvent(boolean focusGained)
    {
        LOG.debug("fireFocusChangeEvent, focusGained? " + focusGained);
        final FocusEvent event = new FocusEvent(this, focusGained ? FocusEvent.FOCUS_GAINED : FocusEvent.FOCUS_LOST,
                false);
        // Iterates over a copy, so a listener may add or remove listeners while being notified. An
        // exception from one listener is logged and does not stop the others.
        List copy;
        synchronized (focusListeners)
        {
            copy = new LinkedList(focusListeners);
        }
        for (Iterator it = copy.iterator(); it.hasNext();)
        {
            final FocusListener listener = (FocusListener)it.next();
            try
            {
                if (focusGained)
                {
                    listener.focusGained(event);
                }
                else
                {
                    listener.focusLost(event);
                }
            }
            catch (Exception e)
            {
                LOG.error("Exception has occured during notifying a focus listener", e);
            }
        }
    }

    private void adjustBoundsToObject()
    {
        IOleObjectImpl oleObject = getOleObject();
        if (oleObject == null || oleObject.isNull())
        {
            return;
        }

        // In AutoSize mode the location is kept and the size is replaced with the object's view
        // size.
        if (sizeMode.equals(SizeMode.AutoSize))
        {
            Point location = getLocation();
            Size size = getOleObjectViewSize();
            setBounds(location.x, location.y, size.getCx(), size.getCy());
        }
    }

    /**
     * Defines the method of OLE activation.
     *
     * @param autoActivateMode activation mode
     */
    public void setAutoActivateMode(AutoActivateMode autoActivateMode)
    {
        this.autoActivateMode = autoActivateMode;
    }

    /**
     * Returns the current mode of OLE activation.
     *
     * @return the current mode of OLE activation
     */
    public AutoActivateMode getAutoActivateMode()
    {
        return autoActivateMode;
    }

    private static Wnd getRootWindow(Wnd wnd)
    {
        Wnd result = wnd;
        Wnd parent = wnd.getParent();

        // Climbs the parent chain for as long as the current window has WS_CHILD or WS_POPUP. It
        // stops at the first window with neither style, or when no parent is left. The returned
        // window is never null, only possibly the starting one.
        while (!parent.isNull())
        {
            long windowStyle = result.getWindowStyle();
            // WS_CHILD or WS_POPUP
            boolean condition =
                    (windowStyle & 0x40000000L) == 0x40000000L
                    || (windowStyle & -2147483648L) == -2147483648L;
            if (condition)
            {
                result = parent;
            }
            else
            {
                break;
            }
            parent = parent.getParent();
        }
        return result;
    }

    /**
     * Returns false when either window is null or holds a null handle.
     */
    public boolean isSameRootWindow(Wnd wnd, Wnd containerWnd)
    {
        if (wnd == null 
                || wnd.isNull() 
                || containerWnd == null 
                || containerWnd.isNull())
        {
            return false;
        }
        Wnd rootWnd = getRootWindow(wnd);
        Wnd containerRootWnd = getRootWindow(containerWnd);
        return rootWnd.equals(containerRootWnd);
    }

    public void processKeyEvent(KeyEvent ev)
    {
        // Escape key events with a timestamp of -1 are the synthetic ones dispatched from the
        // WM_PARENTNOTIFY handler in initListeners. They travel through dispatchEvent but are
        // dropped here, so key listeners never see them.
        if (ev.getWhen() == -1 && ev.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
            return;
        }

        super.processKeyEvent(ev);
    }

    /**
     * Returns <code>true</code> if this container is ready for UI activation.
     *
     * @return <code>true</code> if this container is ready for UI activation,
     *         <code>false</code> otherwise
     */
    public boolean isReadyForActivation()
    {
        if (!isDisplayable())
        {
            return false;
        }
        if (!initialized)
        {
            return false;
        }
        if (getContainerWindow().isNull())
        {
            return false;
        }
        if (!hasOleObject())
        {
            return false;
        }
        return true;
    }

    public void draw()
    {
        if (helper.h())
        {
            invokeMethod("oleDraw");
        }
    }

    private void initListeners()
    {
        super.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
                // The event always fires. Only when focus arrives from the component just before
                // or just after this one in traversal order is the flag set directly and focus
                // forwarded to the object window. Setting the field bypasses setFocused, so GetFocus
                // activation and a second event do not occur.
                fireFocusChangeEvent(true);
                final Container rootAncestor = getFocusCycleRootAncestor();
                if (rootAncestor != null)
                {
                    final FocusTraversalPolicy policy = rootAncestor.getFocusTraversalPolicy();
                    final Component prev = policy.getComponentBefore(rootAncestor, OleContainer.this);
                    final Component next = policy.getComponentAfter(rootAncestor, OleContainer.this);
                    final Component oppCmp = e.getOppositeComponent();

                    if (oppCmp != null && (oppCmp.equals(prev) || oppCmp.equals(next)))
                    {
                        focused = true;
                        postSetFocusMessage();
                    }
                }
            }

            public void focusLost(FocusEvent e)
            {
            }
        });

        windowMessageListener = new WindowMessageListenerEx()
        {
            public boolean canHandle(WindowMessage msg, boolean before)
            {
                // WM_PARENTNOTIFY
                if (msg.getMsg() == 528 && !before)
                {
                    long descCode = msg.getWParam();
                    // WM_LBUTTONDOWN, WM_MBUTTONDOWN, WM_RBUTTONDOWN
                    boolean processing =
                            descCode == 513L
                            || descCode == 519L
                            || descCode == 516L;
                    // Only a left, middle or right button press in a child window of a container
                    // that is ready for activation triggers this. The work is moved to the event
                    // dispatch thread because this callback runs inside the native window
                    // procedure.
                    if (isReadyForActivation() && processing)
                    {
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                dispatchEvent(new KeyEvent(OleContainer.this, KeyEvent.KEY_PRESSED, -1, 0,
                                        KeyEvent.VK_ESCAPE, '\u001b'));
                                setFocused(true);
                            }
                        });
                    }
                }
                return false;
            }

            public int handle(WindowMessage msg)
            {
                return 0;
            }

            public boolean isCallWindowProc(WindowMessage msg)
            {
                int m = msg.getMsg();
                // On a runtime whose version starts with 1.4.2_12, message 32 is kept from the
                // original window procedure. Every other message, and every message on other
                // runtimes, is passed through.
                if (jre142Update12)
                {
                    return m != 32;
                }

                return true;
            }
        };

        mouseHookListener = new aq.MouseHookListener()
        {
            public void mousePressed(aq.MouseEvent mouseEvent)
            {
                if (hostWindow == null)
                {
                    return;
                }

                // A click while the host window is inactive still counts when the window under the
                // cursor shares a root window with the container. Any other click clears the
                // focused state. A counted click sets focus only if the container is showing.
                boolean processEvent = hostWindow.isActive();
                if (!processEvent)
                {
                    com.jniwrapper.win32.Point pt = mouseEvent.getPt();
                    final Wnd wnd = Wnd.getWindowFromPoint((int)pt.getX(), (int)pt.getY());
                    processEvent = isSameRootWindow(wnd, containerWnd);
                }

                if (!processEvent)
                {
                    setFocused(false);
                }
                else
                {
                    setFocused(isShowing());
                }

                onMousePressed();
            }
        };

        addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                updateClientSide();
            }
        });

        addHierarchyListener(new HierarchyListener()
        {
            public void hierarchyChanged(HierarchyEvent e)
            {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
                {
                    // The message loop listener is registered only while the container is showing.
                    setMessageListenerEnabled(isShowing());
                }
            }
        });
    }

    public void onMousePressed()
    {
    }

    private void setMouseHookEnabled(boolean enabled)
    {
        // Enabling and disabling both do nothing while no focus listener is registered. A listener
        // added later takes effect only on the next enabling call, which comes from addNotify or
        // createObject.
        final boolean disable = focusListeners.isEmpty();
        if (disable)
        {
            return;
        }
        final aq mouseHook = aq.c();
        if (enabled)
        {
            mouseHook.a(mouseHookListener);
            if (!mouseHook.a())
            {
                mouseHook.b();
            }
        }
        else
        {
            mouseHook.b(mouseHookListener);
        }
    }

    void setMessageListenerEnabled(boolean enabled)
    {
        if (enabled)
        {
            getOleMessageLoop().doAddMessageListener(messageLoopListener);
        }
        else
        {
            getOleMessageLoop().doRemoveMessageListener(messageLoopListener);
        }
    }

    public CLSID getCurrentDocumentType()
    {
        return helper.e;
    }

    /**
     * Sets content of this container from the specified file.
     * The type of OLE Object is detected automatically.
     *
     * @param file file to set content from
     */
    public void open(File file)
    {
        // activate() does nothing here if the container has not been initialized yet. In that case
        // configureSibling activates the object later.
        createObject(file);
        activate();
    }

    private Object invokeMethod(String methodName)
    {
        return invokeOleMethod(methodName, null);
    }

    private Object invokeOleMethod(String methodName, Object[] params)
    {
        try
        {
            final OleMessageLoop messageLoop = getOleMessageLoop();
            if (messageLoop.isStarted())
            {
                // Helper methods are called by name on the message loop thread. If the loop is not
                // started, the IllegalStateException reaches the caller. An interruption, or any
                // failure that is not a ComException, is only logged, and the method returns null.
                return messageLoop.doInvokeMethod(helper, methodName, params);
            }
            else
            {
                throw new IllegalStateException("MessageLoop is already stopped");
            }
        }
        catch (InterruptedException e)
        {
            LOG.error("Failed to invoke method: " + methodName, e);
        }
        catch (InvocationTargetException e)
        {
            LOG.error("Failed to invoke method: " + methodName, e);
            final Throwable targetException = e.getTargetException();

            //ComException thrown from within MessageLoop
            if (targetException instanceof ComException)
            {
                ComException comEx = (ComException)targetException;
                // -2147467259 is E_FAIL. For saveCurrentDocument only, it is turned into HResult
                // 0, so save(File) treats it as success and notifies documentSaved.
                if (methodName.equals("saveCurrentDocument") && comEx.getHResult() == -2147467259)
                {
                    // E_FAIL on saving is logged and reported as S_OK
                    LOG.error("saveCurrentDocument method raises exception. ", comEx);
                    return new HResult(0);
                }

                // The exception is rethrown with the same HRESULT on the caller's thread. The
                // stack from the message loop thread is left only in the log.
                throw new ComException(comEx.getHResult());
            }
            else
            {
                Throwable nCause = targetException.getCause();
                if (nCause instanceof ComException)
                {
                    ComException nComEx = (ComException) nCause;
                    throw new ComException(nComEx.getHResult());
                }
            }

        }
        return null;
    }

    /**
     * Saves contents of this container to the specified file.
     *
     * @param file destination file
     * @return OLE <code>HRESULT</code>
     */
    public HResult save(File file)
    {
        // The absolute path is stored on the helper before the invocation, so it is in place when
        // saveCurrentDocument runs on the loop thread.
        helper.a = file.getAbsolutePath();
        HResult result = (HResult)invokeMethod("saveCurrentDocument");
        if (result != null && result.getValue() == 0L)
        {
            notifyDocumentSaved(file);
        }
        return result;
    }

    private void notifyDocumentSaved(File file)
    {
        if (fileOperationsHandler != null)
        {
            fileOperationsHandler.documentSaved(file);
        }
    }

    /**
     * Activates OLE Object contained inside this container.
     */
    public void activate()
    {
        doVerb(getActivationVerb());
    }

    /**
     * Called at the beginning of the process of displaying container on the screen.
     * Override to perform additional actions at this time.
     */
    public void addNotify()
    {
        super.addNotify();
        setupSibling();
    }

    /**
     * The mouse hook is enabled on the calling thread. The native window setup always runs on the
     * event dispatch thread.
     */
    private void setupSibling()
    {
        setMouseHookEnabled(true);
        if (SwingUtilities.isEventDispatchThread())
        {
            configureSibling();
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    configureSibling();
                }
            });
        }
    }

    /**
     * The first call creates the host window and subclasses it. It also marks the container
     * initialized and performs the pending activation verb at most once. activationVerb is then
     * set to null, so this branch never activates again. Later calls, after a new peer has been
     * created, only move the container window under the new peer.
     */
    public void configureSibling()
    {
        if (hostWindow == null)
        {
            createHostWindow();
            installWindowProc();
        }

        if (initialized)
        {
            Wnd sibling = new Wnd(OleContainer.this);
            containerWnd.setParent(sibling);
        }
        else
        {
            // This must be set before activate(), because doVerb does nothing while the container
            // is not initialized.
            initialized = true;
            if (activationVerb != null && isDisplayable() && hasOleObject())
            {
                activate();
                activationVerb = null;
            }
        }
    }

    private void installWindowProc()
    {
        // The shutdown action is registered only once. releaseNativeResources unregisters it, so
        // the window procedure is restored either at teardown or at shutdown.
        if (shutdownAction == null)
        {
            shutdownAction = new Runnable()
            {
                public void run()
                {
                    releaseWindowProc();
                }
            };
            NativeResourceCollector.getInstance().addShutdownAction(shutdownAction);
        }
        windowProc = new WindowProc(containerWnd);
        windowProc.addMessageListener(windowMessageListener);
        windowProc.substitute();
    }

    private void createHostWindow()
    {
        Wnd parent = new Wnd(this);
        hostWindow = new JWindow()
        {
            public void paint(Graphics g)
            {
                super.paint(g);
                draw();
            }
        };

        hostWindow.addMouseListener(new MouseAdapter()
        {
            public boolean isDoubleClick(MouseEvent me)
            {
                // getButton is missing on Java 1.3. There, a double click counts only when the
                // modifiers are exactly BUTTON1_MASK.
                boolean doubleClick = me.getClickCount() == 2;
                try
                {
                    // hack for java 1.3
                    return me.getButton() == MouseEvent.BUTTON1 && doubleClick;
                }
                catch (NoSuchMethodError ex)
                {
                    return me.getModifiers() == InputEvent.BUTTON1_MASK && doubleClick;
                }
            }

            public void mouseClicked(MouseEvent mouseEvent)
            {
                setFocused(true);
                if (isDoubleClick(mouseEvent)
                        && autoActivateMode.equals(AutoActivateMode.DoubleClick))
                {
                    // A double click always uses verb 0, whatever the activation verb is.
                    OleContainer.this.doVerb(0);
                }
            }
        });

        try
        {
            setFocusable(true);
            // The canvas takes keyboard focus and the host window never does. Java 1.3 lacks these
            // methods, and there the error is only logged.
            hostWindow.setFocusable(false);
        }
        catch (NoSuchMethodError ex)
        {
            LOG.error("Cannot set 'Focusable' property of container'", ex);
        }
        hostWindow.setSize(0, 0);
        hostWindow.setBackground(getBackground());
        hostWindow.addWindowListener(new WindowAdapter()
        {
            // Clears WS_DISABLED on the container window once the host window opens, but only
            // while the handle is still a valid window.
            public void windowOpened(WindowEvent e)
            {
                if (containerWnd != null && !containerWnd.isNull()
                        && containerWnd.isWindow())
                {
                    // clear WS_DISABLED
                    containerWnd
                            .setWindowStyle(containerWnd.getWindowStyle() & ~0x8000000L);
                }
            }
        });
        // The window is shown before its handle is wrapped, so that it has a native window. It is
        // then reparented under this canvas's native window.
        hostWindow.setVisible(true);
        containerWnd = new Wnd(hostWindow);
        // drop WS_POPUP, add WS_CHILD
        containerWnd.setWindowStyle((containerWnd.getWindowStyle() & Integer.MAX_VALUE) | 0x40000000L);
        containerWnd.setParent(parent);
    }

    public void setContainerVisible(boolean visible)
    {
        containerWnd.setVisible(visible);
    }

    /**
     * Posts WM_SETFOCUS to the object's window from the message loop thread and waits for it. The
     * two input queues are attached only when the threads differ, and they are detached in finally
     * even if posting fails.
     */
    public void postSetFocusMessage()
    {
        final Runnable task = new Runnable()
        {
            public void run()
            {
                Wnd objectWindow = getObjectWindow();
                if (objectWindow != null && !objectWindow.isNull())
                {
                    int threadId = objectWindow.getThreadId();
                    int curThreadId = Kernel32.getCurrentThreadId();
                    boolean alreadyAttached = (threadId == curThreadId);

                    if (!alreadyAttached)
                    {
                        User32.attachThreadInput(threadId, curThreadId);
                    }

                    try
                    {
                        // WM_SETFOCUS
                        objectWindow.postMessage(7, 0, 0);
                    }
                    finally
                    {
                        if (!alreadyAttached)
                        {
                            User32.detachThreadInput(threadId, Kernel32.getCurrentThreadId());
                        }
                    }
                }
            }
        };

        try
        {
            getOleMessageLoop().doInvokeAndWait(task);
        }
        catch (InterruptedException e)
        {
            LOG.error("", e);
        }
        catch (InvocationTargetException e)
        {
            LOG.error("", e);
        }
    }

    /**
     * Called when container is removed from the screen.
     * Override to perform additional actions at this time.
     */
    public void removeNotify()
    {
        // The subclass is restored and the container window is parked under HWND_MESSAGE before
        // the peer is destroyed. Destroying a parent window destroys its child windows, so this
        // keeps the OLE host window alive. configureSibling reattaches it on the next addNotify.
        if (initialized)
        {
            setMouseHookEnabled(false);
            releaseNativeResources();
            if (containerWnd != null)
            {
                // HWND_MESSAGE
                containerWnd.setParent(new Wnd(-3L));
            }
        }
        super.removeNotify();
    }

    /**
     * Full teardown. Unlike removeNotify, it also stops message loop listening and drops
     * containerWnd. Afterwards getContainerWindow returns a null handle and checkInitialized
     * throws. The host window is disposed on the event dispatch thread.
     */
    private void releaseNativeObject()
    {
        if (initialized)
        {
            setMouseHookEnabled(false);
            setMessageListenerEnabled(false);
            releaseNativeResources();
            if (containerWnd != null)
            {
                // HWND_MESSAGE
                containerWnd.setParent(new Wnd(-3L));
                containerWnd = null;
            }

            if (SwingUtilities.isEventDispatchThread())
            {
                disposeHostWindow();
            }
            else
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        disposeHostWindow();
                    }
                });
            }
        }
    }

    private void disposeHostWindow()
    {
        if (hostWindow != null)
        {
            hostWindow.setVisible(false);
            hostWindow.dispose();
            hostWindow = null;
        }
    }

    private void releaseNativeResources()
    {
        if (shutdownAction != null)
        {
            NativeResourceCollector.getInstance().removeShutdownAction(shutdownAction);
            shutdownAction = null;
        }
        releaseWindowProc();
    }

    /**
     * Synchronized because this runs both from the shutdown action and from teardown on other
     * threads. windowProc is nulled so a second call does nothing.
     */
    private synchronized void releaseWindowProc()
    {
        if (windowProc != null)
        {
            windowProc.removeMessageListener(windowMessageListener);
            windowProc.restoreNative();
            windowProc.dispose();
            windowProc = null;
        }
    }

    /**
     * Makes OLE Object aware about physical changes of the client side.
     */
    public void updateClientSide()
    {
        try
        {
            // The native window is sized at the origin of the container, using getContainerBounds.
            // Any failure is logged and not thrown.
            if (containerWnd != null && !containerWnd.isNull())
            {
                final Rectangle rect = getContainerBounds();

                // SWP_NOZORDER | SWP_NOACTIVATE
                containerWnd.setPosition(new Wnd(), rect.x, rect.y, rect.width, rect.height, 20L);
            }
            invokeMethod("updateClientSide");
        }
        catch (Exception e)
        {
            LOG.error("Failed to update client side", e);
        }
    }

    private void createClientSite()
    {
        invokeMethod("createClientSiteInstance");
    }

    /**
     * Creates an OLE Object with the specified OLE Class ID.
     *
     * @param classID OLE ClassID
     * @throws ComException if the object cannot be created
     */
    public void createObject(CLSID classID) throws ComException
    {
        // Order matters: the old object is destroyed before a new client site is created for the
        // new object.
        destroyObject();
        createClientSite();
        invokeOleMethod("create", new Object[]{classID});

        // A container that is showing but has no host window yet gets the full native setup.
        // Otherwise only the mouse hook is enabled.
        if (hostWindow == null && isShowing())
        {
            setupSibling();
        }
        else
        {
            setMouseHookEnabled(true);
        }
    }

    /**
     * Creates an OLE Object of the specified OLE ProgID.
     *
     * @param clsName OLE ProgID of an object
     * @throws ComException if the object cannot be created
     */
    public void createObject(String clsName) throws ComException
    {
        destroyObject();
        createClientSite();
        invokeOleMethod("create", new Object[]{clsName});

        if (hostWindow == null && isShowing())
        {
            setupSibling();
        }
        else
        {
            setMouseHookEnabled(true);
        }
    }

    /**
     * Creates an OLE Object and initializes it from existing file.
     *
     * @param file File on disk with OLE data
     * @throws ComException if the object cannot be created
     */
    public void createObject(File file) throws ComException
    {
        destroyObject();
        createClientSite();
        invokeOleMethod("create", new Object[]{file});

        if (hostWindow == null && isShowing())
        {
            setupSibling();
        }
        else
        {
            setMouseHookEnabled(true);
        }
    }

    /**
     * Inserts OLE Object into this ClientSite.
     *
     * @param oleObject OLE object to insert
     */
    public void insertObject(IOleObject oleObject)
    {
        // Validation happens before destroyObject, so a bad argument leaves the current object in
        // place.
        checkOleObject(oleObject);

        destroyObject();
        createClientSite();

        invokeOleMethod("insert", new Object[]{oleObject});
    }

    private void checkOleObject(IOleObject oleObject)
    {
        boolean valid = oleObject != null && !oleObject.isNull();
        if (!valid)
        {
            throw new IllegalArgumentException("OleObject is null");
        }
    }

    /**
     * Destroys an OLE Object.
     */
    public void destroyObject()
    {
        // Does nothing if no object was ever created. Otherwise the object is destroyed on the
        // loop thread and the native host is torn down.
        IOleObjectImpl oleObject = getOleObject();
        if (oleObject == null)
        {
            return;
        }

        invokeMethod("destroy");
        invalidate();
        releaseNativeObject();
    }

    /**
     * Returns the <b>IOleObjectImpl</b> interface pointer for accessing OLE methods
     * that manipulate embedded objects(Advanced usage).
     *
     * @return <b>IOleObjectImpl</b> Ole object native wrapper
     */
    public IOleObjectImpl getOleObject()
    {
        return helper.f;
    }

    public IOleClientSite getOleClientSite()
    {
        return helper.getOleClientSite();
    }

    /**
     * Do special action specified by Verb.
     *
     * @param verb the special action specified by Verb code
     * @see com.jniwrapper.win32.ole.IOleObject
     */
    public void doVerb(int verb)
    {
        // This is a silent no-op until configureSibling has run at least once.
        if (!initialized)
        {
            return;
        }

        // The container window stays hidden while the verb runs and is shown again in finally,
        // even when there is no object or the verb throws.
        containerWnd.show(Wnd.ShowWindowCommand.HIDE);
        try
        {
            IOleObjectImpl oleObject = getOleObject();
            if (oleObject == null || oleObject.isNull())
            {
                throw new IllegalStateException("OleObject is not created.");
            }
            invokeOleMethod("doVerb", new Object[]{new Integer(verb)});

            validate();
            updateClientSide();
        }
        finally
        {
            containerWnd.show(Wnd.ShowWindowCommand.SHOW);
        }
    }

    /**
     * Deactivates this object's user interface (UI).
     */
    public void uiDeactivate()
    {
        if (isReadyForActivation())
        {
            invokeMethod("uiDeactivate");
        }
    }

    /**
     * Activates this object's user interface (UI).
     */
    public void uiActivate()
    {
        if (isReadyForActivation())
        {
            invokeMethod("uiActivate");
        }
    }

    /**
     * Returns the container's HWND.
     *
     * @return the container's HWND
     */
    public Wnd getContainerWindow()
    {
        Wnd result = new Wnd();
        if (containerWnd != null)
        {
            // Returns a new Wnd holding a copy of the handle, never null. Before creation or after
            // release, it holds a null handle.
            result = new Wnd(containerWnd.getValue());
        }
        return result;
    }

    /**
     * Returns the HWND of the window where OLE Object lies now.
     *
     * @return the HWND of the window where OLE Object lies now
     */
    public Wnd getObjectWindow()
    {
        return (Wnd)invokeMethod("getObjectWindow");
    }

    /**
     * Returns <code>true</code> if in Print Preview mode,<code>false</code> otherwise.
     *
     * @return <code>true</code> if in Print Preview mode,<code>false</code> otherwise
     */
    public boolean isPrintPreview()
    {
        IOleObjectImpl oleObject = getOleObject();
        boolean hasObject = oleObject != null && !oleObject.isNull();
        return hasObject
                && printHandler != null
                && printHandler.isInPrintPreview();
    }

    /**
     * Returns <code>true</code> if this container has underlying OLE Object,
     * <code>false</code> otherwise.
     *
     * @return <code>true</code> if this container has underlying OLE Object,<code>false</code> otherwise
     */
    public boolean hasOleObject()
    {
        IOleObjectImpl oleObject = getOleObject();
        return oleObject != null && !oleObject.isNull();
    }

    /**
     * Runs on the message loop thread and waits for it. Interruption and failures are only logged.
     */
    public void inPlaceDeactivate()
    {
        final Runnable task = new Runnable()
        {
            public void run()
            {
                final OleClientSiteImpl clientSite = helper.getClientSiteBuilder().g();
                if (clientSite != null)
                {
                    final IOleInPlaceObject inPlaceObject = clientSite.i();
                    if (inPlaceObject != null && !clientSite.isNull())
                    {
                        inPlaceObject.inPlaceDeactivate();
                    }
                    clientSite.a(false);
                }
            }
        };
        try
        {
            getOleMessageLoop().doInvokeAndWait(task);
        }
        catch (InterruptedException e)
        {
            LOG.error("", e);
        }
        catch (InvocationTargetException e)
        {
            LOG.error("", e);
        }
    }

    /**
     * @return <code>Rectangle</code>, translated to the reference point (0,0)
     */
    public Rectangle getContainerBounds()
    {
        Rectangle rect = getBounds();
        // A zero width or height falls back to 300 x 200, and the location is always reset to the
        // origin. For example, bounds (10, 20, 0, 50) become (0, 0, 300, 200).
        if (rect.getHeight() == 0 || rect.getWidth() == 0)
        {
            rect = new Rectangle(300, 200);
        }
        final Point p = new Point(0, 0);
        rect.setLocation(p);
        return rect;
    }

    /**
     * Returns <code>Rectangle</code> object, representing the bounding box of this
     * <code>OleContainer</code> in the coordinate space of its parent.
     *
     * @return the bounding box of this <code>OleContainer</code> in its parent's coordinates
     */
    public Rectangle getScreenBounds()
    {
        final Point p = getLocation();
        final Dimension size = getSize();
        return new Rectangle(p.x, p.y, size.width, size.height);
    }

    /**
     * Returns <code>Rectangle</code> object, representing the bounding box of this
     * <code>OleContainer</code> in local coordinates. The point <code>(x,y)</code>
     * specified in this rectangle corresponds to the upper-left corner
     * of the <code>OleContainer</code>. The <code>width</code> and
     * <code>height</code> properties of the <code>Rectangle</code> class
     * correspond to the <code>OleContainer</code>'s width and height respectively.
     *
     * @return localized bounding box of this <code>OleContainer</code>
     */
    public Rectangle getLocalBounds()
    {
        final Dimension size = getSize();
        return new Rectangle(0, 0, size.width, size.height);
    }

    /**
     * Returns ViewSize of the hosted OLE Object.
     *
     * @return view size of the hosted OLE Object
     */
    public Size getOleObjectViewSize()
    {
        return (Size)invokeMethod("getOleObjectViewSize");
    }

    /**
     * Loads OLE Object from storage.
     *
     * @param stg java representation of IStorage
     * @throws java.io.IOException if some error occurs during loading operation
     */
    public void load(IStorage stg) throws IOException
    {
        invokeOleMethod("load", new Object[]{stg});
    }

    /**
     * Loads OLE Object from stream.
     *
     * @param stream input stream containing serialized OLE Object
     * @throws IOException if some error occurs during loading operation
     */
    public void load(InputStream stream) throws IOException
    {
        invokeOleMethod("load", new Object[]{stream});
    }

    /**
     * Loads OLE Object from byte array.
     *
     * @param data array of bytes containing serialized OLE Object
     */
    public void load(byte[] data)
    {
        // A null array is rejected. An IOException while loading is only logged.
        if (data == null)
        {
            throw new IllegalArgumentException("The input byte array is null.");
        }
        final ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try
        {
            load(stream);
        }
        catch (IOException e)
        {
            LOG.error("", e);
        }
    }

    /**
     * Saves OLE Object to data stream.
     *
     * @param out OutputStream to save data
     * @throws java.io.IOException if some error occurs during saving
     */
    public void save(OutputStream out) throws IOException
    {
        invokeOleMethod("save", new Object[]{out});
    }

    /**
     * Save the state of contained OLE Object to byte array.
     *
     * @return saved data as byte array
     */
    public byte[] save()
    {
        // If saving fails, whatever was written is returned, which may be an empty array.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            save(out);
        }
        catch (IOException e)
        {
            LOG.error("", e);
        }
        return out.toByteArray();
    }

    /**
     * Returns handler that processes printing operations.
     *
     * @return printing handler
     * @see com.jniwrapper.win32.automation.PrintHandler
     */
    public PrintHandler getPrintDocumentHandler()
    {
        return printHandler;
    }

    /**
     * Sets handler that processes printing operations.
     *
     * @param handler OLE printing handler
     * @see com.jniwrapper.win32.automation.PrintHandler
     */
    public void setPrintDocumentHandler(PrintHandler handler)
    {
        // The previous handler is detached before the new one is attached.
        if (this.printHandler != null)
        {
            this.printHandler.setContainer(null);
        }
        this.printHandler = handler;
        this.printHandler.setContainer(this);
    }

    public FileOperationsHandler getFileOperationsHandler()
    {
        return fileOperationsHandler;
    }
        
    /**
     * Sets the FileOperationsHandler for the current container.
     */
    public void setFileOperationsHandler(final FileOperationsHandler fileOpsHandler)
    {
        // The previous handler is detached before the new one is attached.
        if (this.fileOperationsHandler != null)
        {
            this.fileOperationsHandler.setContainer(null);
        }
        this.fileOperationsHandler = fileOpsHandler;
        this.fileOperationsHandler.setContainer(this);
    }

    public void setHandleUpdateAsSave(final boolean handleUpdateAsSave)
    {
        this.handleUpdateAsSave = handleUpdateAsSave;
    }

    public boolean isHandleUpdateAsSave()
    {
        return handleUpdateAsSave;
    }

    /**
     * Copies the content of the container window into a bitmap. Can be used to capture a screenshot.
     *
     * @return bitmap containing a copy of the container window
     */
    public Bitmap takeScreenshot()
    {
        checkInitialized();

        // The bitmap is selected into a memory DC only for the copy, and the previous bitmap is
        // restored before the DC is deleted. Both DCs are released even if the copy fails, and the
        // caller owns the returned bitmap.
        WindowDC windowDC = WindowDC.getWindowDC(containerWnd);
        DC memoryDC = DC.createCompatibleDC(windowDC);
        DDBitmap bitmap = null;
        try
        {
            Size controlSize = containerWnd.getSize();
            int controlWidth = controlSize.getCx();
            int controlHeight = controlSize.getCy();
            bitmap = new DDBitmap(controlWidth, controlHeight);

            Bitmap savedBitmap = memoryDC.selectObject(bitmap);
            DC.bitBlt(memoryDC, 0, 0, controlWidth, controlHeight, windowDC, 0, 0, DC.RasterOperation.SRCCOPY);
            memoryDC.selectObject(savedBitmap);
        }
        finally
        {
            DC.deleteDC(memoryDC);
            windowDC.release();
        }
        return bitmap;
    }

    /**
     * Draws the given bitmap on the container window, using a window
     * device context (DC) of the container.
     */
    public void drawBitmap(Bitmap bitmap)
    {
        if (bitmap == null || bitmap.isNull())
        {
            throw new IllegalArgumentException();
        }

        checkInitialized();

        WindowDC containerDC = WindowDC.getWindowDC(containerWnd);
        DC memoryDC = DC.createCompatibleDC(containerDC);
        try
        {
            Size size = containerWnd.getSize();
            int width = size.getCx();
            int height = size.getCy();

            Bitmap savedBitmap = memoryDC.selectObject(bitmap);
            // The blit uses the container window's size, not the bitmap's size.
            DC.bitBlt(containerDC, 0, 0, width, height, memoryDC, 0, 0, DC.RasterOperation.SRCCOPY);
            memoryDC.selectObject(savedBitmap);
        }
        finally
        {
            DC.deleteDC(memoryDC);
            containerDC.release();
        }
    }

    private void checkInitialized()
    {
        if (containerWnd == null || containerWnd.isNull())
        {
            throw new IllegalStateException("Container object is not initialized yet.");
        }
    }

    public synchronized void addFocusListener(FocusListener focusListener)
    {
        synchronized (focusListeners)
        {
            focusListeners.add(focusListener);
        }
    }

    public synchronized void removeFocusListener(FocusListener focusListener)
    {
        synchronized (focusListeners)
        {
            focusListeners.remove(focusListener);
        }
    }

    public static class AutoActivateMode extends EnumItem
    {
        public static AutoActivateMode Manual = new AutoActivateMode(0);
        public static AutoActivateMode GetFocus = new AutoActivateMode(1);
        public static AutoActivateMode DoubleClick = new AutoActivateMode(2);

        private AutoActivateMode(int value)
        {
            super(value);
        }
    }

    public static class SizeMode extends EnumItem
    {
        public static SizeMode Clip = new SizeMode(0);
        public static SizeMode Center = new SizeMode(1);
        public static SizeMode Scale = new SizeMode(2);
        public static SizeMode Stretch = new SizeMode(3);
        public static SizeMode AutoSize = new SizeMode(4);

        private SizeMode(int value)
        {
            super(value);
        }
    }

    /**
     * Returns -1 when no verb has been set and also after the one-time activation in
     * configureSibling.
     */
    public int getActivationVerb()
    {
        if (activationVerb == null)
        {
            return -1;
        }

        return activationVerb.intValue();
    }

    public void setActivationVerb(int activationVerb)
    {
        this.activationVerb = new Integer(activationVerb);
    }

    static class OleContainerMessageListener implements MessageLoopListener
    {

        private OleContainer container;

        public OleContainerMessageListener(OleContainer container)
        {
            this.container = container;
        }

        /**
         * Only keyboard messages 256 to 264 are considered. The Java key event is processed first,
         * then the in-place active object gets a chance at the accelerator. The result is true
         * only when translateAccelerator returns 0.
         */
        public boolean onMessage(Msg msg)
        {
            final OleClientSiteImpl site = container.helper.getClientSiteBuilder().g();
            if (site == null)
            {
                return false;
            }

            int message = (int)msg.getMessage().getValue();

            // WM_KEYFIRST..WM_KEYLAST
            if (message >= 256 && message <= 264)
            {
                KeyEvent event = ck.a(container, msg);
                try
                {
                    container.processKeyEvent(event);
                    final IOleInPlaceActiveObjectImpl inPlaceActiveObject = site.g();
                    if (inPlaceActiveObject == null || inPlaceActiveObject.isNull())
                    {
                        return false;
                    }
                    try
                    {
                        HResult hResult = inPlaceActiveObject.translateAccelerator(msg);
                        return hResult.getValue() == 0L;
                    }
                    catch (ComException e)
                    {
                        LOG.error("", e);
                    }
                }
                catch (RuntimeException ex)
                {
                    LOG.debug("KeyListener has rejected event: " + event, ex);
                }
            }
            return false;
        }
    }
}
