/*
 * Prints elements or the whole screen by having the session's display service capture them as an
 * image, then tiling that image over as many pages as it needs. Each public entry point resolves
 * an element (by id, directly, or the root element) and passes it to print(Element, boolean),
 * which captures it and hands the image to printImage. printImage opens its job through
 * createPrintJob, which is the only thing the subclass changes; getInstance chooses which class to
 * build.
 */
package com.obnonor.client.printservice.impl;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.printservice.PermissionedPrintService;
import com.obnonor.printing.DocumentFormat;
import com.obnonor.util.PlatformInfo;
import com.obnonor.xml.Element;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.util.Properties;

/**
 * Print service that prints elements by capturing them as images.
 * @see com.obnonor.client.printservice.PrintService
 */
public class PermissionedPrintServiceImpl implements PermissionedPrintService 
{

    protected ClientSessionImpl _clientSession = null;

	/**
	 * Returns the base class when PlatformInfo.isJvm11() is true and the subclass otherwise; both
	 * constructors are protected, so outside callers obtain instances only through this factory.
	 */
	public static PermissionedPrintServiceImpl getInstance(ClientSessionImpl clientSession)
	{
	    if(PlatformInfo.isJvm11())
		    return new PermissionedPrintServiceImpl(clientSession);
		else
		    return new PermissionedPrintServiceImpl12(clientSession);
	}


    protected PermissionedPrintServiceImpl(ClientSessionImpl clientSession) 
    {
        this._clientSession = clientSession;
    }
    
    /**
     * Prints exactly as printElement(Element) does, including its null check.
     */
    public void printElement(Element element, String target)
    {
        printElement(element);
    }

    public void printElement(Element element, DocumentFormat outputFormat)
    {
        printElement(element);
    }

    /**
     * Resolves the id through print(String, boolean), which reports an id that can't be found and
     * drops handles for a rootPane.
     */
    public void printElement(String id)
    {
        print(id, true);
    }

    public void printElement(Element element)
    {
        // A null element is reported to the session's exception handler rather than thrown, and
        // nothing is printed.
        if(element == null)
        {
            _clientSession.handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, 
                               new Exception("The input element is null or can't be found."));
            return;
        }
        
        print(element, true);
    }

    /**
     * Captures the root element without handles.
     */
    public void printScreen()
    {
        Element element = PrintServiceUtil.getRootElement(_clientSession);
        print(element, false);
    }
    
    
    
    /*
     * Prints the given image:
     * put image on page and send each page out
     */
    public void printImage( Image npImage )
    {
        if(npImage == null)
        {
            _clientSession.handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, new Exception("The input image is null"));
            return;
        }

        // A null job, for example when the user cancels the print dialog, ends the call with only
        // a console message.
        PrintJob pj = createPrintJob();

        if (pj == null)
        {
            System.out.println( "Count not create print job");
            return;
        }
        
        // The finally block ends the job even if drawing throws, so a job that was created is
        // always ended.
        try
        {
            Dimension pageDim    = pj.getPageDimension();
            int       resolution = pj.getPageResolution();
            // The margin is one inch on every side, because getPageResolution gives pixels per
            // inch; each step is the printable area left inside both margins.
            int       xMargin    = resolution;
            int       yMargin    = resolution;
            int       xStep      = pageDim.width - (xMargin * 2);
            int       yStep      = pageDim.height - (yMargin * 2);
            Graphics  graphics   = null;
            
            // With a null observer these return -1 while the image size is still unknown, and then
            // the loops below draw no page.
            int       imageHeight = npImage.getHeight( null );
            int       imageWidth  = npImage.getWidth( null );
            
            // Tiles column by column. For example, a 612x792 page at 72 per inch gives margins of
            // 72 and steps of 468 by 648, so a 1000x700 image uses x origins 0, 468 and 936 and y
            // origins 0 and 648, which is six pages.
            for(int xOrigin = 0; xOrigin < imageWidth; xOrigin+=xStep)
            {
                for(int yOrigin = 0; yOrigin < imageHeight; yOrigin+=yStep)
                {
                    // Each getGraphics call starts a new page, and dispose sends that page.
                    graphics = pj.getGraphics();

                    // The clip keeps drawing inside the margins; offsetting the image by minus the
                    // origin moves the wanted tile into that window.
                    graphics.setClip(xMargin, yMargin,
                       (pageDim.width - (xMargin * 2)), (pageDim.height - (yMargin * 2)));
                    graphics.drawImage(npImage, -xOrigin + xMargin,
                                       -yOrigin + yMargin, null);
                    graphics.dispose();

                }//for
            }//for
            
        }
        finally
        {
            pj.end();
        }
    }//printImage

    protected PrintJob createPrintJob()
    {
       
       PrintJob pj = null;
       // Empty properties leave the job attributes at the toolkit's defaults; the host frame is
       // the parent of the print dialog.
       Properties jobAttributes = new Properties();
       pj = Toolkit.getDefaultToolkit().getPrintJob(_clientSession.getClientPanel().getHostFrame(), 
                                "Obnonor Application", jobAttributes);
      return pj;
    }//createPrintJob


	
	
	/**
	 * print the document.
	 * @param element the element to be printed
	 * @param isPrintOutHandles true if handles are also included in the printout
	 */
	private void print(Element element, boolean isPrintOutHandles)
    {
	    Image image = captureImage(element, isPrintOutHandles);
        printImage(image);
    }
	
	
	/**
	 * Capture the document into an image.
	 * @param element the element to be captured.
	 * @param isCaptureHandles true if handles are also included in the captured image.
	 * @return the captured image
	 */
	private Image captureImage(Element element, boolean isCaptureHandles)
    {
        // Capture is left entirely to the session's display service; printImage reports a null
        // result.
        return _clientSession.getDisplayService().captureElement(element,
        			 							        isCaptureHandles);
    }
    
	
    private void print(String id, boolean isPrintOutHandle)
    {
        Element element = PrintServiceUtil.getElement(_clientSession, id);
	    
        if(element == null)
        {
            _clientSession.handleException(ExceptionContext.PRINT_SERVICE_EXCEPTION, 
                new Exception("The input element: <" + id + "> can't be found."));
            return;
        }
        
        //if it's rootPane, don't print out the handles.
        if(element.getLocalName().equals("rootPane"))
        {
            // A rootPane is always printed without handles, whatever the caller asked for.
            isPrintOutHandle = false;
        }
        
        print(element, isPrintOutHandle);
    }
  
}
