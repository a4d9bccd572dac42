/*
 * Tests OleContainer in a visible 400 by 300 Frame against a temporary two-line text document,
 * which is created fresh before each test and torn down after it. The cases cover opening and
 * in-place activation, saving and loading through files, streams, byte arrays and storages,
 * auto-activation on focus and double click, error HResults, saving on update, auto-size,
 * screenshots and print preview. settle runs after actions that create or change native windows.
 * The "StandIn.Document" ProgID is used wherever an object without a backing file is needed.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.gdi.Bitmap;
import com.jniwrapper.win32.ole.impl.IOleObjectImpl;
import com.jniwrapper.win32.stg.impl.IStorageImpl;
import com.jniwrapper.win32.ui.Wnd;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.text.JTextComponent;

import static org.junit.Assert.*;

public class OleContainerTest
{
    private Frame frame;
    private OleContainer container;
    private File document;

    @Before
    public void show() throws Exception
    {
        document = File.createTempFile("document", ".txt");
        Files.write(document.toPath(), "Hello\nOLE world".getBytes("UTF-8"));
        frame = new Frame();
        container = new OleContainer();
        frame.add(container);
        frame.setSize(400, 300);
        frame.setVisible(true);
        settle();
    }

    @After
    public void dispose() throws Exception
    {
        // The object is destroyed before the frame goes, so its window is never left without a
        // parent.
        container.destroyObject();
        frame.dispose();
    }

    private static void settle() throws Exception
    {
        // Sleeping 300 ms lets native window messages run, and the empty invokeAndWait returns
        // only after every AWT event queued before it.
        Thread.sleep(300);
        EventQueue.invokeAndWait(() -> {});
    }

    @Test
    public void opensActivatesAndDestroysADocument() throws Exception
    {
        container.open(document);
        // Opening the .txt file must report exactly this document class ID.
        assertEquals(new CLSID("{6A1C2E40-3B7D-4C1E-9D2F-5E8A7B6C4D30}"), container.getCurrentDocumentType());
        Wnd objectWindow = container.getObjectWindow();
        assertFalse(objectWindow.isNull());
        // The window of an active object is parented to the container window.
        assertEquals(container.getContainerWindow(), objectWindow.getParent());
        // Deactivation runs the UI step first, then the in-place step, before the object is
        // destroyed.
        container.uiDeactivate();
        container.inPlaceDeactivate();
        container.destroyObject();
        assertFalse(container.hasOleObject());
        // After destroy, getObjectWindow returns a Wnd whose isNull is true, not a null reference.
        assertTrue(container.getObjectWindow().isNull());
        CLSID word = new CLSID("{00020906-0000-0000-C000-000000000046}");
        // insertObject accepts an object that already exists, and its class ID becomes the
        // document type.
        container.insertObject(new IOleObjectImpl(word, ClsCtx.INPROC_SERVER));
        assertEquals(word, container.getCurrentDocumentType());
    }

    @Test
    public void savesAndLoadsThroughFilesStreamsBytesAndStorages() throws Exception
    {
        final List<File> saved = new ArrayList<>();
        // The handler records every file passed to documentSaved, to prove that save(File) reports
        // it.
        container.setFileOperationsHandler(new FileOperationsHandler() {
            public void setContainer(OleContainer c) {}
            public void documentSaved(File file) { saved.add(file); }
        });
        container.createObject(document);
        File copy = File.createTempFile("copy", ".txt");
        assertEquals(0, container.save(copy).getValue());
        assertEquals("Hello\nOLE world", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        assertEquals(copy, saved.get(0));

        // save() with no argument must return the same bytes that save(OutputStream) writes.
        byte[] bytes = container.save();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        container.save(stream);
        assertArrayEquals(bytes, stream.toByteArray());
        // Loading the bytes into a fresh StandIn object and saving again must restore the original
        // text, which proves the round trip.
        container.createObject("StandIn.Document");
        container.load(new ByteArrayInputStream(bytes));
        container.save(copy);
        assertEquals("Hello\nOLE world", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

        IStorageImpl storage = new IStorageImpl();
        // A storage with a Contents stream loads that stream's text as the document.
        storage.writeStream("Contents", "stored".getBytes("UTF-8"));
        container.load(storage);
        container.save(copy);
        assertEquals("stored", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        try
        {
            // Bytes that do not form a storage fail to load with the HResult checked below.
            container.load("no document".getBytes("UTF-8"));
            fail();
        }
        catch (ComException e)
        {
            assertEquals(0x800300FB, e.getHResult());
        }
    }

    @Test
    public void activatesOnFocusAndDoubleClickAndPassesKeysAndFocusEvents() throws Exception
    {
        final List<String> events = new ArrayList<>();
        container.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent e) { events.add("gained"); }
            public void focusLost(java.awt.event.FocusEvent e) { events.add("lost"); }
        });
        container.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent e) { events.add("key " + e.getKeyCode()); }
        });
        container.createObject("StandIn.Document");
        container.setAutoActivateMode(OleContainer.AutoActivateMode.GetFocus);
        // Focus lost and then gained must reach the listeners in that order, and in GetFocus mode
        // the gain activates the object.
        container.setFocused(false);
        container.setFocused(true);
        assertEquals(java.util.Arrays.asList("lost", "gained"), events);
        Wnd objectWindow = container.getObjectWindow();
        assertFalse("GetFocus activates the object", objectWindow.isNull());
        // Message 256 with VK_A, posted to the object window, must arrive at the container's key
        // listener. The loop polls up to 50 * 20 ms = 1 s for the third event.
        objectWindow.postMessage(256, java.awt.event.KeyEvent.VK_A, 0);
        for (int i = 0; i < 50 && events.size() < 3; i++)
            Thread.sleep(20);
        assertEquals("key " + java.awt.event.KeyEvent.VK_A, events.get(2));

        // The document object is created on the event thread. In DoubleClick mode it stays
        // inactive until clicked, so its window is null.
        EventQueue.invokeAndWait(() -> container.createObject(document));
        container.setAutoActivateMode(OleContainer.AutoActivateMode.DoubleClick);
        assertTrue(container.getObjectWindow().isNull());
        java.awt.Window host = container.hostWindow;
        // A MOUSE_CLICKED event with click count 2, dispatched to the host window, counts as a
        // double click.
        host.dispatchEvent(new java.awt.event.MouseEvent(host, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false,
                java.awt.event.MouseEvent.BUTTON1));
        assertFalse("a double click activates the object", container.getObjectWindow().isNull());
    }

    @Test
    public void reportsBadClassesFilesVerbsAndObjects() throws Exception
    {
        try
        {
            // doVerb with no object throws IllegalStateException, not ComException.
            container.doVerb(0);
            fail();
        }
        catch (IllegalStateException expectedException)
        {
        }
        // expected[i] is the HResult for calls[i]: an unknown ProgID, a missing file, and verb 7
        // on a loaded object.
        int[] expected = {0x80040154, 0x80030002, 0x80040181};
        Runnable[] calls = {
            () -> container.createObject("No.Such.ProgID"),
            () -> container.createObject(new File(document.getPath() + ".missing.txt")),
            () -> { container.createObject(document); container.doVerb(7); },
        };
        for (int i = 0; i < calls.length; i++)
        {
            try
            {
                calls[i].run();
                fail("call " + i);
            }
            catch (ComException e)
            {
                assertEquals(expected[i], e.getHResult());
            }
        }
        try
        {
            // A null object is rejected with IllegalArgumentException.
            container.insertObject(null);
            fail();
        }
        catch (IllegalArgumentException expectedException)
        {
        }
    }

    @Test
    public void savingWithNoObjectFails() throws Exception
    {
        container.createObject(document);
        // After destroy there is no object, so saving to a stream throws with the HResult below
        // instead of writing nothing.
        container.destroyObject();
        try
        {
            container.save(new ByteArrayOutputStream());
            fail();
        }
        catch (ComException e)
        {
            assertEquals(0x80040005, e.getHResult());
        }
    }

    @Test
    public void updatesAreSavedToTheDocumentFileOnlyWhenHandledAsSaves() throws Exception
    {
        final List<File> saved = new ArrayList<>();
        container.setFileOperationsHandler(new FileOperationsHandler() {
            public void setContainer(OleContainer c) {}
            public void documentSaved(File file) { saved.add(file); }
        });
        // The loop runs twice. With handling off, the edit is discarded and nothing is reported;
        // with it on, the typed text reaches the file and documentSaved records it once. The list
        // accumulates across both passes.
        for (boolean handled : new boolean[] {false, true})
        {
            container.setHandleUpdateAsSave(handled);
            EventQueue.invokeAndWait(() -> container.open(document));
            settle();
            // The object window wraps a text component, and setting its text is the edit that
            // destroyObject may save.
            EventQueue.invokeAndWait(() -> ((JTextComponent)container.getObjectWindow().getComponent()).setText("typed"));
            container.destroyObject();
            settle();
            assertEquals(handled ? "typed" : "Hello\nOLE world", new String(Files.readAllBytes(document.toPath()), "UTF-8"));
            assertEquals(handled ? Collections.singletonList(document) : Collections.emptyList(), saved);
        }
        // A StandIn object has no file, so its edit must neither overwrite the document nor add to
        // saved.
        EventQueue.invokeAndWait(() -> { container.createObject("StandIn.Document"); container.uiActivate(); });
        settle();
        EventQueue.invokeAndWait(() -> ((JTextComponent)container.getObjectWindow().getComponent()).setText("new object"));
        container.destroyObject();
        settle();
        assertEquals("an object without a file saves nowhere", "typed", new String(Files.readAllBytes(document.toPath()), "UTF-8"));
        assertEquals(Collections.singletonList(document), saved);
    }

    @Test
    public void autoSizeFollowsTheViewSize() throws Exception
    {
        container.createObject(document);
        Size size = container.getOleObjectViewSize();
        // The expected width is 9 * 8 + 16 = 88, with 9 being the length of "OLE world".
        assertEquals("OLE world".length() * 8 + 16, size.getCx());
        container.setSizeMode(OleContainer.SizeMode.AutoSize);
        // AutoSize resizes the container to the object's view size.
        assertEquals(size.getCx(), container.getWidth());
        assertEquals(size.getCy(), container.getHeight());
    }

    @Test
    public void screenshotsHoldTheDocumentsPixels() throws Exception
    {
        container.createObject(document);
        container.getContainerWindow().getComponent().repaint();
        settle();
        assertTrue("the object is not active, oleDraw draws it", container.getObjectWindow().isNull());
        Bitmap screenshot = container.takeScreenshot();
        java.awt.image.BufferedImage image = screenshot.getImage();
        // The screenshot spans the container window's width.
        assertEquals(container.getContainerWindow().getSize().getCx(), image.getWidth());
        boolean dark = false;
        // Scans the blue channel of the top-left 80 by 20 pixels for a value below 0x80, which
        // marks drawn text.
        for (int x = 0; x < 80; x++)
            for (int y = 0; y < 20; y++)
                dark |= (image.getRGB(x, y) & 0xFF) < 0x80;
        assertTrue("the text is drawn", dark);
        container.drawBitmap(screenshot);
        // After deleteObject the bitmap is invalid, and drawBitmap must reject it with
        // IllegalArgumentException.
        screenshot.deleteObject();
        try
        {
            container.drawBitmap(screenshot);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void printPreviewFollowsTheHandler() throws Exception
    {
        final boolean[] preview = {true};
        container.setPrintDocumentHandler(new PrintHandler() {
            public void setContainer(OleContainer c) {}
            public boolean isInPrintPreview() { return preview[0]; }
        });
        // Without an object isPrintPreview is false whatever the handler says. With an object it
        // follows isInPrintPreview at every call.
        assertFalse("no object, no preview", container.isPrintPreview());
        container.createObject(document);
        assertTrue(container.isPrintPreview());
        preview[0] = false;
        assertFalse(container.isPrintPreview());
    }
}
