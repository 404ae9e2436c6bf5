package com.obnonor.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.util.Utils;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceHandler;

import java.util.Vector;

/**
 * This class handles command-list xml tags.
 */
public class ProtocolNamespaceHandler extends NamespaceHandler
{
    /**
     * the tag name of Protocol root elements
     */
    private static final String ROOT_ELEMENT_NAME = "command-list";


    /**
     * Only the command-list tag is handled in this namespace.
     */
    public boolean isTagHandled( String tagName )
    {
        return ROOT_ELEMENT_NAME.equals(tagName);
    }


    public void handleUnknownTagInNamespace( String ns,
                                             String tagName,
                                             DocumentRegistry registry )
                                throws ProtocolException
    {
        // Every other tag in this namespace is rejected; the tag name is not carried in the
        // exception.
        throw new ProtocolException(ProtocolException.INVALID_ROOT_ELEMENT);

    }




    public void receiveDispatch( Element element, DocumentRegistry registry) throws ObnonorException
    {
        if( element == null ) return;

        // checks that the sessionId attribute exists
        // if command list contains create-session then we don't expect a sessionId
        if ( element.getAttribute("sessionId") == null
                && !Utils.isRunningOnClient() && !isCreateSessionAChild(element))
        {
            throw new ProtocolException(ProtocolException.CREATE_SESSION_MUST_EXIST);
        }

       // the element is the command-list
       // children are the commands

        int numCommands = element.getChildCount();

        Element cmd;

        ProtocolExecutorManager pem = ProtocolExecutorManager.getInstance();

        Object child;

        // Commands run in document order; the first non-element child or unregistered command
        // throws after earlier commands have already executed.
        for( int i=0;i<numCommands;i++ ) {
            child = element.getChildAt( i );

            // not an Element
            if ( !( child instanceof Element ) ){

              throw new ProtocolException(ProtocolException.INVALID_COMMAND_ELEMENTS_ONLY);

            }

            cmd = (Element)child;

            // Checked here so the failure is a ProtocolException naming the command, instead of
            // the IllegalArgumentException executeCommand would throw.
            if ( !pem.isCommandRegistered( cmd ) )
            {

                 throw new ProtocolException(ProtocolException.COMMAND_ISNT_REGISTERED,
                                             cmd.getLocalName());

            }

            // sends the command to be executed by the protocolexecutor
            pem.executeCommand( cmd, registry );

        }
    }

    /**
     * Returns true if the command-list element has a child that is a create-session element,
     * false otherwise.
     *
     * @param commandlist the Element whose children are being checked
     *
     * @return true if the command-list element has a child that is a create-session element,
     *         false otherwise.
     */
    private boolean isCreateSessionAChild( Element commandlist )
    {
        Vector children = commandlist.getChildren();

        // All children are scanned, so create-session may appear anywhere in the list.
        for( int i = 0; i < children.size(); i++ )
        {
            Element child = (Element)children.elementAt( i );

            if( child != null && "create-session".equals( child.getLocalName() ) )
            {
                return true;
            }
        }

        return false;
    }
}
