package com.obnonor.server.servlet;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.clientmgmt.ClassData;
import com.obnonor.server.clientmgmt.ClientClassService;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.util.Log;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that serves client classes and resources to the client
 * classloader.
 * <p>
 * Clients of this servlet may send an (optional) header on the request that
 * allows the servlet to determine if the resource should be refreshed.
 * <ul>
 *   <li> Name: 'If-Modified-Since'
 *   <li> Type: HTTP date of the last known modification
 *   <li> Returned values:
 *     <ul>
 *       <li>304: Not Modified: The resource has not been changed.
 *       <li>404: Not Found: The resource could not be found.
 *     </ul>
 * </ul>
 * <p>
 * The value of 'If-Modified-Since' should be the time of the last known
 * modification. The value of 'Last-Modified' is the timestamp of the file
 * that has been returned as a result of this request.  
 * <p>
 * Only GET, POST and HEAD requests are accepted.
 */
public class ClientClassLoaderServlet extends HttpServlet {
   
   // static
   
   private static final SimpleDateFormat DATE_FORMAT =
      new SimpleDateFormat("yyyy.MM.dd hh:mm:ss");
   
   /**
    * Each map-entry element under this path supplies one extension and content-type pair for the
    * extension map.
    */
   private static final XPath ENTRIES =
      XPathFactory.createXPath(
         "/server/client-classloader-servlet-type-map/map-entry");
   
   // Configuration path of the flag that controls whether the
   // accept-encoding header is checked for pack200-gzip support.
   private static final String ALLOW_CHECKING_ACCEPT_ENCODING_XPATH = 
   	"/client-app/allow-checking-accept-encoding-header";
   
   private static final String CONTENT_TYPE_ATTRIBUTE = "content-type";
   private static final String CONTENT_ENCODING_ATTRIBUTE = "content-encoding";
   private static final String ACCEPT_ENCODING = "accept-encoding";
   private static final String PACK200_GZIP_ENCODING = "pack200-gzip";
   private static final String EXTENSION_ATTRIBUTE = "extension";
   
   private static final String HTTP_GET_METHOD = "GET";
   private static final String HTTP_HEAD_METHOD = "HEAD";
   private static final String HTTP_POST_METHOD = "POST";
   
   private static final String IF_MODIFIED_SINCE_HEADER = "If-Modified-Since";
   private static final String LAST_MODIFIED_HEADER = "Last-Modified";
   
   private static final String PACK_GZ_EXTENSION = ".pack.gz";
   private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
   
   private static final String MSG_REQUESTED_CLASS =
      "classRequested";
   
   private static final String MSG_ERROR_MALFORMED_MAP_ENTRY =
      "malformedMapEntry";
   
   private static final String MSG_GET_POST_AND_HEAD_ONLY =
      "getPostAndHeadOnly";
   
   // Whether a pack200-gzip accept-encoding header is honoured; read from
   // the client configuration on init.
   private static boolean s_checkingAcceptionEncoding = true;
   
   // fields
   
   private ClientClassService _clientClassService = null;
   private Log _log = null;
   /**
    * Keys are lower-cased, trimmed extensions that include the leading dot, such as ".jar"; values
    * are trimmed content types.
    */
   private Map _extensionToContentType = new HashMap();
   
   // servlet api
   
   public void init() throws ServletException {
   	// The class service must be registered before init runs, because the very next line
   	// dereferences it.
   	_clientClassService =
         (ClientClassService)ServiceManager.getServiceByInterface(
         	ClientClassService.class);
      _log = _clientClassService.getLog();
      loadFileExtensionToContentTypeMap();
      // This static flag is shared by every instance, so the last servlet to be initialised
      // decides its value.
      s_checkingAcceptionEncoding = Configuration.getBoolean(
      	ALLOW_CHECKING_ACCEPT_ENCODING_XPATH, "client.xml", true).booleanValue();
   }

   public void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
      
      if (!HTTP_GET_METHOD.equalsIgnoreCase(request.getMethod()) &&
         !HTTP_POST_METHOD.equalsIgnoreCase(request.getMethod()) &&
         !HTTP_HEAD_METHOD.equalsIgnoreCase(request.getMethod())) {
         response.sendError(
            HttpServletResponse.SC_METHOD_NOT_ALLOWED,
            ResourceDictionary.getMessage(MSG_GET_POST_AND_HEAD_ONLY,
               ClientClassLoaderServlet.class));
         return;
      }
      
      // The path after the servlet mapping names the resource; a request with no path info gets a
      // 404 without a message.
      final String requestedClass = request.getPathInfo();
      if (requestedClass == null) {
         // just echo the request if we don't know what to do.
         response.sendError(HttpServletResponse.SC_NOT_FOUND, requestedClass);
         return;
      }
      
      final String classInQuestion = (requestedClass.startsWith("/") ?
         requestedClass.substring(1) : requestedClass);
      // getDateHeader returns -1 when the header is absent, so a missing header is passed on as
      // -1.
      final long lastModifiedOnClient =
         request.getDateHeader(IF_MODIFIED_SINCE_HEADER);
      
