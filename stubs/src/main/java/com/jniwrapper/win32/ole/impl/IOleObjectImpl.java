/* Stand-in for Windows OLE, written for running without Windows. */
package com.jniwrapper.win32.ole.impl;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.Rect;
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;
import com.jniwrapper.win32.ole.IOleClientSite;
import com.jniwrapper.win32.ole.IOleObject;
import com.jniwrapper.win32.stg.IStorage;
import com.jniwrapper.win32.ui.Wnd;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.InputStream;
import java.io.OutputStream;

/** IOleObject with the persistence (file, stream, storage), window and drawing calls of its object. */
public class IOleObjectImpl extends IUnknownImpl implements IOleObject
{
    public IOleObjectImpl(CLSID clsid, ClsCtx context) { super(clsid, context); }

    public IOleObjectImpl(IUnknown object) { super(object); }

    public CLSID getUserClassID() { return (CLSID)invoke("getUserClassID"); }

    /** Points the out-pointer at the object's interface, or fails with E_NOINTERFACE. */
    public void queryInterface(IID iid, IUnknownImpl result)
    {
        // The iid is ignored: any interface is granted when the target has getIDsOfNames, and the
        // result shares this same target, whereas COM QueryInterface answers for the interface
        // asked for.
        if (!supports("getIDsOfNames"))
            throw new ComException(0x80004002, "No such interface " + iid);
        result.attach(getTarget());
    }

    public void setClientSite(IOleClientSite site) { invoke("setClientSite", site); }

    public void doVerb(int verb, Wnd parent) { invoke("doVerb", new Int32(verb), parent); }

    public void close() { invoke("close"); }

    public Wnd getWindow() { return (Wnd)invoke("getWindow"); }

    public void setObjectRects(Rect bounds) { invoke("setObjectRects", bounds); }

    public Size getExtent() { return (Size)invoke("getExtent"); }

    public void draw(Graphics2D g, Rectangle bounds) { invoke("draw", g, bounds); }

    public void loadFile(String path) { invoke("loadFile", path); }

    public void saveFile(String path) { invoke("saveFile", path); }

    public void load(InputStream in) { invoke("load", in); }

    public void save(OutputStream out) { invoke("save", out); }

    public void load(IStorage storage) { invoke("loadStorage", storage); }
}
