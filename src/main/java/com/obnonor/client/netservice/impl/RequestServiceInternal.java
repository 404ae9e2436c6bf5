/*
 * Internal contract of the request service: session creation with a session id callback,
 * asynchronous x-includes, image loading, access to service settings and URL qualification. It
 * also inherits configAvailable from Service, so implementations are told when a session
 * configuration arrives.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;

import java.awt.Image;
import java.net.MalformedURLException;

public interface RequestServiceInternal extends Service {

  public void createSession(String uri, NetServiceListener listener, SessionIdSetter setter) throws NetServiceException;

  public void getXIncludeAsynchronously(String nexaIncludeInfo, String uri,
      NetServiceListener listener);

  Image loadImage(String url);

  public NetServiceInfo getNetServiceInfo();

  public String createFullyQualifiedUrlAsString(String uri) throws MalformedURLException;

  public String createFullyQualifiedUrlAsString(String baseUrl, String source) throws MalformedURLException;

  public String createFullyQualifiedUrlAsString(String entityUrl, String baseUrl,
      String defaultPageOnContext, boolean serverUrlRequired) throws MalformedURLException;
}
