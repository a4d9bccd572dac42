package com.jniwrapper.win32.automation;

import org.junit.After;
import org.junit.Test;

import java.awt.EventQueue;
import java.awt.Frame;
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
        Thread.sleep(300);
        EventQueue.invokeAndWait(() -> {});
    }

    @After
    public void dispose()
    {
        container.destroyObject();
        frame.dispose();
    }

    private File write(String suffix, String text) throws Exception
    {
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
        assertFalse(container.isActive());
        assertEquals(OleContainer.AutoActivateMode.Manual, container.getAutoActivateMode());
        container.setStaticMode(false);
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
            container.save(new File("/no/such/folder/x.doc"));
            fail();
        }
        catch (com.jniwrapper.win32.com.ComException e)
        {
            assertEquals(0x80030003, e.getHResult());
        }
    }
}
