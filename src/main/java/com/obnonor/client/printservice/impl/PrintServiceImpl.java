package com.obnonor.client.printservice.impl;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.net.impl.UrlPathUtil;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.NetService;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.printservice.PrintService;
import com.obnonor.printing.DocumentFormat;
import com.obnonor.printing.UnsupportedDocumentFormatException;
import com.obnonor.util.PlatformInfo;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.awt.Image;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Provides printing features through the application :
 * Print Element, print Image, Print screen.
 */
public class PrintServiceImpl implements PrintService
{
	/**
	 * Servlet path appended after a slash to both the create and the retrieve requests, so both
	 * must agree on it.
	 */
	private final static String PRINT_SERVLET_RELATIVE_PATH = "ObnonorPrintServlet";
	
	private ClientSession _clientSession = null;
	private NetService _ns = null;
	private Document _document = null;
	private String _printingPage = null;


	public PrintServiceImpl(ClientSession clientSession)
	{
		_clientSession = clientSession;
	}

	public void printElement(String elementId)
	{
		captureByName(elementId, true);
	}

	public void printElement(Element element)
	{
		if (element == null)
		{
			((ClientSessionImpl) _clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, new Exception("The input element is null or can't be found."));
			return;
		}
		capture(element, true);
	}
	
	public void printElement(Element element, String format) 
	throws UnsupportedDocumentFormatException
	{
		DocumentFormat docFormat = DocumentFormat.getFormat(format);
		printElement(element, docFormat);
	}
	
	public void printElement(Element element, DocumentFormat format) 
	{
		NetService netService = _clientSession.getNetService();

		//clientPreprocess :
		try
		{		
			Element elementToPrint = element;
			_clientSession.getSessionConfig();
			
			// Works on a deep clone, so sizing, color and row-order changes never touch the live
			// element.
			elementToPrint = PrintServiceUtil.getPreprocessedElement(_clientSession, element); 
			
			// Prepare for document creation:
			String docId = UidProvider.createId();
			
			// Create the document on the server based on the format specified:
			HttpRequest createDocumentRequest = 
				getCreateDocumentRequest(elementToPrint, format, docId);
			// The document must exist on the server before the browser asks for it, so the create
			// request is sent before the browser is opened.
			netService.retrieve(createDocumentRequest);

			// Open the document in the "open" pane:
			// Note: The document will be first retrieved and then
			//       written to the browser:
			String documentUrl = getDocumentUrl(format, docId);
			netService.openBrowser(documentUrl);
		}
		catch (NetServiceException e)
		{
			((ClientSessionImpl) _clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, e);
		}
		catch (MalformedURLException e)
		{
			((ClientSessionImpl) _clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, e);
		}

	}

	public void printImage(Image image)
	{
		if (image == null)
		{
			_clientSession.handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, new Exception("The input image is null"));
			return;
		}

