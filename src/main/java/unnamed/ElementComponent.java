/*
 * Lets one ToggleButton instance stand in for many XML elements. getComponent2 resets it, binds
 * its ElementHandler to the element held by the given StyleResolver, applies resolved style
 * values, picks the editor used for the context menu, and returns itself. The remaining accessors
 * read and write attributes of that element, holding the owner document's synchronization object
 * while they write. The handler is registered with an McoContainer when the component is
 * constructed and stays registered until detachMco is called. Parent, graphics and screen position
 * all come from the container assigned in getComponent2.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.mco.McoContainer;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;

public class ElementComponent extends ToggleButton implements ViewAccessor, PropertyNames {

    /**
     * Assigned in getComponent2 to the viewport's viewed component; getGraphics, paint and
     * getLocationOnScreen all depend on it.
     */
    private Container parent;

    private ElementHandler handler;

    /**
     * Target handed to the active editor in showContextMenu: the element, the style or the parent
     * style, depending on where the editor came from.
     */
    private Object source;

    public ElementComponent(ClientContext session, McoContainer frame) {
        super(session);

        handler = new ElementHandler(null);
        source = null;

        // The handler is registered with the frame and then linked back to this component;
        // detachMco removes the same handler instance.
        frame.addMco(null, handler);
        handler.setUiComponent(this);
    }

    public void detachMco(McoContainer frame) {
        frame.removeMco(handler);
    }

    public void setVisible2(boolean visible, StyleResolver s) {
        Element e = (Element) s.getValue();
        // Elements that are not attached to a document are ignored.
        if(e.getOwnerDocument() == null) {
            return;
        }
        synchronized (e.getOwnerDocument().getDomSynchronizationObject()) {
            if(visible) {
                // Visible is stored as the selected attribute set to trueValue, and hidden as that
                // attribute removed.
                e.setAttribute(selected, trueValue);
            }
            else {
                e.removeAttribute(selected);
            }
        }
    }

    public void setEnabled2(boolean enabled, StyleResolver s) {
        Element e = (Element)s.getValue();
        if(e.getOwnerDocument() == null) {
            return;
        }
        synchronized (e.getOwnerDocument().getDomSynchronizationObject()) {
            // Writes go through the tag handler registered for the element; if no handler is
            // found, the call does nothing.
            AbstractTagImpl impl = handler.getSession().getUiContentHandler().
                                   getHandlerForElement(e);
            if(impl != null) {
                if(enabled) {
                    impl.writeBackAttribute(editing, trueValue);
                }
                else {
                    impl.writeBackRemoveAttribute(editing);
                }
            }
        }
    }

    public Object getValue(StyleResolver resolver) {
        String sortValue = ((Element) resolver.
                            getValue()).getAttribute(PropertyNames.sortValue);

        // If the element has no sortValue attribute, the text attribute is used, so sorting falls
        // back to the displayed text.
        if (null == sortValue) {
            sortValue = getText(resolver);
        }
        return resolver.convertValue(sortValue);
    }

    public String getText(StyleResolver resolver) {
        Element e = (Element) resolver.getValue();
        return e.getAttribute(text2);
    }

    public void setValue(Object param, StyleResolver s) {
        Element e = (Element) s.getValue();
        synchronized (e.getOwnerDocument().getDomSynchronizationObject()) {
            // String.valueOf turns a null param into the string "null", which is then escaped and
            // stored like any other value.
            String v = String.valueOf(param);
            v = handler.getSession().
                getUiContentHandler().getResolverRegistry().escapeString(v);
            e.setAttribute(text2, v);
        }
    }

    public boolean isVisible2(StyleResolver s) {
        Element e = (Element) s.getValue();
        String valueText2 = e.getAttribute(PropertyNames.editable);
        // Only an exact trueValue or falseValue decides the result; any other value, or no
        // attribute, defers to the parent style's isEditable.
        if (valueText2 != null) {
            if (valueText2.equals(trueValue))
                return true;
            if (valueText2.equals(falseValue))
                return false;
        }
        return s.getParentStyle().isEditable();
    }

    public void repaint() {}

    public void repaint(long arg0, int arg1, int arg2, int arg3, int arg4) {}

    public void setParent(Container c) {
        parent = c;
    }

    public Container getParent() {
        return parent;
    }

    public Graphics getGraphics() {
        // Drawing borrows the parent's Graphics; with no parent assigned yet, this returns null.
        if (parent != null)
            return parent.getGraphics();
        return null;
    }

    public void requestRefresh() {}

    public Component getComponent2(StyleResolver contextStyle) {
        // The whole reconfiguration runs under the AWT tree lock, so layout and painting never see
        // a half-reset component.
        synchronized (getTreeLock()) {
            Element e = (Element) contextStyle.getValue();

            ScrollPane src = contextStyle.getComponent();

            ToggleButton c = this;

            try {
                // The sync state pushed here is popped in the finally block, so it is restored
                // even when a step throws.
                SyncStateListener.pushSyncState(false);
                // State events stay suppressed while properties are cleared and reapplied, and are
                // switched back on at setStateEventsSuppressed(false) below.
                setStateEventsSuppressed(true);

                if (c.getActiveEditor() != null) {
                    c.getActiveEditor().removeComponentListener(handler);
                }
                c.setActiveEditor(null);
                c.setPopupMenu(null);
                c.setTooltipText(null);

                setParent((Container) src.getViewport().getViewedComponent());

                c.resetState();
                c.commitEdit();

                // A value of -1 (or null) clears each size and font property, so nothing set for
                // the previous element carries over.
                c.setPrefWidth(-1);
                c.setPrefHeight(-1);
                c.setFontSize(-1);
                c.setBackgroundImage(null);
                c.setBackgroundValue(null);
                c.setEnabled(true);
                c.setFocusable(false);
                c.setForeground(null);
                c.setFontName(null);
                c.setFontBold(-1);
                c.setFontStrikeThrough(-1);
                c.setFontItalic(-1);
                c.setFontUnderlined(-1);

                c.select(false, false);
                c.setVisible(true);

                c.getBoxModel().setTopInset(AttributeDefaults.TOP_INSET);
                c.getBoxModel().setLeftInset(AttributeDefaults.LEFT_INSET);
                c.getBoxModel().setBottomInset(AttributeDefaults.BOTTOM_INSET);
                c.getBoxModel().setRightInset(AttributeDefaults.RIGHT_INSET);

                int attrVal = contextStyle.getParentStyle().getTextAlignX();
                // A parent alignment of -1 means unset. In that case X falls back to 0 and Y to 1;
                // for example, a parent with no horizontal alignment gives setTextAlignX(0).
                if (attrVal != -1) {
                    c.setTextAlignX(attrVal);
                }
                else {
                    c.setTextAlignX(0);
                }

                attrVal = contextStyle.getParentStyle().getTextAlignY();

                if (attrVal != -1) {
                    c.setTextAlignY(attrVal);
                }
                else {
                    c.setTextAlignY(1);
                }

                Element e2 = e;
                handler.setElement(e2);

                // The handler is initialised only after the element is set, and applyPending runs
                // after init so the handler's changes are applied.
                handler.init();

                c.applyPending(false);

                c.setBusy(false);

                // The values left by init and applyPending are passed through contextStyle's
                // resolvers and written back onto the component.
                c.setBackgroundValue(contextStyle.resolveValue(c.getBackgroundValue()));
                c.setForeground(contextStyle.resolveColor(c.getForegroundColor()));
                c.setFontBold(contextStyle.resolveWidth(((StyledContainer) this).fontBold));
                c.setFontItalic(contextStyle.resolveMargin(((StyledContainer) this).fontItalic));
                c.setFontUnderlined(contextStyle.resolveHeight(((StyledContainer) this).fontUnderlined));
                c.setFontSize(contextStyle.resolveAlignment(((StyledContainer) this).fontSize));
                c.setFontName(contextStyle.resolveText(((StyledContainer) this).fontName));

                c.setStateEventsSuppressed(false);

                ElementEditor uic = c.getActiveEditor();

                // the context menu targets the element, else the style that supplied the editor
                source = e2;
                // Example: no editor after init, none on the style, one on the parent style; the
                // parent style's editor is used and source becomes the parent style.
                if (uic == null) {
                    c.setActiveEditor(contextStyle.getStyle().getCellEditor());
                    source = contextStyle.getStyle();
                }
                if (c.getActiveEditor() == null) {
                    source = contextStyle.getParentStyle();
                    c.setActiveEditor(contextStyle.getParentStyle().getCellEditor());
                }

                // The component is always left non-editable here.
                boolean editable = false;
                c.setEditable(editable);
                c.finishUpdate();
                return this;
            }
            finally {
                SyncStateListener.popSyncState(false);
            }
        }
    }

    public void paint(Graphics g) {
        // The printing flag is copied from a printing StyledContainer parent only for this paint,
        // then cleared again afterwards.
        if (parent != null && parent instanceof StyledContainer &&
            ((StyledContainer) parent).isPrinting()) {
            setPrinting(true);
        }

        super.paint(g);

        setPrinting(false);
    }

    protected void showContextMenu(Point p) {
        ElementEditor r = this.getActiveEditor();

        // Listeners are notified even when there is no editor; only showing the menu is skipped.
        fireContextMenu(r);
        if(r == null) {
            return;
        }
        r.setTarget(source);
        r.showAt(this, p.x,p.y);
        r.requestFocus();
    }

    public Point getLocationOnScreen() {
        // The screen position is the parent's screen position plus the layoutBounds offset; for
        // example, a parent at (100,200) with layoutBounds at (10,5) gives (110,205).
        Point location = parent.getLocationOnScreen();
        location.x+=layoutBounds.x;
        location.y+=layoutBounds.y;
        return location;
    }

    public boolean isActive2() {
        return false;
    }
}
