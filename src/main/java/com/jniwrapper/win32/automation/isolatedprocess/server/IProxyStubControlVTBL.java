/*
 * Declares the two proxy-stub methods that follow IUnknown's entries in the COM method table. Both
 * return HResult and are keyed by an interface GUID.
 */
package com.jniwrapper.win32.automation.isolatedprocess.server;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;
import com.jniwrapper.win32.com.server.IUnknownVTBL;
import com.jniwrapper.win32.com.types.GUID;

/**
 * Extended by IIsolatedProcessControlVTBL, whose entries come after these two.
 */
public class IProxyStubControlVTBL extends IUnknownVTBL
{
  public IProxyStubControlVTBL(CoClassMetaInfo classMetaInfo)
  {
    super(classMetaInfo);

    // The GUID is passed as a constant pointer, the usual COM way to pass an interface ID by
    // reference. registerPSForInterface also takes a BStr, while revokePSForInterface takes only
    // the GUID.
    addMembers( new CoInterfaceVTBL.VirtualMethodCallback[] {
      new CoInterfaceVTBL.VirtualMethodCallback("registerPSForInterface",
                                                new HResult(),
                                                new Parameter[] {
                                                  new Pointer.Const<GUID>(new GUID()),
                                                  new BStr()
                                                }),
      new CoInterfaceVTBL.VirtualMethodCallback("revokePSForInterface",
                                                new HResult(),
                                                new Parameter[] {
                                                  new Pointer.Const<GUID>(new GUID())
                                                }),
    });
  }
}
