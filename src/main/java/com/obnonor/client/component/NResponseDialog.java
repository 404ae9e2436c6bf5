/*
 * Builds a modal AWT dialog whose body comes from a rootPane element appended under the main root
 * pane's element in the session's UI document. The UI content handler turns that element into an
 * NDesktopPane peer that fills the dialog. Callers obtain it from createResponseDialog, attach
 * content with setContent, may size that content, and call cleanup to detach the element.
 * addNotify sizes the dialog to its content and centers it on screen. Window events go to an
 * optional delegate, while activation and opening also place focus inside the dialog.
 */
package com.obnonor.client.component;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.stylesheet.Style;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeValueConversionAwareBridge;
import com.obnonor.client.tags.AttributeValueConverter;
import com.obnonor.xml.Element;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * A Modal dialog subcomponent of the Obnonor popup/dialog system.
 * 
 * This dialog is intended to be embedded within the client side of the 
 * Obnonor UI tree and operate like a dialog box from there.
 */
public class NResponseDialog extends Dialog implements WindowListener
{
    /**
     * The element this dialog appended to the UI document; setContent adds beneath it and cleanup
     * removes it.
     */
    private Element _rootPaneElement = null;
    private Element _contentPaneElement = null;
    /**
     * Peer of _rootPaneElement. Painting, sizing and focus code dereference it, so they depend on
     * construction having produced an NDesktopPane.
     */
    private NDesktopPane _rootPane;
    private NPanel _contentPanel;
    /**
     * Component focused when the dialog was last deactivated; windowActivated tries it first.
     */
    private Component _lastFocus;
    private ClientSessionImpl _session;
    /**
     * Optional delegate for every window event. When set, it also decides what closing does
     * instead of the default hide().
     */
    private WindowListener _windowListener = null;


    //
    // impl
    //

