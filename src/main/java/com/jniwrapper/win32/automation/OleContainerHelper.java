/*
 * Holds the single OLE object of an OleContainer, with its CLSID and document path, in the public
 * fields f, e and a, which other classes read directly. createClientSiteInstance must run before
 * any create or insert, because attach hands the builder's site to the object and calls setObject
 * on it. The create overloads each resolve a CLSID and funnel into attach. Methods that need a
 * live object go through object(), which throws a ComException when none is attached, and destroy
 * detaches the object and resets the site.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.Rect;
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.server.ClassTable;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.gdi.DC;
import com.jniwrapper.win32.gdi.DDBitmap;
import com.jniwrapper.win32.gdi.WindowDC;
import com.jniwrapper.win32.ole.IOleClientSite;
import com.jniwrapper.win32.ole.IOleObject;
import com.jniwrapper.win32.ole.impl.IOleObjectImpl;
import com.jniwrapper.win32.stg.IStorage;
import com.jniwrapper.win32.ui.Wnd;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The OLE side of an OleContainer: creates the object, gives it the client site, and runs its
 * verbs, persistence and drawing. The container calls its methods by name on the OLE thread.
 */
public class OleContainerHelper
{
    /**
     * HRESULT given to the ComException that object() throws when no object is attached.
     */
    private static final int OLE_E_NOTRUNNING = 0x80040005;

    /** The path that the document is saved to. */
    public String a;
    /** The CLSID of the object. */
    public CLSID e;
    /** The object. */
    public IOleObjectImpl f;

    private final OleContainer container;
    /**
     * One builder per helper; each createClientSiteInstance call replaces the site it holds.
     */
    private final ClientSiteBuilder clientSiteBuilder = new ClientSiteBuilder();

    public OleContainerHelper(OleContainer container)
    {
        this.container = container;
    }

    public ClientSiteBuilder getClientSiteBuilder()
    {
        return clientSiteBuilder;
    }

    public IOleClientSite getOleClientSite()
    {
        return clientSiteBuilder.g();
    }

    /** True when the object is there and not in place, so that the container draws it. */
    public boolean h()
    {
        OleClientSiteImpl site = clientSiteBuilder.g();
        // A missing site counts as not in place; an attached object whose site is in-place active
        // yields false, since it is then showing its own window.
        return f != null && !f.isNull() && (site == null || !site.isInPlaceActive());
    }

    public void createClientSiteInstance()
    {
        clientSiteBuilder.create(container);
    }

    public void create(CLSID clsid)
    {
        attach(new IOleObjectImpl(clsid, ClsCtx.INPROC_SERVER), clsid);
    }

    /** Creates the object of a ProgID, or from a file of that name. */
    public void create(String name)
    {
        File file = new File(name);
        CLSID clsid;
        try
        {
            // A name that resolves as a ProgID wins even when a file of that name exists. Only a
            // failed lookup falls back to the file, and if the name is not an existing file the
            // lookup failure is rethrown unchanged.
            clsid = ClassTable.fromProgID(name);
        }
        catch (ComException e)
        {
            if (!file.isFile())
            {
                throw e;
            }
            create(file);
            return;
        }
        create(clsid);
    }

    public void create(File file)
    {
        // The CLSID comes from the file name alone, not its directory.
        CLSID clsid = ClassTable.fromFile(file.getName());
        IOleObjectImpl object = new IOleObjectImpl(clsid, ClsCtx.INPROC_SERVER);
        object.loadFile(file.getAbsolutePath());
        attach(object, clsid);
        // Set after attach, because attach clears the path.
        a = file.getAbsolutePath();
    }

    public void insert(IOleObject oleObject)
    {
        IOleObjectImpl object = new IOleObjectImpl((IUnknown)oleObject);
        // The CLSID is the one the object reports, not one supplied by the caller.
        attach(object, object.getUserClassID());
    }

    private void attach(IOleObjectImpl object, CLSID clsid)
    {
        OleClientSiteImpl site = clientSiteBuilder.g();
        object.setClientSite(site);
        site.setObject(object);
        f = object;
        e = clsid;
        // Cleared so a new object never inherits the path of the one before; only create(File)
        // sets it again.
        a = null;
    }

