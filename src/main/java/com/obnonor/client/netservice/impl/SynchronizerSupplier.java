/*
 * Interface returning a Vector of synchronizers, setting a server DOM flag, and registering or
 * unregistering XML Document datasets by tag name for the client or for client and server.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.xml.Document;

import java.util.Vector;

public interface
SynchronizerSupplier
{
    public Vector
    getSynchronizers();

    public void
    setServerDomEnabled(boolean enabled);

    public void
    commandRegisterDatasetForClientAndServer(String tagName, Document doc);

    public void
    registerDatasetForClient(String tagName, Document doc);

    public void
    commandUnregisterDatasetForClient(String tagName);
}
