/*
 * Connects an element of the UI document to an NPanel and keeps the two in step. createUiComponent
 * builds the panel, and setUiComponent registers this bridge as the panel's listener for state,
 * mouse, key, drag-and-drop, context-menu and active-focus events; unload removes those
 * registrations again. attributeSet turns each attribute change into a panel or border setter, and
 * onAttributeRemoved puts the matching property back to its default. The focus callbacks build
 * ClientEvents carrying the ids of the opposite components and fire them on the element;
 * beforeActiveFocusLost can also veto the focus change. Layout bridges swap the panel's layout
 * manager while the first manager is kept, and child bridges made through configureChildBridge are
 * unloaded together with this one.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.xal.layoutpane.BorderPaneBridge;
import com.obnonor.client.bridges.xal.layoutpane.GridPaneBridge;
import com.obnonor.client.component.ActiveListener;
import com.obnonor.client.component.ComponentStateListener;
import com.obnonor.client.component.NBorder;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NContextMenuListener;
import com.obnonor.client.component.NDragListener;
import com.obnonor.client.component.NFlowLayout;
import com.obnonor.client.component.NFocusEvent;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.client.stylesheet.Style;
import com.obnonor.client.stylesheet.StylesheetListener;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

/**
    Base bridge for xal components that support children and have rectangular geometry.
*/
public class PanelBridge extends ContainerBridge
    implements StylesheetListener, ComponentStateListener, NContextMenuListener, NDragListener, XalTokens, ActiveListener, ComponentListener
{
    /**
     * Paired by index with TITLE_POSITION_VALUES for toIntFromEnum: the name at index i maps to
     * the value at index i, so both arrays must keep the same length and order.
     */
    private static final String[] TITLE_POSITION_NAMES = { 
        "aboveTop".intern(), "top".intern(), "belowTop".intern(), 
        "aboveBottom".intern(), "bottom".intern(), "belowBottom".intern() 
    };
    private static final int[] TITLE_POSITION_VALUES = { 
        Style.ABOVE_TOP, Style.TOP, Style.BELOW_TOP,
        Style.ABOVE_BOTTOM, Style.BOTTOM, Style.BELOW_BOTTOM
    };
    /**
     * Paired by index with ALIGNMENT_VALUES: "left" gives 0, "center" 1 and "right" 2;
     * attributeSet casts the result to short for setCaptionJustification.
     */
    private static final String[] ALIGNMENT_NAMES = { 
        "left".intern(), "center".intern(), "right".intern() 
    };
    private static final int[] ALIGNMENT_VALUES = { 
        0, 1, 2
    };
    /**
     * Used for both the panel font and the caption font: "bold" maps to 1 and "normal" to 0;
     * onAttributeRemoved passes -1 for "unset".
     */
    public static final String[] FONT_WEIGHT_NAMES = { "bold", "normal" };
    public static final int[] FONT_WEIGHT_VALUES = { 1, 0 };
    /**
     * "italic" and "oblique" both map to 1, so setFontItalic cannot tell them apart; "normal" maps
     * to 0.
     */
    public static final String[] FONT_STYLE_NAMES = { "normal", "italic", "oblique" };
    public static final int[] FONT_STYLE_VALUES = { 0, 1, 1 };
    /**
     * Maps the four decoration names, in order, to 0 through 3.
     */
    public static final String[] TEXT_DECORATION_NAMES = { "none", "line-through", "overline", "underline" };
    public static final int[] TEXT_DECORATION_VALUES = { 0, 1, 2, 3 };

    /**
     * attributeSet and onAttributeRemoved compare keys with ==, so these constants must be the
     * same String instances as the event names; Java literals are already interned, so intern()
     * returns that same shared instance.
     */
    private static final String DROP_SHADOW_OFFSET = "dropShadowOffset".intern();
    private static final String DROP_SHADOW_COLOR = "dropShadowColor".intern();
    private static final String POPUP_VISIBLE = "popupVisible".intern();

    /**
     * Null until configureChildBridge records the first child; every entry is a PanelBridge that
     * unload unloads along with this bridge.
     */
    private Vector _childBridges = null;
    /**
     * The layout the panel had before the first layout bridge was applied; setLayoutBridge
     * restores it when the bridge is removed.
     */
    private LayoutManager _originalLayout = null;

    /**
     * Cached NPopup class used by the tooltip and popup branches of attributeSet; it is filled
     * through loadClass on first use.
     */
    static Class npopupClass;

    /**
     * Assumes the session is a ClientSessionImpl; any other session type raises ClassCastException
     * here.
     */
    protected final ApplicationContext getApplicationContext() {
        return ((ClientSessionImpl) getSession()).getApplicationContext();
    }

    /**
     * The left-aligned flow layout set here is what _originalLayout captures if a layout bridge is
     * added later without the layout having changed in between.
     */
    protected void createUiComponent() {
        NPanel ui = new NPanel(getApplicationContext());
        ui.setLayout(new NFlowLayout(FlowLayout.LEFT));
        setUiComponent(ui);
    }

    /**
     * Registered on the current context popup by the POPUP branch of attributeSet; when that popup
     * hides and it refers to this panel, popupVisible is removed from the element so the document
     * matches the screen.
     */
    public void componentHidden(ComponentEvent e) {
        Object source = e.getSource();

        if ((source instanceof NPopup) && (((NPopup) source).getReference() == getUiComponent())) {
            writeBackRemoveAttribute(POPUP_VISIBLE);
        }
    }
    public void componentMoved(ComponentEvent e) {}
    public void componentResized(ComponentEvent e) {}
    /**
     * Counterpart of componentHidden: when this panel's popup appears, popupVisible is written
     * back as true.
     */
    public void componentShown(ComponentEvent e) {
        Object source = e.getSource();

        if ((source instanceof NPopup) && (((NPopup) source).getReference() == getUiComponent())) {
            writeBackAttribute(POPUP_VISIBLE, XalTokens.TRUE);
        }
    }

    /**
     * Only the first call has any effect; once a component is set, later calls are ignored even if
     * they pass a different panel.
     */
    public void setUiComponent(NPanel ui) {

	if(getUiComponent()== null){
	    super.setUiComponent(ui);
	    ui.addComponentStateListener(this);
	    ui.addMouseListener(this);
	    ui.addMouseMotionListener(this);
	    // The panel is removed and then added again after this bridge, so this bridge's key
	    // handler comes before the panel's own in the listener order.
	    ui.removeKeyListener(ui);
	    ui.addKeyListener(this);
	    ui.addKeyListener(ui);
	    ui.addDragDropListener(this);
	    ui.addContextMenuListener(this);
	    ui.addActiveListener(this);
	}
    }


    /**
     * Undoes each registration made in setUiComponent, plus the component listener on the context
     * popup, before the panel is cleaned up.
     */
    public void unload() {
	NPanel panel = (NPanel)getUiComponent();

        panel.removeComponentStateListener(this);
        panel.removeMouseListener(this);
        panel.removeMouseMotionListener(this);
        panel.removeKeyListener(this);
        panel.removeDragDropListener(this);
        panel.removeContextMenuListener(this);
        panel.removeActiveListener(this);

        if (panel.getContextPopup() != null)
            panel.getContextPopup().removeComponentListener(this);

        panel.cleanup();

	super.unload();

        // Child bridges are unloaded after this bridge's own unload; the cast holds because
        // configureChildBridge only ever adds PanelBridge instances.
        if (_childBridges != null) {
            for (int i=0; i<_childBridges.size(); i++) {
                PanelBridge bridge = (PanelBridge) _childBridges.elementAt(i);

                bridge.unload();
            }
        }

	((ClientSessionImpl) getSession()).getStylesheetSet().removeStylesheetListener(this);
    }
    

// Layout management

    protected void setLayoutBridge(LayoutBridge bridge, NPanel panel) {
        // A null panel means this bridge's own component. A null bridge restores _originalLayout;
        // otherwise the new bridge's layout manager is installed.
        if (panel == null)
            panel = (NPanel) getUiComponent();

	if (bridge == null)
	    panel.setLayout(_originalLayout);
	else
	{
	    // When bridge A is replaced by bridge B, the saved layout stays the one from before A, not
	    // A's manager.
	    if (getLayoutBridge() == null) // if a layout bridge has already been supplied then the _originalLayout field already contains the original
		_originalLayout = panel.getLayout();
	    panel.setLayout(bridge.getLayoutManager());
	}

	// Revalidation is only requested when there are children to lay out again.
	if (panel.getComponentCount() > 0)
	    panel.revalidate();

	// Must come after the getLayoutBridge() check above; recording the new bridge first would make
	// that check see it and skip saving the original layout.
	setLayoutBridge(bridge);
    }

    public void layoutBridgeAdded(StructureChangeEvent event, LayoutBridge bridge) {
        setLayoutBridge(bridge, null);
    }

    /**
     * Any removal restores the original layout, whichever bridge the event names.
     */
    public void layoutBridgeRemoved(StructureChangeEvent event, LayoutBridge bridge) {
        setLayoutBridge(null, null);
    }

    /**
     * Ignored while the UI content is being parsed and when the panel is not displayable.
     * Otherwise fires ON_ACTIVE_LOST with active=false, the id of the component that takes focus,
     * and, when an input event caused the change, the subcomponent of that component.
     */
    public void activeLost(NFocusEvent e) {

	if(getUiContentHandler().isParsing()){
  	    return;
	}

	if (!getUiComponent().isDisplayable())
	{
	    return;
	}

        ClientEvent xalEvent = new ClientEvent(getElement());
        Component opp = e.getOppositeComponent();

        String id = getId(opp);
        if (id != null)
            xalEvent.setParameter("oppositeId", id);

        EventObject rootCause = e.getRootCause();
        if (rootCause != null)
            xalEvent.setParameter("oppositeSubcomponent", getSubComponent(opp, rootCause.getSource()));

        xalEvent.setParameter("active", XalTokens.FALSE);

        fireEvent(XalTokens.ON_ACTIVE_LOST, xalEvent);
    }

    /**
     * Like activeLost, but with no displayable check and no subcomponent parameter; reports
     * active=true through ON_ACTIVE_GAINED.
     */
    public void activeGained(NFocusEvent e) {

	if(getUiContentHandler().isParsing()){
	    return;
	}

        ClientEvent xalEvent = new ClientEvent(getElement());
        Component opp = e.getOppositeComponent();
        String id = getId(opp);

        if (id != null)
            xalEvent.setParameter("oppositeId", id);

        xalEvent.setParameter("active",  XalTokens.TRUE);

        fireEvent(XalTokens.ON_ACTIVE_GAINED, xalEvent);
    }

    /**
     * Returns whether focus may leave; while parsing it always allows the change. The fired
     * ON_BEFORE_ACTIVE_LOST event carries the opposite id, the cause and every parameter of the
     * key or mouse event that triggered it.
     */
    public boolean beforeActiveFocusLost(NFocusEvent e) {

	if(getUiContentHandler().isParsing()){
	    return true;
	}

        ClientEvent xalEvent = new ClientEvent(getElement());
        Component opp = e.getOppositeComponent();
        // Parameters built from the key or mouse event. They are copied in last, so on a name
        // clash they are the values set most recently.
        ClientEvent eventParameters = null;

        // determine (and set) the opposite tag id
        String id = getId(opp);
        if (id != null)
            xalEvent.setParameter("oppositeId", id);

        // let's switch over the cause
        InputEvent rootCause = e.getRootCause();

        // For a key event the cause follows its id: pressed gives ON_KEY_DOWN, released ON_KEY_UP
        // and typed ON_KEY_PRESS.
        if (rootCause instanceof KeyEvent) {
            eventParameters = createClientEventFromKeyEvent((KeyEvent)rootCause);

            if (rootCause.getID() == KeyEvent.KEY_PRESSED) {
                xalEvent.setParameter("cause", XalTokens.ON_KEY_DOWN);
            } else if (rootCause.getID() == KeyEvent.KEY_RELEASED) {
                xalEvent.setParameter("cause", XalTokens.ON_KEY_UP);
            } else if (rootCause.getID() == KeyEvent.KEY_TYPED) {
                xalEvent.setParameter("cause", XalTokens.ON_KEY_PRESS);
            } 
	} else if (rootCause instanceof MouseEvent) {
            // Only MOUSE_PRESSED sets a cause; other mouse ids still contribute their parameters
            // but leave cause unset.
            eventParameters = createClientEventFromMouseEvent((MouseEvent)rootCause);

            if (rootCause.getID() == MouseEvent.MOUSE_PRESSED) 
		xalEvent.setParameter("cause", XalTokens.ON_MOUSE_DOWN);
	}

        // Without a root cause, for example when focus moves by a call in code rather than by
        // input, no subcomponent, directOppositeId or scrollAction is added.
        if (rootCause != null) {
            xalEvent.setParameter("oppositeSubcomponent", getSubComponent(opp, rootCause.getSource()));
                
            Object source = rootCause.getSource();

            if (source instanceof Component) {
                Component comp = (Component)source;
                // Unlike oppositeId, this is resolved from the exact component that received the
                // input, walking up its logical parents through getId.
                String compId = getId(comp);

                if (compId != null)
                    xalEvent.setParameter("directOppositeId", compId);

                // A button inside a scrollbar marks the cause as a scroll action.
                if ((comp instanceof NButton) && (comp.getParent() instanceof NScrollbar))
                    xalEvent.setParameter("scrollAction", "true");
            }
        }

        // copy all parameters taken from the key or mouse event
        if (eventParameters != null) {
            Enumeration namesEnum = eventParameters.getParameterNames();
            while (namesEnum.hasMoreElements()) {
                String key = (String) namesEnum.nextElement();
                xalEvent.setParameter(key, eventParameters.getParameter(key));
            }
        }

        // A handler can veto the focus change only by returning Boolean.FALSE; null or any other
        // value lets focus leave.
        Object retObj = fireEvent(XalTokens.ON_BEFORE_ACTIVE_LOST, xalEvent);

        if ((retObj instanceof Boolean && !((Boolean) retObj).booleanValue())) {
            // Consuming the triggering input event stops it from having further effect, in
            // addition to returning false.
            if (rootCause != null)
		rootCause.consume();
            return false;
        }
	
	return true;
    }

    
    /**
      doing nothing. 
    */
    public void activeFocusLost(NFocusEvent e) {
    }

    /**
     * Empty, like activeFocusLost; focus changes are reported through activeLost, activeGained and
     * beforeActiveFocusLost instead.
     */
    public void activeFocusGained(NFocusEvent e) {
    }

    /**
     * <code>getId</code> returns the id of the UI document element that belongs to the
     * given component, walking up its logical parents until one is found.
     */
    private String getId(Component comp) {
	// Recursion ends at a null component. The first handler whose element belongs to the UI
	// document decides the result, even if that element has no id attribute; handlers for elements
	// of other documents are passed over.
	if (comp == null)
            return null;
	
        AbstractTagImpl opposite = getUiContentHandler().getHandlerForPeer(comp);

        if (opposite != null) {
            Element element = opposite.getElement();

            if (element.getOwnerDocument() == getSession().getDocumentRegistry().getUiDocument()
                    )
            {
                return element.getAttribute(XalTokens.ID);
            }
        }

	Component logicalParent = NPanel.getLogicalParent(comp);

        return getId(logicalParent);
    }

    /**
     * Returns "" unless the opposite component is an NPanel, which then names the subcomponent of
     * source.
     */
    private String getSubComponent(Component opposite, Object source) {
        String subComponent = "";

        if ((opposite != null) && (opposite instanceof NPanel))
            subComponent = ((NPanel) opposite).getSubComponent(source);

        return subComponent;
    }

    protected void writeBackText(String text) {
	// The DOM lock is held for the whole edit. This bridge stops listening for structure changes
	// during the write, so it is not notified of the change it makes itself.
	synchronized (getUiDocument().getDomSynchronizationObject())
	{
	    Element element = getElement();
	    element.removeStructureChangeListener(this);

	    // With null text only the first String child is removed: children [element, "abc", "def"]
	    // become [element, "def"].
	    if (text == null)
	    {
		for (int i=0; i<element.getChildCount(); i++)
		{
		    if (element.getChildAt(i) instanceof String)
		    {
			element.removeChildAt(i);
			break;
		    }
		}
	    }
	    else
	    {
        	element.setFirstTextChild(text);
	    } 
	    element.addStructureChangeListener(this);
	}
    }

    /**
     * Hook used by the BACKGROUND branch of attributeSet; by default the value is converted to a
     * background colour with the session.
     */
    protected Object loadPattern(String newValue) throws AttributeConversionException {
        return XalAttributeConverter.toBackgroundColor(newValue, (ClientSessionImpl) getSession());
    }

    /**
     * Keys are matched by reference against interned constants, and any key not handled here goes
     * to super.attributeSet. For x, y, width, height and font size, an "em" suffix gives unit 1,
     * "ex" unit 2 and "%" unit 3. For example, x="1.5em" strips two characters to "1.5" and calls
     * setRelativeX(1.5f, 1).
     */
    public void attributeSet(AttributeChangeEvent event) throws AttributeConversionException {
	String key = event.getName();
        String newValue = event.getNewValue();
        NPanel panel = (NPanel) getUiComponent();

        if (key == XalTokens.X) {
            if (newValue.endsWith("em")) {
                panel.setRelativeX(AttributeConverter.toFloat(newValue.substring(0, newValue.length()-2)), 1);
            } else if (newValue.endsWith("ex")) {
                panel.setRelativeX(AttributeConverter.toFloat(newValue.substring(0, newValue.length()-2)), 2);
            } else if (newValue.endsWith("%")) {
                panel.setRelativeX(XalAttributeConverter.toPercentageMeasure(newValue), 3);
            } else {
                // An absolute x drops any relative x and keeps the panel's current y.
                panel.clearRelativeX();
                panel.setLocation(XalAttributeConverter.toMeasure(newValue), getUiComponent().getBounds().y);
            }
        } else if (key == XalTokens.Y) {
            if (newValue.endsWith("em")) {
                panel.setRelativeY(AttributeConverter.toFloat(newValue.substring(0, newValue.length()-2)), 1);
            } else if (newValue.endsWith("ex")) {
                panel.setRelativeY(AttributeConverter.toFloat(newValue.substring(0, newValue.length()-2)), 2);
            } else if (newValue.endsWith("%")) {
                panel.setRelativeY(XalAttributeConverter.toPercentageMeasure(newValue), 3);
            } else {
                // An absolute y drops any relative y and keeps the panel's current x.
                panel.clearRelativeY();
                panel.setLocation(getUiComponent().getBounds().x, XalAttributeConverter.toMeasure(newValue));
            }

        } else if (key == XalTokens.WIDTH) {
            if (newValue.endsWith("em")) {
                panel.setRelativePreferredWidth(AttributeConverter.toFloat(newValue.substring(0, newValue.length()-2)), 1);
            } else if (newValue.endsWith("ex")) {
                panel.setRelativePreferredWidth(AttributeConverter.toFloat(newValue.substring(0, newValue.length()-2)), 2);
            } else if (newValue.endsWith("%")) {
                panel.setRelativePreferredWidth(XalAttributeConverter.toPercentageMeasure(newValue), 3);
            } else {
                panel.setPreferredWidth(XalAttributeConverter.toMeasure(newValue));
            }
        } else if (key == XalTokens.HEIGHT) {
            if (newValue.endsWith("em")) {
                panel.setRelativePreferredHeight(AttributeConverter.toFloat(newValue.substring(0, newValue.length()-2)), 1);
            } else if (newValue.endsWith("ex")) {
                panel.setRelativePreferredHeight(AttributeConverter.toFloat(newValue.substring(0, newValue.length()-2)), 2);
            } else if (newValue.endsWith("%")) {
                panel.setRelativePreferredHeight(XalAttributeConverter.toPercentageMeasure(newValue), 3);
            } else {
                panel.setPreferredHeight(XalAttributeConverter.toMeasure(newValue));
            }
        } else if (key == XalTokens.BORDER_WIDTH) {
            panel.getBorder().setWidths(XalAttributeConverter.toBoundingMeasures(newValue));

        } else if (key == XalTokens.BORDER_STYLE) {
            panel.getBorder().setStyles(XalAttributeConverter.toBoundingValues(newValue, NBorder.VALID_STYLES));
        } else if (key == XalTokens.BORDER_COLOR) {
            panel.getBorder().setColors(XalAttributeConverter.getBorderColors(newValue));
        } else if (key == XalTokens.BORDER_CORNER) {
            panel.getBorder().setCorners(XalAttributeConverter.toBoundingMeasures(newValue));
        } else if (key == XalTokens.ALLOW_DISABLED_CAPTION) {
            panel.getBorder().setAllowDisabledCaption(AttributeConverter.toBoolean(newValue));
        } else if (key == XalTokens.CAPTION) { 
            panel.getBorder().setCaption(newValue);
        } else if (key == XalTokens.CAPTION_COLOR) {
            panel.getBorder().setCaptionColor(XalAttributeConverter.toColor(newValue));
        } else if (key == XalTokens.CAPTION_FONT_FAMILY) {
            panel.getBorder().setCaptionFontFamily(newValue);
        } else if (key == XalTokens.CAPTION_FONT_WEIGHT) {
            panel.getBorder().setCaptionFontWeight(AttributeConverter.toIntFromEnum(newValue, FONT_WEIGHT_NAMES, FONT_WEIGHT_VALUES));
        } else if (key == XalTokens.CAPTION_TEXT_DECORATION) {
            panel.getBorder().setCaptionTextDecoration(AttributeConverter.toIntFromEnum(newValue, TEXT_DECORATION_NAMES, TEXT_DECORATION_VALUES));
        } else if (key == XalTokens.CAPTION_FONT_STYLE) {
            panel.getBorder().setCaptionFontItalic(AttributeConverter.toIntFromEnum(newValue, FONT_STYLE_NAMES, FONT_STYLE_VALUES));
        } else if (key == XalTokens.CAPTION_FONT_SIZE) {
	    // relative font sizes are ignored for captions
	    if (!newValue.endsWith("em") && !newValue.endsWith("ex") && !newValue.endsWith("%"))
		panel.getBorder().setCaptionFontSize(XalAttributeConverter.toFontMeasure(newValue));
        } else if (key == XalTokens.TITLE_POSITION) {
            panel.getBorder().setCaptionPosition((short) AttributeConverter.toIntFromEnum(newValue, TITLE_POSITION_NAMES, TITLE_POSITION_VALUES));
        } else if (key == XalTokens.TITLE_ALIGNMENT) {
            panel.getBorder().setCaptionJustification((short) AttributeConverter.toIntFromEnum(newValue, ALIGNMENT_NAMES, ALIGNMENT_VALUES));
        } else if (key == XalTokens.TAB_ORDER) {
	    // "none" takes the panel out of the tab order; any other value must parse as an integer.
	    if(XalTokens.NONE.equals(newValue)){
		panel.setTabOrder(NPanel.TAB_ORDER_NO_TAB);
	    }else{
		panel.setTabOrder(AttributeConverter.toInteger(newValue));
	    }

        } else if (key == XalTokens.BACKGROUND) {
            // Goes through loadPattern so that subclasses can interpret background values their
            // own way.
            panel.setBackgroundPattern(loadPattern(newValue));
		    
        } else if (key == XalTokens.MARGIN) {
            panel.getBorder().setMargins(XalAttributeConverter.toBoundingMeasures(newValue));
        } else if (key == XalTokens.FONT_NAME) {
	    panel.setFontName(newValue);
	} else if (key == XalTokens.FONT_SIZE) {
            if (newValue.endsWith("em")) {
                panel.setRelativeFontSize(AttributeConverter.toFloat(newValue.substring(0, newValue.length()-2)), 1);
            } else if (newValue.endsWith("ex")) {
                panel.setRelativeFontSize(AttributeConverter.toFloat(newValue.substring(0, newValue.length()-2)), 2);
            } else if (newValue.endsWith("%")) {
                panel.setRelativeFontSize(XalAttributeConverter.toPercentageMeasure(newValue), 3);
            } else {
                panel.setFontSize(XalAttributeConverter.toFontMeasure(newValue));
            }
	} else if (key == XalTokens.FONT_ANTI_ALIAS) {
           // The value is turned into a three-state setting, with TRUE and FALSE as its two
           // explicit states.
           panel.setFontAntiAlias(XalAttributeConverter.toTriState(newValue, XalTokens.TRUE, XalTokens.FALSE));
        } else if (key == XalTokens.FONT_WEIGHT) {
	    panel.setFontWeight(AttributeConverter.toIntFromEnum(newValue, FONT_WEIGHT_NAMES, FONT_WEIGHT_VALUES));
	} else if (key == XalTokens.FONT_STYLE) {
	    panel.setFontItalic(AttributeConverter.toIntFromEnum(newValue, FONT_STYLE_NAMES, FONT_STYLE_VALUES));
	} else if (key == XalTokens.TEXT_DECORATION) {
	    panel.setTextDecoration(AttributeConverter.toIntFromEnum(newValue, TEXT_DECORATION_NAMES, TEXT_DECORATION_VALUES));
        } else if (key == XalTokens.IGNORE_EVENTS) {
            panel.setIgnoreEvents(AttributeConverter.toBoolean(newValue));
        } else if (key == XalTokens.BACKGROUND_IMAGE) {
            panel.setBackgroundImage(backingImage(newValue));
        } else if (key == XalTokens.FOREGROUND_DISABLED) {
            panel.setForegroundDisabled(XalAttributeConverter.toColor(newValue));

        } else if (key == XalTokens.DRAGGABLE) {
	    panel.setDraggable(AttributeConverter.toBoolean(newValue));

        } else if (key == XalTokens.DROPPABLE) {
	    panel.setDroppable(AttributeConverter.toBoolean(newValue));

        } else if (key == XalTokens.EXTERNALLY_DROPPABLE) {
	    panel.setExternallyDroppable(AttributeConverter.toBoolean(newValue));
            
        } else if (key == XalTokens.TOOLTIP) {
	    // A value starting with '#' refers to a popup; anything else is
	    // plain tooltip text.

	    if (newValue.startsWith("#")) {
		// NPopup is loaded once through loadClass and cached in npopupClass for later tooltip and
		// popup values.
		panel.setTooltipPopup(
		    (NPopup) AttributeConverter.
		        toComponent(newValue, getSession(), 
			    npopupClass != null ? npopupClass :  (npopupClass = loadClass("com.obnonor.client.component.NPopup")), "popup")
		     );
	    } else
		panel.setTooltipText(newValue);
	    
        } else if (key == XalTokens.POPUP) {
	    NPopup contextMenu = (NPopup) AttributeConverter.
	        toComponent(newValue, getSession(),
		    npopupClass != null ? npopupClass :  (npopupClass = loadClass("com.obnonor.client.component.NPopup")), "popup"); 
		    
	    // The component listener moves from the old popup to the new one, so componentShown and
	    // componentHidden only follow the current popup.
	    if (panel.getContextPopup() != null)
		panel.getContextPopup().removeComponentListener(this);

	    panel.setContextPopup(contextMenu);
	    contextMenu.addComponentListener(this);

	// Focusing stuff
        } else if (key == XalTokens.FOCUSED && AttributeConverter.toBoolean(newValue)) {
            panel.requestFocus();

	} else if (key == XalTokens.FOCUSABLE) {
	    panel.setFocusable(AttributeConverter.toBoolean(newValue));
	} else if (key == XalTokens.PROTECTED) {
	    panel.setProtected(AttributeConverter.toBoolean(newValue));
	} else if (key == XalTokens.READONLY) {
	    panel.setReadOnly(AttributeConverter.toBoolean(newValue));
	} else  if (key == POPUP_VISIBLE) {
	    // Shows or hides the popup; componentShown and componentHidden then write popupVisible
	    // back to match.
	    panel.showPopup(AttributeConverter.toBoolean(newValue));

	} else if (key == XalTokens.INPUT_LOCALE) {
	    panel.setInputLocale(newValue);
	} else if (key == XalTokens.INPUT_CHARSETS) {
	    panel.setInputCharsets(newValue);

	} else if (key == XalTokens.ACCESSIBLE_NAME) {
	    panel.setAccessibleName(newValue);
	} else if (key == XalTokens.ACCESSIBLE_DESCRIPTION) {
	    panel.setAccessibleDescription(newValue);

        } else if (key == "allowsVisualEditing") {
            panel.setAllowsVisualEditing(XalAttributeConverter.toTriState(newValue, XalTokens.TRUE, XalTokens.FALSE));

	} else if (key == DROP_SHADOW_OFFSET) {
            // Negative offsets are rejected: "-3" raises AttributeConversionException, while "4"
            // sets a shadow offset of 4.
            int n = XalAttributeConverter.toMeasure(newValue);

            if (n < 0)
                throw new AttributeConversionException(newValue, "unsigned int", null);

	    panel.getBorder().setShadowOffset(n);

	} else if (key == DROP_SHADOW_COLOR) {
	    panel.getBorder().setShadowColor(XalAttributeConverter.toColor(newValue));

        } else if (key == BORDER_POSITION) {
            // Only relevant when the parent element is handled by a BorderPaneBridge that has a
            // non-null constraint for this child; otherwise nothing happens.
            Element parentElement = getElement().getParent();
            if (parentElement != null) {
                AbstractTagImpl peerBridge = getUiContentHandler().getHandlerForElement(parentElement);                
                if (peerBridge != null && peerBridge instanceof BorderPaneBridge) {
                    Object constraint = ((BorderPaneBridge) peerBridge).getConstraintForChild(this);
                    if (constraint != null)
                        panel.revalidateBorderPane(constraint);
                }
            }
        } else if (key == COLUMN_SPAN || key == ROW_SPAN || key == VALIGN || key == HALIGN || key == V_GRAB_SPACE || key == H_GRAB_SPACE) {
            // Any of these six grid keys lays the grid out again with this child's constraint, but
            // only when the parent is handled by a GridPaneBridge.
            Element parentElement = getElement().getParent();
            if (parentElement != null) {
                AbstractTagImpl peerBridge = getUiContentHandler().getHandlerForElement(parentElement);                
                if (peerBridge != null && peerBridge instanceof GridPaneBridge) 
                    panel.revalidateGridLayout(((GridPaneBridge) peerBridge).getConstraintForChild(this));
            }


	} else 
	    super.attributeSet(event);
        
    }    

    /**
     * Stops two siblings from sharing a border position: if another child of the same parent
     * already has this value, an IllegalArgumentException naming the key and value is thrown;
     * other keys go to the superclass.
     */
    public void beforeAttributeSet(AttributeChangeEvent event) {
        String key = event.getName();
        if (key == BORDER_POSITION && childElementOfParentHasValue(event))
            throw new IllegalArgumentException(key + " " + event.getNewValue() + " is already set.");
        else 
            super.beforeAttributeSet(event);
    }

    /**
     * Resets the property that a removed attribute had set: numbers go to -1, object values to
     * null and border parts to the NBorder defaults. Keys not listed, such as x and y, go to
     * super.onAttributeRemoved.
     */
    public void onAttributeRemoved(AttributeChangeEvent event) {
        String name = event.getName();
	NPanel panel = (NPanel) getUiComponent();

        if (name == XalTokens.WIDTH) {
            panel.setPreferredWidth(-1);
        } else if (name == XalTokens.HEIGHT) {
            panel.setPreferredHeight(-1);
        } else if (name == XalTokens.BORDER_WIDTH) {
            panel.getBorder().setWidths(NBorder.DEFAULT_WIDTHS);
        } else if (name == XalTokens.BORDER_STYLE) {
            panel.getBorder().setStyles(NBorder.DEFAULT_STYLES);
        } else if (name == XalTokens.BORDER_COLOR) {
            panel.getBorder().setColors(NBorder.DEFAULT_COLORS);
        } else if (name == XalTokens.BORDER_CORNER) {
            panel.getBorder().setCorners(NBorder.DEFAULT_CORNERS);

        } else if (name == XalTokens.BACKGROUND) {
            panel.setBackgroundPattern(null);
        } else if (name == XalTokens.FOREGROUND_DISABLED) {
            panel.setForegroundDisabled(null);
	    
        } else if (name == XalTokens.MARGIN) {
            panel.getBorder().setMargins(NBorder.DEFAULT_MARGINS);
        } else if (name == XalTokens.FONT_NAME) {
	    panel.setFontName(null);
	} else if (name == XalTokens.FONT_SIZE) {
	    panel.setFontSize(-1);
	} else if (name == XalTokens.FONT_WEIGHT) {
	    panel.setFontWeight(-1);
	} else if (name == XalTokens.FONT_STYLE) {
	    panel.setFontItalic(-1);
	} else if (name == XalTokens.TEXT_DECORATION) {
	    panel.setTextDecoration(-1);
        } else if (name == XalTokens.BACKGROUND_IMAGE) {
            panel.setBackgroundImage(null);

	} else if (name == XalTokens.TOOLTIP) {
	    // A tooltip can be either text or a popup, so both are cleared.
	    panel.setTooltipText(null);
	    panel.setTooltipPopup(null);
	    
        } else if (name == XalTokens.POPUP) {
	    if (panel.getContextPopup() != null)
		panel.getContextPopup().removeComponentListener(this);

	    panel.setContextPopup(null);

	} else if (name == XalTokens.CAPTION) {
	    panel.getBorder().setCaption(null);
	} else if (name == XalTokens.CAPTION_COLOR) {
	    panel.getBorder().setCaptionColor(null);
	} else if (name == XalTokens.CAPTION_FONT_WEIGHT) {
	    panel.getBorder().setCaptionFontWeight(-1);
	} else if (name == XalTokens.CAPTION_FONT_STYLE) {
	    panel.getBorder().setCaptionFontItalic(-1);
	} else if (name == XalTokens.CAPTION_FONT_SIZE) {
	    panel.getBorder().setCaptionFontSize(-1);
	} else if (name == XalTokens.CAPTION_TEXT_DECORATION) {
	    panel.getBorder().setCaptionTextDecoration(-1);
	} else if (name == XalTokens.INPUT_LOCALE) {
	    panel.setInputLocale(null);
	} else if (name == XalTokens.INPUT_CHARSETS) {
	    panel.setInputCharsets(null);
	} else if (name == DROP_SHADOW_OFFSET) {
	    panel.getBorder().setShadowOffset(0);
	} else if (name == DROP_SHADOW_COLOR) {
	    panel.getBorder().setShadowColor(NBorder.DEFAULT_DROP_SHADOW_COLOR);

	} else if (name == CLASSNAME) {
	    refreshStyles();
	} else if (name == XalTokens.TAB_ORDER) {
	    panel.setTabOrder(-1);
        } else if (name == XalTokens.READONLY) {
	    panel.setReadOnly(false);

	} else 
	   super.onAttributeRemoved(event);

    }

    /**
     * Delegates with no subcomponent reference.
     */
    public void onContextMenu(NPanel source, NPopup contextMenu) {
        onContextMenu(source, contextMenu, null);
    }

    public void onContextMenu(Object reference, NPopup contextMenu, Object[] subComponentRef) {

        // The event carries the id attribute of the element that handles the popup, when there is
        // one, and is fired as ON_CONTEXT_MENU.
        ClientEvent event = new ClientEvent(getElement());

        if (contextMenu != null)
            event.setParameter("popupId", getUiContentHandler().getHandlerForPeer(contextMenu).getElement().getAttribute("id"));

        fireEvent(ON_CONTEXT_MENU, event);
    }


    // ************* Style Changes *******
    public void stateChanged(NPanel p, int styleFlags) {
	
	// For a panel outside the active modal dialog or under a glass pane, the mouse-over and
	// mouse-down bits are cleared in both _styleFlags and the panel's style state before the
	// styles are refreshed. For example, flags MOUSEOVER|MOUSEDOWN|F become F.
	_styleFlags = styleFlags;
	if (p.isOutsideModalDialog() || p.isUnderGlassPane()) 
	{
	    if ((styleFlags & Style.STYLE_MOUSEOVER) > 0)
		styleFlags &= ~Style.STYLE_MOUSEOVER;
	    if ((styleFlags & Style.STYLE_MOUSEDOWN) > 0)
		styleFlags &= ~Style.STYLE_MOUSEDOWN;
	    _styleFlags = styleFlags;
	    p.setStyleState(styleFlags);
	}
	refreshStyles();
     }

    /**
     * Applies a value as if the attribute had changed, by passing a newly built
     * AttributeChangeEvent to onAttributeSet.
     */
    void setAttribute(Element element, String name, String value) {
	onAttributeSet(new AttributeChangeEvent(element, name, value));
    }


    /**
     * The child gets a new element in this element's namespace and is recorded so that unload also
     * unloads it.
     */
    protected void configureChildBridge(PanelBridge child, NPanel panel, String localTagName, String id) {
	child.configureWithExistingComponent(getSession(), panel, localTagName, id, getElement().getNamespaceUri());
        
        if (_childBridges == null)
            _childBridges = new Vector();

	_childBridges.addElement(child);
	
    }

    /**
     * Builds a new element for a panel that already exists. The given id is stored as the
     * class-name attribute, not as ID, under the DOM lock. The element is set before the component
     * and the attribute listener are attached, and init runs last.
     */
    public void configureWithExistingComponent(ClientSession session, NPanel ui, String localTagName, String id, String namespaceUri) {
	setSession(session);

	Element element = getUiDocument().createElement(localTagName, namespaceUri);
	if (id != null)
	{
	    synchronized (getUiDocument().getDomSynchronizationObject())
	    {
		element.setAttribute(XalTokens.CLASSNAME, id);
	    }
	}
	
	setElement(element);
	
	setUiComponent(ui);
	element.addAttributeChangeListener(this);

	init();
    }

    /**
     * Puts the new name first: (null, "a") gives "a" and ("b,c", "a") gives "a,b,c".
     */
    public static String prependClassName(String className, String newClassName) {

	return (className==null || className.equals("")) ? 
	    newClassName : newClassName + "," + className ;
    }

    /**
     * Removes the first substring occurrence together with the comma before it: ("a,b,c", "b")
     * gives "a,c", ("a,b", "b") gives "a", and null gives "".
     */
    public static String removeClassName(String className, String removeClassName) {

	if (className == null) return "";

	int indx = className.indexOf(removeClassName);
	return ( indx==-1 ? className :
		 (indx==0 ? className.substring(removeClassName.length()) :
		        className.substring(0,indx-1)+ className.substring(indx+removeClassName.length()) )
		     );
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so loadClass can be
     * used inside expressions without a try block.
     */
    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException cnfx) {
	    throw new NoClassDefFoundError(cnfx.getMessage());
	}
    }

    /** True when another child of this element's parent has the attribute at the new value. */
    private boolean childElementOfParentHasValue(AttributeChangeEvent event) {
        // An element without a parent has no siblings to clash with.
        Element parent = getElement().getParent();
        if (parent == null)
            return false;
        for (int i = 0; i < parent.getChildCount(); i++) {
            Object child = parent.getChildAt(i);
            // Text children and this element itself are skipped; a match needs the sibling's
            // attribute of the same name to equal the new value.
            if (child instanceof Element && child != getElement()
                    && event.getNewValue().equals(((Element) child).getAttribute(event.getName())))
                return true;
        }
        return false;
    }

    /** Puts the peer into the event as an attribute and the id of its element as a parameter. */
    protected void addEventInfo(ClientEvent event, Object peer, String attributeName, String idName) {
        // A null peer adds nothing; a peer with no handler is added as an attribute but gets no id
        // parameter.
        if (peer == null)
            return;
        event.setAttribute(attributeName, peer);
        AbstractTagImpl handler = getUiContentHandler().getHandlerForPeer(peer);
        if (handler != null)
            event.setParameter(idName, handler.getElement().getAttribute(XalTokens.ID));
    }
}
