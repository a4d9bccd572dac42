/* Stand-in for the native-call runtime, written for running without Windows. */
package com.jniwrapper.win32.com.server;

import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.ole.server.DocumentServer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The registry's class table: CLSID, ProgID and file extension of each in-process class. */
public class ClassTable
{
    public static final CLSID DOCUMENT = new CLSID("{6A1C2E40-3B7D-4C1E-9D2F-5E8A7B6C4D30}");
    public static final CLSID WORD_DOCUMENT = new CLSID("{00020906-0000-0000-C000-000000000046}");
    public static final CLSID EXCEL_SHEET = new CLSID("{00020820-0000-0000-C000-000000000046}");
    private static final Map<String, CLSID> PROGIDS = new HashMap<>();
    private static final Map<String, CLSID> EXTENSIONS = new HashMap<>();

    static
    {
        PROGIDS.put("StandIn.Document", DOCUMENT);
        PROGIDS.put("Word.Document", WORD_DOCUMENT);
        PROGIDS.put("Excel.Sheet", EXCEL_SHEET);
        EXTENSIONS.put("txt", DOCUMENT);
        EXTENSIONS.put("doc", WORD_DOCUMENT);
        EXTENSIONS.put("xls", EXCEL_SHEET);
    }

    public static Object create(CLSID clsid)
    {
        if (clsid.equals(DOCUMENT) || clsid.equals(WORD_DOCUMENT) || clsid.equals(EXCEL_SHEET))
            return new DocumentServer(clsid);
        throw new ComException(RemoteObject.REGDB_E_CLASSNOTREG, "Class not registered: " + clsid);
    }

    /** CLSIDFromProgID: REGDB_E_CLASSNOTREG for an unknown name. */
    public static CLSID fromProgID(String progId)
    {
        // A HashMap lookup is case-sensitive, unlike registry key names, so word.document fails
        // here.
        CLSID clsid = PROGIDS.get(progId);
        if (clsid == null)
            throw new ComException(RemoteObject.REGDB_E_CLASSNOTREG, "Class not registered: " + progId);
        return clsid;
    }

    /** GetClassFile: the class of a file by its extension. */
    public static CLSID fromFile(String fileName)
    {
        // Only the extension counts, whereas Windows GetClassFile first checks the file's contents
        // and falls back to the extension.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        CLSID clsid = EXTENSIONS.get(ext);
        if (clsid == null)
            throw new ComException(0x800401EA, "No class for file: " + fileName);
        return clsid;
    }
}
