/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com.server;

import com.jniwrapper.Parameter;

/** The method table of an interface: its methods in slot order, registered with the class. */
public class CoInterfaceVTBL
{
    private final CoClassMetaInfo classMetaInfo;

    public CoInterfaceVTBL(CoClassMetaInfo classMetaInfo) { this.classMetaInfo = classMetaInfo; }

    protected void addMembers(VirtualMethodCallback[] members)
    {
        for (VirtualMethodCallback member : members)
            classMetaInfo.add(member.name);
    }

    public static class VirtualMethodCallback
    {
        private final String name;

        public VirtualMethodCallback(String name, Parameter returnValue, Parameter[] parameters)
        {
            this(name, returnValue, parameters, -1);
        }

        /** returnIndex: the position of the out-pointer that carries the method's result. */
        public VirtualMethodCallback(String name, Parameter returnValue, Parameter[] parameters, int returnIndex)
        {
            this.name = name;
        }
    }
}
