/*
 * Reads and writes clipboard text through the first usable of three channels: the platform
 * clipboard, a JavaScript bridge call, and a private in-process Clipboard. All state is static, so
 * every instance shares whatever initSystemClipboard and initialize set up.
 */
package unnamed;

import com.obnonor.client.JavascriptService;
import com.obnonor.session.ClientInfo;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ClipboardHelper {
	private static JavascriptService javascriptService;
	private static Clipboard systemClipboard = null;
	private static Clipboard localClipboard = new Clipboard("local");
	private static boolean clipboardSupported = false;

	/**
	 * Any failure leaves systemClipboard null, so later calls fall through to the other channels.
	 */
	public void initSystemClipboard() {
		try {
			systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch (Throwable t) {}
	}

	/**
	 * The bridge is enabled only for user agents that contain MSIE but neither IE 4. nor IE 5.0,
	 * and only when canAccessClipboard returns non-null. Any exception leaves it disabled.
	 */
	public void initialize(JavascriptService service, ClientInfo info) {
		javascriptService = service;
		try {
			if ((info.getUserAgent() != null) && 
					(info.getUserAgent().indexOf("MSIE") != -1) && 
					(info.getUserAgent().indexOf("IE 4.") == -1) && 
					(info.getUserAgent().indexOf("IE 5.0") == -1))
				if (javascriptService.call("canAccessClipboard", new Object[0]) != null)
					clipboardSupported = true;
		} catch (Throwable t) {}
	}

	/**
	 * Returns an empty string when there are no contents or they cannot be read as a string.
	 */
	private String readClipboard(Clipboard clipboard) {
		try {
			Transferable contents = clipboard.getContents(null);
			if (contents == null)
				return "";
			return (String)contents.getTransferData(DataFlavor.stringFlavor);
		} catch (UnsupportedFlavorException e) {
		} catch (IOException e) {}
		return "";
	}

	private void writeClipboard(Clipboard clipboard, String value) {
		StringSelection data = new StringSelection(value);
		clipboard.setContents(data, null);
	}

	// Tries the system clipboard, then the browser bridge, then the local clipboard.
	public void setClipboardText(String value) {
		if (systemClipboard != null) {
			try {
				writeClipboard(systemClipboard, value);
				return;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		if ((javascriptService != null) && (clipboardSupported)) {
			try {
			 	javascriptService.call("copyToClipboard", new Object[] { value });
			 	return;
			} catch (Throwable t) {
			 	t.printStackTrace();
			}
		}
		writeClipboard(localClipboard, value);
	}

	public String getClipboardText()
	{
		// readClipboard already turns flavor and I/O errors into an empty string, so only other
		// throwables fall through to the next channel.
		if (systemClipboard != null) {	
			try {
				return readClipboard(systemClipboard);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		if ((javascriptService != null) && (clipboardSupported)) {	
			try {
				return (String)javascriptService.call("copyFromClipboard", new Object[0]);
			} catch (Throwable t) {				
				t.printStackTrace();
			}
		}
	 	return readClipboard(localClipboard);
	}
}
