package unnamed;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.ToggleButtonBridge;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Toggle button bridge that applies style sheet properties and
 * event handlers defined in style sheets.
 */
class ElementHandler extends ToggleButtonBridge
{
    private ElementHandler(){
    }
    
    /**
     * Ignores changes to the editable attribute.
     */
    public void attributeSet(AttributeChangeEvent e)
            throws AttributeConversionException
    {
        // The names are compared by reference, so only a name that is the same String instance as
        // EditorLabels.editable is ignored.
        if(e.getName() == EditorLabels.editable){
            return;
        }
        super.attributeSet(e);
    }

    public void beforeAttributeSet(AttributeChangeEvent e)
    {

    }

	/**
	 * Applies style sheet properties the element does not set itself.
	 */
    protected void refreshStyles()
    {
		String oldUri = null;
        // Sync state, UI freeze and the URI context are all undone in finally, so an exception
        // cannot leave them set.
        SyncStateListener.pushSyncState(false);
        try
        {	
			oldUri = getUrlContext();
			((ClientSessionImpl)getSession()).removeUrlContext(Thread.currentThread());
            
            getSession().getDisplayService().freezeUiUpdates(true);
        
            Element elm = getElement();

            Hashtable styles = 
                    ((ClientSessionImpl)getSession())
                    .getApplicationContext()
                    .getStyleCache().getCachedNormalStylesheetAttributeMap(elm, elm.getAttribute(EditorLabels.classAttribute));

            Enumeration style = styles.keys();

            while(style.hasMoreElements())
            {
                String propName = (String)style.nextElement();
                String value = (String)styles.get(propName);

                // A property that fails to convert is skipped and the remaining ones still apply.
                try
                {
                    // Attributes set on the element itself take precedence over style sheet
                    // values.
                    if(elm.getAttribute(propName) == null){
                        // Goes through attributeSet, so a style-sheet editable value is ignored as
                        // well.
                        attributeSet(new AttributeChangeEvent(elm, propName, value));
                    }
                }catch(Exception e){
                    // properties that fail to apply are skipped
                }
            }

        }finally{
            SyncStateListener.popSyncState(false);
            
            getSession().getDisplayService().freezeUiUpdates(false);
			
			if(oldUri != null){
				((ClientSessionImpl)getSession()).addUrlContext(Thread.currentThread(), oldUri);
			}		
        }
    }

    public Object fireEvent(String name, ClientEvent e)
    {
        Element elm = getElement();
        Object ret = null;
        String event = elm.getAttribute(name);
        // The element's own handler attribute wins over the style sheet. If neither defines one,
        // null is returned.
        if(event == null){
            event = ((ClientSessionImpl)getSession()).getApplicationContext().getStyleCache().getNormalStyleSheetAttributeValueForElement(elm, elm.getAttribute(EditorLabels.classAttribute), name);
        }
        
        if(event != null)
            ret = fireEvent(name, event, elm, e);

        return ret;
    }
}
