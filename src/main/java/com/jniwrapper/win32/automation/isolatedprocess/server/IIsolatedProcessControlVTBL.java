/*
 * Describes the method table of a COM interface implemented in Java. The constructor registers one
 * callback descriptor per method. Each descriptor names the method, declares an HResult return and
 * lists the native type of every argument in order. The class extends IProxyStubControlVTBL, so
 * its table starts with that class's two proxy-stub entries, which in turn follow the entries of
 * IUnknownVTBL. All work happens once, at construction, through the super call and addMembers, and
 * the class keeps no fields of its own.
 */
package com.jniwrapper.win32.automation.isolatedprocess.server;

import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.Rect;
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;
import com.jniwrapper.win32.com.types.GUID;

/**
 * The methods fall into groups: process setup, paired register and revoke calls for message hooks
 * and accelerator callbacks, boolean get and set flags, module handling, drawing, and a set of
 * calls that open, query, configure and close internet handles. internetOpen, internetConnect and
 * httpOpenRequest each hand back an Int32 through their last pointer argument. That matches the
 * leading Int32 taken by later calls such as internetSetDWORDOption, httpSendRequest and
 * internetCloseHandle.
 */
public class IIsolatedProcessControlVTBL extends IProxyStubControlVTBL
{
  /**
   * classMetaInfo is passed unchanged up the constructor chain, and this class reads nothing from
   * it. Each instance builds its own Parameter and descriptor objects, so two tables created from
   * different meta-info share none of them.
   */
  public IIsolatedProcessControlVTBL(CoClassMetaInfo classMetaInfo)
  {
    // Java runs the parent constructors to completion before the addMembers call below. As a
    // result, the IUnknown and proxy-stub entries are registered first. COM callers reach methods
    // by slot position, so the inherited slots must come before this interface's own.
    super(classMetaInfo);

    // Entries follow the interface's declared order, so add new ones only at the end; moving an
    // entry shifts the slot of every method after it. Where a trailing integer is passed, it
    // equals the zero-based position of the method's final Pointer argument. For example,
    // startServer passes 1 for its second argument, registerMessageHook passes 3 for its fourth,
    // and internetConnect passes 8 for its ninth. The two per-connection option methods carry two
    // pointers each and pass no index. registerMessageHook returns a UInt32 through its pointer,
    // which is the same type revokeMessageHook takes.
    addMembers(new CoInterfaceVTBL.VirtualMethodCallback[] {
      new CoInterfaceVTBL.VirtualMethodCallback("startServer", new HResult(),
                              new Parameter[] {
                                new Pointer.Const<GUID>(new GUID()),
                                new Pointer<IUnknownImpl>(new IUnknownImpl()),
                              }, 1),
      new CoInterfaceVTBL.VirtualMethodCallback("setStopProcessEventName",
                                                new HResult(),
                                                new Parameter[] { new BStr()}),
      new CoInterfaceVTBL.VirtualMethodCallback("setParentProcessID",
                                                new HResult(),
                                                new Parameter[] { new Int32()}),

      new CoInterfaceVTBL.VirtualMethodCallback("registerMessageHook",
                                                new HResult(),
                                                new Parameter[] { new Int32(), new Int32(),
                                                                  new IUnknownImpl(), new Pointer<UInt32>(new UInt32())}, 3),
      new CoInterfaceVTBL.VirtualMethodCallback("revokeMessageHook",
                                                new HResult(),
                                                new Parameter[] { new UInt32()}),
      new CoInterfaceVTBL.VirtualMethodCallback("registerTranslateAcceleratorCallback",
                                                new HResult(),
                                                new Parameter[] { new Int32(), new Int32(),
                                                                  new IUnknownImpl(), new Pointer<UInt32>(new UInt32())}, 3),
      new CoInterfaceVTBL.VirtualMethodCallback("revokeTranslateAcceleratorCallback",
                                                new HResult(),
                                                new Parameter[] { new UInt32()}),

      new CoInterfaceVTBL.VirtualMethodCallback("getFailSilently",
                                                new HResult(),
                                                new Parameter[] { new Pointer<VariantBool>(new VariantBool())}, 0),
      new CoInterfaceVTBL.VirtualMethodCallback("setFailSilently",
                                                new HResult(),
                                                new Parameter[] { new VariantBool()}),
      new CoInterfaceVTBL.VirtualMethodCallback("getKillSelfAtExit",
                                                new HResult(),
                                                new Parameter[] { new Pointer<VariantBool>(new VariantBool())}, 0),
      new CoInterfaceVTBL.VirtualMethodCallback("setKillSelfAtExit",
                                                new HResult(),
                                                new Parameter[] { new VariantBool()}),
      new CoInterfaceVTBL.VirtualMethodCallback("getLoadedModulesList",
                             new HResult(),
                             new Parameter[] { new Pointer<Variant>(new Variant()) }, 0),
      new CoInterfaceVTBL.VirtualMethodCallback("carefulUnloadDllOnExit", new HResult(),
                                                new Parameter[] { new BStr()}),

      new CoInterfaceVTBL.VirtualMethodCallback("oleDraw", new HResult(),
                                                new Parameter[] { new IUnknownImpl(), new Int32(),
                                                                  new Rect(), new Size(),
                                                                  new Pointer<Variant>(new Variant())}, 4),

      new CoInterfaceVTBL.VirtualMethodCallback("internetOpen", new HResult(),
                                                new Parameter[] {
                                                  new BStr(),
                                                  new UInt32(),
                                                  new BStr(),
                                                  new BStr(),
                                                  new UInt32(),
                                                  new Pointer <Int32> (new Int32())},
                                                5),
      new CoInterfaceVTBL.VirtualMethodCallback("internetQueryDWORDOption", new HResult(),
                                                new Parameter[] {
                                                  new Int32(),
                                                  new UInt32(),
                                                  new Pointer <UInt32> (new UInt32())},
                                                2),
      new CoInterfaceVTBL.VirtualMethodCallback("internetSetDWORDOption", new HResult(),
                                                new Parameter[] {
                                                  new Int32(),
                                                  new UInt32(),
                                                  new UInt32()}),
      new CoInterfaceVTBL.VirtualMethodCallback("internetQueryPerConnectionOptions", new HResult(),
                                                new Parameter[] {
                                                  new Int32(),
                                                  new BStr(),
                                                  new Variant(),
                                                  new Pointer <Variant> (new Variant()),
                                                  new Pointer <UInt32> (new UInt32())}
                                                ),
      new CoInterfaceVTBL.VirtualMethodCallback("internetSetPerConnectionOptions", new HResult(),
                                                new Parameter[] {
                                                  new Int32(),
                                                  new BStr(),
                                                  new Variant(),
                                                  new Variant(),
                                                  new Pointer <UInt32> (new UInt32())}
                                                ),

      new CoInterfaceVTBL.VirtualMethodCallback("internetConnect", new HResult(),
                                                   new Parameter[] {
                                                     new Int32(),
                                                     new BStr(),
                                                     new UInt32(),
                                                     new BStr(),
                                                     new BStr(),
                                                     new UInt32(),
                                                     new UInt32(),
                                                     new UInt32(),
                                                     new Pointer <Int32> (new Int32())},
                                                   8),
      new CoInterfaceVTBL.VirtualMethodCallback("httpOpenRequest", new HResult(),
                                                   new Parameter[] {
                                                     new Int32(),
                                                     new BStr(),
                                                     new BStr(),
                                                     new BStr(),
                                                     new BStr(),
                                                     new Variant(),
                                                     new UInt32(),
                                                     new UInt32(),
                                                     new Pointer <Int32> (new Int32())},
                                                   8),
      new CoInterfaceVTBL.VirtualMethodCallback("httpSendRequest", new HResult(),
                                                   new Parameter[] {
                                                     new Int32(),
                                                     new BStr(),
                                                     new Variant()}
                                                   ),
      new CoInterfaceVTBL.VirtualMethodCallback("internetCloseHandle", new HResult(),
                                                new Parameter[] {
                                                  new Int32()}
                                                ),
    });
  }
}
