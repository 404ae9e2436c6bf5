package com.obnonor.client.form;

import com.obnonor.client.ClientSession;
import com.obnonor.client.bridges.FormComponent;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.util.UrlUtils;
import com.obnonor.xml.Element;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * An MCO that can retrieve, or retrieve and process, aggregations of form element tags.
 */
public class Form extends AbstractMco {

    /**
     * Duplicates are never stored because setFormElement checks contains first, so each ID
     * contributes its values at most once per request, in insertion order.
     */
    private Vector _elementIds = new Vector();          // ID attributes of the selected form-element tags
    private String _defaultUrl;                         // default action URL
    /**
     * Null means the method is chosen per request from the net service's compatibility setting;
     * otherwise it holds "GET" or "POST" in the caller's original case.
     */
    private String _requestMethod = null;               // GET, POST or null

    /**
     * Constructs a <code>Form</code> object.
     */
    public Form() {
    }

    /**
     * Constructs a <code>Form</code> object.
     *
     * @param clientSession The session this <code>Form</code> is associated with.
     */
    public Form(ClientSession clientSession) {
        setSession(clientSession);
    }

    /**
     * Sets the request method for this <code>Form</code>.
     *
     * @param method 'GET' or 'POST'; <code>null</code> or empty selects the default
     */
    public void setRequestMethod(String method) {
        // The case-insensitive match keeps the caller's spelling, so "post" is stored as given;
        // createFormRequest compares it case-insensitively too.
        if ("GET".equalsIgnoreCase(method) || "POST".equalsIgnoreCase(method)) {
            _requestMethod = method;
        } else {
            // An empty string is treated like null and restores the default choice instead of
            // being rejected.
            if (method == null || method.length() == 0) {
                _requestMethod = null;
            } else {
                throw new IllegalArgumentException("RequestMethod can only be GET or POST.");
            }
        }
    }

    /**
     * Sets the id attribute of a new form-element for this <code>Form</code>.
     *
     * @param id The form-element ID attribute.
     */
    public void setFormElement(String id) {
        // Vector.contains uses equals, so adding the same ID twice is a no-op; a null ID is
        // accepted and stored once.
        if (_elementIds.contains(id)) {
            return;
        }
        _elementIds.addElement(id);
    }

    /**
     * Adds an form-element <code>Element</code> to this <code>Form</code>.
     *
     * @param formElement The <code>Element</code> of the form-element to be added.
     */
    public void addFormElement(Element formElement) {
        // An element without an id attribute adds whatever getAttribute returns, so such elements
        // are only looked up by that value later.
        setFormElement(formElement.getAttribute("id"));
    }

    /**
     * Removes an form-element <code>Element</code> from this <code>Form</code>.
     *
     * @param formElement The <code>Element</code> to be removed.
     */
    public void removeFormElement(Element formElement) {
        _elementIds.removeElement(formElement.getAttribute("id"));
    }

    /**
     * Removes an form-element from this <code>Form</code> by it's ID.
     *
     * @param id The id attribute of the form-element to be removed.
     */
    public void removeFormElement(String id) {
        _elementIds.removeElement(id);
    }

    /**
     * Sets this <code>Form</code>'s default action URL.
     *
     * @param url The default action URL.
     */
    public void setDefaultUrl(String url) {
        _defaultUrl = url;
    }

    /**
     * Returns the default action URL of this <code>Form</code>.
     *
     * @return The default URL.
     */
    public String getDefaultUrl() {
        return _defaultUrl;
    }

    /**
     * The same as <<cp retrieveAndProcess(java.lang.String)>>
     * but using this <code>Form</code>'s default action URL.
     *
     * @return An <code>HttpResponse</code> representing the result.
     */
    public HttpResponse retrieveAndProcess() {
        return retrieveAndProcess(_defaultUrl);
    }

    /**
     * Send this form asynchronously to this <code>Form</code>'s default action URL.
     *
     * @param listener A <code>NetServiceListener</code> to process the result.
     */
    public void retrieveAndProcessAsynchronously(NetServiceListener listener) {
        retrieveAndProcessAsynchronously(_defaultUrl, listener);
    }

