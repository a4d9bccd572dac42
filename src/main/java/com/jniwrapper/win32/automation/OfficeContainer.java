/*
 * Hosts a Word or Excel document in an OLE container and, whenever the document is not in-place
 * active, paints a bitmap screenshot of it in place of the native window. After an object is
 * created, its class ID is matched against fixed Word and Excel sets to pick applicationType,
 * which switches on Word-specific saving and Excel-specific focus and root-window handling. Focus,
 * hierarchy and ancestor-window listeners installed by each constructor call activate and
 * setActive. Moving active from true to false through setActive captures a fresh screenshot and
 * invalidates the component, and draw paints that bitmap while inactive. Native OLE deactivation
 * runs on the OLE message loop thread with the message listener switched off, and static mode
 * keeps the document hidden behind its screenshot.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.Int32;
import com.jniwrapper.util.FlagSet;
import com.jniwrapper.util.Logger;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.LastErrorException;
import com.jniwrapper.win32.Point;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.IID;
import com.jniwrapper.win32.gdi.Bitmap;
import com.jniwrapper.win32.gdi.Cursor;
import com.jniwrapper.win32.ole.impl.IOleDocumentViewImpl;
import com.jniwrapper.win32.ole.impl.IOleInPlaceActiveObjectImpl;
import com.jniwrapper.win32.ole.impl.IOleInPlaceObjectImpl;
import com.jniwrapper.win32.ole.impl.IOleInPlaceSiteImpl;
import com.jniwrapper.win32.ole.impl.IOleObjectImpl;
import com.jniwrapper.win32.ui.Wnd;

import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashSet;

import javax.swing.SwingUtilities;

/**
 * OleContainer implementation for Microsoft Office applications - Word and Excel.
 * Shows a screenshot of the document in place of the native window while
 * the document is deactivated.
 * <p/>
 * <strong>Static Mode</strong><br>
 * In static mode, document is represented by the static screenshot image only
 * (see {@link #setStaticMode(boolean)}).
 *
 * @see OleContainer
 */
public class OfficeContainer extends OleContainer
{
    /**
     * Root-window class names that do not count as foreign in focusLost: while the cursor is over
     * one of them, losing focus leaves the document active. The set is static and shared by all
     * instances.
     */
    private static final HashSet knownWindowClasses = new HashSet();

    /**
     * Class IDs that make setApplicationType choose WORD_BEHAVIOUR or EXCEL_BEHAVIOUR; lookup is
     * by HashSet.contains, so it depends on CLSID equality.
     */
    private static final HashSet wordClsids = new HashSet();
    private static final HashSet excelClsids = new HashSet();

    /**
     * Interface requested from the OLE object in save so that SaveAs can be called through
     * Automation; used only for Word documents.
     */
    private static final IID automationIid = IID.create("{0002096B-0000-0000-C000-000000000046}");

    /**
     * The shown state: while false, draw paints the screenshot. It normally changes through
     * setActive; activate's failure path and setStaticMode set it directly, which skips the
     * screenshot capture.
     */
    private boolean active = false;
    /**
     * Set when an Excel document loses focus to a Java window; the next focusGained consumes it to
     * re-activate the document.
     */
    private boolean focusPending = false;

    private static final Logger logger = Logger.getInstance(OfficeContainer.class);

    /**
     * GDI bitmap owned by this container; deleteScreenshot frees the previous handle before each
     * new capture.
     */
    private Bitmap screenshot;
    private boolean staticMode = false;

    /**
     * True only between a successful super.activate and a completed deactivation of the document
     * view. onMousePressed checks it, unlike active, which tracks what is painted.
     */
    private boolean activated = false;
    /**
     * One of the behaviour constants below, or 0 before an object is created and after
     * destroyObject. Both 0 and NONDEFAULT_BEHAVIOUR skip every Word and Excel branch.
     */
    private int applicationType = 0;

    private static final int EXCEL_BEHAVIOUR = 1;
    private static final int WORD_BEHAVIOUR = 2;
    private static final int NONDEFAULT_BEHAVIOUR = 7;

