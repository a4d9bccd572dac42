/* Stand-in for an OLE document server (a word processor or spreadsheet), written for running without Windows. */
package com.jniwrapper.win32.ole.server;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.Rect;
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.IUnknownServer;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.ole.IOleClientSite;
import com.jniwrapper.win32.ole.impl.IOleInPlaceActiveObjectImpl;
import com.jniwrapper.win32.ole.impl.IOleInPlaceObjectImpl;
import com.jniwrapper.win32.stg.IStorage;
import com.jniwrapper.win32.ui.Wnd;

import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A plain document: the bytes of its file, shown as text. It loads and saves them (file, stream,
 * storage), reports an extent, draws its text, opens a child window in the container's window on
 * its show and activation verbs, and answers SaveAs through IDispatch.
 */
public class DocumentServer extends IUnknownServer
{
    static final int STG_E_FILENOTFOUND = 0x80030002;
    static final int STG_E_PATHNOTFOUND = 0x80030003;
    static final int OLEOBJ_E_INVALIDVERB = 0x80040181;
    static final int STG_E_INVALIDHEADER = 0x800300FB;
    static final int DISP_E_UNKNOWNNAME = 0x80020006;
    private static final String HEADER = "OLE document ";
    private final CLSID clsid;
    private byte[] content = new byte[0];
    private IOleClientSite site;
    private JTextArea view;
    private Wnd window = new Wnd();
    private boolean changed;

    public DocumentServer(CLSID clsid)
    {
        super(new CoClassMetaInfo());
        this.clsid = clsid;
    }

    public CLSID getUserClassID() { return clsid; }

    public void setClientSite(IOleClientSite site) { this.site = site; }

    /** The bytes of the document, with the changes made in its window. */
    private byte[] content()
    {
        if (view != null && !view.getText().equals(new String(content, StandardCharsets.UTF_8)))
        {
            content = view.getText().getBytes(StandardCharsets.UTF_8);
            changed = true;
        }
        return content;
    }

    private void setContent(byte[] data)
    {
        content = data;
        changed = false;
        if (view != null)
            view.setText(new String(data, StandardCharsets.UTF_8));
    }

    public void loadFile(String path)
    {
        try
        {
            setContent(Files.readAllBytes(Paths.get(path)));
        }
        catch (IOException e)
        {
            throw new ComException(e instanceof java.nio.file.NoSuchFileException ? STG_E_FILENOTFOUND : STG_E_PATHNOTFOUND, e.toString());
        }
    }

    public void saveFile(String path)
    {
        try
        {
            Files.write(Paths.get(path), content());
            changed = false;
        }
        catch (IOException e)
        {
            throw new ComException(STG_E_PATHNOTFOUND, e.toString());
        }
    }

    /** The stream form: a header naming the class and the length, then the bytes. */
    public void save(OutputStream out) throws IOException
    {
        byte[] data = content();
        out.write((HEADER + clsid + " " + data.length + "\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        changed = false;
    }

    public void load(InputStream in) throws IOException
    {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read())
        {
            if (b < 0 || header.size() > 128)
                throw new ComException(STG_E_INVALIDHEADER, "Not a document stream");
            header.write(b);
        }
        String[] fields = header.toString(StandardCharsets.US_ASCII.name()).split(" ");
        if (fields.length != 4 || !(fields[0] + " " + fields[1] + " ").equals(HEADER) || !fields[3].matches("\\d+"))
            throw new ComException(STG_E_INVALIDHEADER, "Not a document stream");
        byte[] data = new byte[Integer.parseInt(fields[3])];
        int read = 0;
        for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0; read += n) ;
        if (read < data.length)
            throw new ComException(STG_E_INVALIDHEADER, "Document stream is cut short");
        setContent(data);
    }

    public void loadStorage(IStorage storage) { setContent(storage.readStream("Contents")); }

    /** The view size: 8 by 16 pixels a character, with a margin. */
    public Size getExtent()
    {
        String[] lines = new String(content(), StandardCharsets.UTF_8).split("\n", -1);
        int columns = 0;
        for (String line : lines)
            columns = Math.max(columns, line.length());
        // The extent is in pixels rather than the HIMETRIC units of IOleObject::GetExtent; for the
        // lines "ab" and "abcd" it is 4*8+16=48 by 2*16+16=48.
        return new Size(columns * 8 + 16, lines.length * 16 + 16);
    }

