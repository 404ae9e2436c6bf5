/*
 * Runs the inherited ModificationsHandler processing of a directive element with a UiUpdateFreezer
 * installed as the XmlUpdate UI update listener. The freezer is built on the client session's
 * display service. docRegistry must be a DocumentHandler, otherwise the cast fails. An
 * UpdateException is logged with its message and rethrown unchanged.
 */
package com.obnonor.xml;

import com.obnonor.client.ClientSession;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.xupdate.UpdateException;
import com.obnonor.xml.xupdate.XmlUpdate;

import unnamed.UiUpdateFreezer;

/**
 * ObnonorClientDirectivesHandler handles the Obnonor client directive
 * instructions encountered by the Parser.
 */
public class ObnonorClientDirectivesHandler extends ModificationsHandler
{

    public void receiveDispatch( Element element, DocumentRegistry docRegistry )
		    throws UpdateException
	{
        ClientSession clientSession = ((DocumentHandler)docRegistry).getClientSession();
        UiUpdateFreezer freezer = new UiUpdateFreezer( clientSession.getDisplayService( ) );
        try
        {
            // Installed before delegating, so the updates that super.receiveDispatch makes reach
            // the freezer.
            XmlUpdate.setUiUpdateListener( freezer );
        	super.receiveDispatch( element, docRegistry );
        }
        catch( UpdateException ue )
        {
        	LogFactory.getLog( "DirectivesHandler" ).error( ue.getMessage( ) );
            throw ue;
        }
	}
}
