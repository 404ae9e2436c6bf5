package com.obnonor.client.netservice.impl;

import com.obnonor.xml.Document;

/**
 * Keys XML documents by URL, registered either for the server alone or for both client and server,
 * and removes them by URL.
 */
public interface SharedDocumentRegistry {

  public void registerDocumentForServer(String url, Document document);

  public void registerDocumentForClientAndServer(String url, Document document);

  public void unregisterDocument(String url);
}
