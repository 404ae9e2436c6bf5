/*
 * Prints elements and images in one of two ways. An element with an explicit document format is
 * serialized to XML and posted to a print servlet under a new document id. A browser is then
 * opened on a second URL that carries the same id. Every other print call captures the element as
 * an Image through the display service and opens a print page sized to that image. Lookups by id,
 * or of the whole screen, resolve elements in the document registered as "nxml". Errors go to the
 * session's exception handler with the print-service context instead of being thrown.
 */
package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.NetService;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.printservice.PrintService;
import com.obnonor.client.printservice.impl.PrintServiceUtil;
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

public class PrintServiceImpl implements PrintService {
  
  private ClientSession clientSession = null;
  
  /**
   * Cached by printImage; the other methods fetch the net service from the session on each use.
   */
  private NetService netService = null;
  
  /**
   * Reassigned from the registry on every printByIdOrRoot call.
   */
  private Document document = null;
  
  /**
   * Set by printImage just before openPrintPage reads it, so it stays null until an image print
   * finds a non-null server URL.
   */
  private String printBaseUrl = null;
  
  public PrintServiceImpl(ClientSession clientSession) {
    this.clientSession = clientSession;
  }
  
  /**
   * The id is looked up in the nxml document, and capture searches nested containers deeply.
   */
  public void printElement(String elementId) {
    printByIdOrRoot(elementId, true);
  }

  /**
   * A null element is reported rather than thrown; otherwise it is captured with deep search and
   * printed as an image.
   */
  public void printElement(Element element) {
    if (element == null) {
      ((ClientSessionImpl) this.clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION,
          new Exception("The input element is null or can't be found."));
      return;
    }
    printElementCapture(element, true);
  }

  /**
   * This overload declares UnsupportedDocumentFormatException for a format string that
   * DocumentFormat cannot resolve.
   */
  public void printElement(Element e, String format)
    throws UnsupportedDocumentFormatException {
    
    DocumentFormat docFormat = DocumentFormat.getFormat(format);
    printElement(e, docFormat);
  }
  
  /**
   * This is the server-side route: one request creates the document under a new id, and the
   * browser then fetches it by that id and format.
   */
  public void printElement(Element e, DocumentFormat docFormat) {
    
    NetService netSvc = clientSession.getNetService();
    try {
      Element objElement = e;
      clientSession.getSessionConfig();
      // objElement starts as e but is replaced by the preprocessed copy, and only that copy is
      // serialized.
      objElement = PrintServiceUtil.getPreprocessedElement(clientSession, e);
      
      String docId = UidProvider.createId();
      HttpRequest print_request = buildPrintRequest(objElement, docFormat, docId);
      // The response is not read; the request only has to create the document under docId before
      // the browser asks for it.
      netSvc.retrieve(print_request);
      //note: getDoc=true and docID are needed to link the one time feature in the servlet
      
      String printUrl = buildPrintUrl(docFormat, docId);
      netSvc.openBrowser(printUrl); 
    }
    catch (NetServiceException ex) {
      ((ClientSessionImpl) this.clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION,
          ex);
    }
    catch (MalformedURLException ex) {
      ((ClientSessionImpl) this.clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION,
          ex);
    }
  }
  
