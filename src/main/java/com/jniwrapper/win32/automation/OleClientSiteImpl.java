package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.ole.IOleClientSite;
import com.jniwrapper.win32.ole.IOleInPlaceObject;
import com.jniwrapper.win32.ole.impl.IOleInPlaceActiveObjectImpl;
import com.jniwrapper.win32.ole.impl.IOleObjectImpl;
import com.jniwrapper.win32.ui.Wnd;

import java.io.File;

/**
 * The client site of the object in an OleContainer: the object's window goes into the container's
 * window, and the object tells the site when it becomes in-place and UI active.
 */
public class OleClientSiteImpl implements IOleClientSite
{
    private final OleContainer container;
    private IOleObjectImpl oleObject;
    private IOleInPlaceObject inPlaceObject;
    private IOleInPlaceActiveObjectImpl activeObject;
    private boolean inPlaceActive;

    public OleClientSiteImpl(OleContainer container)
    {
        this.container = container;
    }

    /** Connects the site to its object, or disconnects it with null. */
    public void setObject(IOleObjectImpl oleObject)
    {
        this.oleObject = oleObject;
    }

    public Wnd getWindow()
    {
        return container.getContainerWindow();
    }

    public void onInPlaceActivate(IOleInPlaceObject inPlaceObject)
    {
        this.inPlaceObject = inPlaceObject;
        inPlaceActive = true;
    }

    public void onUIActivate(IOleInPlaceActiveObjectImpl activeObject)
    {
        this.activeObject = activeObject;
    }

    public void onInPlaceDeactivate()
    {
        a(false);
    }

    /**
     * The object asks to be saved (its Update command, or closing with changes): a container that
     * handles updates as saves saves it to its document file.
     */
    public void saveObject()
    {
        String file = container.helper.a;
        if (container.isHandleUpdateAsSave() && file != null)
        {
            container.save(new File(file));
        }
    }

    /** The object's in-place interface while it is in place. */
    public IOleInPlaceObject i()
    {
        return inPlaceObject;
    }

    /** The object's active interface while it is UI active. */
    public IOleInPlaceActiveObjectImpl g()
    {
        return activeObject;
    }

    /** Sets whether the object is in place; leaving drops its in-place interfaces. */
    public void a(boolean active)
    {
        inPlaceActive = active;
        if (!active)
        {
            inPlaceObject = null;
            activeObject = null;
        }
    }

    public boolean isInPlaceActive()
    {
        return inPlaceActive;
    }

    /** True while no object is connected. */
    public boolean isNull()
    {
        return oleObject == null;
    }
}
