/*
 * Shows reported exceptions as stack traces in a dialog built from an XML page that the session's
 * net service fetches. setSession must run first: it parses the page, keeps its text area and root
 * element, registers this object as an MCO, and builds the dialog component through the UI content
 * handler. Each handleException call then appends a trace, attaches the dialog to the root pane on
 * first use, and shows it by setting the visible attribute while holding the "nxml" document's
 * synchronization object.
 */
package com.obnonor.client;

import com.obnonor.client.component.NDesktopPane;
import com.obnonor.client.component.NDialog;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception handler which shows the stack traces of reported exceptions in
 * an error dialog.
 */
public class DialogExceptionHandler extends ExceptionHandler {
	private Element _textArea;
	private Element _dialog;
	private NDialog _nDialog;

	public void setSession(ClientSession c) {
		super.setSession(c);
		try {
			HttpResponse response = c.getNetService().retrieve(
					"Obnonor/errorDialogs/errorDialog.xml");
			byte[] content = response.getContent();
			String s = new String(content, "UTF8");

			Document d = ParserFactory.getParser().parseXml(s);
			XPath p = XPathFactory.createXPath("//textArea");
			_textArea = p.evaluateAsElement(d);
			// Marks the area read-only so the collected traces cannot be edited in the dialog.
			_textArea.setAttribute("editable", "false");
			_dialog = d.getRootElement();
			// The content handler listens to this document only while the dialog element is
			// parsed, and is removed again right after.
			d.addStructureChangeListener(c.getUiContentHandler());
			c.getMcoContainer().addMco("dialogExceptionHandler", this);
			Object dialogBridge = c.getUiContentHandler().parseChild(_dialog);
			d.removeStructureChangeListener(c.getUiContentHandler());

			_nDialog = (NDialog) ((AwtComponentBridge) dialogBridge)
					.getUiComponent();
		} catch (Exception e) {
			((ClientSessionImpl) c).handleException(ExceptionContext.CUSTOM_TYPE,
					"DialogExceptionHandler", e);
		}
	}

	public boolean handleException(ExceptionContext e) {
		try {
			StringWriter s = new StringWriter();
			PrintWriter p = new PrintWriter(s);
			e.getException().printStackTrace(p);
			addMessage("Error in " + e.getServiceName() + "\n" + s.toString());
		} catch (Exception ex) {
		}

		// Returns true even when formatting the trace fails, so later handlers are not notified.
		return true;
	}

	private String getText() {
		return _textArea.getFirstTextChild();
	}

	private void setText(String s) {
		s = getSession().getUiContentHandler().getResolverRegistry()
				.escapeString(s);
		_textArea.setFirstTextChild(s);
	}

	// MCO event.

	public void onClear() {
		setText("");
	}

	// MCO event.

	public void onClose() {
		synchronized (getSession().getDocumentRegistry().findDocument("nxml")
				.getDomSynchronizationObject()) {
			_dialog.setAttribute("visible", "false");
		}
	}

	private void addMessage(String message) {
		String text = getText();
		if (text == null)
			setText(message);
		else
			setText(text + "\n\n\n\n" + message);

		// A null parent means the dialog has not been added yet, so it is added to the root pane
		// only once.
		if (_nDialog.getParent() == null) {
			NDesktopPane rootPane = ((ClientSessionImpl) getSession())
					.getClientPanel().getRootPane();
			rootPane.addWindow(_nDialog);
			((ClientSessionImpl) getSession()).getClientPanel()
					.setExceptionDialog(_nDialog);
		}
		synchronized (getSession().getDocumentRegistry().findDocument("nxml")
				.getDomSynchronizationObject()) {
			_dialog.setAttribute("visible", "true");
		}
	}
}
