/*
 * Enum-like constants naming where a document lives; the private constructor means the only
 * instances are the three created here.
 */
package com.obnonor.xml;

import com.obnonor.util.Utils;

public final class DocumentLocation
{
    public static final DocumentLocation CLIENT = new DocumentLocation("Client");
    public static final DocumentLocation SERVER = new DocumentLocation("Server");   

    /**
     * LOCAL and REMOTE are fixed once at class initialization from Utils.isRunningOnClient, so
     * each is the very same object as CLIENT or SERVER and compares equal to it by reference.
     */
    public static final DocumentLocation LOCAL = Utils.isRunningOnClient() ? CLIENT : SERVER;
    public static final DocumentLocation REMOTE = Utils.isRunningOnClient() ? SERVER : CLIENT;

    public static final DocumentLocation CLIENT_AND_SERVER_SHARED = new DocumentLocation("ClientAndServerShared");

    private String _location = null;

    private DocumentLocation(String location)
    {
        _location = location;
    }

    public String getLocation() {
        return _location;
    }
}