		_ns = _clientSession.getNetService();
		// A null server URL means no printing page can be built, so the image is neither stored
		// nor shown.
		URL url = _ns.getServerUrl();
		if (url != null)
		{
			// The printing page is calculated by the client:
			_printingPage = UrlPathUtil.constructUrl(url.toString(), _clientSession.getApplicationContextPath(), "/index.jsp");

			if (isCapableOfPrinting())
			{
				// Stores the image in the shared vector before the window opens, so the printing
				// page can fetch it as the last captured image.
				PrintServiceUtil.addElement(image);
				openBrowserWindow(image);
			}
		}
		else
		{
			System.err.println("Can't print when there is no server url context.");
		}
	}

	public void printScreen()
	{
		captureByName(null, false);
	}

	public void setPrintingPage(String printingPage)
	{
		_printingPage = printingPage;
	}

	private void captureByName(String elementId, boolean expand)
	{
		_document = _clientSession.getDocumentRegistry().findDocument("nxml");
		Element element = null;
		if (elementId != null)
		{
			element = _document.getElementById(elementId);
		}
		else
		{
			element = PrintServiceUtil.getElementByName(_document.getRootElement(), "rootPane");
			// A full screen capture always uses expand false, whatever the caller passed.
			expand = false;
		}

		if (element == null)
		{
			((ClientSessionImpl) _clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, new Exception("The input element: <" + elementId + "> can't be found."));
			return;
		}
		capture(element, expand);
	}

	private void capture(Element element, boolean expand)
	{
		printImage(captureImage(element, expand));

	}

	private boolean isCapableOfPrinting()
	{
		String[] keys = { "java.version", "browser" };
		String jvm = "";

		for (int i=0; i<keys.length; i++)
		{
			try
			{
				String key = keys[i];
				String value = System.getProperty(key);

				// A missing property adds "null," to the string; a SecurityException skips that
				// key but the checks still run.
				jvm = jvm + value + ",";
			}
			catch (java.lang.SecurityException securityException)
			{
				System.out.println("Obnonor Client - printing failed");
				securityException.printStackTrace();
			}
		}

		// Printing is refused for a Netscape JVM at 1.1.x, a missing or blank user agent, MSIE 4,
		// or a JVM where isJvm13 holds and isJvm131 does not.
		if ((jvm.indexOf("Netscape") != -1 && jvm.indexOf("1.1.") != -1) ||
			_clientSession.getClientInfo().getUserAgent() == null ||
			_clientSession.getClientInfo().getUserAgent().trim().length() == 0 ||
			_clientSession.getClientInfo().getUserAgent().indexOf("MSIE 4.") != -1 ||
			(PlatformInfo.isJvm13(1) &&
				!PlatformInfo.isJvm131(3)))
		{
			((ClientSessionImpl) _clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION,
				new Exception("Your browser or container does not support printing. " +
				    "Please use Netscape 7.x or Microsoft Internet Explorer 5.x or higher instead"));
			return false;
		}

		return true;
	}

	// *************************************************************************
	// HTTP Communication with the WebFront:
	// *************************************************************************

	/**
	 * Constructs and initializes an HTTP request that will make
	 * the Obnonor webfront to create a print document using the given
	 * element, and document format and reference it with the given
	 * document ID.
	 */
	private HttpRequest getCreateDocumentRequest(Element elementToPrint,
	                                             DocumentFormat format,
	                                             String docId)
	{
		NetService netService = _clientSession.getNetService();

		// Prepare for document creation:
		String elementXml = elementToPrint.toXmlWithoutAutoAssignedIds(true);
		// Both the id and the format go on the query string; only the element XML goes in the POST
		// body.
		String createDocQuery = "createDoc=true&docId=" + docId +
		                        "&docFormat=" + format.getFormatString();
		
		// Create the document on the server based on the format specified:
		HttpRequest createDocumentRequest = netService.createHttpRequest(
			"/" + PRINT_SERVLET_RELATIVE_PATH + "?" + createDocQuery );
		// Set the HTTP request type to POST (for sending content):
		createDocumentRequest.setRequestMethod("POST");
		// Set the XML content for the server to create the document from:
		try
		{
			// Send it as UTF8 if possible:
			createDocumentRequest.setContent(elementXml.getBytes("UTF8"));
		}
		catch (UnsupportedEncodingException e)
		{
			// Otherwise encode it in the default character set of the JVM:
			createDocumentRequest.setContent(elementXml.getBytes());
		}

		return createDocumentRequest;
	}
	
	/**
	 * Returns a URL toward a document having the given document ID and format
	 * that resides on the webfront.
	 */
	private String getDocumentUrl(DocumentFormat format, String docId)
	{
		String getDocQuery = "getDoc=true&docId=" + docId +
		                     "&docFormat=" + format.getFormatString();
		String documentUrl = UrlPathUtil.constructUrl(
			_clientSession.getNetService().getServerUrl().toString(),
			_clientSession.getApplicationContextPath(),
			"/" + PRINT_SERVLET_RELATIVE_PATH + "?" + getDocQuery);

		return documentUrl;
	}	

	private Image captureImage(Element element, boolean expand)
	{
		Image capturedImage = null;
		// Returns null if the element cannot be captured.
		try
		{
			DisplayService displayService = _clientSession.getDisplayService();
			// Without a display service nothing can be captured, and null is returned with no
			// error raised.
			if ( displayService == null )
				return null;
			
			if (element == null)
			{
				((ClientSessionImpl) _clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, new Exception("Input element for printing is invalid. Print is cancelled."));
				return null;
			}

			capturedImage = displayService.captureElement(element, expand);
		}
		catch (Exception exception)
		{
			((ClientSessionImpl) _clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, exception);
		}
		return capturedImage;
	}

	private void openBrowserWindow(Image capturedImage)
	{
		try
		{
			int width = capturedImage.getWidth(null);
			int height = capturedImage.getHeight(null);

			NetService ns = _clientSession.getNetService();
			// The image size goes to the page as query parameters, for example 800 by 600 gives
			// "?width=800&height=600&printing=true".
			ns.openBrowser(_printingPage + "?width=" + width + "&height=" + height + "&printing=true");
		}
		catch (Exception exception)
		{
			((ClientSessionImpl) _clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, exception);
		}
	}


}
