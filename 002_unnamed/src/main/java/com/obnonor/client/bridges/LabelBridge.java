/*
 * Connects a document Element to a TextWidget that this bridge creates and listens to. Attribute
 * changes first go through applyAttribute. It returns true when the key is handled here; otherwise
 * the key falls through to PanelBridge. Removing an attribute replays the key with a null value.
 * For textView and textArea tags the bridge runs in text mode: the widget text is copied from the
 * element's first text child whenever text nodes are added or removed. onPropertyChanges writes
 * widget-side changes back into element attributes, with this listener detached while it does so.
 * Text events from the widget are turned into fired events whose channel is read from the element
 * attribute named in EVENTNAMES.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Image;
import java.net.MalformedURLException;

import unnamed.ComponentHost;
import unnamed.ImageHolder;
import unnamed.ItemTextField;
import unnamed.PropertyNames;
import unnamed.ScrollPane;
import unnamed.StyledContainer;
import unnamed.TextWidget;

public class LabelBridge extends PanelBridge implements ComponentHost
{
    /**
     * Tag local name that, together with TEXTAREA, switches parseInitialAttributes into text mode.
     */
    public static final String TEXTVIEW  = "textView";

    public static final String TEXTAREA  = "textArea";

    public static final String PASSWORDFIELD = "passwordField";

    /**
     * Indexed by the event id a TextWidget reports. onTextEvent maps ids 0 to 3 to these names,
     * and applyAttribute registers the listener under the same index. The entries are interned so
     * the == comparison in applyAttribute can match an interned key.
     */
    public static final String EVENTNAMES[] = new String[]
    {
        PropertyNames.onCommand.intern(),
        PropertyNames.onEdit.intern(),
        PropertyNames.onTextChange.intern(),
        PropertyNames.onSelectionChange.intern(),
    };

    /**
     * Parallel to horizontalNames and also used with verticalNames. toIntFromEnum maps the name at
     * position i to the value at position i, so "center" gives 1.
     */
    static final int horizontalValues[] =
    {
        0,
        1,
        2
    };

    static final String horizontalNames[] =
    {
        "left", "center", "right"
    };

    static final String verticalNames[] =
    {
        "top", "center", "bottom"
    };

    /**
     * Paired with focusValues by position: "always" gives 1 and "focused" gives 2.
     */
    static final String focusNames[] =
    {
        "always",
        "focused",
    };

    static final int focusValues[] =
    {
        1, 2,
    };

    /**
     * Paired with selectValues by position: "start" gives 1, and so on up to "last", which gives
     * 4.
     */
    static final String selectNames[] =
    {
        "start",
        "end",
        "all",
        "last",
    };

    static final int selectValues[] =
    {
        1, 2,
        3, 4,
    };

    /**
     * Set only by parseInitialAttributes for textView and textArea tags. While it is set,
     * applyAttribute refuses the text key and syncTextFromElement copies the element's text nodes.
     * onPropertyChanges also holds back a "text" change to write it back separately.
     */
    private boolean textMode;

    // counts nested calls of syncTextFromElement()
    int updateDepth;

    /**
     * Runs the superclass init first, then marks the label widget busy if a widget is present.
     */
    public void init()
    {
        super.init();

        // mark the component busy
        TextWidget text = getLabelComponent();

        if ( text != null )
        {
            text.markBusy();
        }
    }

    //------------------------------------------------------------
    /* virtual override */
    protected void createUiComponent()
    {
        // Listener id 4 here must match the id removed in unload, so the two calls stay in step.
        TextWidget textWidget = new TextWidget ( getApplicationContext() );

        textWidget.addListener( this, 4 );
        setUiComponent( textWidget );
    }

    //------------------------------------------------------------
    /* virtual override */
    public void unload()
    {
        // Removes the listener under the same id used in createUiComponent, before the superclass
        // tears down the rest.
        getLabelComponent().removeListener(this,4);

        super.unload();
    }

    //------------------------------------------------------------
    /* Accessor
       @return The label uiComponent
    */
    public TextWidget getLabelComponent()
    {
        return (TextWidget) getUiComponent();
    }

    //------------------------------------------------------------
    /* virtual override */
    protected StyledContainer getTextComponent()
    {
        return getLabelComponent();
    }

    //------------------------------------------------------------
    /* virtual override */
    public void onCommand( String action )
    {
        // Fires onCommand with the action as the channel; the fireEvent override below flushes
        // pending editor text first.
        ClientEvent clientEvent = new ClientEvent( getElement() );

        fireEvent ( PropertyNames.onCommand, action, getElement(), clientEvent );
    }

    public void onTextEvent ( TextWidget text, int eventId )
    {
        // Ids past the end of EVENTNAMES are dropped without firing anything.
        if ( eventId >= EVENTNAMES.length )
        {
            return;
        }

        String eventName = EVENTNAMES[eventId];
        Element element = getElement();
        // The event's attribute on the element names the channel; for example, id 2 looks up
        // onTextChange. If the attribute is absent, nothing is fired.
        String channel = element.getAttribute( eventName );

        if ( null == channel )
        {
            return;
        }

        ClientEvent clientEvent = new ClientEvent ( element );
        // The widget's current text is sent as the text2 parameter of the event.
        String newValue = text.getText();

        clientEvent.setParameter( PropertyNames.text2, newValue );
        fireEvent( eventName, channel, element, clientEvent );
    }

    /* Copies the element's text content into the ui component in text mode.
       updateDepth suppresses recursive syncing while an update is in progress.
     */
    private void syncTextFromElement()
    {
        //  all pushes must be matched with pops.
        if ( ++updateDepth <= 1 && textMode )
        {
            // Only the outermost call (depth 1) in text mode reaches this branch. A nested call
            // increments and then decrements without touching the widget, so the counter returns
            // to its entry value on both branches.
            Element element = getElement();

            try
            {
                // A failure to normalize is only printed; the first text child is still read and
                // copied into the widget.
                element.normalize();
            } catch ( Throwable e )
            {
                e.printStackTrace();
            }

            String text = element.getFirstTextChild();

            getLabelComponent().setValue( text );
            --updateDepth;
        } else
        {
            // Nested call or not in text mode: undo the increment so the depth stays balanced.
            --updateDepth;
        }
    }

    /**
     * Adding or removing a text node re-syncs the widget from the element's first text child.
     */
    public void textNodeAdded( StructureChangeEvent structureChangeEvent )
    {
        syncTextFromElement();
    }

    public void textNodeRemoved( StructureChangeEvent structureChangeEvent )
    {
        syncTextFromElement();
    }

    /**
     * Returns true when the key is handled here, so callers skip the superclass; false passes the
     * key on. Keys are compared with ==, so a key matches only if it is the same String instance
     * as the PropertyNames constant. onAttributeRemoved calls this with a null value.
     */
    private boolean applyAttribute( TextWidget textWidget, String key, String value ) throws AttributeConversionException
    {
        // handle pseudo properties with the TextWidget
        if ( key == PropertyNames.text2 )
        {
            // in text mode the text comes from the element's text nodes
            if ( textMode )
            {
                // Returning false leaves the text attribute to the superclass.
                return false;
            }

            textWidget.setValue( value );
        } else if ( key == PropertyNames.img )
        {
            // Both image states go through setImage, which turns a null value into a null image
            // and so clears that state.
            setImage( value, TextWidget.STATE_NORMAL );
        } else if ( key == PropertyNames.imgDisabled )
        {
            setImage( value, TextWidget.STATE_DISABLED );
        } else if ( key == PropertyNames.imgHintProp )
        {
            // A null value clears the icon. A name that fails to load leaves the current icon in
            // place and only prints a message.
            if ( value == null )
            {
                textWidget.setIcon( null );
            } else
            {
                ImageHolder img = loadImage( value );

                if ( img != null )
                {
                    textWidget.setIcon( img.getImage() );
                } else
                {
                    System.out.println( PropertyNames.imgHintProp + "=" + value + " load fail" );
                }
            }
        } else if ( key == PropertyNames.imgWidth )
        {
            // The other dimension is kept. For example, setting imgWidth to 32 with a current
            // target height of 16 gives a target of 32 by 16.
            int height = textWidget.getTargetSize().height;

            if ( value != null )
            {
                textWidget.setTargetSize( AttributeConverter.toInteger( value ), height );
            } else
            {
                // On removal the size is first reset to -1,-1 and the images are reloaded at that
                // size. Then a positive remaining height is restored: a height of 16 ends as -1 by
                // 16, while a height of 0 or less stays -1.
                textWidget.setTargetSize( -1, -1 );
                resetImages();
                if ( height > 0 )
                {
                    textWidget.setTargetSize( -1, height );
                }
            }
        } else if ( key == PropertyNames.imgHeight )
        {
            // Mirrors the imgWidth branch with the roles of width and height swapped.
            int width = textWidget.getTargetSize().width;

            if ( value != null )
            {
                textWidget.setTargetSize( width, AttributeConverter.toInteger( value ) );
            } else
            {
                textWidget.setTargetSize( -1, -1 );
                resetImages();
                if ( width > 0 )
                {
                    textWidget.setTargetSize( width, -1 );
                }
            }
        } else if ( key == PropertyNames.textPlacementHorizontal )
        {
            textWidget.setImageAlignX( AttributeConverter.toIntFromEnum( value, horizontalNames, horizontalValues ) );
        } else if ( key == PropertyNames.textPlacementVertical )
        {
            textWidget.setImageAlignY( AttributeConverter.toIntFromEnum( value, verticalNames, horizontalValues ) );
        } else if ( key == PropertyNames.alignHorizontal )
        {
            textWidget.setTextAlignX( AttributeConverter.toIntFromEnum( value, horizontalNames, horizontalValues ) );
        } else if ( key == PropertyNames.alignVertical )
        {
            textWidget.setTextAlignY( AttributeConverter.toIntFromEnum( value, verticalNames, horizontalValues ) );
        } else if ( key == PropertyNames.richText )
        {
            textWidget.setCaretPosition( AttributeConverter.toTriState( value ) );
        } else if ( key == PropertyNames.autoWrap )
        {
            // ItemTextField widgets skip this setter, but the key still counts as handled.
            if ( !( textWidget instanceof ItemTextField ) )
            {
                textWidget.setSelectionLength( AttributeConverter.toTriState( value ) );
            }
        } else if ( key == PropertyNames.editable )
        {
            // The second argument to the tri-state conversion is true only when this bridge is a
            // TextFieldBridge.
            textWidget.setEditable( AttributeConverter.toBooleanFromTriState( value, this instanceof TextFieldBridge ) );
        } else if ( key == PropertyNames.selectable )
        {
            textWidget.setMultiLine( AttributeConverter.toBoolean( value ) );
        } else if ( key == PropertyNames.maxLength )
        {
            textWidget.setEditorIndent( AttributeConverter.toInteger( value ) );
        } else if ( key == PropertyNames.cursorIndex )
        {
            textWidget.setMaxChars( AttributeConverter.toInteger( value ) );
        } else if ( key == PropertyNames.endSelectIndex )
        {
            textWidget.setEditorStyle( AttributeConverter.toInteger( value ) );
        } else if ( key == PropertyNames.selectedText )
        {
            textWidget.setFontName2( value );
        } else if ( key == PropertyNames.selectedStyle )
        {
            textWidget.setFontStyle( value );
        } else if ( key == PropertyNames.startTextPosition )
        {
            textWidget.setRowCount( AttributeConverter.toInteger( value ) );
        } else if ( key == PropertyNames.endSelectTextPosition )
        {
            textWidget.setCaretStyle( AttributeConverter.toInteger( value ) );
        } else if ( key == PropertyNames.margin )
        {
            // The value is parsed with a count of 4 into the box-model margins.
            textWidget.getBoxModel().setMargins( AttributeConverter.toIntegers( value, 4 ) );
        } else if ( key == PropertyNames.scrollBar )
        {
            ScrollPane scrollPane = textWidget.getScroller();
            // Without a scroller the key is still reported as handled, so the superclass never
            // sees it.
            if ( scrollPane == null )
            {
                return true;
            }

            scrollPane.setUnitIncrement( AttributeConverter.toIntFromEnum( value, ScrollPaneBridge.SCROLLBAR_NAMES, ScrollPaneBridge.SCROLLBAR_VALUES ) );
        }
        else if ( key == PropertyNames.selectedFontColor )
        {
            textWidget.setEditorBackground( AttributeConverter.toColor( value ) );
        } else if ( key == PropertyNames.selectedBackgroundColor )
        {
            textWidget.setEditorForeground( AttributeConverter.toColor( value ) );
        } else if ( key == PropertyNames.textSelectionPolicy )
        {
            textWidget.setPaddingX( AttributeConverter.toIntFromEnum( value, focusNames, focusValues ) );
        } else if ( key == PropertyNames.focusSelectionPolicy )
        {
            textWidget.setPaddingY( AttributeConverter.toIntFromEnum( value, selectNames, selectValues ) );
        } else
        {
            // An event-attribute key registers this bridge for the widget event with the same
            // index, so onTextEvent later receives that id. For example, setting onEdit registers
            // index 1.
            for ( int c = 0; c < EVENTNAMES.length; ++c )
            {
                if ( key == EVENTNAMES[c] )
                {
                    textWidget.addListener( this, c );
                    return true;
                }
            }

            // Any key starting with onKey makes the widget focusable but still returns false, so
            // the superclass handles the key as well.
            if ( key.startsWith( "onKey" ) )
            {
                // a key handler implies that the component should be focusable
                textWidget.setFocusable( true );
            }

            return false;
        }

        return true;
    }

    public void attributeSet( AttributeChangeEvent AttributeChangeEvent ) throws AttributeConversionException
    {
        // handle native properties of the TextWidget at this level

        TextWidget uiBridge = getLabelComponent();
        String key = AttributeChangeEvent.getName();
        String value = AttributeChangeEvent.getNewValue();

        // Widget-level handling is tried first; only unhandled keys reach PanelBridge.
        if ( applyAttribute( uiBridge, key, value ) )
        {
            return;
        }

        super.attributeSet( AttributeChangeEvent );
    }

    public void onAttributeRemoved( AttributeChangeEvent attributeChangeEvent )
    {
        String key = attributeChangeEvent.getName();
        boolean ok = false;

        try
        {
            // The key is replayed with a null value. A conversion failure is swallowed and leaves
            // ok false, so the superclass then handles the removal.
            ok = applyAttribute( getLabelComponent(), key, null );
        } catch ( AttributeConversionException e )
        {
            // ignored
        }

        if ( !ok )
        {
            super.onAttributeRemoved( attributeChangeEvent );
        }
    }

    protected void parseInitialAttributes( Element element )
    {
        String tagName = element.getLocalName();
        boolean viewField = TEXTVIEW.equals( tagName );

        if ( viewField || TEXTAREA.equals( tagName ) )
        {
            // textMode is set before the superclass call, so any attribute handling during that
            // call already sees it.
            textMode = true;

            getLabelComponent().setSelectionLength( 1 );
            // A textArea uses a scroll unit increment of 22. A textView uses 20 and also sets
            // caret position 1.
            int unitInc = 22;

            if ( viewField )
            {
                getLabelComponent().setCaretPosition( 1 );
                unitInc = 20;
            }

            getLabelComponent().getScroller().setUnitIncrement( unitInc );
        }

        super.parseInitialAttributes( element );
    }

    /**
     * Reapplies the current img and imgDisabled attributes. An absent attribute leaves that
     * state's image untouched, unlike setImage with null, which clears it.
     */
    protected void resetImages()
    {
        Element element = getElement();

        String value = element.getAttribute( PropertyNames.img );
        if ( value != null )
        {
            setImage( value, TextWidget.STATE_NORMAL );
        }
        value = element.getAttribute( PropertyNames.imgDisabled );
        if ( value != null )
        {
            setImage( value, TextWidget.STATE_DISABLED );
        }
    }

    /**
     * A name with no colon and no leading slash counts as relative and is qualified first, so
     * "icons/a.png" is resolved against the document while "/a.png" is loaded as given. If
     * qualifying fails, the raw name is loaded. The result is null when loadImage yields no
     * holder.
     */
    public Image fetchImage( String fileName )
    {
        // relative names without a scheme are qualified first
        if ( -1 == fileName.indexOf( ':' ) )
        {
            if ( !fileName.startsWith( "/" ) )
            {
                try
                {
                    fileName = createQualifiedUrlAsString( fileName );
                } catch ( MalformedURLException e )
                {
                    // keep the unqualified name
                }
            }
        }

        ImageHolder imageBridge = loadImage( fileName );

        if ( imageBridge == null )
        {
            return null;
        }

        return imageBridge.getImage();
    }

    /**
     * which selects the widget state to set, either TextWidget.STATE_NORMAL or
     * TextWidget.STATE_DISABLED.
     */
    protected void setImage( String value, int which )
    {
        Image image = null;

        if ( value != null )
        {
            image = fetchImage( value );
        }

        getLabelComponent().setScaledImage( image, which );
    }

    /**
     * names holds alternating key and value entries, read two at a time; for example,
     * {"text","hi","x","1"} holds two pairs. Fewer than two entries do nothing.
     */
    public void onPropertyChanges( String names[] )
    {
        if ( names.length < 2 )
        {
            return;
        }

        String text = null;

        // synchronize
        synchronized ( getUiDocument().getDomSynchronizationObject() )
        {
            // While the widget's own changes are written into the element, this bridge is detached
            // as attribute listener so attributeSet does not push them back into the widget. It is
            // reattached before the lock is released.
            getElement().removeAttributeChangeListener( this );

            for ( int index = 0; index < names.length; )
            {
                String key = names[index++];
                String value = names[index++];

                // handle pseudo properties with the TextWidget
                if ( textMode && key.equals( "text" ) )
                {
                    // the text is written back after the other changes are applied
                    text = value;
                } else
                {
                    getElement().setAttribute( key, value );
                }
            }

            getElement().addAttributeChangeListener( this );
        }

        if ( text != null )
        {
            // The held-back text is written back outside the DOM lock and after the listener is
            // restored.
            writeBackText( text );
        }
    }

    // flush pending editor text before any event other than onCreate is fired

    protected Object fireEvent( String type, String action, Element element, ClientEvent event )
    {
        // Every event except onCreate first flushes pending editor text, so the widget's edited
        // text is committed before the superclass fires the event.
        if ( !type.equals( "onCreate" ) )
        {
            getLabelComponent().flushEditorText();
        }

        return super.fireEvent( type, action, element, event );
    }
}