    /**
     * Sends the form values to the given URL and processes the result.
     *
     * @param url           The action URL.
     * @return              An <code>HttpResponse</code> representing the result, or
     *                      <code>null</code> if the URL is <code>null</code> or the request failed.
     */
    public HttpResponse retrieveAndProcess(String url) {
        // A null URL gives a null request, so this returns null without touching the net service.
        HttpRequest request = createFormRequest(url);
        if (request == null) {
            return null;
        }

        try {
            // Any exception from the net service is printed and turned into a null result, so
            // callers cannot tell a failure from a null URL.
            return getSession().getNetService().retrieveAndProcess(request);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the form values asynchronously to the given URL and processes the result.
     *
     * @param url           The action URL.
     * @param listener      A <code>NetServiceListener</code> to process the result.
     */
    public void retrieveAndProcessAsynchronously(String url, NetServiceListener listener) {
        HttpRequest request = createFormRequest(url);
        if (request == null) {
            return;
        }

        try {
            // Failures while queuing the request are only printed; the listener is not told about
            // them.
            getSession().getNetService().retrieveAndProcessAsynchronously(request, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same as <<cp retrieve(java.lang.String)>>
     * but using this <code>Form</code>'s default action URL.
     *
     * @return An <code>HttpResponse</code> representing the result.
     */
    public HttpResponse retrieve() {
        return retrieve(_defaultUrl);
    }

    /**
     * Sends the form values to the given URL and retrieves the response
     * without processing it.
     *
     * @param url           The action URL.
     * @return              An <code>HttpResponse</code> representing the result, or
     *                      <code>null</code> if the URL is <code>null</code> or the request failed.
     */
    public HttpResponse retrieve(String url) {
        HttpRequest request = createFormRequest(url);
        if (request == null) {
            return null;
        }

        try {
            return getSession().getNetService().retrieve(request);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the form values asynchronously to the given URL and retrieves
     * the response without processing it.
     *
     * @param url      The action URL.
     * @param listener A <code>NetServiceListener</code> to process the result.
     */
    public void retrieveAsynchronously(String url, NetServiceListener listener) {
        HttpRequest request = createFormRequest(url);
        if (request == null) {
            return;
        }

        try {
            getSession().getNetService().retrieveAsynchronously(request, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same as <<cp retrieveAsynchronously(java.lang.String, com.obnonor.client.netservice.NetServiceListener)>>
     * but using this <code>Form</code>'s default action URL.
     *
     * @param listener A <code>NetServiceListener</code> to process the result.
     */
    public void retrieveAsynchronously(NetServiceListener listener) {
        retrieveAsynchronously(_defaultUrl, listener);
    }

    /**
     * Builds a request whose values are read at call time, so form elements removed from the
     * document since they were added are skipped.
     */
    private HttpRequest createFormRequest(String url) throws IllegalArgumentException {
        if (url == null) {
            return null;
        }
        
        // Components are gathered before the request is created so every value reflects the
        // current state of the registered elements.
        Vector formComponents = getFormComponents();

        ClientSession session = getSession();
        HttpRequest request = session.getNetService().createHttpRequest(url);

        boolean isPost = false;

        // With no explicit method, a compatible net service gets POST and any other gets GET; this
        // cast requires the session's net service to be a NetServiceImpl.
        if (_requestMethod == null) {
            // default
            if (((NetServiceImpl) session.getNetService()).getHttpRequestMethodCompatible()) {
                request.setRequestMethod("POST");
            } else {
                request.setRequestMethod("GET");
            }
        } else {
            request.setRequestMethod(_requestMethod);
        }

        // The request method is read back from the request, so a lowercase "post" set earlier
        // still selects the form-encoded body.
        if ("POST".equalsIgnoreCase(request.getRequestMethod())) {
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");
            isPost = true;
        }

        StringBuffer content = new StringBuffer();
        for (int i = 0; i < formComponents.size(); i++) {
            FormComponent c = (FormComponent) formComponents.elementAt(i);

            // name/value pairs alternate in the array
            String[] formValues = c.getFormValues();
            // Values come as name/value pairs, e.g. {"a","1","b","2"} gives a=1&b=2; an odd-length
            // array would fail on the missing value.
            for (int j = 0; j < formValues.length; j += 2) {
                String name = formValues[j];
                String value = formValues[j + 1];

                // The separator is skipped only for the very first pair overall; if the first
                // component has no values, the next one's first pair still gets a leading '&',
                // e.g. "&b=2".
                if (i > 0 || j > 0) {
                    content.append('&');
                }
                content.append(UrlUtils.encode(name));
                content.append('=');
                content.append(UrlUtils.encode(value));
            }
        }

        // With no pairs the request is sent unchanged: no body for POST and no query added for
        // GET.
        if (content.length() > 0) {
            String s = content.toString();
            try {
                if (isPost) {
                    // POST sends the encoded pairs as a UTF-8 body to match the form-urlencoded
                    // header.
                    request.setContent(s.getBytes("UTF8"));
                } else {
                    String uri = request.getUri();
                    int questionMark = uri.indexOf('?');
                    if (questionMark != -1) {
                        // Joins with an existing query: "a?x=1" becomes "a?x=1&b=2", while "a?" or
                        // "a?x=1&" get the pairs appended directly.
                        if (!(uri.endsWith("?") || uri.endsWith("&"))) {
                            uri = uri + "&";
                        }
                        uri += s;
                    } else {
                        // A URI without a query gets one started, e.g. "a" becomes "a?b=2".
                        uri += "?" + s;
                    }
                    request.setUri(uri);
                }
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 were unavailable the body would be left unset and the request still
                // returned.
                e.printStackTrace();
            }
        }
        return request;
    }


    private Vector getFormComponents() {
        Vector v = new Vector();
        ClientSession session = getSession();
        for (int i = 0; i < _elementIds.size(); i++) {
            String elementId = (String) _elementIds.elementAt(i);
            // IDs are resolved against the "nxml" document only; an ID with no element there is
            // skipped.
            Element e = session.getDocumentRegistry().findDocument("nxml").getElementById(elementId);
            if (e != null) {
                Object o = session.getUiContentHandler().getHandlerForElement(e);
                // Elements whose UI handler is not a FormComponent are skipped, so they contribute
                // no values.
                if (o instanceof FormComponent) {
                    v.addElement(o);
                }
            }
        }
        return v;
    }

}