    /**
     * Top-level window currently carrying windowListener; the hierarchy listener moves the
     * listener when the component gets a new window ancestor, and destroyObject detaches it.
     */
    private Window ancestorWindow;
    private WindowAdapter windowListener;

    /**
     * Contruct a new OfficeContainer
     */
    public OfficeContainer()
    {
        super();
        // Every constructor must install the listeners, since activation on show, focus and window
        // activation depends on them.
        initListeners();
    }

    /**
     * Same as the default constructor, but passes the given message loop to OleContainer.
     */
    public OfficeContainer(OleMessageLoop messageLoop)
    {
        super(messageLoop);
        initListeners();
    }

    /**
     * Deactivates the activated document if the cursor is over the Office window.
     */
    public void onMousePressed()
    {
        if (activated && isCursorOverOfficeWindow())
        {
            deactivateDocument(true);
        }
    }

    public void createObject(CLSID classID) throws ComException
    {
        // The class ID is known here, so it is used directly; the file-based overloads must
        // instead ask the created object.
        super.createObject(classID);
        setApplicationType(classID);
    }

    public void createObject(File file) throws ComException
    {
        super.createObject(file);
        detectApplicationType();
    }

    public void createObject(String fileName) throws ComException
    {
        super.createObject(fileName);
        detectApplicationType();
    }

    private void detectApplicationType()
    {
        try
        {
            // The lookup runs on the OLE message loop and names the method by string, so
            // getContainedObjectCLSID must keep that name. A class ID found in neither set also
            // ends in NONDEFAULT_BEHAVIOUR, through setApplicationType.
            CLSID objectClassID = (CLSID)getOleMessageLoop().doInvokeMethod(this, "getContainedObjectCLSID");

            // check if application is an excel or word instance
            setApplicationType(objectClassID);
        }
        catch (Exception e)
        {
            logger.error("Unable to detect application type. Some functions may work wrong.", e);
            
            //allows container not to behave as Excel or Word instance
            applicationType = NONDEFAULT_BEHAVIOUR;
        }
    }

    private void setApplicationType(CLSID objectClassID)
    {
        // Excel is tested first; a class ID in neither set, including null, gives
        // NONDEFAULT_BEHAVIOUR.
        if (excelClsids.contains(objectClassID))
        {
            applicationType = EXCEL_BEHAVIOUR;
            logger.debug("Application type set to Excel");
        }
        else if (wordClsids.contains(objectClassID))
        {
            applicationType = WORD_BEHAVIOUR;
            logger.debug("Application type set to Word");
        }
        else
        {
            applicationType = NONDEFAULT_BEHAVIOUR;
            logger.debug("Application type does not affect behavior");
        }
    }

    public HResult save(File tempFile)
    {
        // Only Word documents are saved through Automation SaveAs. Every other type, and a Word
        // document whose SaveAs throws ComException, uses OleContainer's save.
        if (applicationType == WORD_BEHAVIOUR)
        {
            try
            {
                IDispatchImpl iDispatch = new IDispatchImpl();
                getOleObject().queryInterface(automationIid, iDispatch);
                Automation dispatch = new Automation(iDispatch);
                Variant unspecifiedParam = Variant.createUnspecifiedParameter();

                // SaveAs receives 16 arguments: the absolute path of tempFile first and the
                // unspecified-parameter marker in the other 15, so only the file name is supplied.
                Variant[] params = new Variant[16];
                params[0] = new Variant(tempFile.getAbsolutePath());
                params[1] = unspecifiedParam;
                params[2] = unspecifiedParam;
                params[3] = unspecifiedParam;
                params[4] = unspecifiedParam;
                params[5] = unspecifiedParam;
                params[6] = unspecifiedParam;
                params[7] = unspecifiedParam;
                params[8] = unspecifiedParam;
                params[9] = unspecifiedParam;
                params[10] = unspecifiedParam;
                params[11] = unspecifiedParam;
                params[12] = unspecifiedParam;
                params[13] = unspecifiedParam;
                params[14] = unspecifiedParam;
                params[15] = unspecifiedParam;

                // The return value of invoke is not read; reaching the next line returns HResult
                // 0.
                dispatch.setDispInterface(true);
                dispatch.invoke("SaveAs", params);
                return new HResult(0);
            }
            catch (ComException e)
            {
                logger.error("Failed to save Word Document", e);
                return super.save(tempFile);
            }
        }
        else
        {
            return super.save(tempFile);
        }
    }