  /**
   * The base URL is rebuilt on every call from the current server URL and context path. Without a
   * server URL, the only output is a message on standard error.
   */
  public void printImage(Image image) {
    if (image == null) {
      clientSession.handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION,
      new Exception("The input image is null"));
    }
    else {
      this.netService = clientSession.getNetService();
      URL serverUrl = this.netService.getServerUrl();
      if (serverUrl != null) {
        this.printBaseUrl = UrlUtils2.concatThreePaths(serverUrl.toString(),
            clientSession.getApplicationContextPath(), "/index.jsp");

        // When the check fails it has already reported the error, so the image is neither stored
        // nor opened.
        if (checkPrintSupport()) {
          // The page URL carries only width and height, not the image, which is kept in
          // PrintServiceUtil's static vector.
          PrintServiceUtil.s_imageVector.addElement(image);
          openPrintPage(image);
        }
      }
      else
        System.err.println("Can't print when there is no server url context.");
    }
  }
 
  public void printScreen() {
    printByIdOrRoot(null, false); // will default to root nxml element
  }

  /**
   * Prints an NXML element specified by ID. Null defaults to root.
   * @param elementName the ID of the NXML element to print
   * @param deepComplex search all levels containers for the "complex" components
   */
  private void printByIdOrRoot(String elementName, boolean deepComplex) {
    document = clientSession.getDocumentRegistry().findDocument("nxml");
    Element element = null;
    // With no id, the element named "rootPane" under the document root is used, and deep search is
    // forced off whatever the caller passed.
    if (elementName != null) { // Allow ID to be null, in which case the entire screen is printed
      element = document.getElementById(elementName);
    } else {
      element = PrintServiceUtil.getElementByName(document.getRootElement(), "rootPane");
      deepComplex = false;
    }
      
    // The message shows the requested id, or "null" when the rootPane lookup failed.
    if (element == null) {
      ((ClientSessionImpl) this.clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION,
          new Exception("The input element: <" + elementName + "> can't be found."));
      return;
    }
    printElementCapture(element, deepComplex);
  }
  
   private void printElementCapture(Element aSource, boolean deepComplex) {
    // A failed capture returns null, and printImage then reports a null image, so one failure can
    // reach the handler twice.
    Image captureImage = captureElement(aSource, deepComplex);
    printImage(captureImage);
  }
 
  /**
   * The java.version and browser properties are joined with commas; an unset property appears as
   * "null", e.g. "V,null,". Printing is refused for a specific browser name paired with a version
   * fragment, a missing or blank user agent, one older user-agent marker, or a JVM range tested
   * through PlatformInfo.
   */
  private boolean checkPrintSupport(){
    
    // collect environmental facts; the browser property can be null
    
    String allProps = "";
    String[] props = new String[] { "java.version", "browser" }; 
    for (int i=0; i < props.length; i++) {
      try {
        String p = System.getProperty(props[i]);
        allProps = allProps + p + ",";
      } catch (SecurityException se) {
        System.out.println("Obnonor Client - printing failed");
        se.printStackTrace();
      }
    }
    
    // && binds tighter than ||, so the final PlatformInfo pair acts as a single condition.
    if (  ( allProps.indexOf("Netscape") != -1
            && allProps.indexOf("1.1.") != -1) ||
          this.clientSession.getClientInfo().getUserAgent() == null ||
          this.clientSession.getClientInfo().getUserAgent().trim().length() == 0 ||
          this.clientSession.getClientInfo().getUserAgent().indexOf("MSIE 4.") != -1 || 
          PlatformInfo.isJvm13(1) && !PlatformInfo.isJvm131(3))
    {
      ((ClientSessionImpl) this.clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION,   
          new Exception("Your browser or container does not support printing. " +
          "Please use Netscape 7.x or Microsoft Internet Explorer 5.x or higher instead"));
            return false;
    }  
    
    return true;
  }
  
  // capture image from the clientSession
  private Image captureElement(Element aSource, boolean deepComplex) {
    Image captureImage = null;
    try{
      DisplayService displayService = this.clientSession.getDisplayService();
      if(displayService == null)
        return null;
      if(aSource == null){
        ((ClientSessionImpl) this.clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION,
                new Exception("Input element for printing is invalid. Print is cancelled."));
        return null;
      }
      captureImage = displayService.captureElement(aSource, deepComplex);
    }catch (Exception e) {
      ((ClientSessionImpl) this.clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, e);
    }
    return captureImage;
  }
  
  // this method can not be invoked by the user through the api.
  private void openPrintPage(Image captureImage){
    try{
      // AWT returns -1 for a dimension that is not yet known, and that value goes into the URL
      // unchanged.
      int w = captureImage.getWidth(null);
      int h = captureImage.getHeight(null);
      clientSession.getNetService().openBrowser(this.printBaseUrl + 
        "?width=" + w + "&height=" + h + "&printing=true");
    }catch (Exception e) {
      ((ClientSessionImpl) this.clientSession).handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, e);
    }
  }
  
  /**
   * Builds a POST whose body is the element XML without auto-assigned ids and whose query has
   * createDoc=true, the id and the format string. UTF8 is tried first; the platform default
   * charset is used only if that encoding name is rejected.
   */
  private HttpRequest buildPrintRequest(Element element, DocumentFormat docFormat, String docId){
    NetService netSvc = clientSession.getNetService();
    
    String xmlContent = element.toXmlWithoutAutoAssignedIds(true);
    String query = "createDoc=true&docId=" + docId
      + "&docFormat=" + docFormat.getFormatString();
    HttpRequest req = netSvc.createHttpRequest("/ObnonorPrintServlet?" + query);
    req.setRequestMethod("POST");
    try {
      req.setContent(xmlContent.getBytes("UTF8"));
    } catch (UnsupportedEncodingException e) {
      req.setContent(xmlContent.getBytes());
    }

    return req;
  }
  
  /**
   * Uses the same id and format as the creating request, but with getDoc=true. getServerUrl must
   * be non-null here because toString is called on it directly.
   */
  private String buildPrintUrl(DocumentFormat docFormat, String docId){
    String query = "getDoc=true&docId=" + docId
      + "&docFormat=" + docFormat.getFormatString();
    String printUrl = UrlUtils2.concatThreePaths(clientSession.getNetService().getServerUrl().toString(),
      clientSession.getApplicationContextPath(), "/ObnonorPrintServlet?" + query);
    return printUrl;
  }

}
