/*
 * Namespace handler for the modifications tag: each dispatched element is wrapped in an XmlUpdate
 * and executed against the given document registry.
 */
package com.obnonor.xml;

import com.obnonor.xml.xupdate.UpdateException;
import com.obnonor.xml.xupdate.XmlUpdate;

public class ModificationsHandler extends NamespaceHandler {
    public ModificationsHandler() {
    }

    public void receiveDispatch(Element element, DocumentRegistry documentregistry) throws UpdateException {
        XmlUpdate xmlupdate = new XmlUpdate(element);
        // The XmlUpdate is built first, then a null registry fails with UpdateException.
        if (documentregistry == null)
            throw new UpdateException("noRegistrySupplied");
        xmlupdate.execute(documentregistry);
    }

    public boolean isTagHandled(String s) {
        return "modifications".equals(s);
    }
}
