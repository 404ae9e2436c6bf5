/*
 * Binds a form request tag to a FormRequest. init builds the request from the tag's element and
 * applies its id, target, method and uri attributes. It then registers this bridge as a listener,
 * sets the request as the tag's peer and stores it in the session's formRequest container under
 * the id. Completion and failure callbacks become onSuccess and onFailure client events, fired
 * only when the element names a handler. Attribute or XML errors during init are logged and not
 * rethrown. In that case the request is neither listened to, set as the peer nor stored.
 */
package com.obnonor.client.form;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.mco.McoException;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.util.EscapeSyntaxException;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.Element;
import com.obnonor.xml.ElementImpl;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Vector;

public class FormRequestBridge extends AbstractTagImpl implements NetServiceListener {

  /**
   * Shared XPath for parameters elements; createDataRequest uses only the first match.
   */
  private static final XPath PARAMETERS_XPATH = XPathFactory.createXPath("//parameters"); 

  public FormRequestBridge() {
    super();
  }

  public void init() {
    try {
      // _request must be assigned before parseAttributes, because the method and uri are written
      // to the field rather than to the argument.
      _request = createDataRequest(getElement());
      parseAttributes(_request);
    
      _request.addNetServiceListener(this);
      setPeer(_request);
    
      getSession().getContainer("formRequest").put(getElement().getAttribute("id"), _request);
    } catch (AttributeConversionException ace) {
      LogFactory.getLog("FormRequestPlugin").exception(ace);
    } catch (InvalidXmlException e) {
      LogFactory.getLog("FormRequestPlugin").exception(e);
    }
  }

  /**
   * Takes the first parameters match as the request's parameter source; with no match, the request
   * is built from the session alone.
   */
  protected FormRequest createDataRequest(Element elmt) {
    Element paramsElement = null;
    Vector elements = PARAMETERS_XPATH.evaluate(elmt);
    if (elements.size() > 0) {
      paramsElement = (Element)elements.elementAt(0);
    }
    if (paramsElement == null) {
      return new FormRequestImpl(getSession());
    }
    else {
      return new FormRequestImpl(paramsElement, getSession());
    }
  }

  public void requestCompleted(String requestId, HttpResponse response) {
    fireEventIfHandlerExists("onSuccess", getElement(), response);
  }

  public void requestFailed(String requestId, NetServiceException exception) {
    fireEventIfHandlerExists("onFailure", getElement(), exception);
  }
  
  /**
   * Fires only when the element has a non-empty attribute named after the event, whose value is
   * passed on as the handler. An Exception payload becomes the event's failure cause; anything
   * else, such as an HttpResponse, is stored under the response attribute.
   */
  private void fireEventIfHandlerExists(String event, Element data, Object o) {
    if (!AttributeConverter.isEmptyOrNull(data.getAttribute(event))) {
      ClientEvent cEvent = new ClientEvent(data);
      if (o instanceof Exception) {
        cEvent.setFailureCause((Exception)o);
      }
      else {
        cEvent.setAttribute("response", o);
      }
      fireEvent(event, data.getAttribute(event), data, cEvent);
    }
  }

  protected void parseAttributes(FormRequest request) throws AttributeConversionException, InvalidXmlException {
    String id = getElement().getAttribute("id");
    // The request is stored in the session container under this id, so a missing, empty or
    // generated id is rejected.
    if (AttributeConverter.isEmptyOrNull(id) || ElementImpl.isGeneratedId(id)) {
      throw new InvalidXmlException("invalidXmlMissingAttribute",
        new String[] { "id",
                       InvalidXmlException.toString(getElement()),
                       InvalidXmlException.toString(getElement().getParent()) });
    }

    String listenerRef =
      getElement().getAttribute("target");
    // If present, the target must resolve to a NetServiceListener. A resolution error, a null
    // result or an object of another type all raise an AttributeConversionException that names the
    // expected listener class.
    if (listenerRef != null) {
      Object listenerObject = null;
      try {
        listenerObject =
          getSession().getEventHandler().resolveMcoArgument(listenerRef, getElement(), null);
      } catch (McoException mcoe) {
        throw new AttributeConversionException(
          listenerRef,
          "instance of " + (netServiceListenerClass == null ? (netServiceListenerClass = classForName("com.obnonor.client.netservice.NetServiceListener")) : netServiceListenerClass).getName(),
          mcoe);
      } catch (EscapeSyntaxException ese) {
        throw new AttributeConversionException(
          listenerRef,
          "instance of " + (netServiceListenerClass == null ? (netServiceListenerClass = classForName("com.obnonor.client.netservice.NetServiceListener")) : netServiceListenerClass).getName(),
          ese);
      }
      
      if (listenerObject == null) {
        throw new AttributeConversionException(
          listenerRef,
          "instance of " + (netServiceListenerClass == null ? (netServiceListenerClass = classForName("com.obnonor.client.netservice.NetServiceListener")) : netServiceListenerClass).getName(),
          null);
      } else if (!(listenerObject instanceof NetServiceListener)) {
        throw new AttributeConversionException(
          listenerRef,
          "instance of " + (netServiceListenerClass == null ? (netServiceListenerClass = classForName("com.obnonor.client.netservice.NetServiceListener")) : netServiceListenerClass).getName(),
          new ClassCastException());
      }
      request.addNetServiceListener((NetServiceListener)listenerObject);
    }

    String method = getElement().getAttribute("method");
    if (method != null) {
      _request.setRequestMethod(method);
    }
    
    String uri = getElement().getAttribute("uri");
    // uri is required; when absent, an invalid-XML exception is thrown and no uri is set.
    if (uri == null) {
      throw constructInvalidXmlException("uri", "null", getElement(), null);
    }
    _request.setUri(uri);
  }

  /**
   * Caches the listener Class, which is looked up lazily the first time an error message needs its
   * name.
   */
  static Class netServiceListenerClass;
  /**
   * Converts the checked ClassNotFoundException into a NoClassDefFoundError carrying the same
   * message.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  private FormRequest _request;
}