    private NResponseDialog(Frame frame, ClientSessionImpl session) {
        super(frame, true);     // set in a modal state 
        setLayout(new BorderLayout());
        _session = session;
        setFont(Style.getFont("SansSerif", Font.PLAIN, 11));
        // The dialog listens to itself, so the WindowListener methods below handle its own events.
        addWindowListener(this);

        String rootPaneXal = getRootPaneXal();

        try {
            _session.getDocumentRegistry().getUiDocument();

            // appendXml returns an Object, and only an Element result is kept. If getRootElement
            // gives null, the NullPointerException is caught below and wrapped.
            Object child = getRootElement().appendXml(rootPaneXal);
            if (child instanceof Element) {
                _rootPaneElement = (Element)child;
            }
            if (_rootPaneElement != null) {
                Object peer = _session.getUiContentHandler().getHandlerForElement(_rootPaneElement).getPeer();
                // Only an NDesktopPane peer is adopted. Its content pane gets a BorderLayout for
                // content added later.
                if (peer instanceof NDesktopPane) {  
                    _rootPane = (NDesktopPane)peer;
                    this.add(_rootPane, BorderLayout.CENTER);
                    _contentPanel = _rootPane.getContentPane();
                    _contentPanel.setLayout(new BorderLayout());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // The rootPane element, if it was captured, is removed again before the failure is
            // rethrown as an unchecked exception.
            if (_rootPaneElement != null) {
                getRootElement().removeChild(_rootPaneElement);
            }
            throw new RuntimeException("Unable to build the response dialog", ex);
        }
    }


    /**
     * Replaces any earlier delegate; null returns closing to the default hide().
     */
    public void setWindowListener(WindowListener listener) {
        _windowListener = listener;
    }


    /**
     * Detaches the rootPane element and drops the self-listener, the delegate and the remembered
     * focus. The dialog is neither hidden nor disposed here.
     */
    public void cleanup() {
        _session.getDocumentRegistry().getUiDocument();
        if (_rootPaneElement != null) {
            Element root = getRootElement(); 
            root.removeChild(_rootPaneElement);
        }
        this.removeWindowListener(this); 
        if (_windowListener != null) {
            _windowListener = null;
        }
        _lastFocus = null;
    }


    /**
     * The constructor calls this, so an override runs before the subclass's own fields are
     * initialized.
     */
    protected String getRootPaneXal() { 
        StringBuffer buff = new StringBuffer();
        buff.append( "<rootPane xmlnls=\"http://openxal.org/ui/java\">");
        buff.append( "</rootPane>" );
        return buff.toString();
    }


    public void addNotify() {

        synchronized (getTreeLock()) {

            // super.addNotify creates the native peer first, so the sizing and centering below
            // work on a displayable dialog.
            super.addNotify();

            // size it
            Component content = this.getContentPane();
            if (content != null) {
                // The content's preferred size becomes the root pane's preferred size, so pack()
                // fits the dialog around the content.
                Dimension dim = content.getPreferredSize();
                _rootPane.setPreferredWidth(dim.width);
                _rootPane.setPreferredHeight(dim.height);
            }

            pack();

            // center it
            Dimension dimension = this.getSize();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Offsets half the dialog size from the screen center. A 400x300 dialog on a 1920x1080
            // screen goes to (760, 390); a dialog larger than the screen gets negative
            // coordinates.
            setLocation((screenSize.width/2)-(dimension.width/2), (screenSize.height/2)-(dimension.height/2));
        }
    }


    public Element getRootElement() {
        Element root = null;
        // Looks up the element behind the client panel's root pane; returns null when the content
        // handler has no tag for that pane.
        NDesktopPane desktopPane = _session.getClientPanel().getRootPane();
        AbstractTagImpl tagImpl = _session.getUiContentHandler().getHandlerForPeer(desktopPane);
        if (tagImpl != null) {
            root = tagImpl.getElement();       
        }
        return root;
    }


    public ClientPanel getClientPanel() {
        return _session.getClientPanel();
    }


    public Component getContentPane() {
        // Looks up the handler for _contentPaneElement, which only setContent assigns, so call
        // setContent first.
        return (Component)_session.getUiContentHandler().getHandlerForElement(_contentPaneElement).getPeer();
    }


    /**
     * Assign a content pane for this dialog, 
     * A content pane should always be present, its default width and height
     * must be set to something non-zero (in pixels) so it is visible.
     *
     * @param element     Must contain at least the size attribute container a unit
     * 
     */
    public Element setContent(Element element) {
        Element contentElement = null;
        if (_rootPaneElement != null) {
            // The stored content is child 0 of the root pane element, which need not be the
            // argument. Without a root pane element, nothing is appended and null is returned.
            _rootPaneElement.appendChild(element);
            contentElement = (Element) _rootPaneElement.getChildAt(0);   // never more than one
            if (contentElement != null) {
                _contentPaneElement = contentElement;
            }
        }
        return contentElement;
    }


    public void setContentHeight(int height) {
        if (_contentPaneElement != null) {
            // Writes pixel units, so 250 becomes "250px". Before setContent this does nothing.
            _contentPaneElement.setAttribute("height", String.valueOf(height)+"px");
        }
    }


    public void setContentWidth(int width) {
        if (_contentPaneElement != null) {
            _contentPaneElement.setAttribute("width", String.valueOf(width)+"px");
        }
    }


    public Dimension getContentSize() {
        Dimension dim = null;
        // Returns null when no content is set, the handler offers no converter, either attribute
        // is missing, or a measure fails to convert.
        if (_contentPaneElement != null) {
            AttributeValueConverter avc = getAttributeConverter(_contentPaneElement);
            if (avc != null) {
                dim = getSizeFromContent(avc, _contentPaneElement);
            }
        }
        return dim;
    }


    private Dimension getSizeFromContent(AttributeValueConverter avc, Element element) {
        Dimension dim = null;
        String widthStr = element.getAttribute("width");
        String heightStr = element.getAttribute("height");
        if (widthStr != null && heightStr != null) {
            try {
                // Each attribute string is converted to an int by the handler's converter; any
                // exception leaves the size unknown.
                int width = avc.getMeasure(widthStr);
                int height = avc.getMeasure(heightStr);
                dim = new Dimension(width, height);
            }
            catch (Exception ex) {
                ; // quietly fallthru, size stays unknown
            }
        }
        return dim;
    }


    private AttributeValueConverter getAttributeConverter(Element element) {
        AttributeValueConverter avc = null;
        AbstractTagImpl tagImpl = _session.getUiContentHandler().getHandlerForElement(element);
        // Only handlers implementing AttributeValueConversionAwareBridge supply a converter; any
        // other handler gives null.
        if (tagImpl instanceof AttributeValueConversionAwareBridge) {
            avc = ((AttributeValueConversionAwareBridge)tagImpl).getAttributeValueConverter();
        }
        return avc;
    }


    //
    // window listener impl 
    //


    public void windowClosed(WindowEvent we) {
      // Closed, iconified and deiconified events go only to the delegate, if one is set.
      if(_windowListener != null) {
        _windowListener.windowClosed(we);
      }
    }


    public void windowClosing(WindowEvent we) {
      if(_windowListener != null) {
        // With a delegate set, the dialog is not hidden here; the delegate alone decides what
        // closing does.
        _windowListener.windowClosing(we);
      }
      else {
        hide();
      }
    }


    public void windowActivated(WindowEvent we) {
        // Focus is restored only when this dialog is the display service's blocking dialog, but
        // the delegate is notified either way.
        if (this == _session.getDisplayService().getBlockingDialog()) {
            toFront(); 
            // Focus order: the component remembered at deactivation if it is still inside the root
            // pane, then the focus manager's current component if inside, then the next component
            // after the root pane, and finally the root pane itself.
            if (_lastFocus != null && _rootPane.isAncestorOf(_lastFocus)) {
                _lastFocus.requestFocus();    
            }
            else {
                Component c = 
                    _session.getApplicationContext().getFocusManager().getFocusedComponent();
                if (c != null && _rootPane.isAncestorOf(c)) {
                    if (!c.hasFocus()) {
                        c.requestFocus(); 
                    }
                }
                else {
                    c = _session.getApplicationContext().getFocusManager().getNext(_rootPane);
                    if (c != null) {
                        c.requestFocus();
                    }
                    else {      // no focusable child, focus the root pane itself
                        _rootPane.requestFocus();  
                    }
                }
            }
        }
      if(_windowListener != null) {
        _windowListener.windowActivated(we);
      }
    }


    public void windowDeactivated(WindowEvent we) {
        // The remembered component may lie outside this dialog; windowActivated checks that before
        // using it.
        _lastFocus = _session.getApplicationContext().getFocusManager().getFocusedComponent(); 
        if(_windowListener != null) {
            _windowListener.windowDeactivated(we);
        }
    }


    public void windowIconified(WindowEvent we) {
      if(_windowListener != null) {
        _windowListener.windowIconified(we);
      }
    }


    public void windowDeiconified(WindowEvent we) {
      if(_windowListener != null) {
        _windowListener.windowDeiconified(we);
      }
    }


    public void windowOpened(WindowEvent we) {

        _session.getApplicationContext().getPopupManager().
             hidePopupsNotAncestorOf(null);

        toFront();
        // Unlike windowActivated, there is no fallback to the root pane: when no component follows
        // the content pane, focus is left as it is.
        Component c = this.getContentPane();
        if (c != null) {
            Component  comp =
                _session.getApplicationContext().getFocusManager().getFocusedComponent();
            if (comp != null && _rootPane.isAncestorOf(comp)) {
                if (!comp.hasFocus()) {
                    comp.requestFocus();
                }
            }
            else {
                comp = _session.getApplicationContext().getFocusManager().getNext(c);
                if (comp != null) {
                    comp.requestFocus();
                }
            }
        }
        if(_windowListener != null) {
            _windowListener.windowOpened(we);
        }
    }


    // paints the root pane directly, translated to its location in the dialog

    public void update( java.awt.Graphics g )
    {
        // Skips update's default background clear and paints straight away.
        paint(g);
    }

    public void paint(Graphics g) {
        Point location = _rootPane.getLocation();
        // Moves g into the root pane's coordinates and back, leaving it as the caller passed it.
        g.translate(location.x, location.y);
        _rootPane.paint(g);
        g.translate(-location.x, -location.y);
    }

 
    // 
    // factory method
    public static NResponseDialog createResponseDialog(Frame frame, ClientSessionImpl session)
    {
        // The constructor is private, so this is the only way to create the dialog; build failures
        // arrive as RuntimeException.
        NResponseDialog responseDlg = new NResponseDialog(frame, session);
        return responseDlg;
    }
}
