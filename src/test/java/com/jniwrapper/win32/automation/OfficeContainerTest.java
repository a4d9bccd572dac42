/*
 * Drives OfficeContainer inside an AWT Frame using temporary .doc and .xls files. It checks
 * activation, static mode, the activation verb and save-as. Each test creates the object first and
 * then shows the frame, and the teardown destroys the object before disposing the frame.
 * darkPixelsShown uses Robot to capture the screen over the container window and tell whether
 * content is visible.
 */
package com.jniwrapper.win32.automation;

import org.junit.After;
import org.junit.Test;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class OfficeContainerTest
{
    private Frame frame;
    private OfficeContainer container;

    /** Opens the document, then shows the container, as a caller does. */
    private void show(File document) throws Exception
    {
        frame = new Frame();
        container = new OfficeContainer();
        container.createObject(document);
        frame.add(container);
        frame.setSize(400, 300);
        frame.setVisible(true);
        // The sleep lets native windows settle, and the empty invokeAndWait returns only after all
        // AWT events queued before it have run.
        Thread.sleep(300);
        EventQueue.invokeAndWait(() -> {});
    }

    @After
    public void dispose()
    {
        container.destroyObject();
        frame.dispose();
    }

    /** Counts the dark pixels that the screen shows over the container's window. */
    private int darkPixelsShown() throws Exception
    {
        Thread.sleep(300);
        EventQueue.invokeAndWait(() -> {});
        // The capture covers the container window's component at its on-screen location and size.
        Component window = container.getContainerWindow().getComponent();
        BufferedImage shown = new Robot().createScreenCapture(new Rectangle(window.getLocationOnScreen(), window.getSize()));
        int dark = 0;
        for (int x = 0; x < shown.getWidth(); x++)
            for (int y = 0; y < shown.getHeight(); y++)
                if ((shown.getRGB(x, y) & 0xFF) < 0x80)
                    dark++;
        return dark;
    }

    private File write(String suffix, String text) throws Exception
    {
        // The content is plain text under an Office suffix, and the saves below must reproduce it
        // byte for byte.
        File file = File.createTempFile("office", suffix);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void savesAWordDocumentThroughSaveAs() throws Exception
    {
        show(write(".doc", "Word text"));
        container.activate();
        assertTrue(container.isActive());
        File target = File.createTempFile("saved", ".doc");
        // 0 is the success value, and the saved file must hold exactly the original text.
        assertEquals(0, container.save(target).getValue());
        assertEquals("Word text", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
    }

    @Test
    public void savesAnExcelDocumentAndSwitchesStaticMode() throws Exception
    {
        show(write(".xls", "1;2;3"));
        container.activate();
        container.setStaticMode(true);
        assertTrue(container.isStaticMode());
        // Switching static mode on deactivates the object and sets auto-activation to Manual.
        assertFalse(container.isActive());
        assertTrue("the screenshot is shown", darkPixelsShown() > 0);
        assertEquals(OleContainer.AutoActivateMode.Manual, container.getAutoActivateMode());
        container.setStaticMode(false);
        assertTrue("the document is shown again", darkPixelsShown() > 0);
        // Verb 99 makes activate fail without throwing, which leaves the container inactive.
        container.setActivationVerb(99);
        container.activate();
        assertFalse("a failed activation leaves it inactive", container.isActive());
        File target = File.createTempFile("saved", ".xls");
        assertEquals(0, container.save(target).getValue());
        assertEquals("1;2;3", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
    }

    @Test
    public void failingSaveAsReachesTheCaller() throws Exception
    {
        show(write(".doc", "Word text"));
        try
        {
            // A folder that does not exist makes save throw a ComException with the HResult
            // checked below.
            container.save(new File("/no/such/folder/x.doc"));
            fail();
        }
        catch (com.jniwrapper.win32.com.ComException e)
        {
            assertEquals(0x80030003, e.getHResult());
        }
    }
}
