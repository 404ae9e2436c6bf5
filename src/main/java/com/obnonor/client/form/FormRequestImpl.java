package com.obnonor.client.form;

import com.obnonor.client.ClientSession;
import com.obnonor.client.bridges.FormComponent;
import com.obnonor.client.net.impl.HttpMessageImpl;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.util.UrlUtils;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * @see com.obnonor.client.form.FormRequest
 * @see com.obnonor.client.bridges.FormComponent
 */
public class FormRequestImpl extends HttpMessageImpl
    implements FormRequest {

    private static final XPath PARAMETER_XPATH =
        XPathFactory.createXPath("//parameter");

    private ClientSession _clientSession;

    private Vector _parameterNames;
    private Vector _parameterMessageFormats;
    private Vector _formElements;
    private Vector _netServiceListeners;

    private String _originalUri;

    public FormRequestImpl(ClientSession clientSession) {
        _parameterNames = new Vector();
        _parameterMessageFormats = new Vector();
        _formElements = new Vector();
        _netServiceListeners = new Vector();
	_originalUri = "";

        _clientSession = clientSession;
    }

    /**
     * Create based on xml description: each "parameter" element supplies
     * a name attribute and a message format as its text.
     */
    public FormRequestImpl(Element element, ClientSession clientSession) {
        this(clientSession);

        // parse parameters from the element...
        Vector parameters = PARAMETER_XPATH.evaluate(element);
        // Each parameter element gives one format and one name at the same index; the text is used
        // only when the first child is a String, else the format is empty.
        for (int i = 0; i < parameters.size(); ++i) {
            String s = "";

            Element parameter = (Element)parameters.elementAt(i);
            if (parameter.getChildCount() > 0
                && parameter.getChildAt(0) instanceof String) {
                s = (String)parameter.getChildAt(0);
            }

            _parameterMessageFormats.
                addElement(new MessageFormat(s));

	    String name = parameter.getAttribute("name");
            _parameterNames.
                addElement(name == null ? "" : name);
        }
    }

    /**
     * Keeps the URI given by the caller so fillInContentBody can start from it on every request.
     */
    public void setUri(String newUri) {
        super.setUri(newUri);
	    _originalUri = newUri;
    }

    /**
     * Add a form element to the stored list of form elements.
     *
     * This adds to the form parameter collection that is passed to the
     * server upon each request.
     */
    public void addFormElement(Element element) {
        _formElements.addElement(element);
    }

    /**
     * Remove a form element from the stored list of form elements.
     *
     * This removes from the form parameter collection that is passed to the
     * server upon each request.
     */
    public void removeFormElement(Element element) {
        _formElements.removeElement(element);
    }

    /**
     * Retrieve data synchronously.
     * Passes back an HttpResponse
     * @exception NetServiceException thrown in case of failure.
     */
    public HttpResponse retrieve(Object[] objects)
        throws NetServiceException {

        // The body or query string is rebuilt from the current form values and the given objects
        // before each send.
        fillInContentBody(objects);

        return _clientSession.getNetService().retrieve(this);
    }

    /**
     * Retrieve data synchronously and then have the response processed.
     * Passes back an HttpResponse
     * @exception NetServiceException thrown in case of failure.
     */
    public HttpResponse retrieveAndProcess(Object[] objects)
        throws NetServiceException {

        fillInContentBody(objects);

        return _clientSession.getNetService().retrieveAndProcess(this);
    }

    /**
     * Retrieve data asynchronously and then have the response processed.
     * Returns no result.
     */
    public void retrieveAndProcessAsynchronously(Object[] objects) {

        fillInContentBody(objects);

        // The proxy wraps no extra listener, so only the listeners registered on this request are
        // notified.
        _clientSession.getNetService()
            .retrieveAndProcessAsynchronously(this, new NetServiceListenerProxy(null));
    }

    /**
     * Retrieve data asyncronously.
     * Returns no result.
     */
    public void retrieveAsynchronously(Object[] objects) {
        fillInContentBody(objects);

        _clientSession.getNetService()
            .retrieveAsynchronously(this, new NetServiceListenerProxy(null));
    }

    /**
     * Kick off the request.
     */
    public final void execute(Object[] objects) {
        retrieveAsynchronously(objects);
    }

    /**
     * Add NetServiceListener to get notified on completion/failure
     * of the asynchronous query.  The same notifications will issue
     * to all listeners.
     */
    public void addNetServiceListener(NetServiceListener listener) {
        // don't add duplicates
        if (!_netServiceListeners.contains(listener)) {
            _netServiceListeners.addElement(listener);
        }
    }

    /**
     * Remove from the list of listeners for asynchronous calls.
     * @see #addNetServiceListener(NetServiceListener)
     */
    public void removeNetServiceListener(NetServiceListener listener) {
        _netServiceListeners.removeElement(listener);
    }

    /**
     * Return the ClientSession.
     */
    public ClientSession getSession() {
        return _clientSession;
    }


    /**
     * This method takes the content from the FormComponentBridges and fills in
     * the HttpMessage content for this object.
     */
    void fillInContentBody(Object[] objects) {

	// The base URI is reset to the one last given to setUri before each request, so query data
	// from an earlier call is never appended twice; super.setUri below changes only the sent URI,
	// not _originalUri.
	setUri(_originalUri);
        setContent(new byte[0]);

        int i, j;
        boolean isPostMethod = false;
        if ("POST".equalsIgnoreCase(getRequestMethod())) {
            setHeader("Content-Type", "application/x-www-form-urlencoded");
            isPostMethod = true;
        }
        StringBuffer data = new StringBuffer();

        // Add parameters from form:
        for (i = 0; i < _formElements.size(); ++i) {
            AbstractTagImpl bridge =
                getSession().getUiContentHandler().
                    getHandlerForElement((Element)_formElements.elementAt(i));

            if (bridge instanceof FormComponent) {
                String[] formVals =
                    ((FormComponent)bridge).getFormValues();

                // Form values come as name/value pairs, name at even index and value at the next;
                // an odd-length array would throw ArrayIndexOutOfBoundsException at j+1.
                for (j = 0; j < formVals.length; j+=2) {
                    // add ampersand unless this is first parameter
                    // NB. is it an error if we find no server side name specified?
                    String parm = formVals[j];
                    String val = formVals[j+1];
                    if (data.length() > 0) {
                        data.append('&');
                    }
                    data.append(UrlUtils.encode(parm));
                    data.append('=');
                    data.append(UrlUtils.encode(val));
                }
            }
        }

        // Add parameters fixed in request
        for (i = 0;
            (i < _parameterNames.size()) &&
            (i < _parameterMessageFormats.size());
            ++i) {

            String name = (String)_parameterNames.elementAt(i);
            MessageFormat messageFormat =
                (MessageFormat)_parameterMessageFormats.elementAt(i);

            // Parameters with an empty name are skipped, including those whose element had no name
            // attribute.
            if (name.length() > 0) {
                if (data.length() > 0) {
                    data.append('&');
                }

                data.append(UrlUtils.encode(name));
                data.append('=');
                // The call arguments fill the placeholders, so with a format of "From: {0}" and
                // objects {"Boston"} the pair is from=From%3A+Boston or similar, as UrlUtils
                // encodes it.
                data.append(UrlUtils.encode(messageFormat.format(objects)));

            }
        }

        // now if there is any data, append it...
        if (data.length() > 0) {
            String dataString = data.toString();
            try {
                // POST sends the encoded pairs as a UTF-8 body; any other method appends them to
                // the URI query string.
                if (isPostMethod) {
                    setContent(dataString.getBytes("UTF8"));
                } else {
                    // put data into uri...
                    String formerUri = getUri();

                    String newUri;
                    // An existing query gets a joining '&' unless it already ends with '?' or '&',
                    // so "a?x=1" plus "y=2" gives "a?x=1&y=2" and "a" gives "a?y=2".
                    if (formerUri.indexOf('?') != -1) {
                        // already have data..
                        if (!(formerUri.endsWith("?") || formerUri.endsWith("&"))) {
                            formerUri = formerUri+"&";
                        }
                        newUri = formerUri+dataString;
                    } else {
                        newUri = formerUri+"?"+dataString;
                    }

                    // super.setUri is used so _originalUri keeps the URI without the appended
                    // data.
                    super.setUri(newUri);
                }
            } catch (UnsupportedEncodingException e) {
                // unreachable
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards asynchronous completion or failure to every registered listener, then to the
     * wrapped listener if one was given.
     */
    private class NetServiceListenerProxy
        implements NetServiceListener {

        private NetServiceListener _listener;

        NetServiceListenerProxy(NetServiceListener listener) {
            _listener = listener;
        }

        public void requestCompleted(String url, HttpResponse response) {

            Object[] listeners = new Object[_netServiceListeners.size()];
            _netServiceListeners.copyInto(listeners);
            for (int i = 0; i < listeners.length; ++i) {
                NetServiceListener listener =
                    (NetServiceListener)listeners[i];

                listener.requestCompleted(url, response);
            }

            if (_listener != null) {
                _listener.requestCompleted(url,response);
            }
        }

        public void requestFailed(String url, NetServiceException e) {

            Object[] listeners = new Object[_netServiceListeners.size()];
            _netServiceListeners.copyInto(listeners);
            for (int i = 0; i < listeners.length; ++i) {
                NetServiceListener listener =
                    (NetServiceListener)listeners[i];

                // Each registered listener receives its own NetServiceException built from the
                // original; the wrapped listener receives the original.
                listener.requestFailed(url, new NetServiceException(e));
            }

            if (_listener != null) {
                _listener.requestFailed(url,e);
            }
        }
    }
}
