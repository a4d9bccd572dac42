/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com.server;

import com.jniwrapper.Parameter;
import com.jniwrapper.win32.HResult;

/** The three IUnknown entries that start every table. */
public class IUnknownVTBL extends CoInterfaceVTBL
{
    public IUnknownVTBL(CoClassMetaInfo classMetaInfo)
    {
        super(classMetaInfo);
        addMembers(new VirtualMethodCallback[] {
            new VirtualMethodCallback("queryInterface", new HResult(), new Parameter[0]),
            new VirtualMethodCallback("addRef", new HResult(), new Parameter[0]),
            new VirtualMethodCallback("release", new HResult(), new Parameter[0]),
        });
    }
}
