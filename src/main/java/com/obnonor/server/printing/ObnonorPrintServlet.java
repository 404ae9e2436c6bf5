package com.obnonor.server.printing;

import com.obnonor.common.printing.DocumentNotFoundException;
import com.obnonor.common.printing.FoRenderingException;
import com.obnonor.common.printing.PrintedDocument;
import com.obnonor.printing.DocumentFormat;
import com.obnonor.printing.UnsupportedDocumentFormatException;
import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.util.EncodingConstants;
import com.obnonor.util.Log;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that creates printed documents through the print service
 * and streams them back to the client.
 *
 */
public class ObnonorPrintServlet extends HttpServlet implements
      EncodingConstants {

   /**
    * Resolved once at class load because it takes no arguments; the two "_ID" keys below stay raw
    * because their messages are built with arguments.
    */
   private static final String MSG_ERROR_MISSING_PARAMETER = ResourceDictionary.getMessage("missingPrameters", ObnonorPrintServlet.class);

   private static final String MSG_ERROR_FAILED_TO_PRINT_ID = "failedToOutputPrintedDocument";

   private static final String MSG_ERROR_CREATE_DOCUMENT = ResourceDictionary.getMessage("errorCreateDocument", ObnonorPrintServlet.class);

   private static final String MSG_DEBUG_RECEIVED_CLIENT_DATA_ID = "debugReceivedClientNxml";

   /**
    * Maps a document format to the HTTP content type sent with it; only PDF, PostScript and plain
    * text are listed.
    */
   private static Map s_documentFormatToContentType = new HashMap();

   static {
      s_documentFormatToContentType.put(DocumentFormat.PDF, "application/pdf");
      s_documentFormatToContentType.put(DocumentFormat.POSTSCRIPT, "application/postscript");
      s_documentFormatToContentType.put(DocumentFormat.TEXT, "text/plain");
   }

   private PrintService _printingService = null;

   private Log _log = null;

   /**
    * Initializes the servlet. Looks up the printing service.
    *
    * @throws ServletException if an error occurs during initialization.
    */
   public void init() throws ServletException {
      // The service is looked up once per servlet instance, and its log is shared for all
      // requests.
      _printingService = (PrintService) ServiceManager.getServiceByInterface(PrintService.class);

      _log = _printingService.getLog();
   }

   /* (non-Javadoc)
    * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   public void doPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException {
      // If the response is already committed, no error page can be sent, so the exception is only
      // rethrown.
      try {
         processPrintRequest(request, response);
      } catch (ServletException ex) {
         // Report the failure to the client before rethrowing
         if (!response.isCommitted()) {
            try {
               response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
            } catch (IOException e) {
               _log.error("sendError():" + e.getMessage());
            }
         }

         throw ex;
      }
   }

   /* (non-Javadoc)
    * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   public void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException {
      // Same handling as doPost, so a GET and a POST behave alike.
      try {
         processPrintRequest(request, response);
      } catch (ServletException ex) {
         // Report the failure to the client before rethrowing
         if (!response.isCommitted()) {
            try {
               response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
            } catch (IOException e) {
               _log.error("sendError():" + e.getMessage());
            }
         }

         throw ex;
      }
   }

   /**
    * Gets the configured print service.
    *
    * @return the configured print service
    */
   private PrintService getPrintingService() {
      return _printingService;
   }

   /**
    * Process a create or get request from the client.
    *
    * @param request the document request.
    * @param response the servlet response.
    * @throws ServletException if an error occurs.
    */
   private void processPrintRequest(HttpServletRequest request,
         HttpServletResponse response) throws ServletException {
      try {
         String docId = request.getParameter("docId");
         // Only the exact, case-sensitive value "true" counts, and createDoc wins when both flags
         // are set.
         boolean createDocument = (request.getParameter("createDoc") != null) && request.getParameter("createDoc").equals("true");
         String docFormatParam = request.getParameter("docFormat");
         boolean getDocument = (request.getParameter("getDoc") != null) && request.getParameter("getDoc").equals("true");
         if (createDocument) {
            createDocument(docId, docFormatParam, request);
         } else if (getDocument) {
            streamDocumentToClient(docId, response);
         } else {
            // With neither flag set, nothing is written, and the client gets an empty response
            // with the default status.
            _log.error(MSG_ERROR_MISSING_PARAMETER);
         }
      } catch (IOException ex) {
         // Every checked failure is logged and wrapped, so doGet and doPost can answer with status
         // 500.
         _log.exception(MSG_ERROR_CREATE_DOCUMENT, ex);

         throw new ServletException(ex.getMessage(), ex);
      } catch (FoRenderingException e) {
         _log.exception(MSG_ERROR_CREATE_DOCUMENT, e);

         throw new ServletException(e.getMessage(), e);
      } catch (DocumentNotFoundException e) {
         _log.exception(MSG_ERROR_CREATE_DOCUMENT, e);

         throw new ServletException(e.getMessage(), e);
      } catch (UnsupportedDocumentFormatException e) {
         _log.exception(MSG_ERROR_CREATE_DOCUMENT, e);

         throw new ServletException(e.getMessage(), e);
      } catch (ParserException e) {
         _log.exception(MSG_ERROR_CREATE_DOCUMENT, e);

         throw new ServletException(e.getMessage(), e);
      }
   }

   /**
    * Gets the document NXML element from an input stream received
    * from the client.
    *
    * @param is input stream.
    * @return NXML.
    * @throws IOException if an error occurs.
    * @throws ParserException if an error occurs.
    */
   private Element getNxmlElement(InputStream is) throws IOException,
         ParserException {

      ByteArrayOutputStream elementStream = new ByteArrayOutputStream();
      // The body is read in 16000-byte pooled chunks but kept whole in memory, since the parser
      // takes one string.
      byte[] buffer = ByteBufferPool.checkout(16000);
      try {
         int read = -1;
         while ((read = is.read(buffer)) != -1) {
            elementStream.write(buffer, 0, read);
         }

         // The bytes are always decoded as UTF-8, whatever charset the request declares.
         Document document = ParserFactory.getParser().parseXml(
               new String(elementStream.toByteArray(), "UTF-8"));

         return document.getRootElement();
      } finally {
         ByteBufferPool.checkin(buffer);
      }
   }

   /**
    * Creates a document on the server.
    *
    * @param docId document id.
    * @param docFormatParam document format parameter.
    * @param request the servlet request.
    * @throws IOException if an error occurs.
    * @throws FoRenderingException if an error occurs.
    * @throws UnsupportedDocumentFormatException if an error occurs.
    * @throws ParserException if an error occurs.
    */
   private void createDocument(String docId, String docFormatParam,
         HttpServletRequest request) throws IOException, FoRenderingException,
         UnsupportedDocumentFormatException, ParserException {
      Element nxmlElement = getNxmlElement(request.getInputStream());

      if (_log.isDebug()) {
         _log.debug(ResourceDictionary.getMessage(MSG_DEBUG_RECEIVED_CLIENT_DATA_ID, ObnonorPrintServlet.class,
               nxmlElement.toXmlWithoutAutoAssignedIds(true)));
      }

      // The format is resolved only after the body is read and parsed, so a bad format is reported
      // after that work.
      DocumentFormat docFormat = DocumentFormat.getFormat(docFormatParam);
      getPrintingService().createDocument(nxmlElement, docId, docFormat);
   }

   /**
    * Streams a document to the client HTTP response.
    *
    * @param docId document id.
    * @param response the servlet response.
    * @throws DocumentNotFoundException if an error occurs.
    * @throws IOException if an error occurs.
    */
   private void streamDocumentToClient(String docId,
         HttpServletResponse response) throws DocumentNotFoundException,
         IOException {
      // A null result is the not-found case; it is answered with a plain-text message and no error
      // status.
      PrintedDocument doc = getPrintingService().getDocument(docId);

      if (doc != null) {
         // document requested; stream out document
         DocumentFormat format = doc.getFormat();
         InputStream inputStream = doc.getDocumentInputStream();
         // A format that is not in the map yields null here.
         String contentType = (String) s_documentFormatToContentType.get(format);
         response.setContentType(contentType);

         // The buffer goes back to the pool and the document stream is closed even if writing to
         // the client fails.
         byte[] buffer = ByteBufferPool.checkout(16000);
         try {
            int read = -1;
            while ((read = inputStream.read(buffer)) != -1) {
               response.getOutputStream().write(buffer, 0, read);
            }
         } finally {
            ByteBufferPool.checkin(buffer);
            inputStream.close();
         }
         response.getOutputStream().flush();
      } else {
         // document not found
         String errorMessage = ResourceDictionary.getMessage(MSG_ERROR_FAILED_TO_PRINT_ID, ObnonorPrintServlet.class, docId);
         response.setContentType("text/plain");
         response.getOutputStream().println(errorMessage);

         _log.error(errorMessage);

         response.getOutputStream().flush();
      }
   }
}
