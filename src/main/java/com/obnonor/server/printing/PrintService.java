package com.obnonor.server.printing;

import com.obnonor.common.printing.DocumentNotFoundException;
import com.obnonor.common.printing.FoRenderingException;
import com.obnonor.common.printing.PrintedDocument;
import com.obnonor.printing.DocumentFormat;
import com.obnonor.server.services.Service;
import com.obnonor.xml.Element;

/**
 * The interface that defines the print service.
 *
 */
public interface PrintService extends Service {

   /**
    * Gets the document for the specified printed document id.
    *
    * @param printedDocId the printed document's id.
    * @return the printed document with the specified id.
    * @throws DocumentNotFoundException if an error occurs.
    */
   PrintedDocument getDocument(String printedDocId) throws
         DocumentNotFoundException;

   /**
    * Creates a document with the specified NXML and document
    * format.
    *
    * @param nxmlElement the document NXML.
    * @param documentId the document's assigned id.
    * @param documentFormat the format to create the document with.
    * @return the created document.
    * @throws FoRenderingException if an error occurs.
    */
   PrintedDocument createDocument(Element nxmlElement, String documentId,
         DocumentFormat documentFormat) throws FoRenderingException;

}