      if (_log.isDebug()) {
         // Only non-negative client dates are formatted; SimpleDateFormat is not thread-safe, and
         // this shared instance is used only when debug logging is on.
         final String date = (lastModifiedOnClient > -1L ?
            DATE_FORMAT.format(new Date(lastModifiedOnClient)) : "-1");
         _log.debug(ResourceDictionary.getMessage(MSG_REQUESTED_CLASS,
            ClientClassLoaderServlet.class,
            new String[] { classInQuestion, date } ));
      }
      
      try {
      	
      	ClassData data = null;
      	String contentEncoding = null;
      	
      	if (s_checkingAcceptionEncoding) {
      	   String acceptEncoding = request.getHeader(ACCEPT_ENCODING);
           // This is a substring match on the lower-cased header, so any value containing
           // "pack200-gzip" qualifies. For example, "gzip, pack200-gzip" asks for
           // "a/B.class.pack.gz" first.
           if (acceptEncoding != null && acceptEncoding.toLowerCase().
           	indexOf(PACK200_GZIP_ENCODING) > -1) {
              try {
              	// Any failure to find the packed variant is swallowed, and data stays null so the
              	// plain lookup below runs instead. contentEncoding is set only after find returns.
              	data = _clientClassService.find(classInQuestion + PACK_GZ_EXTENSION);
              	contentEncoding = PACK200_GZIP_ENCODING;
              } catch (ClassNotFoundException e) {
                 // ignore
              } catch (IOException ioe) {
              	 // ignore
              } catch (Exception e) {
              	 // ignore
              }
           }
      	}
        
        // If we couldn't find what was specifically requested, check to see
        // if we've got a normal version of it.
        
        if (data == null) {
           // If this lookup fails with ClassNotFoundException the request gets a 404 below; other
           // exceptions propagate to the container.
           data = _clientClassService.find(classInQuestion);
        }
        
        // When the stored data is not newer than the client's If-Modified-Since date, a 304 is
        // sent with no body.
        if (data.isClassDataNewer(lastModifiedOnClient)) {
           // Add encoding header if pack200 encoded
           if (contentEncoding != null) {
           	response.addHeader(CONTENT_ENCODING_ATTRIBUTE, contentEncoding);
           }
           response.setDateHeader(LAST_MODIFIED_HEADER, data.getTimestamp());
           // The content type comes from the requested name, not from the ".pack.gz" name, so
           // packed data keeps the type of the unpacked file.
           response.setContentType(getContentType(classInQuestion));
           response.setContentLength(data.getLength());
           // A HEAD request receives the same headers and length but no body.
           if (!HTTP_HEAD_METHOD.equalsIgnoreCase(request.getMethod())) {
         	  final OutputStream os = response.getOutputStream();
         	  os.write(data.getBytes());
         	  os.flush();
         	  os.close();
           }
        } else {
           // 304: Use the client's local copy, it's still the newest.
           response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        }
      } catch (ClassNotFoundException e) {
         response.sendError(
            HttpServletResponse.SC_NOT_FOUND,
            classInQuestion);
      }
   }
   
   // private 
   
   private void loadFileExtensionToContentTypeMap() {
      final List entries = Configuration.getElements(ENTRIES,
         "obnonor.xml");
      Element entry = null;
      for (Iterator i = entries.iterator(); i.hasNext();) {
         entry = (Element)i.next();
         String extension = entry.getAttribute(EXTENSION_ATTRIBUTE);
         String contentType = entry.getAttribute(CONTENT_TYPE_ATTRIBUTE);
         
         // An entry lacking either attribute is logged and skipped. A repeated extension
         // overwrites the earlier entry.
         if (extension != null && contentType != null) {
            extension = extension.trim().toLowerCase();
            contentType = contentType.trim();
            _extensionToContentType.put(extension, contentType);
         } else {
            _log.error(ResourceDictionary.getMessage(
               MSG_ERROR_MALFORMED_MAP_ENTRY, ClientClassLoaderServlet.class,
               new String[] { entry.toXml(true) } ));
         }
      }
   }
   
   private String getContentType(final String filename) {
      final String extension = getFileExtension(filename);
      // An unknown or missing extension falls back to application/octet-stream.
      String contentType = ((extension == null) ? DEFAULT_CONTENT_TYPE :
         (String)_extensionToContentType.get(extension.toLowerCase()));
      if (contentType == null) {
         contentType = DEFAULT_CONTENT_TYPE;
      }
      return contentType;
   }
   
   /**
    * Returns the part of the file name from the last "." on (including the
    * "."). If there is no "." after the first character, null is returned.
    * 
    * @param filename
    *            name of the file in question
    * @return the extension or null
    */
   private String getFileExtension(final String filename) {
      final int index = filename.lastIndexOf(".");
      String extension = null;
      // A value of index > 0 excludes a leading dot, so ".profile" has no extension, while
      // "a/b.jar" yields ".jar".
      if (index > 0) {
         extension = filename.substring(index);
      }
      return extension;
   }

}
