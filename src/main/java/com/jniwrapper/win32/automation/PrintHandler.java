package com.jniwrapper.win32.automation;

/**
 * Handles printing of the document of an OleContainer; the container tells it whether it shows a
 * print preview.
 */
public interface PrintHandler
{
    void setContainer(OleContainer container);

    boolean isInPrintPreview();
}
