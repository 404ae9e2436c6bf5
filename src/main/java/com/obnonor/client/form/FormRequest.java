/*
 * Declares an HTTP request assembled from form elements, with add and remove calls for
 * NetServiceListener instances. It can be retrieved synchronously, returning the response or
 * throwing, or asynchronously. Each mode also has a variant that processes the response.
 */
package com.obnonor.client.form;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.xml.Element;

public interface FormRequest extends HttpRequest {
  public void addFormElement(Element formElement);
  public void removeFormElement(Element formElement);

  public void addNetServiceListener(NetServiceListener listener);
  public void removeNetServiceListener(NetServiceListener listener);
  
  public HttpResponse retrieve(Object[] userObj) throws NetServiceException;
  public HttpResponse retrieveAndProcess(Object[] userObj) throws NetServiceException;
  
  public void retrieveAsynchronously(Object[] userObj);
  public void retrieveAndProcessAsynchronously(Object[] userObj);
}