    public void draw(Graphics2D g, Rectangle bounds)
    {
        g.setColor(Color.WHITE);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(Color.BLACK);
        String[] lines = new String(content(), StandardCharsets.UTF_8).split("\n", -1);
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], bounds.x + 8, bounds.y + 16 * (i + 1));
    }

    /** Show and activation verbs (0, -1, -4, -5) open the window in the parent; -3 hides it. */
    public HResult doVerb(Int32 verb, Wnd parent)
    {
        int v = (int)verb.getValue();
        if (v == -3)
        {
            if (view != null)
                view.setVisible(false);
            return new HResult(0);
        }
        if (v != 0 && v != -1 && v != -4 && v != -5)
            return new HResult(OLEOBJ_E_INVALIDVERB);
        if (view == null)
            openWindow(parent);
        view.setVisible(true);
        site.onInPlaceActivate(new IOleInPlaceObjectImpl(this));
        if (v != -5)
            site.onUIActivate(new IOleInPlaceActiveObjectImpl(this));
        return new HResult(0);
    }

    private void openWindow(Wnd parent)
    {
        view = new JTextArea(new String(content, StandardCharsets.UTF_8));
        window = new Wnd(view);
        window.setParent(parent);
        Component host = parent.getComponent();
        Rectangle bounds = parent.getBounds();
        view.setBounds(0, 0, bounds.width, bounds.height);
        final JTextArea shown = view;
        if (host instanceof JWindow)
            SwingUtilities.invokeLater(() -> {
                ((JWindow)host).getContentPane().add(shown);
                host.validate();
            });
    }

    public Wnd getWindow() { return window; }

    public void setObjectRects(Rect bounds)
    {
        if (view != null)
            view.setBounds(0, 0, bounds.getRight() - bounds.getLeft(), bounds.getBottom() - bounds.getTop());
    }

    public void uiDeactivate() {}

    public void inPlaceDeactivate()
    {
        if (view != null)
            view.setVisible(false);
    }

    /** Asks the site to save the document when its window changed it since it was loaded or saved. */
    public void close()
    {
        content();
        if (changed && site != null)
            site.saveObject();
        if (view != null)
        {
            final JTextArea shown = view;
            SwingUtilities.invokeLater(() -> {
                if (shown.getParent() != null)
                    shown.getParent().remove(shown);
            });
            view = null;
            window = new Wnd();
        }
        if (site != null)
            site.onInPlaceDeactivate();
    }

    /**
     * The result is always S_FALSE: the server never takes an accelerator, so every key goes back
     * to the container.
     */
    public HResult translateAccelerator(Msg msg) { return new HResult(1); }

    public void onDocWindowActivate(VariantBool activate) {}

    /**
     * UI activation and its removal change nothing here, unlike IOleDocumentView::UIActivate,
     * which shows or removes the server's menus and tools.
     */
    public void UIActivate(VariantBool activate) {}

    /**
     * The flag is ignored and the view is hidden either way, whereas IOleDocumentView::Show shows
     * the view when the flag is true.
     */
    public void show(VariantBool show) { inPlaceDeactivate(); }

    public void closeView(Int32 reserved) { close(); }

    /**
     * The site is dropped; doVerb and close report activation to the client site from
     * setClientSite instead.
     */
    public void setInPlaceSite(Object site) {}

    /** IDispatch: SaveAs is the one method by name. */
    public Int32 getIDsOfNames(BStr name)
    {
        if (!"SaveAs".equalsIgnoreCase(name.getValue()))
            throw new ComException(DISP_E_UNKNOWNNAME, "Unknown name " + name.getValue());
        return new Int32(1);
    }

    /** SaveAs(FileName, FileFormat, ...): writes the document's bytes to the file. */
    public Variant invoke(Int32 dispId, Variant[] args)
    {
        // The dispId and all arguments after the file name are ignored, so FileFormat changes
        // nothing and the raw bytes are written, whereas a real server's SaveAs converts to that
        // format.
        saveFile(((BStr)args[0].getValue()).getValue());
        return new Variant();
    }
}
