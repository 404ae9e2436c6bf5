/*
 * Bridges label-like elements to an NRichLabel: it creates the component, turns attribute sets and
 * removals into component setters, and turns the component's text callbacks into element events.
 * setComponentAttribute is the shared dispatcher; attributeSet and onAttributeRemoved call it and
 * fall back to PanelBridge when it returns false. For textView and textArea elements the text
 * lives in a child text node instead of the text attribute, which changes how text nodes, the text
 * attribute and property write-backs are handled. The bridge registers itself as an internal text
 * listener on creation and drops that registration in unload.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NTextField;
import com.obnonor.client.component.NTextListener;
import com.obnonor.client.component.scrollpane.NScrollPane;
import com.obnonor.client.component.xImage;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Image;
import java.net.MalformedURLException;

public class LabelBridge extends PanelBridge implements NTextListener {
   
   /**
    * Element local names checked in parseInitialAttributes; TEXTVIEW and TEXTAREA switch the
    * bridge into child-text-node mode.
    */
   public static final String TEXTVIEW  = "textView";   
   public static final String TEXTAREA  = "textArea";   
   public static final String PASSWORDFIELD = "passwordField";

   /**
    * Indexed by the event type that onTextEvent receives and by the listener index passed to
    * addNTextListener, so the order fixes which type maps to which attribute. The names are
    * interned so the identity comparisons in setComponentAttribute can match them.
    */
   public static final String[] EVENTNAMES = {
		XmlTokens.ON_COMMAND.intern(),
		XmlTokens.ON_EDIT.intern(),       
        XmlTokens.ON_TEXT_CHANGE.intern(),
        XmlTokens.ON_SELECTION_CHANGE.intern(),
   };
   
   /**
    * Called at the time that this element is parsed from the DOM.
    */
   public void init() {
      // postInit runs only after superclass initialisation, and only when a label component
      // exists.
      super.init();
      NRichLabel label = getLabelComponent();
      if(label != null) label.postInit();
   }
	
   /**
    * @see com.obnonor.client.tags.AbstractTagImpl#createUiComponent()
    */
   protected void createUiComponent() {
      // create multi component
      NRichLabel label = new NRichLabel(getApplicationContext());
      // The internal registration delivers text callbacks whatever event attributes the element
      // carries; unload removes this same registration.
      label.addNTextListener(this, NRichLabel.EVENTINDEX_INTERNAL);            
      setUiComponent(label);
   }
   
    public void unload() {
        // Unlike init, this assumes the label component is present.
        getLabelComponent().removeNTextListener(this,NRichLabel.EVENTINDEX_INTERNAL);
        super.unload();
    }

   /**
    * Returns the label component.
    * @return The label component.
    */
   public NRichLabel getLabelComponent() {
      // The cast holds because createUiComponent installs an NRichLabel.
      return (NRichLabel) getUiComponent();
   }
   
   /**
    * @see com.obnonor.client.bridges.PanelBridge#getTextComponent()
    */
   protected NPanel getTextComponent() {
      return getLabelComponent();
   }

   /**
    * Handler specified by the {@link NTextListener} interface.
    * @see com.obnonor.client.component.NTextListener#onCommand(String)
    */
   public void onCommand(String href) {
      // fire onCommand event to this field.
      ClientEvent clientEvent = new ClientEvent(getElement());
      // The href becomes the event value passed to fireEvent.
      fireEvent(XmlTokens.ON_COMMAND, href, getElement(), clientEvent);
   }

    public void onTextEvent(NRichLabel source,int type) {
        // Only types 0 to 3 have an entry in EVENTNAMES; higher types are dropped.
        if(type >= 4)
            return;
        String attName = EVENTNAMES[type];
        Element element = getElement();
        // An event fires only when the element carries that handler attribute. The attribute value
        // is passed as the handler, and the label's current text travels as the TEXT parameter.
        String val = element.getAttribute(attName);
        if(val != null) {
            ClientEvent clientEvent = new ClientEvent(element);
            String nutext = source.getText();
            clientEvent.setParameter(TEXT,nutext);
            fireEvent(attName,val,element,clientEvent);
        }
    }
    
    private void onTextAddedOrRemoved() {
        // The counter guards against reentry, since normalize() can add or remove text nodes and
        // call back here. Every entry increments it and every exit decrements it, so only the
        // outermost call in text-node mode does the work. Example: the outer call raises it to 1
        // and normalizes; a nested call raises it to 2, skips the work and brings it back to 1.
        if(++_normalizing <= 1 && _textIsNode) {
            Element element = getElement();
            try {
                element.normalize();
            }catch(Throwable t) { t.printStackTrace();}
            String text = element.getFirstTextChild();
            getLabelComponent().setTextAttribute(text);
            _normalizing--;
            return;
        }
        _normalizing--;
    }
    
    public void textNodeAdded(StructureChangeEvent e) {
        onTextAddedOrRemoved();
    }
    
    public void textNodeRemoved(StructureChangeEvent e) {
        onTextAddedOrRemoved();
    }
    
    private boolean setComponentAttribute(
            NRichLabel label,String attributeName,String attributeValue) 
            throws AttributeConversionException {
    	String value = attributeValue;
        // In text-node mode the attribute is not the source of the text, so false is returned and
        // the superclass handles it.
        if (attributeName == TEXT) {
            if(_textIsNode)
                return false;
            label.setTextAttribute(attributeValue);
        }
        else if (attributeName == IMAGE) {
        	setImage(value, NRichLabel.ICON_NORMAL);
        }
        else if (attributeName == IMAGE_DISABLED) {
        	setImage(value, NRichLabel.ICON_DISABLED);
        }
        else if (attributeName == IMAGE_HINT) {
        	// A null value means the attribute was removed, which clears the hint image.
        	if (value == null) {
           		label.setHintImage(null);
        	} 
        	else {
        		// load the hint image
        		xImage img = loadImage(value);
        		// If loading fails, the previous hint image stays in place and only a console
        		// message is printed.
        		if (img != null) { 
					label.setHintImage(img.getBackingImage());
        		}
        		else {        	
        			// raise a trace message and do not set this image
        			System.out.println(IMAGE_HINT.toString() + "=" + 
        				value + " load fail");
        		}
        	}
        }
        else if (attributeName == IMG_WIDTH) {
            // Setting a width keeps the current height. On removal, the size is reset to -1,-1 and
            // the images are reloaded, then a positive height is restored. Example: at 40x30,
            // removing the width gives -1,-1, then a reload, then -1,30.
            int height = label.getImageSize().height;
            if(value != null) {
            	int width = AttributeConverter.toInteger(value);
                label.setImageSize(width,height);
            }else {
                label.setImageSize(-1,-1);
                resetImages();
                if(height > 0)
                    label.setImageSize(-1,height);
            }
        }
        else if (attributeName == IMG_HEIGHT) {
            // Mirrors the width case: setting a height keeps the width, and removal resets,
            // reloads, then restores a positive width.
            int width = label.getImageSize().width;
            if(value != null) {
            	int height = AttributeConverter.toInteger(value);
                label.setImageSize(width,height);
            }else {
                label.setImageSize(-1,-1);
                resetImages();
                if(width > 0)
                    label.setImageSize(width,-1);
            }            
        }        
        else if (attributeName == TEXT_PLACEMENT_HORIZONTAL) {
            // Maps left, center and right to 0, 1 and 2 through HORIZONTAL_NAMES and
            // BEG_MID_END_VALUES.
            label.setTextPlacementHorizontal(
               AttributeConverter.toIntFromEnum(
               attributeValue, HORIZONTAL_NAMES, BEG_MID_END_VALUES));
        }
        else if (attributeName == TEXT_PLACEMENT_VERTICAL) {
            label.setTextPlacementVertical(
               AttributeConverter.toIntFromEnum(
               attributeValue, VERTICAL_NAMES, BEG_MID_END_VALUES));                       
        }
        else if (attributeName == ALIGN_HORIZONTAL) {
            label.setAlignHorizontal(
               AttributeConverter.toIntFromEnum(
               attributeValue, HORIZONTAL_NAMES, BEG_MID_END_VALUES));                       
        }
        else if (attributeName == ALIGN_VERTICAL) {
            label.setAlignVertical(
               AttributeConverter.toIntFromEnum(
               attributeValue, VERTICAL_NAMES, BEG_MID_END_VALUES));                       
        }
        else if (attributeName == RICHTEXT) {
            label.setRichtext(AttributeConverter.toTriState(attributeValue));
        }
        else if (attributeName == AUTOWRAP) {
            // Labels that are NTextField instances ignore autowrap.
            if(!(label instanceof NTextField)) {
                label.setAutowrap(AttributeConverter.toTriState(attributeValue));
            }
        }
        else if (attributeName == EDITABLE) {
            // The second argument is true only when this bridge is a TextFieldBridge, so text
            // fields and other labels can resolve an unset tri-state differently.
            label.setEditable(AttributeConverter.toBooleanFromTriState(
                  attributeValue, this instanceof TextFieldBridge));
        }
        else if (attributeName == SELECTABLE) {
            label.setSelectable(AttributeConverter.toBoolean(attributeValue));
        }
        else if (attributeName == MAX_LENGTH) {
            label.setMaxLength(AttributeConverter.toInteger(attributeValue));
        }
        else if (attributeName == CURSOR_INDEX) {
            label.setCursorIndex(AttributeConverter.toInteger(attributeValue));
        }
        else if (attributeName == END_SELECT_INDEX) {
            label.setEndSelectIndex(AttributeConverter.toInteger(attributeValue));
        }
        else if (attributeName == SELECTED_TEXT) {
            label.setSelectedText(attributeValue);            
        }                   
        else if (attributeName == SELECTED_STYLE) {
            label.setSelectedStyle(attributeValue);                         
        }
        else if (attributeName == START_TEXT_POSITION) {
            label.setStartTextPosition(
               AttributeConverter.toInteger(attributeValue));
        }
        else if (attributeName == END_TEXT_POSITION) {
            label.setEndSelectTextPosition(
               AttributeConverter.toInteger(attributeValue));                                    
        }
        else if (attributeName == MARGIN) {
            // The margin value is parsed as four integers for the border margins.
            label.getBorder().setMargins(
                    AttributeConverter.toIntegers(attributeValue, 4));
        }            
        else if ( attributeName == SCROLLBAR ) {
            NScrollPane scroller = label.getScroller();
            // With no scroller, the attribute still counts as handled, so nothing changes and the
            // superclass never sees it.
            if(scroller == null)
                return true;
            int policy = AttributeConverter.toIntFromEnum(
               attributeValue,ScrollPaneBridge.SCROLLBAR_NAMES,
               ScrollPaneBridge.SCROLLBAR_VALUES);
            scroller.setVerticalScrollBarPolicy(policy);
        }            
        else if ( attributeName == SELECTED_FONT_COLOR ) {
            label.setSelectedFontColor(AttributeConverter.toColor(attributeValue));
        }            
        else if ( attributeName == SELECTED_BACKGROUND ) {
            label.setSelectedBackgroundColor(AttributeConverter.toColor(attributeValue));
        }            
        else if ( attributeName == TEXT_SELECTION_POLICY ) {
           int policy = AttributeConverter.toIntFromEnum(
            attributeValue, TEXT_SELECTION_POLICY_NAMES, TEXT_SELECTION_POLICY_VALUES);
           label.setTextSelectionPolicy(policy);            
        }
        else if ( attributeName == FOCUS_SELECTION_POLICY ) {
           int policy = AttributeConverter.toIntFromEnum(
            attributeValue, FOCUS_SELECTION_POLICY_NAMES, FOCUS_SELECTION_POLICY_VALUES);
           label.setFocusSelectionPolicy(policy);            
        }        
        else {
            // For names not listed above, an event attribute registers this bridge as a listener
            // at that event's index and counts as handled. A name starting with onKey makes the
            // label focusable but still returns false, so the superclass handles it too. Anything
            // else returns false.
            for(int i=0; i< EVENTNAMES.length; i++)
                if(attributeName == EVENTNAMES[i]) {
                    label.addNTextListener(this,i);
                    return true;
                }
            if(attributeName.startsWith("onKey")) {
                label.setFocusable(true);
            }
            return false;
        }            
        return true;
    }

        
    /**
     * Sets the new attribute on the underlying {@link NRichLabel} instance.
     * @see com.obnonor.client.tags.AbstractTagImpl#attributeSet(AttributeChangeEvent)
     */
    public void attributeSet(AttributeChangeEvent e) 
    throws AttributeConversionException {
        // Only attributes the dispatcher did not handle reach PanelBridge.
        if(!setComponentAttribute(getLabelComponent(),e.getName(),e.getNewValue()))
            super.attributeSet(e);
    }
    
    /**
     * @see com.obnonor.client.tags.AbstractTagImpl#onAttributeRemoved(AttributeChangeEvent)
     */
    public void onAttributeRemoved(AttributeChangeEvent e) {
    	String key = e.getName();
        // strategy: determine which attribute and set the component to its
        // default state.
    	boolean did = false;
        try {
   		  // A null value tells each branch to restore its default. If a conversion fails, did
   		  // stays false and the superclass handles the removal.
   		  did = setComponentAttribute(getLabelComponent(), key, null);
        } catch ( AttributeConversionException ace ) {
        	// ignore
        }

        if (!did) super.onAttributeRemoved(e);
    }

    protected void parseInitialAttributes(Element element) {
    	String localName = element.getLocalName();
        // textView gets autowrap, rich text and an as-needed vertical scrollbar; textArea gets
        // autowrap and an always-visible vertical scrollbar. These defaults are set before
        // super.parseInitialAttributes, so explicit attributes override them. A scroller is
        // assumed to exist for these elements.
        boolean tv = TEXTVIEW.equals(localName);
        if(tv || TEXTAREA.equals(localName)) {
            _textIsNode = true;
            getLabelComponent().setAutowrap(AttributeConverter.TRUE);
            int scrolldefault = NScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
            if(tv) {
                scrolldefault = NScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
                getLabelComponent().setRichtext(AttributeConverter.TRUE);
            }
            getLabelComponent().getScroller().setVerticalScrollBarPolicy(scrolldefault);
        }
        super.parseInitialAttributes(element);
    }
    
    
	/**
	 * Re-reads the image attributes from the element so both images reload after the size has been
	 * reset.
	 */
	protected void resetImages() {
		// determine if certain attributes have been set at ALL.
		Element element = getElement();
		
		// re-apply the "image" attr if it is present
		String strImage = element.getAttribute(IMAGE);
		if (strImage != null) setImage(strImage,NRichLabel.ICON_NORMAL);
		
		// re-apply the disabled image attr if it is present
		strImage = element.getAttribute(IMAGE_DISABLED);
		if (strImage != null) setImage(strImage,NRichLabel.ICON_DISABLED);
	}
	
    /**
     * A source with no ':' that does not start with '/' is treated as relative and qualified, so
     * "icons/a.png" gets qualified while "/img/a.png" is used as is. If qualification fails, the
     * unqualified source is loaded. Returns null when loading fails.
     */
    public Image fetchImage(String source) {
        // check name validity
        if ( -1 == source.indexOf(':') && ! source.startsWith("/")) {
            // make url qualified
            try {
               source = createQualifiedUrlAsString(source);
            } 
            catch (MalformedURLException ex) {
                // ignore
            }
        }       
        // load the image
        xImage ximg = loadImage(source);        
        if (ximg == null) return null;
        return ximg.getBackingImage();
    }

    protected void setImage(String attributeValue,int imageNumber) {
        Image img = null;    
        // A null attribute value passes a null image, which clears that image slot.
        if (attributeValue != null) img = fetchImage(attributeValue);        
        getLabelComponent().setImage(img,imageNumber);
    }
    
    
    /**
     * Nesting depth of onTextAddedOrRemoved calls.
     */
    int _normalizing;
    /**
     * Set in parseInitialAttributes for textView and textArea elements.
     */
    private boolean _textIsNode;
    
    /**
     * Parallel to HORIZONTAL_NAMES and VERTICAL_NAMES: beginning, middle and end map to 0, 1 and
     * 2.
     */
    static final int[] BEG_MID_END_VALUES = {
    	0, 1, 2
    };    
    
    static final String[] HORIZONTAL_NAMES = {
    	"left", "center", "right"
    };
    
    static final String[] VERTICAL_NAMES = {
    	"top", "center", "bottom"
    };

    static final String[] TEXT_SELECTION_POLICY_NAMES = {
    	"always", "focused"
    };       
    
    /**
     * "always" maps to 1 and "focused" maps to 2, by position.
     */
    static final int[] TEXT_SELECTION_POLICY_VALUES = {
    	1, 2
    };   
    
    static final String[] FOCUS_SELECTION_POLICY_NAMES = {
    	"start", "end", "all", "last"
    };       
    
    /**
     * start, end, all and last map to 1 through 4, by position.
     */
    static final int[] FOCUS_SELECTION_POLICY_VALUES = {
    	1, 2,
        3, 4,
    };           


    /**
     * @see com.obnonor.client.tags.AbstractTagImpl#onPropertyChanges(String[])
     */
    public void onPropertyChanges(String[] pairs) {
        // pairs alternates keys and values, so fewer than two entries holds no pair and nothing is
        // done.
        if (pairs.length < 2) {
            return;
        }
        String textChild = null;
        synchronized (getUiDocument().getDomSynchronizationObject()) {
           // Held under the DOM lock, with this listener detached, so these writes do not loop
           // back into attributeSet; it is re-attached afterwards.
           getElement().removeAttributeChangeListener(this);
           int i = 0;
           while (i < pairs.length) {
              String key = pairs[i++];
              String val = pairs[i++];
              // In text-node mode, "text" is not written as an attribute. The last such value is
              // kept and written back as text after the lock is released.
              if(_textIsNode && key.equals("text")) {
                 textChild = val;
                 continue;
              }
              getElement().setAttribute(key, val);
           }
           getElement().addAttributeChangeListener(this);
        }
        if(textChild != null)
            writeBackText(textChild);
    }
    
    /**
     * Refreshes the label text before firing any event other than
     * onCreate.
     */
    protected Object fireEvent(String eventName,String eventValue,
                               Element eventElement,ClientEvent clientEvent) {
        // Every event except onCreate first syncs the label's text, so handlers see current text.
        if(!eventName.equals("onCreate"))
            getLabelComponent().freshenText();
        return super.fireEvent(eventName,eventValue,eventElement,clientEvent);
    }    
}
