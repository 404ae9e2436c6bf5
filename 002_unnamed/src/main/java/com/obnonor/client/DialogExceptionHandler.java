/*
 * Shows client exceptions in a popup error dialog that is built from an XML description fetched
 * through the session's net service. setSession must run first. It parses that description, finds
 * the text area and the root element, and turns the root element into a popup component.
 * handleException appends each exception's stack trace to the text area and makes the dialog
 * visible. onClear and onClose act on the same elements.
 */
package com.obnonor.client;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

import unnamed.PopupDialog;

public class DialogExceptionHandler extends ExceptionHandler {
    
    private Element _textArea;
    private Element _dialog;
    private PopupDialog _nDialog;
    
    public void setSession(ClientSession clientSession) {
        super.setSession(clientSession);
        
        try {
            byte[] content = clientSession.getNetService().retrieve("Obnonor/errorDialogs/errorDialog.xml").getContent();
            String dialog = new String(content,"UTF8");
            
            Document doc = ParserFactory.getParser().parseXml(dialog);
            
            _textArea = XPathFactory.createXPath("//textArea").evaluateAsElement(doc);
            // The attribute is set before the dialog is parsed into components, so the built text
            // area carries it.
            _textArea.setAttribute("editable","false");
            
            _dialog = doc.getRootElement();
            
            // The UI content handler listens to the document only while parseChild builds the
            // dialog, and is detached right after.
            doc.addStructureChangeListener(clientSession.getUiContentHandler());
            // Registered before parsing, so this handler is already in the container while the
            // dialog markup is processed.
            clientSession.getMcoContainer().addMco("dialogExceptionHandler",this);
            AbstractTagImpl bridge = clientSession.getUiContentHandler().parseChild(_dialog);
            doc.removeStructureChangeListener(clientSession.getUiContentHandler());
            
            _nDialog = (PopupDialog)((AwtComponentBridge)bridge).getUiComponent();
        }
        catch (Exception e) {
            ((ClientSessionImpl)clientSession).dispatchException(ExceptionContext.CUSTOM_TYPE,"DialogExceptionHandler",e);
        }
    }
    
    
    public boolean handleException(ExceptionContext ec) {
        
        try {
            StringWriter stringWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(stringWriter);
            ec.getException().printStackTrace(writer);
            
            // The stack trace is printed into a StringWriter and prefixed with the service name,
            // which ExceptionContext defaults to "Client".
            addMessage("Error in " + ec.getServiceName() + "\n" + stringWriter.toString());
        }
        catch (Exception e) {/*nothing to do*/}
        
        // Reports every exception as handled, even when building the message failed.
        return true;
    }
    
    
    private String getText() {
        return _textArea.getFirstTextChild();
    }
    
    private void setText(String text) {
        // The text is passed through the resolver registry's escaping before it is stored.
        String escapedText = getSession().getUiContentHandler().getResolverRegistry().escapeString(text);
        _textArea.setFirstTextChild(escapedText);
    }
    
    
    public void onClear() {
        setText("");
    }
    
    
    public void onClose() {
        Document doc = getSession().getDocumentRegistry().findDocument("nxml");
        // Attribute changes are made while holding the lock of the document registered as "nxml".
        synchronized (doc.getDomSynchronizationObject()) {
            _dialog.setAttribute("visible","false");
        } 
    }
    
    
    private void addMessage(String message) {
        String text = getText();
        // A null text means the area is still empty: the first message is stored alone, and later
        // ones follow after four line breaks, as in "A\n\n\n\nB".
        if (text == null) {
            setText(message);
        }
        else {
            setText(text + "\n\n\n\n" + message);
        }
        
        // show the dialog
        if (_nDialog.getParent() == null) {
            ((ClientSessionImpl)getSession()).getClientPanel().getRootPane().addPopup(_nDialog);
            ((ClientSessionImpl)getSession()).getClientPanel().setExceptionDialog(_nDialog);
        }
        
        Document doc = getSession().getDocumentRegistry().findDocument("nxml");
        synchronized (doc.getDomSynchronizationObject()) {
            _dialog.setAttribute("visible","true");
        }
    }
    
    
}
