/*
 * Print service returned by getInstance when PlatformInfo.isJvm11() is false; only job creation
 * differs.
 */
package com.obnonor.client.printservice.impl;

import com.obnonor.client.ClientSessionImpl;

import java.awt.PageAttributes;
import java.awt.PrintJob;
import java.awt.Toolkit;

public class PermissionedPrintServiceImpl12 extends PermissionedPrintServiceImpl
{
    protected PermissionedPrintServiceImpl12(ClientSessionImpl clientSession) 
    {
        super(clientSession);
    }

    protected PrintJob createPrintJob()
    {
       PrintJob pj = null;

       PageAttributes pageAttr = new PageAttributes();

	   // Requests 110 dots per inch and measures page coordinates from the paper's physical corner
	   // rather than from the printable area; the job attributes are passed as null.
	   pageAttr.setPrinterResolution(110);
	   pageAttr.setOrigin(PageAttributes.OriginType.PHYSICAL);

       pj = Toolkit.getDefaultToolkit().getPrintJob(_clientSession.getClientPanel().getHostFrame(),
                                "Obnonor Application", null, pageAttr);

      return pj;
    }
}
