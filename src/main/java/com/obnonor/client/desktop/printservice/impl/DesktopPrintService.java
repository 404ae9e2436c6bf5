/*
 * Prints parts of the client display by capturing an element as an image through the session's
 * display service and sending that image to an AWT print job. Elements are found by id, or by the
 * name rootPane in the nxml document for a whole-screen print. Lookups that find nothing, null
 * elements and null images are reported to the session's exception handler instead of printing.
 * Large images are split into page-sized tiles, one page each.
 */
package com.obnonor.client.desktop.printservice.impl;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.printservice.PrintService;
import com.obnonor.client.printservice.impl.PrintServiceUtil;
import com.obnonor.printing.DocumentFormat;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PageAttributes;
import java.awt.PrintJob;
import java.awt.Toolkit;

public class DesktopPrintService implements PrintService {
  private ClientSessionImpl _clientSession = null;

  public DesktopPrintService(ClientSessionImpl clientSession) {
    _clientSession = clientSession;
  }

  public void printElement(String elementId) {
    captureByName(elementId, true);
  }

  public void printElement(Element element) {
    if(element == null) {
      _clientSession.handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, new Exception("The input element is null or can't be found."));
      return;
    }

    print(element, true);
  }

  public void printScreen() {
    captureByName(null, false);
  }

  private void captureByName(String elementId, boolean expand) {
    Document document = _clientSession.getDocumentRegistry().findDocument("nxml");

    Element element = null;
    if(elementId != null) {
      element = document.getElementById(elementId);
    } else {
      element = PrintServiceUtil.getElementByName(document.getRootElement(), "rootPane");
      // A whole-screen capture is never expanded, whatever the caller passed.
      expand = false;
    }

    if(element == null) {
      _clientSession.handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, new Exception ("The input element: <" + elementId + "> can't be found."));
      return;
    }

    print(element, expand);
  }

  private void print(Element element, boolean expand) {
    printImage(captureImage(element, expand));
  }

  private Image captureImage(Element element, boolean expand) {
    return _clientSession.getDisplayService().captureElement(element, expand);
  }

  public void printImage(Image printImage) {
    if(printImage == null) {
      _clientSession.handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, new Exception("The input image is null"));
      return;
    }

    PageAttributes pageAttributes = new PageAttributes();
    pageAttributes.setPrinterResolution(110);
    pageAttributes.setOrigin(PageAttributes.OriginType.PHYSICAL);

    PrintJob printJob = Toolkit.getDefaultToolkit().getPrintJob(_clientSession.getClientPanel().getHostFrame(), "Obnonor Application", null, pageAttributes);

    // A null result means no print job was started, for instance when the print dialog is
    // cancelled; nothing is printed then.
    if (printJob == null) {
      System.out.println("Count not create print job");
      return;
    }

    try {
      Dimension pageSize = printJob.getPageDimension();
      int resolution = printJob.getPageResolution();
      // getPageResolution is in pixels per inch, so each margin is one inch.
      int topMargin  = resolution;
      int leftMargin = resolution;

      int pageHeight = (pageSize.height - topMargin*2);
      int pageWidth  = (pageSize.width  - leftMargin*2);

      Graphics printGraphics = null;

      int imageHeight = printImage.getHeight(null);
      int imageWidth = printImage.getWidth(null);

      // Tile the image across as many pages as needed, one page per tile
      for (int x = 0; x < imageWidth ; x += pageWidth) {
        // Example: a 612 by 792 page at 72 pixels per inch leaves a 468 by 648 area, so a 1000 by
        // 700 image prints as columns at x 0, 468 and 936 and rows at y 0 and 648, six pages in
        // all, column by column.
        for (int y = 0; y < imageHeight; y += pageHeight) {
          printGraphics = printJob.getGraphics();
          printGraphics.setClip(leftMargin, topMargin, (pageSize.width - leftMargin*2), (pageSize.height - topMargin*2));
          // Shifting the image by the tile offset puts the tile's top left corner at the margin,
          // and the clip cuts off everything outside the printable area.
          printGraphics.drawImage(printImage, -x + leftMargin, -y + topMargin, null);
          printGraphics.dispose();
        }
      }
    } finally {
      // Ending the job in finally releases it even if drawing throws.
      printJob.end();
    }
  }

  public void printElement(Element element, String name) {
    printElement(element);
  }

  public void printElement(Element element, DocumentFormat format) {
    printElement(element);
  }
}
