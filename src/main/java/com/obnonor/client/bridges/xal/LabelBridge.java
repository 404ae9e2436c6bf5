/*
 * Connects an XML element to an NRichLabel component so that element attributes drive how the
 * label looks and behaves, and label activity is reported back as client events. Attribute sets
 * and removals go through setComponentAttribute, which converts each value and applies it to the
 * label; names it does not handle fall through to the parent bridge. For textView and textArea
 * elements the text is held in child text nodes, so structure-change callbacks normalize the
 * element, turn CRLF into LF, write the text back and push it to the label. Property changes
 * coming from the component are copied onto the element while this bridge's attribute listener is
 * detached.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.xImage;
import java.awt.Image;
import com.obnonor.client.ClientEvent;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NTextField;
import com.obnonor.client.component.NTextListener;
import com.obnonor.client.component.scrollpane.NScrollPane;
import com.obnonor.client.displayservice.image.ImageEntry;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.net.MalformedURLException;

public class LabelBridge extends PanelBridge implements NTextListener {
    public static final String TEXTVIEW = "textView";
    public static final String TEXTAREA = "textArea";
    public static final String PASSWORDFIELD = "passwordField";

    /**
     * Position i here is both the label's text event index and the listener slot registered in
     * setComponentAttribute, so onTextEvent maps event 2 to ON_TEXT_CHANGE. The names are interned
     * because attribute names are matched with == rather than equals.
     */
    public static final String[] EVENTNAMES = {XalTokens.ON_COMMAND.intern(),
                                               XalTokens.ON_EDIT.intern(),
                                               XalTokens.ON_TEXT_CHANGE.intern(),
                                               XalTokens.ON_SELECTION_CHANGE.intern()};
    /**
     * Shared by the horizontal and vertical name tables: toIntFromEnum maps the name at position i
     * to the value at position i, so "center" gives 1 in both.
     */
    static final int[] BEG_MID_END_VALUES = { 0, 1, 2 };
    static final String[] HORIZONTAL_NAMES = { "left", "center", "right" };
    static final String[] VERTICAL_NAMES = { "top", "center", "bottom" };
    static final String[] TEXT_SELECTION_POLICY_NAMES = { "always", "focused", "contextPopup" };
    static final int[] TEXT_SELECTION_POLICY_VALUES = { 1, 2, 3 };
    static final String[] FOCUS_SELECTION_POLICY_NAMES = { "start", "end", "all", "last" };
    static final int[] FOCUS_SELECTION_POLICY_VALUES = { 1, 2, 3, 4 };
    static final String[] AUTO_WRAP_TYPE_NAMES = { "word", "character" };
    static final int[] AUTO_WRAP_TYPE_VALUES = { 0, 1 };
    public static final String[] TEXT_ENTRY_MODE_NAMES = { "insert", "overtype" };
    public static final int[] TEXT_ENTRY_MODE_VALUES = { 1, 2 };
    static final String[] OVERTYPE_TEXT_CURSOR_NAMES = { "normal", "block", "underline" };
    static final String[] INPUT_CASE_NAMES = { "", "upper", "lower"};
    static final int[] INPUT_CASE_VALUES = { 0, 1, 2 };
    static final int[] OVERTYPE_TEXT_CURSOR_VALUES = { 1, 2, 3 };
    /**
     * Interned because setComponentAttribute compares the attribute name to it by identity.
     */
    public static final String MENU_ACTION = "menuAction".intern();
    static final String[] MENU_ACTION_NAMES = { "paste", "cut", "copy", "undo", "redo", "delete"};
    static final int[] MENU_ACTION_VALUES = { 1, 2, 3, 4, 5, 6 };

    /**
     * Set in parseInitialAttributes for textView and textArea elements; while true, a text
     * attribute is ignored and the text comes from the element's child text nodes.
     */
    protected boolean _textIsNode;
    /**
     * Nesting counter for onTextAddedOrRemoved: any call that finds it above 1 after incrementing
     * returns at once, so only the outermost call normalizes and writes text back.
     */
    int _normalizing;

    /**
     * postInit runs after the parent init and only when a label component is present.
     */
    public void init() {
        super.init();
        NRichLabel label = getLabelComponent();
        if (label != null)
        {
            label.postInit();
        }
    }
    
    /**
     * The bridge listens on the internal event index from the moment the component is created,
     * before it is handed to setUiComponent.
     */
    protected void createUiComponent() {
        NRichLabel rslt = new NRichLabel(getApplicationContext());
        rslt.addNTextListener(this, NRichLabel.EVENTINDEX_INTERNAL);
        setUiComponent(rslt);
    }

    /**
     * Detaches the internal listener registered in createUiComponent before the parent unload
     * runs.
     */
    public void unload() {
        getLabelComponent().removeNTextListener(this, NRichLabel.EVENTINDEX_INTERNAL);
        super.unload();
    }

    public NRichLabel getLabelComponent() {
        return (NRichLabel)getUiComponent();
    }

    protected NPanel getTextComponent() {
        return getLabelComponent();
    }    
    
    /**
     * Fires ON_COMMAND with the command string passed as the handler and a client event built on
     * this element.
     */
    public void onCommand(String command) {
        ClientEvent e = new ClientEvent(getElement());
        fireEvent(XalTokens.ON_COMMAND, command, getElement(), e);
    }

    /**
     * Only indexes 0 to 3 have names in EVENTNAMES; anything higher returns early. An event is
     * fired only when the element carries an attribute of that event name, whose value is used as
     * the handler, and the label's current text goes along as the TEXT parameter.
     */
    public void onTextEvent(NRichLabel source, int event) {
        if (event >= 4) return;

        String eventName = EVENTNAMES[event];
        Element element = getElement();

        String listener = element.getAttribute( eventName );

        if (listener != null) {
            ClientEvent clientEvent = new ClientEvent(element);
            String text = source.getText();
            clientEvent.setParameter(XalTokens.TEXT, text);

            fireEvent( eventName, listener, element, clientEvent );
        }

    }

    /**
     * Handles any change to the element's text children; only text-node elements are processed.
     */
    private void onTextAddedOrRemoved() {
        // Incrementing before the check means a nested call sees 2 and backs out, undoing only its
        // own increment.
        _normalizing++;
        if (_normalizing > 1 || !_textIsNode) {
            _normalizing--;
            return;
        }

        Element element = getElement();

        try {
            // A failure in normalize is printed rather than thrown, and the text is still read
            // afterwards.
            element.normalize();
        } catch (Throwable _x) {
            _x.printStackTrace();
        }
        String text = element.getFirstTextChild();
        if (text != null) {
            String cr = "\r\n";
            StringBuffer fixed = new StringBuffer();
            // Replaces each CRLF pair with a single newline, e.g. "a\r\nb\r\nc" becomes "a\nb\nc";
            // a lone carriage return is kept.
            int i = text.indexOf(cr);
            while (i != -1) {
                fixed.append( text.substring(0,i) );
                fixed.append('\n');
                text = text.substring(i+cr.length());
                i = text.indexOf(cr);
            }
            fixed.append(text);
            text = fixed.toString();

            writeBackText(text);
        }
        // Runs even when the element has no text child, in which case null is handed to the label.
        getLabelComponent().setTextAttribute(text);
        _normalizing--;
    }

    public void textNodeAdded(StructureChangeEvent sce) { onTextAddedOrRemoved(); }
    public void textNodeRemoved(StructureChangeEvent sce) { onTextAddedOrRemoved(); }

    /**
     * Utility method to enable common code between derivative
     * tags that use NRichLabel as a labelComponent
     */
    protected boolean setComponentAttribute( NRichLabel label,String prop,String val )
        throws AttributeConversionException {
        // Returns true when the attribute was applied here and false when the caller should pass
        // it to the parent bridge. Names are compared by identity, so they must be the interned
        // token instances.
        if (prop == XalTokens.TEXT) {
            // We don't add a text attribute, we add stuff under us that we
            // will eventually fetch
            if (_textIsNode) return false;
            label.setTextAttribute(val);
        }
        else if (prop == XalTokens.IMAGE) {
            // State 0 is the normal image and state 1 the disabled one, as used by setImage and
            // resetImages.
            setImage( val, 0 );
        }
        else if (prop == XalTokens.IMAGE_DISABLED) {
            setImage( val, 1 );
        }
        else if (prop == XalTokens.IMAGE_HINT) {
            if (val == null) {
                label.setHintImage(null);
            } else {
                label.setHintImage(fetchImage(val));
            }
        }
        else if (prop == XalTokens.IMG_WIDTH) {
            if (val != null) {
                // A unit suffix selects a relative measure code: em is 1, ex is 2 and percent is
                // 3. For example "1.5em" passes 1.5 with code 1, and a value with no suffix is
                // treated as an absolute measure.
                if (val.endsWith("em"))
                    label.setRelativeImageWidth(AttributeConverter.toFloat(val.substring(0,val.length() - 2)), 1 );
                else if (val.endsWith("ex"))
                    label.setRelativeImageWidth(AttributeConverter.toFloat(val.substring(0,val.length() - 2)), 2 );
                else if (val.endsWith("%"))
                    label.setRelativeImageWidth(XalAttributeConverter.toPercentageMeasure(val), 3 );
                else
                    label.setImageWidth(XalAttributeConverter.toMeasure(val));
            }
            else {
                // Removing the width clears every size setting and reloads the images, then
                // restores the saved height, relative first and otherwise absolute if positive, so
                // only the width goes back to its natural size.
                int height = label.getImageSize().height;
                int relMeasure = label.getRelativeImageHeightMeasure();
                float relSize = label.getRelativeImageHeight();
                label.setImageSize(-1,-1);
                label.clearRelativeImageWidth();
                label.clearRelativeImageHeight();
                resetImages();
                if (relMeasure != -1)
                    label.setRelativeImageHeight(relSize,relMeasure);
                else if (height > 0)
                    label.setImageSize( -1,height );
            }
        }
        else if (prop == XalTokens.IMG_HEIGHT) {
            if (val != null) {
                if (val.endsWith("em"))
                    label.setRelativeImageHeight(AttributeConverter.toFloat(val.substring(0,val.length() - 2)), 1 );
                else if (val.endsWith("ex"))
                    label.setRelativeImageHeight(AttributeConverter.toFloat(val.substring(0,val.length() - 2)), 2 );
                else if (val.endsWith("%"))
                    label.setRelativeImageHeight(XalAttributeConverter.toPercentageMeasure(val), 3 );
                else
                    label.setImageHeight(XalAttributeConverter.toMeasure(val));
            }
            else {
                // Mirror of the width case: the saved width is restored after all sizes are
                // cleared.
                int width = label.getImageSize().width;
                int relMeasure = label.getRelativeImageWidthMeasure();
                float relSize = label.getRelativeImageWidth();
                label.setImageSize(-1,-1);
                label.clearRelativeImageWidth();
                label.clearRelativeImageHeight();
                resetImages();
                if (relMeasure != -1)
                    label.setRelativeImageWidth(relSize,relMeasure);
                else if (width > 0)
                    label.setImageSize( width,-1 );
            }
        }
        else if (prop == XalTokens.TEXT_PLACEMENT_HORIZONTAL) {
            label.setTextPlacementHorizontal(AttributeConverter.toIntFromEnum(val,HORIZONTAL_NAMES,BEG_MID_END_VALUES));
        }
        else if (prop == XalTokens.TEXT_PLACEMENT_VERTICAL) {
            label.setTextPlacementVertical(AttributeConverter.toIntFromEnum(val,VERTICAL_NAMES,BEG_MID_END_VALUES));
        }
        else if (prop == XalTokens.ALIGN_HORIZONTAL) {
            label.setAlignHorizontal(AttributeConverter.toIntFromEnum(val,HORIZONTAL_NAMES,BEG_MID_END_VALUES));
        }
        else if (prop == XalTokens.ALIGN_VERTICAL) {
            label.setAlignVertical(AttributeConverter.toIntFromEnum(val,VERTICAL_NAMES,BEG_MID_END_VALUES));
        }
        else if (prop == XalTokens.INPUT_CASE) {
            // Removing the attribute resets the input case to 0.
            if (val == null)
                label.setInputCase( 0 );
            else
                label.setInputCase(AttributeConverter.toIntFromEnum(val,INPUT_CASE_NAMES,INPUT_CASE_VALUES));
        }
        else if (prop == XalTokens.INPUT_MASK) {
            if (val != null)
                label.setInputMask(val);
        }
        else if (prop == XalTokens.RICHTEXT) {
            label.setRichtext(AttributeConverter.toTriState(val));
        }
        else if (prop == XalTokens.AUTOWRAP) { // Ignore autowrap for fields
            // Text fields keep their own wrapping; the attribute is still reported as handled.
            if (!(label instanceof NTextField))
                label.setAutowrap(AttributeConverter.toTriState(val));
        }
        else if (prop == XalTokens.AUTOWRAPTYPE) {
            if (val == null)
                label.setAutoWrapType( 0 );
            else
                label.setAutoWrapType(AttributeConverter.toIntFromEnum(val,AUTO_WRAP_TYPE_NAMES,AUTO_WRAP_TYPE_VALUES));
        }
        else if (prop == XalTokens.EDITABLE) {
            // The default passed to the tri-state conversion is true only when this bridge is a
            // TextFieldBridge.
            label.setEditable(AttributeConverter.toBooleanFromTriState(val, this instanceof TextFieldBridge));
        }
        else if (prop == XalTokens.SELECTABLE) {
            label.setSelectable(AttributeConverter.toBoolean(val));
        }
        else if (prop == XalTokens.MAX_LENGTH) {
            label.setMaxLength(AttributeConverter.toInteger(val));
        }
        else if (prop == XalTokens.CURSOR_INDEX) {
            label.setCursorIndex( AttributeConverter.toInteger(val) );
        }
        else if (prop == XalTokens.END_SELECT_INDEX) {
            label.setEndSelectIndex( AttributeConverter.toInteger(val) );
        }
        else if (prop == XalTokens.SELECTED_TEXT) {
            label.setSelectedText(val);
        }
        else if (prop == XalTokens.SELECTED_STYLE) {
            label.setSelectedStyle(val);
        }
        else if (prop == XalTokens.START_TEXT_POSITION) {
            label.setStartTextPosition(AttributeConverter.toInteger(val));
        }
        else if (prop == XalTokens.END_TEXT_POSITION) {
            label.setEndSelectTextPosition(AttributeConverter.toInteger(val));
        }
        else if (prop == XalTokens.MARGIN) {
            if (val != null) {
                label.getBorder().setMargins(XalAttributeConverter.toBoundingMeasures(val));
            }
        }
        else if (prop == XalTokens.VERTICAL_SCROLLBAR_POLICY) {
            NScrollPane scroller = label.getScroller();
            // Returns true without a scroller so the attribute is not passed on to the parent
            // bridge.
            if (scroller == null) return true;
            scroller.setVerticalScrollBarPolicy(AttributeConverter.toIntFromEnum(val,ScrollPaneBridge.SCROLLBAR_NAMES,ScrollPaneBridge.SCROLLBAR_VALUES));
        }
        else if (prop == XalTokens.HORIZONTAL_SCROLLBAR_POLICY) {
            NScrollPane scroller = label.getScroller();
            if (scroller == null) return true;
            scroller.setHorizontalScrollBarPolicy(AttributeConverter.toIntFromEnum(val,ScrollPaneBridge.SCROLLBAR_NAMES,ScrollPaneBridge.SCROLLBAR_HORIZONTAL_VALUES));
        }
        else if (prop == XalTokens.SELECTED_FONT_COLOR) {
            label.setSelectedFontColor(XalAttributeConverter.toColor(val));
        }
        else if (prop == XalTokens.SELECTED_BACKGROUND) {
            label.setSelectedBackgroundColor(XalAttributeConverter.toColor(val));
        }
        else if (prop == XalTokens.TEXT_SELECTION_POLICY) {
            label.setTextSelectionPolicy(AttributeConverter.toIntFromEnum( val, TEXT_SELECTION_POLICY_NAMES, TEXT_SELECTION_POLICY_VALUES));
        }
        else if (prop == XalTokens.FOCUS_SELECTION_POLICY) {
            label.setFocusSelectionPolicy(AttributeConverter.toIntFromEnum( val, FOCUS_SELECTION_POLICY_NAMES, FOCUS_SELECTION_POLICY_VALUES));
        }
        else if (prop == XalTokens.ALLOW_HORIZONTAL_SCROLL) {
            label.setAllowHorizontalScroll(AttributeConverter.toBooleanFromTriState(val,true));
        }
        else if (prop == XalTokens.TEXT_ENTRY_MODE) {
            label.setTextEntryMode(AttributeConverter.toIntFromEnum( val, TEXT_ENTRY_MODE_NAMES, TEXT_ENTRY_MODE_VALUES));
        }
        else if (prop == XalTokens.TEXT_ENTRY_MODE_TOGGLE) {
            label.setTextEntryModeToggle(AttributeConverter.toBooleanFromTriState(val,true));
        }
        else if (prop == XalTokens.OVERTYPE_TEXT_CURSOR) {
            label.setOvertypeTextCursor( AttributeConverter.toIntFromEnum(val, OVERTYPE_TEXT_CURSOR_NAMES, OVERTYPE_TEXT_CURSOR_VALUES));
        }
        else if (prop == XalTokens.ACCESS_KEY) {
            label.setAccessKey(val);
        }
        else if (prop == XalTokens.CAN_INSERT_LINE) {
            label.setCanInsertLine(AttributeConverter.toBoolean(val));
        }
        else if (prop == MENU_ACTION) {
            // A one-shot command: the action is performed when a value is present and the
            // attribute is then removed from the element. On removal the value is null, so nothing
            // is performed.
            if (val != null)
                label.performMenuAction( AttributeConverter.toIntFromEnum(val, MENU_ACTION_NAMES, MENU_ACTION_VALUES));

            // These shouldn't hang around if they've done their task
            getElement().removeAttribute(MENU_ACTION);
        }
        else {
            // An event attribute subscribes this bridge to that event index on the label, so
            // onTextEvent will be called for it.
            for( int i=0;i < EVENTNAMES.length;i++ ) {
                if (prop == EVENTNAMES[i]) {
                    label.addNTextListener(this, i);
                    return true;
                }
            }
            // Key handler attributes make the label focusable, but return false so the parent
            // bridge still handles them.
            if (prop.startsWith("onKey"))
                label.setFocusable(true);
            return false;
        }
        return true;
    }

    /**
     * Attributes the label does not handle go to the parent bridge.
     */
    public void attributeSet(AttributeChangeEvent at) throws AttributeConversionException {
        if (!setComponentAttribute ( getLabelComponent(), at.getName(), at.getNewValue() ))
            super.attributeSet(at);

        // Border width is handled by the parent, so the label is revalidated and repainted
        // afterwards to pick up the new size.
        if (at.getName() == XalTokens.BORDER_WIDTH) {
            getLabelComponent().revalRepaint();
        }
    }

    /**
     * Removal is applied as a null value; a conversion error counts as unhandled and the removal
     * goes to the parent bridge.
     */
    public void onAttributeRemoved(AttributeChangeEvent at) {
        String name = at.getName();
        boolean handled = false;
        try {
            handled = setComponentAttribute( getLabelComponent(), name, null );
        } catch (AttributeConversionException ax) {
        }
        if (!handled) super.onAttributeRemoved(at);
    }

    /**
     * These defaults are set before the parent parses the element's attributes, so explicit
     * attributes can override them. Both kinds wrap and get a vertical scrollbar that is always
     * shown; a textView also gets rich text and a scrollbar shown as needed.
     */
    protected void parseInitialAttributes(Element element) {
        String nodeName = element.getLocalName();
        boolean isTextView = TEXTVIEW.equals(nodeName);
        if (isTextView || TEXTAREA.equals(nodeName)) {
            _textIsNode = true;
            getLabelComponent().setAutowrap(AttributeConverter.TRUE);
            int vspolicy = NScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
            if (isTextView) {
               getLabelComponent().setRichtext(AttributeConverter.TRUE);
               vspolicy = NScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
            }
            getLabelComponent().getScroller().setVerticalScrollBarPolicy(vspolicy);
        }
        super.parseInitialAttributes(element);
    }

    /**
     * Fetches the normal and disabled images again from the element's current attributes, for use
     * after the image size settings change.
     */
    protected void resetImages() {
        Element element = getElement();

        String src = element.getAttribute(XalTokens.IMAGE);
        if (src != null) {
            setImage(src, 0);
        }

        src = element.getAttribute(XalTokens.IMAGE_DISABLED);
        if (src != null) {
            setImage(src, 1);
        }
    }

    /**
     * A source with no colon that does not start with "/" is qualified through
     * createQualifiedUrlAsString, so "icons/a.png" is resolved and "/a.png" is not. If qualifying
     * fails, the unchanged string is loaded.
     */
    public Image fetchImage(String src) {
        if (-1 == src.indexOf(':')) {
            if (!src.startsWith("/")) {
                try {
                    src = createQualifiedUrlAsString(src);
                } catch (MalformedURLException MFEx) {
                    // fall back to resolving locally to app server and hope
                }
            }
        }
        xImage img = loadImage(src);
        // Null when loadImage finds nothing; otherwise the backing AWT image.
        return img == null ? null : img.getBackingImage();
    }

    /**
     * A null source clears the image for the given state.
     */
    protected void setImage(String src, int state) {

        Image imageEntry = null;
        if (src != null)
        {
            imageEntry = fetchImage(src);
        }
        getLabelComponent().setImage(imageEntry, state);
    }


    /**
     * If it is our node, then the text gets special handling ...
     */
    public void onPropertyChanges(String[] changes) {
        // Changes arrive as flat name and value pairs, so fewer than two entries carry nothing.
        // The attribute listener is removed while the pairs are copied, so these writes are not
        // fed back into the component through attributeSet. For text-node elements, text is kept
        // aside and written back after the DOM lock is released.
        if (changes.length < 2) return;
        String textValue = null;
        synchronized( getUiDocument().getDomSynchronizationObject() ) {
            getElement().removeAttributeChangeListener( this );
            int i=0;
            while( i<changes.length ) {
                String name = changes[i++];
                String value = changes[i++];
                if (_textIsNode && name.equals("text")) textValue = value;
                else getElement().setAttribute(name,value);
            }
            getElement().addAttributeChangeListener( this );
        }
        if (textValue != null) writeBackText(textValue);
    }

    /**
     * Freshens the component's text before firing any event other than onCreate.
     */
    protected Object fireEvent(String evt, String handler, Element source, ClientEvent e) {
        // Every event except onCreate first brings the label's text up to date, so handlers read
        // the current text.
        if (!evt.equals("onCreate")) {
            getLabelComponent().freshenText();
        }
        return super.fireEvent( evt, handler, source, e );
    }
}
