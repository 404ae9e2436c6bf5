package com.obnonor.xml;

import com.obnonor.xml.xupdate.UpdateException;
import com.obnonor.xml.xupdate.XmlUpdate;

/**
 *  This is the handler for xUpdate constructs when used as directives to a
 *  obnonor application.
 */
public class ObnonorDirectivesHandler extends NamespaceHandler {

    public void receiveDispatch( Element elem, DocumentRegistry registry ) throws UpdateException {
        // The update is built before the registry check, but it only executes once the registry is
        // known to be non-null.
        XmlUpdate xmlUpdate = new XmlUpdate( elem );
        if( registry == null ) {
            throw new UpdateException("noRegistrySupplied");
        }
        xmlUpdate.execute( registry );
    }

    public boolean isTagHandled( String tag ) {
        // Only the "modifications" tag is handled. Every other tag in this namespace counts as
        // unknown.
        return "modifications".equals(tag);
    }
}
