/*
 * Runs two scenarios in order. First, an IsolatedProcess is started with a callback that prints on
 * exit, a COM object is created in it from a CLSID literal, its two flags and loaded modules are
 * printed, and it is stopped. Then a temporary .doc file is written and handed to
 * OleContainer.createObject inside an AWT frame, saved to a second temporary file whose bytes are
 * printed, and the object, frame and JVM are shut down in that order.
 */
import com.jniwrapper.win32.automation.IsolatedProcess;
import com.jniwrapper.win32.automation.OfficeContainer;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Runs the library as a caller does: an isolated process, then a Word document in an
 * OfficeContainer, saved to another file.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        IsolatedProcess process = IsolatedProcess.start(() -> System.out.println("Isolated process has exited"));
        IUnknown document = process.createComObject(new CLSID("{00020906-0000-0000-C000-000000000046}"));
        System.out.println("Created in the isolated process: " + document);
        System.out.println("FailSilently: " + process.getFailSilentlyFlag() + ", KillSelfAtExit: " + process.getKillSelfAtExitFlag());
        String[] modules = process.getLoadedModules();
        // Math.min keeps subList within bounds: 7 modules show the first 3, 2 modules give
        // subList(0, 2), and none gives an empty list.
        System.out.println(modules.length + " modules, first: " + Arrays.asList(modules).subList(0, Math.min(3, modules.length)));
        process.stop();

        File source = File.createTempFile("example", ".doc");
        Files.write(source.toPath(), "Hello from the example document".getBytes("UTF-8"));
        Frame frame = new Frame("OfficeContainer example");
        OfficeContainer container = new OfficeContainer();
        container.createObject(source);
        frame.add(container);
        frame.setSize(400, 300);
        frame.setVisible(true);
        Thread.sleep(500);
        File target = File.createTempFile("example-saved", ".doc");
        System.out.println("Save result: " + container.save(target).getValue());
        System.out.println("Saved: " + new String(Files.readAllBytes(target.toPath()), "UTF-8"));
        container.destroyObject();
        frame.dispose();
        System.exit(0);
    }
}
