/*
 * Log consumer that collects chosen log events in the text area of a dialog built from an XML
 * definition fetched from the server. init must succeed with a ClientSession first; until then
 * messages are dropped. log passes text to addMessage, which appends at once on the UI update
 * thread and otherwise queues a DialogMessageReporter that calls addMessageInternal later.
 * Appending extends the text, attaches the dialog to the desktop pane on first use and makes it
 * visible, with DOM edits made under the UI document's synchronization object.
 */
package com.obnonor.client.log;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.component.NDesktopPane;
import com.obnonor.client.component.NDialog;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.util.LogConsumer;
import com.obnonor.util.LogEvent;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPathFactory;

public class DialogLogConsumer extends AbstractMco 
    implements LogConsumer {

    private Element _textArea;
    private Element _dialog;
    private NDialog _nDialog;
    private ClientSession _session;

    /**
     * Loads the dialog definition from the server and builds it through the UI content handler;
     * any failure is printed and leaves the dialog unbuilt, so later log calls are ignored.
     */
    public void init(Object arg) {
        // Any argument that is not a ClientSession leaves every field null, so addMessageInternal
        // ignores later messages.
        if (arg instanceof ClientSession) {

            _session = (ClientSession)arg;

            try {
                // Retrieve the dialog definition
                HttpResponse response = 
                    _session.
                    getNetService().
                    retrieve("Obnonor/errorDialogs/dialogLogConsumer.xml");
                byte[] data = response.getContent();
                String xml = new String(data,"UTF8");
                Document doc = ParserFactory.getParser().parseXml(xml);

                _textArea = XPathFactory.createXPath("//textArea").
                    evaluateAsElement(doc);
                _dialog = doc.getRootElement();

                // The UI content handler listens to this document only while parseChild builds the
                // dialog, and is detached right after.
                doc.addStructureChangeListener(_session.getUiContentHandler());

                _session.
                    getMcoContainer().
                    addMco("dialogLogConsumer", this);

                AbstractTagImpl bridge =
                    _session.
                        getUiContentHandler().
                        parseChild(_dialog);

                doc.removeStructureChangeListener(_session.getUiContentHandler());

                // The root element must yield an AwtComponentBridge whose component is an NDialog;
                // otherwise the ClassCastException lands in the catch and _nDialog stays null.
                _nDialog = (NDialog) 
                    ((AwtComponentBridge)bridge).getUiComponent();
            } catch (Exception e) {
                // bail out...
                e.printStackTrace();
            }
        }
    }

    public void log(LogEvent event) {

        // Only event types 3 and 4 reach the dialog; every other type is ignored.
        switch (event.getType()) {
            case 3:
            case 4:
                addMessage(event.toString());
                break;
        }
    }

    /**
     * With _session and _nDialog cleared, addMessageInternal returns without touching the dialog.
     */
    public void unload() {
        _session = null;
        _nDialog = null;
        _dialog = null;
        _textArea = null;
    }

    public void destroy() {
        // no-op
    }

    private String getText() {
        return _textArea.getFirstTextChild();
    }

    /**
     * The text is escaped through the resolver registry before it is stored in the text area.
     */
    private void setText(String text) {
        text = _session.getUiContentHandler().
                getResolverRegistry().escapeString(text);

        synchronized(_session.getDocumentRegistry().getUiDocument().getDomSynchronizationObject()) {

            _textArea.setFirstTextChild(text);
        }
    }

    public void onClear() {
        setText("");
    }

    public void onClose() {
        synchronized(_session.getDocumentRegistry().getUiDocument().getDomSynchronizationObject()) {
            _dialog.setAttribute("visible", "false");
        }
    }

    private void addMessage(String message) {
        // The session must be a ClientSessionImpl, since the update queue is read through that
        // class.
        if (((ClientSessionImpl)_session).
            getUiUpdateQueue().isUiUpdateThread() ) {
            addMessageInternal(message);
        } else {
            _session.
                getUiUpdateQueue().invokeLater(new Thread
                    (new DialogMessageReporter(this, message)) );
        }
    }

    void addMessageInternal(String message) {

        // Also covers a queued message that runs after unload or after a failed init.
        if (_session == null || _nDialog == null) {
            return;
        }

        String oldText = getText();

        // Null means the text area has no text child yet; later messages are separated by two
        // blank lines, so "a" then "b" gives "a\n\n\nb".
        if (oldText == null) {
            // This is set first time only...
            setText(message);
        } else {

            setText(oldText+"\n\n\n"+message);
        }

        // A dialog without a parent has not been added to the desktop yet; if the root pane is
        // null it stays unattached but is still marked visible.
        if (_nDialog.getParent() == null) {
            NDesktopPane desktopPane =
                ((ClientSessionImpl)_session).getClientPanel().getRootPane();

            if (desktopPane != null) {
                desktopPane.addWindow(_nDialog);

                ((ClientSessionImpl)_session).getClientPanel().setExceptionDialog(_nDialog);
            }
        }

        // Looks the UI document up by the name "ui", while setText and onClose use getUiDocument.
        synchronized(_session.getDocumentRegistry().findDocument("ui").getDomSynchronizationObject()) {
            _dialog.setAttribute("visible", "true");
        }
    }

    //////////////////////////////////////////////////////////////////
    //
    // internal class for updating text
    //
    //////////////////////////////////////////////////////////////////
    private static class DialogMessageReporter 
        implements Runnable {

        String _message;
        DialogLogConsumer _consumer;

        public DialogMessageReporter(DialogLogConsumer consumer, String message) {
            _consumer = consumer;
            _message = message;
        }

        /**
         * Forwards the queued message to addMessageInternal, whose null checks still apply when it
         * runs.
         */
        public void run() {
            _consumer.addMessageInternal(_message);
        }
    }
}