    public void activate()
    {
        logger.debug("OfficeContainer.activate, isActive? " + isActive());
        // Repeated calls while active are ignored. A component that is not yet displayable is only
        // logged; the hierarchy listener calls activate again when showing changes.
        if (!isActive())
        {
            if (isDisplayable())
            {
                try
                {
                    logger.debug("OfficeContainer.super.activate");
                    // active is set before super.activate, so isActive already reports true and
                    // draw stops painting the screenshot while the native activation runs.
                    setActive(true);

                    super.activate();
                    // A successful activation also clears any focus request left pending by
                    // Excel's focusLost.
                    activated = true;
                    focusPending = false;
                }
                catch (ComException e)
                {
                    // Back to the inactive state this call started from, so a later activate
                    // tries again and draw paints the screenshot.
                    active = false;
                    logger.debug("OfficeContainer.Could not activate object", e);
                }
            }
            else
            {
                logger.debug("Trying to activate workbook when it is not displayable yet");
            }
        }
        else
        {
            logger.debug("OfficeContainer -- already active");
        }
    }

    public void draw()
    {
        logger.debug("OfficeContainer.draw -- active:" + isActive() + " showing:" + isShowing());
        // While active, the native document window shows itself, so nothing is painted; a
        // screenshot whose handle is null is skipped and only logged.
        if (!isActive())
        {
            if (screenshot != null && !screenshot.isNull())
            {
                drawBitmap(screenshot);
            }
            else if (screenshot != null)
            {
                logger.debug("OfficeContainer.draw -- screenshot.isNull=true");
            }
        }
    }

    public void configureSibling()
    {
        super.configureSibling();
        final Wnd containerWindow = getContainerWindow();
        try
        {
            // remove WS_CLIPSIBLINGS
            long windowStyle = containerWindow.getWindowStyle(); 
            // Clearing the WS_CLIPSIBLINGS bit turns, for example, style 0x56000000 into
            // 0x52000000. A failure to read or write the style is logged, and the base
            // configuration stays.
            windowStyle = windowStyle & ~0x4000000L;
            containerWindow.setWindowStyle(windowStyle);
        }
        catch (LastErrorException e)
        {
            logger.debug("Failed to configure sibling window", e);
        }
    }

    public OleContainer.AutoActivateMode getAutoActivateMode()
    {
        // Returns Manual instead of GetFocus while static mode is on, whatever setAutoActivateMode
        // stored in initListeners.
        return isStaticMode() ? AutoActivateMode.Manual : AutoActivateMode.GetFocus;
    }

    /**
     * Destroys document in container.
     */
    public void destroyObject()
    {
        // If the document was active, this captures a screenshot while it still exists, so the
        // last image remains for draw after destruction.
        setActive(false);
        super.destroyObject();

        if (ancestorWindow != null)
        {
            ancestorWindow.removeWindowListener(windowListener);
            ancestorWindow = null;
            windowListener = null;
        }

        // Resetting to 0 disables every Word and Excel branch until the next createObject.
        applicationType = 0;
    }

    public void paint(Graphics g)
    {
        logger.debug("OfficeContainer.paint -- active:" + isActive() + " showing:" + isShowing());

        // Painting is delegated to draw, which paints only while inactive.
        draw();
    }

