/* Stand-in for Windows OLE, written for running without Windows. */
package com.jniwrapper.win32.ole.impl;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;

public class IOleDocumentViewImpl extends IUnknownImpl
{
    public IOleDocumentViewImpl(IUnknown object) { super(object); }

    public void UIActivate(VariantBool activate) { invoke("UIActivate", activate); }

    public void show(VariantBool show) { invoke("show", show); }

    public void closeView(Int32 reserved) { invoke("closeView", reserved); }

    /**
     * Forwarded by name; DocumentServer drops the site it is given.
     */
    public void setInPlaceSite(IOleInPlaceSiteImpl site) { invoke("setInPlaceSite", site); }
}
