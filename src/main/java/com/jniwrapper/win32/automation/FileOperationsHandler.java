package com.jniwrapper.win32.automation;

import java.io.File;

/**
 * Told of the file operations of an OleContainer.
 */
public interface FileOperationsHandler
{
    void setContainer(OleContainer container);

    void documentSaved(File file);
}