    /**
     * Returns true if the document shows itself as in active state
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Deactivates the in-place document and its view.
     *
     * @param notify <code>true</code> to disable notifications before deactivating.
     */
    private void deactivateDocument(final boolean notify)
    {
        logger.debug("OfficeContainer.doDeactivate, was active? " + active);
        // The screenshot is captured here, before the native view is closed and while the document
        // is still visible; if active was already false, no new screenshot is taken.
        setActive(false);

        if (notify)
        {
            setNotificationsEnabled(false);
        }

        try
        {
            // All OLE calls below run on the OLE message loop thread while this thread waits. Each
            // interface wrapper is released explicitly after setAutoDelete(false). The
            // active-object step and the document-view block each have their own catch, so a
            // failure in one does not stop the other.
            getOleMessageLoop().doInvokeAndWait(new Runnable()
            {
                public void run()
                {
                    final IOleObjectImpl oleObject = getOleObject();


                    try
                    {
                        IOleInPlaceActiveObjectImpl oleInPlaceActiveObject = new IOleInPlaceActiveObjectImpl((IUnknown) oleObject);
                        oleInPlaceActiveObject.onDocWindowActivate(new VariantBool(false));
                        oleInPlaceActiveObject.setAutoDelete(false);
                        oleInPlaceActiveObject.release();
                    }
                    catch (ComException e)
                    {
                        logger.debug("Failed to deactivate active object", e);
                    }

                    /* Try also to deactivate document view */
                    try
                    {
                        IOleDocumentViewImpl oleDocumentViewImpl = new IOleDocumentViewImpl((IUnknown) oleObject);
                        oleDocumentViewImpl.UIActivate(new VariantBool(false));

                        try
                        {
                            IOleInPlaceObjectImpl oleInPlaceObject = new IOleInPlaceObjectImpl((IUnknown) oleObject);
                            oleInPlaceObject.inPlaceDeactivate();
                            oleInPlaceObject.setAutoDelete(false);
                            oleInPlaceObject.release();
                        }
                        catch (ComException e)
                        {
                            logger.debug("Failed to deactivate in place object", e);
                        }

                        oleDocumentViewImpl.show(new VariantBool(false));
                        oleDocumentViewImpl.closeView(new Int32(0));
                        oleDocumentViewImpl.setInPlaceSite(new IOleInPlaceSiteImpl());
                        oleDocumentViewImpl.setAutoDelete(false);
                        oleDocumentViewImpl.release();

                        // Reached only when every document-view call succeeds, because the
                        // in-place object step catches its own failure. Otherwise activated stays
                        // true, and onMousePressed may try the deactivation again.
                        activated = false;
                    }
                    catch (ComException e)
                    {
                        logger.debug("Failed to deactivate OLE document view", e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            logger.error("OfficeContainer.Failed to perform deactivation", e);
        }
        finally
        {
            // Notifications come back on even when deactivation failed.
            setNotificationsEnabled(true);
        }
    }

    public void setActive(boolean isActive)
    {
        logger.debug("OfficeContainer.setActive: " + isActive);
        // Only a change from true to false does work: it replaces the screenshot and invalidates
        // the component. Setting true, or the current value, changes only the flag.
        if (active == isActive)
        {
            return;
        }
        boolean isDeactivating = active && !isActive;
        active = isActive;
        if (isDeactivating)
        {
            updateScreenshot();
            invalidate();
        }
    }

    /**
     * If this property is set to true, the document is hidden and
     * represented by its screenshot only.
     */
    public void setStaticMode(boolean staticMode)
    {
        if (staticMode == this.staticMode)
        {
            return;
        }
        if (staticMode)
        {
            // The capture comes first, while the document is still visible.
            updateScreenshot();
            // Marked inactive now, so deactivateDocument does not retake the screenshot once the
            // document is hidden.
            active = false;
            doVerb(-3);
            deactivateDocument(true);
        }
        else
        {
            // Leaving static mode only runs the verb. active stays false, so draw keeps painting
            // the screenshot until a listener activates the document.
            doVerb(-5);
        }
        // staticMode is stored after the verbs run, so getAutoActivateMode still reports the old
        // mode during them.
        this.staticMode = staticMode;
        if (this.staticMode)
        {
            repaint();
        }
    }

    public boolean isStaticMode()
    {
        return staticMode;
    }

    private void updateScreenshot()
    {
        logger.debug("OfficeContainer.updateScreenshot");

        // The previous bitmap handle is freed before the field is overwritten.
        deleteScreenshot();
        screenshot = takeScreenshot();
    }

    private void deleteScreenshot()
    {
        if (screenshot != null && !screenshot.isNull())
        {
            try
            {
                screenshot.deleteObject();
            }
            catch (LastErrorException e)
            {
                logger.error("OfficeContainer.Failed to delete screenshot", e);
            }
        }
    }

    private void initListeners()
    {
        // The sets are static, so each new container adds the same entries again; HashSet ignores
        // the duplicates.
        knownWindowClasses.add("MsoCommandBarPopup");
        knownWindowClasses.add("#32768");
        knownWindowClasses.add("bosa_sdm_Microsoft Office Word 8.0");
        knownWindowClasses.add("bosa_sdm_Microsoft Office Word 9.0");
        knownWindowClasses.add("bosa_sdm_Microsoft Office Word 10.0");
        knownWindowClasses.add("bosa_sdm_Microsoft Office Word 11.0");
        knownWindowClasses.add("bosa_sdm_Microsoft Office Word 12.0");
        wordClsids.add(new CLSID("{00020900-0000-0000-C000-000000000046}"));
        wordClsids.add(new CLSID("{00020906-0000-0000-C000-000000000046}"));
        wordClsids.add(new CLSID("{F4754C9B-64F5-4B40-8AF4-679732AC0607}"));
        excelClsids.add(new CLSID("{00020821-0000-0000-C000-000000000046}"));
        excelClsids.add(new CLSID("{00020820-0000-0000-C000-000000000046}"));
        excelClsids.add(new CLSID("{00020830-0000-0000-C000-000000000046}"));

        setAutoActivateMode(AutoActivateMode.GetFocus);

        // Activating the top-level window re-activates a showing, inactive document, unless the
        // cursor is over the Office application's root window.
        windowListener = new WindowAdapter()
        {
            public void windowActivated(WindowEvent e)
            {
                if (!isCursorOverOfficeWindow())
                {
                    if (!isActive() && isShowing())
                    {
                        activate();
                    }
                }
            }
        };

        FocusListener focusListener = new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
                logger.debug(this + ".focusGained, e " + e);
                // Only Excel documents react to gained focus, and only after focusLost set
                // focusPending. An already active document gets the activation verb again with
                // notifications off, so it receives no messages meanwhile.
                if (applicationType == EXCEL_BEHAVIOUR)
                {
                    if (focusPending)
                    {
                        if (!isActive())
                        {
                            activate();
                        }
                        else
                        {
                            setNotificationsEnabled(false);
                            doVerb(getActivationVerb());
                            setNotificationsEnabled(true);
                        }
                        focusPending = false;
                    }
                }
            }

            public void focusLost(FocusEvent e)
            {
                // For Excel, moving focus to a Java window keeps the document's state but
                // refreshes the screenshot and marks a pending re-activation. Otherwise, if the
                // cursor's root window class is not in knownWindowClasses, the document is shown
                // as inactive.
                if (applicationType == EXCEL_BEHAVIOUR && isCursorOverJavaWindow())
                {
                    updateScreenshot();
                    focusPending = true;
                }
                else if (isCursorOverForeignWindow())
                {
                    setActive(false);
                }
            }
        };

        HierarchyListener hierarchyListener = new HierarchyListener()
        {
            public void hierarchyChanged(HierarchyEvent e)
            {
                // An event carrying DISPLAYABILITY_CHANGED is ignored as a whole, even when it
                // also reports showing or parent changes.
                FlagSet changedFlags = new FlagSet(e.getChangeFlags());
                if (changedFlags.contains(HierarchyEvent.DISPLAYABILITY_CHANGED))
                {
                    return;
                }
                if (changedFlags.contains(HierarchyEvent.SHOWING_CHANGED))
                {
                    Wnd containerWindow = getContainerWindow();
                    // Returning here also skips the parent check below for the same event.
                    if (containerWindow.isNull())
                    {
                        return;
                    }

                    if (isShowing() && !isActive())
                    {
                        activate();
                    }
                }

                if (changedFlags.contains(HierarchyEvent.PARENT_CHANGED))
                {
                    // When the component moves into another window, the listener moves from the
                    // old ancestor to the new one, so only one window notifies it. A null ancestor
                    // leaves the old registration in place.
                    Window ancestor = SwingUtilities.getWindowAncestor(OfficeContainer.this);
                    if (ancestor != null)
                    {
                        if (ancestorWindow != null)
                        {
                            ancestorWindow.removeWindowListener(windowListener);
                        }

                        ancestorWindow = ancestor;
                        ancestorWindow.addWindowListener(windowListener);
                    }
                }

            }
        };


        addFocusListener(focusListener);
        addHierarchyListener(hierarchyListener);
    }

    public boolean isSameRootWindow(Wnd window1, Wnd window2)
    {
        // For Excel, a window whose class name starts with Sun, or names a loadable Java class,
        // never shares a root with another window; other class names go to the base check.
        if (applicationType == EXCEL_BEHAVIOUR)
        {
            String windowClassName = window1.getWindowClassName();
            if (windowClassName.startsWith("Sun"))
            {
                return false; // Java classes differ
            }

            try
            {
                Class.forName(windowClassName);
                return false; // Java classes differ
            }
            catch (ClassNotFoundException e)
            {
                return super.isSameRootWindow(window1, window2);
            }
        }
        return super.isSameRootWindow(window1, window2);
    }

    private boolean isCursorOverOfficeWindow()
    {
        String prefix;
        // The root window's class prefix identifies the Office frame; for types other than Word
        // and Excel, the cursor never counts as over it.
        if (applicationType == EXCEL_BEHAVIOUR)
        {
            prefix = "XLMAIN";
        }
        else if (applicationType == WORD_BEHAVIOUR)
        {
            prefix = "OpusApp";
        }
        else
        {
            return false;
        }

        Point p = Cursor.getCursorPosition();
        Wnd wnd = Wnd.getWindowFromPoint((int)p.getX(), (int)p.getY());
        if (wnd.isNull())
        {
            return false;
        }
        else
        {
            // The window under the cursor may be a child control, so the check uses the root found
            // by getRootWindow.
            Wnd rootWindow = getRootWindow(wnd);
            return rootWindow.getWindowClassName().startsWith(prefix);
        }
    }

    private boolean isCursorOverJavaWindow()
    {
        Point p = Cursor.getCursorPosition();
        Wnd wnd = Wnd.getWindowFromPoint((int)p.getX(), (int)p.getY());
        // A window counts as Java if its class name starts with Sun or can be loaded by
        // Class.forName.
        String windowClassName = wnd.getWindowClassName();
        if (windowClassName.startsWith("Sun"))
        {
            return true;
        }

        try
        {
            Class.forName(windowClassName);
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    private boolean isCursorOverForeignWindow()
    {
        Point p = Cursor.getCursorPosition();
        Wnd wnd = Wnd.getWindowFromPoint((int)p.getX(), (int)p.getY());

        // No window under the cursor also counts as foreign, since known stays false.
        boolean known = false;
        if (!wnd.isNull())
        {
            Wnd rootWindow = getRootWindow(wnd);
            String windowClassName = rootWindow.getWindowClassName();
            known = knownWindowClasses.contains(windowClassName);
        }
        return !known;
    }

    /**
     * Utility-method to be invoked via getOleMessageLoop().doInvokeMethod()
     */
    public CLSID getContainedObjectCLSID()
    {
        // Returns the class ID reported by the contained OLE object; detectApplicationType calls
        // it by name through the message loop.
        return getOleObject().getUserClassID();
    }

    // Walks up the parents while the window has the WS_CHILD style
    private Wnd getRootWindow(Wnd wnd)
    {
        Wnd ret = wnd;
        Wnd parent = wnd.getParent();
        // Stops at the first window that lacks WS_CHILD or has no parent. For example, a control
        // inside a frame without WS_CHILD returns the frame, while a WS_CHILD window with no
        // parent returns itself.
        while (!parent.isNull() && (ret.getWindowStyle() & 0x40000000L) == 0x40000000L)
        {
            ret = parent;
            parent = parent.getParent();
        }
        return ret;
    }

    /**
     * Turns the container's handling of the OLE thread's messages (keys and accelerators) on or
     * off, so that the document gets none while it is being deactivated or re-activated.
     */
    private void setNotificationsEnabled(boolean enabled)
    {
        // Enabling takes effect only while the component is showing, so a hidden container keeps
        // the listener off even after deactivateDocument's finally.
        setMessageListenerEnabled(enabled && isShowing());
    }
}