    public void destroy()
    {
        if (f != null && !f.isNull())
        {
            f.close();
            f.setClientSite(null);
        }
        OleClientSiteImpl site = clientSiteBuilder.g();
        if (site != null)
        {
            // Drops the site's in-place interfaces and disconnects it, so its isNull reports no
            // object.
            site.a(false);
            site.setObject(null);
        }
        f = null;
        e = null;
    }

    private IOleObjectImpl object()
    {
        if (f == null || f.isNull())
        {
            throw new ComException(OLE_E_NOTRUNNING, "No OLE object");
        }
        return f;
    }

    public void doVerb(Integer verb)
    {
        object().doVerb(verb.intValue(), container.getContainerWindow());
    }

    public void uiActivate()
    {
        object().doVerb(-4, container.getContainerWindow());
    }

    public void uiDeactivate()
    {
        OleClientSiteImpl site = clientSiteBuilder.g();
        // Acts only while the object is in place; otherwise nothing happens.
        if (site != null && site.i() != null)
        {
            ((com.jniwrapper.win32.ole.impl.IOleInPlaceObjectImpl)site.i()).uiDeactivate();
            // Clears only the active interface, so the object stays in place after leaving UI
            // activity.
            site.onUIActivate(null);
        }
    }

    public void updateClientSide()
    {
        if (f != null && !f.isNull())
        {
            Rectangle r = container.getContainerBounds();
            // Rect takes edges, not a size: bounds at (10, 20) of 300 by 200 become left 10, top
            // 20, right 310, bottom 220.
            f.setObjectRects(new Rect(r.x, r.y, r.x + r.width, r.y + r.height));
        }
    }

    public Wnd getObjectWindow()
    {
        return f == null || f.isNull() ? new Wnd() : f.getWindow();
    }

    public HResult saveCurrentDocument()
    {
        // Saves to a, which is null unless the object was created from a file; the HRESULT is zero
        // whenever saveFile returns normally.
        object().saveFile(a);
        return new HResult(0);
    }

    public void load(IStorage storage)
    {
        object().load(storage);
    }

    public void load(InputStream stream)
    {
        object().load(stream);
    }

    public void save(OutputStream stream)
    {
        object().save(stream);
    }

    public Size getOleObjectViewSize()
    {
        return object().getExtent();
    }

    /** Draws the object into the container's window, through the window's device context. */
    public void oleDraw()
    {
        Rectangle bounds = container.getContainerBounds();
        // The bitmap reaches the right and bottom edges so the object can be drawn at its offset:
        // bounds (10, 20, 300, 200) give a 310 by 220 bitmap, and bitBlt copies just the 300 by
        // 200 area at (10, 20).
        DDBitmap bitmap = new DDBitmap(bounds.x + bounds.width, bounds.y + bounds.height);
        Graphics2D g = bitmap.getImage().createGraphics();
        object().draw(g, bounds);
        g.dispose();
        WindowDC windowDC = WindowDC.getWindowDC(container.getContainerWindow());
        DC memoryDC = DC.createCompatibleDC(windowDC);
        memoryDC.selectObject(bitmap);
        DC.bitBlt(windowDC, bounds.x, bounds.y, bounds.width, bounds.height, memoryDC, bounds.x, bounds.y, DC.RasterOperation.SRCCOPY);
        DC.deleteDC(memoryDC);
        windowDC.release();
    }

    /**
     * Makes the client site: of the class that the container names, else an OleClientSiteImpl.
     */
    public static class ClientSiteBuilder
    {
        private Class siteClass = OleClientSiteImpl.class;
        private OleClientSiteImpl site;

        /** Sets the class of the site: an OleClientSiteImpl with a constructor taking the container. */
        public void a(Class siteClass)
        {
            this.siteClass = siteClass;
        }

        /** The current site. */
        public OleClientSiteImpl g()
        {
            return site;
        }

        void create(OleContainer container)
        {
            try
            {
                // The class needs a public constructor taking exactly an OleContainer; reflection
                // failures become an IllegalArgumentException, while a class that is not an
                // OleClientSiteImpl fails the cast.
                site = (OleClientSiteImpl)siteClass.getConstructor(new Class[]{OleContainer.class}).newInstance(new Object[]{container});
            }
            catch (ReflectiveOperationException ex)
            {
                throw new IllegalArgumentException("Cannot create the client site " + siteClass.getName(), ex);
            }
        }
    }
}
