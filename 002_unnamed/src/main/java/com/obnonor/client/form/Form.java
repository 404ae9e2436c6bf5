package com.obnonor.client.form;

import com.obnonor.client.ClientSession;
import com.obnonor.client.bridges.FormComponent;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.util.UrlUtils;
import com.obnonor.xml.Element;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A Form is used to POST or GET a set of form elements such as text entries,
 * buttons, and lists.  To add form elements, call the {@link #setFormElement(String)}
 * or {@link #addFormElement(Element)} methods.  The default URL that the Form posts
 * to is set via the {@link #setDefaultUrl(String)} method.
 * 
 * The time when <code>retrieve</code>(<code>Process</code>) is called, all the
 * elements on the Form are encoded according to GET or POST.
 * If no request method is set, POST is used when the {@link NetServiceImpl}
 * supports it, and GET otherwise.
 */
public class Form extends AbstractMco {

	/**
	 * Element ids in insertion order; the request encodes components in this order. Duplicates are
	 * skipped by setFormElement.
	 */
	private Vector _elementIds = new Vector();
	private String _defaultUrl;

	/**
	 * Null means the method is chosen per request from the net service; otherwise it holds "GET"
	 * or "POST" as given, in any case.
	 */
	private String _requestMethod = null;
	
	public Form()
	{
	}
	
	public Form(ClientSession session)
	{
		setSession(session);
	}

	/**
	 * Set the request method for this form.
	 * @param requestMethod  Must be set to "GET", "POST", or <code>null</code>
	 */
	public void setRequestMethod(String requestMethod)
	{
		// The caller's spelling is kept, so "get" is stored as is; createFormRequest compares it
		// ignoring case.
		if("GET".equalsIgnoreCase(requestMethod) ||
		   "POST".equalsIgnoreCase(requestMethod))
		{
			_requestMethod = requestMethod;
		}
		else if(requestMethod == null || requestMethod.length() == 0)
		{
			_requestMethod = null;
		}
		else
		{
			throw new IllegalArgumentException("RequestMethod can only be GET or POST.");
		}
	}

	/**
	 * Adds a form element to this Form.
	 *
	 * @param  elementId  The element Id (corresponds to <code>id</code>
	 *         attribute of a client tag in the XML document).
	 */
	public void setFormElement(String elementId)
	{
		// Adding the same id twice is a no-op, so each element is encoded at most once.
		if(_elementIds.contains(elementId))
		{
			return;
		}
		_elementIds.addElement(elementId);
	}

	/**
	 * Adds a form element XML element to this Form.
	 *
	 * @param formElement  The element part of the current document.
	 */
	public void addFormElement(Element formElement)
	{
		// An element without an id attribute adds whatever getAttribute returns for it.
		setFormElement(formElement.getAttribute("id"));
	}

	/**
	 * Removes a form element XML element from this Form.
	 *
	 * @param formElement  The element part of the current document.
	 */
	public void removeFormElement(Element formElement)
	{
		_elementIds.removeElement(formElement.getAttribute("id"));
	}
	
	/**
	 * Removes a form element with this element Id from this Form.
	 *
	 * @param  elementId  The element Id (corresponds to <code>id</code>
	 *         attribute of a client tag in the XML document).
	 */
	public void removeFormElement(String elementId)
	{
		_elementIds.removeElement(elementId);
	}

	/**
	 * Sets a default URL for the Form. This URL is used when
	 * "retrieve", "retrieveAndProcess", and their asynchronous
	 * variants are called.
	 * 
	 * @param  defaultUrl   Default URL for the Form.
	 */
	public void setDefaultUrl(String defaultUrl)
	{
		_defaultUrl = defaultUrl;
	}
	
	/**
	 * Gets the default URL for the Form. This URL is used when
	 * "retrieve", "retrieveAndProcess", and their asynchronous
	 * variants are called.
	 */
	public String getDefaultUrl()
	{
		return _defaultUrl;
	}

	/**
	 * Retrieves the default URL and process the result.
	 * 
	 * @return  A response from the server with associated information
	 *          such as a MIME type and response string.
	 */
	public HttpResponse retrieveAndProcess()
	{
		return retrieveAndProcess(_defaultUrl);
	}

	/**
	 * Retrieves the default URL and process the result asynchronously.
	 * 
	 * @param callback  A callback implementation to invoke from a separate
	 *                  execution thread after the request has completed.
	 */
	public void retrieveAndProcessAsynchronously(NetServiceListener callback)
	{
		retrieveAndProcessAsynchronously(_defaultUrl, callback);
	}
	
	/**
	 * Retrieves the URL specified and process the result.
	 *
	 * @param url  The desired URL.
	 * @return  A response from the server with associated information
	 *          such as a MIME type and response string.
	 */
	public HttpResponse retrieveAndProcess(String url)
	{
		HttpRequest request = createFormRequest(url);
		// A null URL, including an unset default URL, yields no request and a null response rather
		// than an exception.
		if(request == null)
		{
			return null;
		}
		try
		{
			return getSession().getNetService().retrieveAndProcess(request);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Retrieves the URL specified and process the result asynchronously.
	 *
	 * @param url      The desired URL.
	 * @param callback  A callback implementation to invoke from a separate
	 *                  execution thread after the request has completed.
	 */
	public void retrieveAndProcessAsynchronously(String url, NetServiceListener callback)
	{
		HttpRequest request = createFormRequest(url);
		if(request == null)
		{
			return;
		}
		try
		{
			getSession().getNetService().retrieveAndProcessAsynchronously(request, callback);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Retrieves the default URL.
	 *
	 * @return  A response from the server with associated information
	 *          such as a MIME type and response string.
	 */
	public HttpResponse retrieve()
	{
		return retrieve(_defaultUrl);
	}

	/**
	 * Retrieves the URL specified.
	 *
	 * @param url  The desired URL.
	 * @return     A response from the server with associated information
	 *          such as a MIME type and response string.
	 */
	public HttpResponse retrieve(String url)
	{
		HttpRequest request = createFormRequest(url);
		if(request == null)
		{
			return null;
		}
		try
		{
			return getSession().getNetService().retrieve(request);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Retrieves the URL specified asynchronously.
	 *
	 * @param url      The desired URL.
	 * @param callback  A callback implementation to invoke from a separate
	 *                  execution thread after the request has completed.
	 */
	public void retrieveAsynchronously(String url, NetServiceListener callback)
	{
		HttpRequest request = createFormRequest(url);
		if(request == null)
		{
			return;
		}

		try
		{
			getSession().getNetService().retrieveAsynchronously(request, callback);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Retrieves the default URL asynchronously.
	 *
     * @param callback  A callback implementation to invoke from a separate
     *                  execution thread after the request has completed.
	 */
	public void retrieveAsynchronously(NetServiceListener callback)
	{
		retrieveAsynchronously(_defaultUrl, callback);
	}
	
	/**
	 * Create an HttpRequest with information from form elements.
	 *
	 * @param  url     The URL to retrieve.
	 * @return         An HttpRequest, or <code>null</code> if the URL is <code>null</code>.
	 */
	private HttpRequest createFormRequest(String url)
	{
		if(url == null)
		{
			return null;
		}
		
		// Components are resolved on every call, so elements added to or removed from the document
		// since setFormElement are reflected here.
		Vector formComponents = getFormComponents();
		
		ClientSession session = getSession();

		HttpRequest request = session.getNetService().createHttpRequest(url);
		
		boolean usePostMethod = false;
		// With no explicit method, POST is used only when the net service reports it is
		// compatible.
		if(_requestMethod == null)
		{
			// Assumes the session's net service is a NetServiceImpl; any other implementation
			// throws ClassCastException here.
			NetServiceImpl nsimpl = (NetServiceImpl)session.getNetService();
			if(nsimpl.isHttpRequestMethodCompatible())
			{
				request.setRequestMethod("POST");
			}
			else
			{
				request.setRequestMethod("GET");
			}
		}
		else
		{
			request.setRequestMethod(_requestMethod);
		}
		
		if("POST".equalsIgnoreCase(request.getRequestMethod()))
		{
			request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			usePostMethod = true;
		}
		
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < formComponents.size(); i++)
		{
			String[] formValues = ((FormComponent)formComponents.elementAt(i)).getFormValues();
			// getFormValues returns name, value pairs flattened into one array, so it is walked
			// two at a time.
			for(int j = 0; j < formValues.length; j += 2)
			{
				String name = formValues[j];
				String value = formValues[j + 1];

                // Adds a separator before every pair except the very first. If the first component
                // returns no values, the next pair starts with '&', as in "&a=1".
                if (i > 0 || j > 0)
                {
    				sb.append('&');
                }
				
	            sb.append(UrlUtils.encode(name));
                sb.append('=');
                sb.append(UrlUtils.encode(value));
			}
		}
		
		// With no values, the body stays empty and the URI is left unchanged.
		if(sb.length() > 0)
		{
			String queryString = sb.toString();
			
			try
			{
				if(usePostMethod)
				{
					// The POST body is the encoded query string as UTF-8 bytes, sent with the
					// form-urlencoded content type set above.
					request.setContent(queryString.getBytes("UTF8"));
				}
				else
				{
					String uri = request.getUri();
					
					String newUri;
					// Appends to an existing query: "a?x=1" becomes "a?x=1&b=2", while "a?" or
					// "a?x=1&" is extended directly without another separator.
					if(uri.indexOf('?') != -1)
					{
						if(!uri.endsWith("?") && !uri.endsWith("&"))
						{
							uri = uri + "&";
						}
						newUri = uri + queryString;
					}
					else
					{
						newUri = uri + "?" + queryString;
					}
				
					request.setUri(newUri);
				}
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}

		return request;
	}
	
	/**
	 * Returns the FormComponent handlers for the registered ids, in registration order. Ids with
	 * no element in the "nxml" document, or whose handler is not a FormComponent, are skipped
	 * silently.
	 */
	private Vector getFormComponents()
	{
		Vector c = new Vector();
	
		ClientSession session = getSession();

		for(int i = 0; i < _elementIds.size(); i++)
		{
			String elementId = (String)_elementIds.elementAt(i);
	
			Element element = session.getDocumentRegistry().findDocument("nxml").getElementById(elementId);
			if(element != null)
			{
				AbstractTagImpl mco = session.getUiContentHandler().getHandlerForElement(element);
				if(mco instanceof FormComponent)
				{
					c.addElement(mco);
				}
			}
		}
		
		return c;
	}
}
