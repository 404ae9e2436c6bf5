/*
 * Routes clipboard reads and writes through up to three backends in a fixed order: the system
 * clipboard if setCanUseSystemClipboad obtained one, then a JavaScript service if
 * setJavascriptService found it usable, then a process-local clipboard. All state is static, so
 * every instance shares the same backends and settings. A backend that throws hands the call on to
 * the next one.
 */
package com.obnonor.client.richtext;

import com.obnonor.client.JavascriptService;
import com.obnonor.session.ClientInfo;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * This class provides a common interface for the clipboard.
 * Also, if it is not allowed to access the system clipboard,
 * it provides a local clipboard.
 *
 */
public class ClipboardAccess {
    private static JavascriptService s_javascriptService;
    private static Clipboard s_systemClipboard = null;
    /**
     * Last-resort store that always exists, so reads and writes always have a target.
     */
    private static Clipboard s_localClipboard  = new Clipboard("local");

    /**
     * Flag to determine whether the clipboard is accessible
     * through JavaScript.  Only applicable in IE.
     */
    private static boolean _canUseJavascriptClipboard = false;

    /**
     * If the toolkit refuses access to the system clipboard, the field stays null and later calls
     * skip the system clipboard.
     */
    public void setCanUseSystemClipboad() {
        try {
            s_systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (Throwable t) {
            //just use the local clipboard
        }
    }

    /**
     * @param s the JavascriptService that should be used to
     *          access the clipboard
     */
    public void setJavascriptService(JavascriptService s,ClientInfo c) {
        s_javascriptService = s;
        //see whether we are allowed to use it
        try {
            // Only user agents containing MSIE but not IE 4. or IE 5.0 are probed; for example
            // "MSIE 6.0" passes, while "MSIE 5.0" does not.
            if ((c.getUserAgent() != null) &&
                (c.getUserAgent().indexOf("MSIE") != -1) &&
                (c.getUserAgent().indexOf("IE 4.") == -1) &&
                (c.getUserAgent().indexOf("IE 5.0") == -1)) {

                // Any non-null reply enables the JavaScript path; an exception here leaves it
                // disabled.
                Object o = s_javascriptService.call("canAccessClipboard",new Object[]{});
                if (o != null) {
                    _canUseJavascriptClipboard = true;
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Returns an empty string when the clipboard is empty or holds no text flavor.
     */
    private String getClipboardContents(Clipboard b) {
        try {
            Transferable contents = b.getContents(null);

            if (contents == null)
                return "";

            Object c = contents.getTransferData(DataFlavor.stringFlavor);
            return (String)c;
        } catch (UnsupportedFlavorException e) {
        } catch (IOException e) {
        }

        return "";
    }


    private void setClipboardContents(Clipboard b,String s) {
        b.setContents(new StringSelection(s),null);
    }

    public void setClipboardContents(String s) {
        if (s_systemClipboard != null) {
            try {
                setClipboardContents(s_systemClipboard,s);
                return;
            } catch (Throwable t) {
                t.printStackTrace();
                // fall through
            }
        }
        // Reached when there is no system clipboard or writing to it threw.
        if (s_javascriptService != null && _canUseJavascriptClipboard) {
            try {
                s_javascriptService.call("copyToClipboard",
                                         new Object[] {s});
                return;
            } catch (Throwable e) {
                e.printStackTrace();
                // fall through
            }
        }
        setClipboardContents(s_localClipboard,s);
    }

    public String getClipboardContents() {
        if (s_systemClipboard != null) {
            try {
                return getClipboardContents(s_systemClipboard);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (s_javascriptService != null && _canUseJavascriptClipboard) {
            try {
                // The reply is cast to String; a non-string reply throws ClassCastException, which
                // is caught so the read falls through to the local clipboard.
                return (String)s_javascriptService.call("copyFromClipboard",
                                                        new Object[] {});
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return getClipboardContents(s_localClipboard);
    }

}
