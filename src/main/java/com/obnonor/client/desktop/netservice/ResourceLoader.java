/*
 * Loads a request's content as bytes; local strategies treat null as not found.
 */
package com.obnonor.client.desktop.netservice;

import com.obnonor.client.netservice.HttpRequest;

import java.io.IOException;

public interface ResourceLoader {
  public byte[] loadResource(HttpRequest request) throws IOException;
}
