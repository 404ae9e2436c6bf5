/*
 * Keeps a StyledContainer in step with a panel element of the UI document, and reports what the
 * user does with that container back as client events. Attribute set and remove events become
 * container and box-model settings, and names not handled here go to the superclass. In the other
 * direction, focus changes, context menus, style state and popup visibility become fired events or
 * attribute write-backs. setUiComponent registers this bridge as a listener on the container once,
 * and unload removes those listeners, unloads any child bridges and detaches from the stylesheet
 * cache, so the two must be kept paired.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientContext;
import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.stylesheet.StylesheetListener;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

import unnamed.ContextMenuListener;
import unnamed.StateListener;
import unnamed.ActiveFocusListener;
import unnamed.DragDropListener;
import unnamed.ActiveFocusEvent;
import unnamed.PropertyNames;
import unnamed.ElementEditor;
import unnamed.AttributeDefaults;
import unnamed.StyledContainer;
import unnamed.WrapLayout;

/**
 * Bridge between a panel element and its StyledContainer.
 */
public class PanelBridge extends ContainerBridge
    implements StylesheetListener, StateListener,
               ContextMenuListener, DragDropListener,
               PropertyNames, ActiveFocusListener, ComponentListener {
        
    /**
     * Resolves the session's UI manager; the cast requires the session to be a ClientSessionImpl.
     */
    protected final ClientContext getApplicationContext() {
        return ((ClientSessionImpl) getSession()).getUiManager();
    }

    protected void createUiComponent() {
        // Every panel starts with a WrapLayout. The first layout bridge saves it in savedLayout so
        // it can be restored later.
        StyledContainer container = new StyledContainer(getApplicationContext());
        container.setLayout(new WrapLayout(0));
        setUiComponent(container);
    }

    /**
     * Removes the popupVisible attribute when this container's popup is hidden.
     */
    public void componentHidden(ComponentEvent evt) {
        // The owner check ignores hide events from popups attached to other components.
        Object source = evt.getSource();
        if (source instanceof ElementEditor){
            ElementEditor popup = (ElementEditor)source;
            if (popup.getOwnerComponent() == getUiComponent()) {
                writeBackRemoveAttribute(popupVisibleName);
            }
        }
    }

    /**
     * Moves and resizes do not affect popup visibility, so these are left empty.
     */
    public void componentMoved(ComponentEvent evt) {}
    public void componentResized(ComponentEvent evt) {}

    /**
     * Sets the popupVisible attribute when this container's popup is shown.
     */
    public void componentShown(ComponentEvent evt) {
        Object source = evt.getSource();
        if (source instanceof ElementEditor){
            ElementEditor popup = (ElementEditor)source;
            if (popup.getOwnerComponent() == getUiComponent()) {
                writeBackAttribute(popupVisibleName, PropertyNames.trueValue);
            }
        }
    }

    /**
     * Only the first component is accepted. Later calls change nothing, so the listeners below are
     * not registered a second time on the same container.
     */
    public void setUiComponent(StyledContainer container) {
        if ( getUiComponent() == null ) {
            super.setUiComponent(container);
            container.addStateListener(this);
            container.addMouseListener(this);
            container.addMouseMotionListener(this);
            // re-add the container's own key listener so it runs after this bridge
            container.removeKeyListener(container);
            container.addKeyListener(this);
            container.addKeyListener(container);
            container.addDragListener(this);
            container.addContextMenuListener(this);
            container.addActiveFocusListener(this);
        }
    }

    /**
     * Undoes the registrations made in setUiComponent and by the popup attribute before the
     * superclass unload runs. The container's own key listener is left registered.
     */
    public void unload() {
        StyledContainer container = (StyledContainer)getUiComponent();

        container.removeStateListener(this);
        container.removeMouseListener(this);
        container.removeMouseMotionListener(this);
        container.removeKeyListener(this);
        container.removeDragListener(this);
        container.removeContextMenuListener(this);
        container.removeActiveFocusListener(this);

        // The component listener is only present when a popup attribute has installed one.
        if (container.getPopup() != null) {
            container.getPopup().removeComponentListener(this);
        }

        super.unload();

        // Child bridges added through configureChildBridge are unloaded with their parent; the
        // list is still null when no child was added.
        if (childBridges != null) {
            for (int i = 0; i<childBridges.size(); i++)
                ((PanelBridge)childBridges.elementAt(i)).unload();
        }

        ((ClientSessionImpl)getSession()).getStyleSheetCache().removeStylesheetListener(this);
    }

    /**
     * A null bridge restores the layout that was in place before the first layout bridge. A
     * non-null bridge saves the current layout only when no bridge is set yet, so replacing one
     * layout bridge with another keeps the original layout saved. A null container means this
     * bridge's own component.
     */
    protected void setLayoutBridge(LayoutBridge bridge, StyledContainer container) {
        if (container == null)
            container = (StyledContainer)getUiComponent();
        if (bridge == null)
            container.setLayout(savedLayout);
        else {
            if (getLayoutBridge() == null)
                savedLayout = container.getLayout();
            container.setLayout(bridge.getLayoutManager());
        }

        // A refresh is requested only when there are children to lay out again.
        if (container.getComponentCount() > 0)
            container.requestRefresh();

        // The bridge is recorded through the one-argument overload after the container already
        // uses its layout manager.
        setLayoutBridge(bridge);
    }

    public void layoutBridgeAdded(StructureChangeEvent evt,
                                  LayoutBridge bridge) {
        setLayoutBridge(bridge, null);
    }

    public void layoutBridgeRemoved(StructureChangeEvent evt,
                                    LayoutBridge bridge) {
        setLayoutBridge(null, null);
    }

    /**
     * Fires onActiveLost with active set to false, with the id of the component taking focus when
     * one can be found, and, when the change has a cause, the label of the subcomponent that cause
     * came from.
     */
    public void activeLost(ActiveFocusEvent evt) {
        if (getUiContentHandler().isParsing()) {
            // no events while the document is still being parsed
            return;
        }

        if (getUiComponent().getPeer()==null) {
            // component has no native peer (anymore)
            return;
        }

        ClientEvent clEvt = new ClientEvent(getElement());
        Component oppositeComponent = evt.getOppositeComponent();
        String oppositeId = findComponentId(oppositeComponent);

        if (oppositeId != null)
            clEvt.setParameter("oppositeId", oppositeId);

        EventObject cause = evt.getCause();
        if ( cause != null ) {
            Object oppositeSubcomponent = cause.getSource();
            clEvt.setParameter("oppositeSubcomponent", getSubcomponentName(oppositeComponent, oppositeSubcomponent));
        }

        clEvt.setParameter("active", falseValue);

        fireEvent(onActiveLost, clEvt);
    }

    /**
     * Unlike activeLost, this makes no peer check and sends no subcomponent parameter.
     */
    public void activeGained(ActiveFocusEvent evt) {
        if (getUiContentHandler().isParsing()) {
            return;
        }
        ClientEvent clEvt = new ClientEvent(getElement());
        String oppositeId = findComponentId(evt.getOppositeComponent());

        if (oppositeId != null)
            clEvt.setParameter("oppositeId", oppositeId);

        clEvt.setParameter("active", trueValue);

        fireEvent(onActiveGained, clEvt);
    }

    /**
     * Asks the client whether this panel may lose active focus. While the document is parsing, the
     * change is allowed without firing. The event carries oppositeId, the kind of input that
     * caused the change (key down, key up, key char or mouse down) and the parameters of that
     * input event. Only a Boolean false result vetoes the change: the cause is consumed and false
     * is returned. A null result or any other result allows it.
     */
    public boolean beforeActiveFocusLost(ActiveFocusEvent evt) {
        if (getUiContentHandler().isParsing())
            return true;

        ClientEvent clEvt = new ClientEvent(getElement());
        Component oppositeComponent = evt.getOppositeComponent();
        String oppositeId = findComponentId(oppositeComponent);

        if (oppositeId != null)
            clEvt.setParameter("oppositeId", oppositeId);

        InputEvent cause = evt.getCause();
        ClientEvent causeEvt = null;
        if ( cause instanceof KeyEvent ) {
            causeEvt = createClientEventFromKeyEvent((KeyEvent) cause);
            if (cause.getID() == KeyEvent.KEY_PRESSED)
                clEvt.setParameter("cause", onKeyDown);
            else if (cause.getID() == KeyEvent.KEY_RELEASED) {
                clEvt.setParameter("cause", onKeyUp);
            }else if (cause.getID() == KeyEvent.KEY_TYPED) {
                clEvt.setParameter("cause", onKeyChar);
            }
        } else if ( cause instanceof MouseEvent ) {
            causeEvt = createClientEventFromMouseEvent((MouseEvent)cause);
            if (cause.getID() == MouseEvent.MOUSE_PRESSED) {
                clEvt.setParameter("cause", onMouseDown);
            }
        }

        if ( cause != null ) {
            Object oppositeSubcomponent = cause.getSource();
            clEvt.setParameter("oppositeSubcomponent", getSubcomponentName(oppositeComponent, oppositeSubcomponent));
        }

        // These are copied after the other parameters, so a key with the same name from the input
        // event replaces the value set above.
        if ( causeEvt != null ) {
            // copy the parameters of the causing input event
            for ( Enumeration name=causeEvt.getParameterNames(); name.hasMoreElements(); ) {
                String key = (String)name.nextElement();
                clEvt.setParameter(key, causeEvt.getParameter(key));
            }

        }

        Object result = fireEvent(onBeforeActiveLost, clEvt);
        if ( result instanceof Boolean && ! ((Boolean) result).booleanValue() ) {
            if ( cause != null ) {
                cause.consume();
            }
            return false;
        } else {
            return true;
        }
    }

    public void activeFocusLost(ActiveFocusEvent evt) {};
    public void activeFocusGained(ActiveFocusEvent evt) {};

    /**
     * Climbs up the component hierarchy until a component whose element belongs to
     * the uiDocument is found. Returns the id attribute of that element.
     */
    private String findComponentId(Component component) {
        // Recursion ends with null once getContainerOf returns null. A component with no handler,
        // or whose handler's element lives in another document, is skipped, and its container is
        // tried next.
        if ( component == null ) {
            return null;
        } else {
            AbstractTagImpl handler = getUiContentHandler().getHandlerForPeer(component);
            if ( handler != null ) {
                Element handlerElement = handler.getElement();
                if ( handlerElement.getOwnerDocument() == getSession().getDocumentRegistry().getUiDocument()) {
                    return handlerElement.getAttribute(id);
                }
            }
            return findComponentId(StyledContainer.getContainerOf(component));
        }
    }

    /**
     * Returns an empty string rather than null when the component is not a StyledContainer, so the
     * parameter is still set whenever a cause exists.
     */
    private String getSubcomponentName(Component c, Object subcomponent) {
        String label = "";
        if ( c != null && c instanceof StyledContainer ) {
            label = ((StyledContainer) c).formatLabel(subcomponent);
        }
        return label;
    }

    /**
     * Sets or removes the element's first text child while structure change
     * events from this bridge are suspended.
     */
    protected void writeBackText(String text) {
        // The whole edit runs under the DOM lock, and the structure listener is re-added inside
        // that same lock once the change is done.
        synchronized (getUiDocument().getDomSynchronizationObject()) {
            Element element = getElement();
            element.removeStructureChangeListener(this);
            // With null, only the first String child is removed before the loop stops; an element
            // with no text child is left unchanged.
            if (text == null) {
                for (int i = 0; i < element.getChildCount(); i++) {
                    if (element.getChildAt(i) instanceof String) {
                        element.removeChildAt(i);
                        break;
                    }
                }
            } else {
                element.setFirstTextChild(text);
            }
            element.addStructureChangeListener(this);
        }
    }

    /**
     * Converts an attribute value to a background pattern.
     * @param name attribute value
     */
    protected Object loadPattern(String name) throws AttributeConversionException {
        return AttributeConverter.toPattern(name,(ClientSessionImpl) getSession());
    }

    /**
     * Matches the attribute name by reference, so the event's name must be the very String
     * instance held by the constant; any name not matched here goes to the superclass. Conversion
     * failures from AttributeConverter reach the caller as AttributeConversionException.
     */
    public void attributeSet(AttributeChangeEvent evt) throws AttributeConversionException {
        String name = evt.getName();
        String value = evt.getNewValue();
        StyledContainer container = (StyledContainer)getUiComponent();

        if ( name == widthName ) {
            container.setPrefWidth(AttributeConverter.toInteger(value));
        }
        else if ( name == heightName ) {
            container.setPrefHeight(AttributeConverter.toInteger(value));
        }
        else if ( name == borderWidth ) {
            // Border widths, styles, colors and corners, and the margin, each take four values
            // parsed from the one attribute string. Border styles also pass a fallback style.
            container.getBoxModel().setBorderWidths(AttributeConverter.toIntegers(value, 4));
        }
        else if ( name == borderStyle ) {
            container.getBoxModel().setBorderStyles(AttributeConverter.toStrings(value, 4, AttributeDefaults.BORDER_STYLE_FALLBACK));
        }
        else if ( name == borderColor ) {
            container.getBoxModel().setBorderColors(AttributeConverter.toColors(value, 4));
        }
        else if ( name == borderCorner ) {
            container.getBoxModel().setBorderCorners(AttributeConverter.toIntegers(value, 4));
        }
        else if ( name == caption ) {
            container.getBoxModel().setCaption(value);
        }
        else if ( name == captionPosition ) {
            // Position and alignment names are turned into numbers using the paired name and value
            // arrays declared at the end of the class.
            container.getBoxModel().setCaptionPosition(AttributeConverter.toIntFromEnum(value,verticalPositions, verticalPositionValues));
        }
        else if ( name == captionAlignment ) {
            container.getBoxModel().setCaptionAlignment(AttributeConverter.toIntFromEnum(value,horizontalAlignments, horizontalAlignmentValues));
        }
        else if ( name == tabOrder ) {
            if ( PropertyNames.noneValue.equals(value) ) {
                // "none" maps to the special tab index -99
                container.setExplicitTabIndex(-99);
            } else {
                container.setExplicitTabIndex(AttributeConverter.toInteger(value));
            }
        }
        else if ( name == bgColorName ) {
            container.setBackgroundValue(loadPattern(value));
        }
        else if ( name == PropertyNames.margin ) {
            container.getBoxModel().setMargin(AttributeConverter.toIntegers(value, 4));
        }
        else if ( name == fontName2 ) {
            container.setFontName(value);
        }
        else if ( name == fontSize2 ) {
            container.setFontSize(AttributeConverter.toInteger(value));
        }
        else if ( name == fontAntiAlias ) {
            container.setFontStrikeThrough(AttributeConverter.toTriState(value));
        }
        else if ( name == fontBold2 ) {
            // Font flags are tri-state ints: true sets 1, false sets 0, and any other value leaves
            // the flag as it is. Removing the attribute sets -1.
            if ( value.equals( trueValue) ) {
                container.setFontBold(1);
            } else if ( value.equals( falseValue) ) {
                container.setFontBold(0);
            }
        }
        else if ( name == fontItalic2 ) {
            if ( value.equals( trueValue) ) {
                container.setFontItalic(1);
            } else if ( value.equals( falseValue) ) {
                container.setFontItalic(0);
            }
        }
        else if ( name == fontUnderline ) {
            if ( value.equals( trueValue) ) {
                container.setFontUnderlined(1);
            } else if ( value.equals( falseValue) ) {
                container.setFontUnderlined(0);
            }
        }
        else if ( name == ignoreEvents ) {
            container.setMouseEventsEnabled(AttributeConverter.toBoolean(value));
        }
        else if ( name == imgBackground ) {
            container.setBackgroundImage(loadImage(value).getImage());
        }
        else if ( name == fontColorName ) {
            container.setForeground(AttributeConverter.toColor(value));
        }
        else if ( name == fontColorDisabledName ) {
            container.setFillColor(AttributeConverter.toColor(value));
        }
        else if ( name == enabledName ) {
            container.setEnabled(AttributeConverter.toBoolean(value));
        }
        else if ( name == draggable ) {
            container.setDragArmed(AttributeConverter.toBoolean(value));
        }
        else if ( name == droppable ) {
            container.setBusy(AttributeConverter.toBoolean(value));
        }
        else if ( name == nativeDroppable ) {
            container.setDropTargetEnabled(AttributeConverter.toBoolean(value));
        }
        else if ( name == tooltip ) {
            // A value starting with # is resolved as a reference to an ElementEditor component and
            // installed as the popup menu; any other value is plain tooltip text.
            if ( value.startsWith("#") ) {
                // classCache is filled with ElementEditor.class on first use and is then shared by
                // all instances.
                ElementEditor popup = (ElementEditor)AttributeConverter.toComponent(value, getSession(), classCache == null ? (classCache = ElementEditor.class):classCache, "popup");
                container.setPopupMenu(popup);
            } else {
                container.setTooltipText(value);
            }
        }
        else if (name == popup) {
            // The component listener moves from the old popup to the new one, so componentShown
            // and componentHidden follow the current popup.
            ElementEditor popup = (ElementEditor)AttributeConverter.toComponent(value, getSession(), classCache == null ? (classCache = ElementEditor.class):classCache, "popup");
            if ( container.getPopup() != null ) {
                container.getPopup().removeComponentListener(this);
            }
            container.setPopup(popup);
            popup.addComponentListener(this);
        }
        else if ( name == focusedName && AttributeConverter.toBoolean(value) ) {
            container.requestFocus();
        }
        else if ( name == popupVisibleName ) {
                container.setContextMenuVisible(AttributeConverter.toBoolean(value));
        }
        else if ( name == PropertyNames.inputLocale ) {
                container.setLocaleName(value);
        }
        else if ( name == PropertyNames.inputCharsets ) {
                container.setBundleName(value);
        } else {
            super.attributeSet(evt);
        }
    }

    /**
     * Resets each handled property when its attribute is removed: sizes and font settings go to
     * -1, borders and margin to the AttributeDefaults values, and text, colors, images and popups
     * to null. Names not handled here go to the superclass.
     */
    public void onAttributeRemoved(AttributeChangeEvent evt) {
        String name = evt.getName();
        StyledContainer container = (StyledContainer)getUiComponent();

        if ( name == widthName ) {
        container.setPrefWidth(-1);
        }
        else if ( name == heightName ) {
            container.setPrefHeight(-1);
        }
        else if ( name == borderWidth ) {
            container.getBoxModel().setBorderWidths(AttributeDefaults.BORDER_WIDTH_DEFAULT);
        }
        else if ( name == borderStyle ) {
            container.getBoxModel().setBorderStyles(AttributeDefaults.BORDER_STYLE_DEFAULT);
        }
        else if ( name == borderColor ) {
            container.getBoxModel().setBorderColors(AttributeDefaults.BORDER_COLOR_DEFAULT);
        }
        else if ( name == borderCorner ) {
            container.getBoxModel().setBorderCorners(AttributeDefaults.BORDER_CORNER_DEFAULT);
        }
        else if ( name == bgColorName ) {
            container.setBackgroundValue(null);
        }
        else if ( name == PropertyNames.margin ) {
            container.getBoxModel().setMargin(AttributeDefaults.MARGIN_DEFAULT);
        }
        else if ( name == fontName2 ) {
            container.setFontName(null);
        }
        else if ( name == fontSize2 ) {
            container.setFontSize(-1);
        }
        else if ( name == fontBold2 ) {
            container.setFontBold(-1);
        }
        else if ( name == fontItalic2 ) {
            container.setFontItalic(-1);
        }
        else if ( name == fontUnderline ) {
            container.setFontUnderlined(-1);
        }
        else if ( name == imgBackground ) {
            container.setBackgroundImage(null);
        }
        else if ( name == fontColorName ) {
            container.setForeground(null);
        }
        else if ( name == tooltip ) {
            // The tooltip attribute may have set either text or a popup menu, so both are cleared.
            container.setTooltipText(null);
        container.setPopupMenu(null);
        }
        else if ( name == popup ) {
            container.setPopup(null);
        } else if (name == caption) {
            container.getBoxModel().setCaption(null);
        } else if (name == PropertyNames.inputLocale) {
            container.setLocaleName(null);
        } else if (name == PropertyNames.inputCharsets) {
            container.setBundleName(null);
        } else {
            super.onAttributeRemoved(evt);
        }
    }

    /**
     * With a null editor, no popupId parameter is sent; otherwise the editor's handler element
     * supplies the id.
     */
    public void onContextMenu(StyledContainer source, ElementEditor e) {
        ClientEvent contextMenuEvent =  new ClientEvent(getElement());
        if (e != null) {
            String s = getUiContentHandler().getHandlerForPeer(e).getElement().getAttribute("id");
            contextMenuEvent.setParameter("popupId", s);
        }
        fireEvent(PropertyNames.onContextMenu, contextMenuEvent);
    }

    /**
     * Stores the new style state and re-applies the styles.
     */
    public void stateChanged(StyledContainer source, int state) {
        _styleFlags = state;
        refreshStyles();
    }

    /**
     * Wraps the values in an AttributeChangeEvent and routes it through onAttributeSet, the same
     * way an element change is handled.
     */
    void dispatchAttributeSet(final Element element, final String name, final String value)
    {
        final AttributeChangeEvent evt = new AttributeChangeEvent(element, name, value);
        onAttributeSet(evt);
    }

    /**
     * Bridges added through configureChildBridge. The Vector is created on the first add, and
     * unload unloads each entry.
     */
    private Vector childBridges = null;
    /**
     * The layout in use before the first layout bridge was applied; it is restored when the layout
     * bridge is removed.
     */
    private LayoutManager savedLayout = null;

    /**
     * Configures the child against an existing container, then keeps it so this bridge's unload
     * reaches it too.
     */
    protected void configureChildBridge(PanelBridge childBridge, StyledContainer peer, String tagName, String style)
    {
        childBridge.configureWithExistingComponent(getSession(), peer, tagName, style);
        if (childBridges == null)
            childBridges = new Vector();
        childBridges.addElement(childBridge);
    }

    /**
     * Builds a new element with the given tag for a container that already exists. The session is
     * set before getUiDocument() is called to create the element. The component is installed and
     * attribute listening begins before setElement and init run.
     */
    public void configureWithExistingComponent(ClientSession _session, StyledContainer _peer, String tagName, String style)
    {
        setSession(_session);
        Element _element = getUiDocument().createElement(tagName);

        if (style != null)
        {
            synchronized (getUiDocument().getDomSynchronizationObject()) {
                _element.setAttribute(classAttribute, style);
            }
        }
        setUiComponent(_peer);
        _element.addAttributeChangeListener(this);
        setElement(_element);
        init();
    }

    /**
     * Puts className in front of an existing comma-separated class list, so ("a", "x") gives
     * "x,a"; a null or empty list gives className alone.
     */
    public static String prependClassName(String classAttr, String className) {
        if ( classAttr != null && ! classAttr.equals("") ) {
            return className + "," + classAttr;
        } else {
            return className;
        }
    }

    /**
     * Finds the first occurrence of className by substring search. When that occurrence is not at
     * the start, the character before it is cut along with it, so ("a,b", "b") gives "a". At the
     * start, only the name's own characters are cut. A null list gives an empty string.
     */
    public static String removeClassName(String classAttr, String className) {
        if ( classAttr == null ) {
            return "";
        }

        int index = classAttr.indexOf(className);
        if ( index == -1 ) {
            return classAttr;
        } else if ( index == 0 ) {
            return classAttr.substring(className.length());
        } else {
            return classAttr.substring(0, index - 1) + classAttr.substring(index + className.length());
        }
    }

    /**
     * Parallel arrays: the name at each index pairs with the number at the same index. The names
     * are interned so that comparisons by reference can match them.
     */
    private static final String[] verticalPositions = {"aboveTop".intern(), "top".intern(), "belowTop".intern(),
                                                       "aboveBottom".intern(), "bottom".intern(), "belowBottom".intern()};
    private static final int[] verticalPositionValues =  {1, 3, 5, 2, 4, 6};

    private static final String[] horizontalAlignments = {"left".intern(), "center".intern(), "right".intern()};
    private static final int[] horizontalAlignmentValues =  {0, 1, 2};

    /**
     * Interned so that the reference comparisons in attributeSet match the name written back by
     * componentShown and componentHidden.
     */
    private static final String popupVisibleName = "popupVisible".intern();

    /**
     * Holds ElementEditor.class once it has been set lazily by the popup lookups in attributeSet.
     */
    static Class classCache;
    /**
     * Turns a missing class into a NoClassDefFoundError, which is unchecked, so callers need no
     * catch block.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
