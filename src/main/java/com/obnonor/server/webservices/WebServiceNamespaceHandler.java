package com.obnonor.server.webservices;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.servlet.ContextHome;
import com.obnonor.webservices.WebServiceException;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceHandler;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

/**
 * NamespaceHandler which aids in the configuration of web services through
 * XML documents.  Each <code>web-service</code> tag creates a web service
 * through the WebServiceBrokerImpl:
 * <code><pre>
 * &lt;web-service name="echo-webservice" wsdlPath="/WEB-INF/echo-wsdl.xml"
 *     scratchDir="{0}/WEB-INF/WebServices/{1}"/&gt;
 * </pre></code>
 * <p>
 * The name attribute is required, as is one of wsdlUrl or wsdlPath.  The
 * wsdlUrl is used as a URL; the wsdlPath is resolved as a resource of the
 * servlet context.
 * <p>
 * The optional scratchDir attribute names the directory used for the
 * supporting classes of a web service.
 * The value of this attribute is used as a MessageFormat template where
 * argument 0 is the webapp root directory and argument 1 is the name of
 * the web service.  An example value for the scratchdir property might be:
 * <p>
 * <code>"{0}/WEB-INF/WebServices/{1}"</code>
 */
public class WebServiceNamespaceHandler extends NamespaceHandler
{
	/**
	 * Name of element for the web service
	 */
	private static final String WS_TAG = "web-service";

	/**
	 * Name of attribute for the uniquely named service
	 */
	private static final String NAME_ATTRIBUTE = "name";
	
	/**
	 * Name of attribute for the wsdl URL
	 */
	private static final String WSDL_URL_ATTRIBUTE = "wsdlUrl";
	
	/**
	 * Name of attribute for the wsdl resource path
	 */
	private static final String WSDL_PATH_ATTRIBUTE = "wsdlPath";

	/**
	 * Name of attribute for the scratch directory
	 */
	private static final String SCRATCH_DIR_ATTRIBUTE = "scratchDir";

	/**
	 * Constructor for the web service namespace handler.
	 */
	public WebServiceNamespaceHandler() {
		super();
	}

	/**
	 * @see com.obnonor.xml.NamespaceHandler#isTagHandled(java.lang.String)
	 */
	public boolean isTagHandled(String tagName) {
		return WS_TAG.equals(tagName);
	}

	/**
	 * @see com.obnonor.xml.NamespaceHandler#receiveDispatch(com.obnonor.xml.Element, com.obnonor.xml.DocumentRegistry)
	 */
	public void receiveDispatch(Element element, DocumentRegistry registry) throws ObnonorException
	{
		// A null element is ignored silently rather than reported.
		if(element == null) return;

		WebServiceBrokerImpl broker = WebServiceBrokerImpl.getInstance();
		String tag = element.getLocalName();
		// isTagHandled restricts dispatch to this tag, so the else branch is reached only if this
		// method is called directly.
		if(WS_TAG.equals(tag))
		{
			String name = element.getAttribute(NAME_ATTRIBUTE);
			// Only a missing name is rejected; an empty name is passed through to the broker.
			if(name == null) {
				throw new WebServiceException("WebServiceBroker encountered a tag without the required \"name\" attribute");
			}
			//
			// Either the wsdl URL or the wsdl path attribute is required.
			String wsdl = element.getAttribute(WSDL_URL_ATTRIBUTE);
			String wsdlPath = element.getAttribute(WSDL_PATH_ATTRIBUTE);
			if(wsdl == null && wsdlPath == null) {
				throw new WebServiceException("WebServiceBroker encountered a tag that does not specify the " +
					"WSDL location.  Either the \"" + WSDL_PATH_ATTRIBUTE + "\" or the " +
					"\"" + WSDL_URL_ATTRIBUTE + "\" attribute is required.");
			}
			URL wsdlUrl = null;
			try {
				// wsdlUrl takes precedence when both attributes are present, and wsdlPath is then
				// ignored.
				if(wsdl != null) {
					wsdlUrl = new URL(wsdl);
				}
				else {
					// getResource returns null for a path that does not exist, so the broker can
					// receive a null URL. It also throws MalformedURLException when the path does
					// not start with "/".
					wsdlUrl = ContextHome.getServletContext().getResource(wsdlPath);
				}
			}
			catch(MalformedURLException e) {
				throw new WebServiceException("Malformed WSDL URL", e);
			}
			//
			// An optional scratch dir selects where the supporting classes are kept.
			String scratchDir = element.getAttribute(SCRATCH_DIR_ATTRIBUTE);
			// A blank scratchDir counts as absent and falls back to the broker's default directory
			// format.
			if(scratchDir != null && scratchDir.trim().length() > 0)
			{
				scratchDir = scratchDir.trim();
				//
				// The scratch dir is a message format filled with the root
				// directory of the webapp and the name of the webservice.
				String realPathOfWebapp = ContextHome.getServletContext().getRealPath("/");
				if (realPathOfWebapp == null) realPathOfWebapp = "./";
				// For example, "{0}/ws/{1}" with root "/srv/app/" and name "echo" gives
				// "/srv/app//ws/echo". A quote or brace in the value follows MessageFormat quoting
				// rules.
				File dir = new File(MessageFormat.format(scratchDir, new String[] { realPathOfWebapp, name}));
				//
				// With the configured scratchDir we create the webservice
				broker.createWebServiceQuietly(name, wsdlUrl, dir);
			}
			else
			{
				//
				// Without the configured scratchDir we create the webservice
				broker.createWebServiceQuietly(name, wsdlUrl);
			}
		}
		else
		{
			throw new WebServiceException("WebServiceBroker encountered an unknown tag: " + tag);
		}
	}
}
