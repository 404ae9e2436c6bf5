package unnamed;

import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceConstants;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.text.MessageFormat;

/**
 * Base listener that turns element structure and attribute changes
 * into XU commands collected in a StringBuffer.
 */
public abstract class BaseElementListener implements AttributeChangeListener, StructureChangeListener, NamespaceConstants
{
	/** 
	* This constant is identical to 
	*    <code>&lt;xu:insert-at select="#{0}" mustExist="true" index="{1}" &gt;{2}&lt;/xu:insert-at&gt;</code>
	*/
    public static final MessageFormat insertAtIndexMustExistFormat = new MessageFormat("<xu:insert-at select=\"#{0}\" mustExist=\"true\" index=\"{1}\" >{2}</xu:insert-at>\n");
	/** 
	* This constant is identical to 
	*    <code>&lt;xu:insert-at select="#{0}" index="{1}" &gt;{2}&lt;/xu:insert-at&gt;</code>
	*/    
    public static final MessageFormat insertAtIndexFormat = new MessageFormat("<xu:insert-at select=\"#{0}\" index=\"{1}\" >{2}</xu:insert-at>\n");
	/** 
	* This constant is identical to 
	*    <code>&lt;xu:remove-element select="id(''{0}'')/node()[{1}]" mustExist="true" /&gt;</code>
	*/    
    public static final MessageFormat removeNodeMustExistFormat = new MessageFormat("<xu:remove-element select=\"id(''{0}'')/node()[{1}]\" mustExist=\"true\" />");
	/** 
	* This constant is identical to 
	*    <code>&lt;xu:remove-element select="id(''{0}'')/node()[{1}]"  /&gt;</code>
	*/    
    public static final MessageFormat removeNodeFormat = new MessageFormat("<xu:remove-element select=\"id(''{0}'')/node()[{1}]\"  />");
	/** 
	* This constant is identical to 
	*    <code>&lt;xu:remove-element select="#{0}" mustExist="true" /&gt;</code>
	*/    
    public static final MessageFormat removeElementMustExistFormat = new MessageFormat("<xu:remove-element select=\"#{0}\" mustExist=\"true\" />");
	/** 
	* This constant is identical to 
	*    <code>&lt;xu:remove-element select="#{0}"  /&gt;</code>
	*/    
    public static final MessageFormat removeElementFormat = new MessageFormat("<xu:remove-element select=\"#{0}\"  />");
	/** 
	* This constant is identical to 
	*    <code>&lt;xu:set-attribute select="#{0}" mustExist="true"&gt;&lt;xu:attribute name="{1}" value="{2}" /&gt;&lt;/xu:set-attribute&gt;</code>
	*/    
    public static final MessageFormat setAttributeMustExistFormat = new MessageFormat("<xu:set-attribute select=\"#{0}\" mustExist=\"true\">" + "<xu:attribute name=\"{1}\" value=\"{2}\" />" + "</xu:set-attribute>\n");
	/** 
	* This constant is identical to 
	*    <code>&lt;xu:set-attribute select="#{0}" &gt;&lt;xu:attribute name="{1}" value="{2}" /&gt;&lt;/xu:set-attribute&gt;</code>
	*/        
    public static final MessageFormat setAttributeFormat = new MessageFormat("<xu:set-attribute select=\"#{0}\" >" + "<xu:attribute name=\"{1}\" value=\"{2}\" />" + "</xu:set-attribute>\n");
	/** 
	* This constant is identical to 
	*    <code>&lt;xu:remove-attribute select="id(''{0}'')/@{1}" mustExist="true" /&gt;</code>
	*/        
    public static final MessageFormat removeAttributeMustExistFormat = new MessageFormat("<xu:remove-attribute select=\"id(''{0}'')/@{1}\" mustExist=\"true\" />");
	/** 
	* This constant is identical to 
	*    <code>&lt;xu:remove-attribute select="id(''{0}'')/@{1}" /&gt;</code>
	*/        
    public static final MessageFormat removeAttributeFormat = new MessageFormat("<xu:remove-attribute select=\"id(''{0}'')/@{1}\" />");
	/** 
	* This constant is identical to 
	*    <code>&lt;![CDATA[{0}]]&gt;</code>
	*/        
    public static final MessageFormat cdataFormat = new MessageFormat("<![CDATA[{0}]]>");
	
    /** 
	* This constant is identical to 
	*    <code>&lt;xu:append select="/" mustExist="true"&gt;{0}&lt;/xu:append&gt;</code>
	*/            
    public static final MessageFormat appendMustExistFormat = new MessageFormat("<xu:append select=\"/\" mustExist=\"true\">{0}</xu:append>");
	/** 
	* This constant is identical to 
	*    <code>&lt;xu:append select="/"&gt;{0}&lt;/xu:append&gt;</code>
	*/            
    public static final MessageFormat appendFormat = new MessageFormat("<xu:append select=\"/\">{0}</xu:append>");
    /**
     * Helpers only build XU strings. Subclasses append them to getXmlBuffer and call refreshTarget
     * so the builder flushes.
     */
    private ProtocolMessageBuilder target;


    /**
     * Creates a new <code>BaseElementListener</code> instance.
     * @param builder the builder to notify when updates are waiting.
     */
    public BaseElementListener(ProtocolMessageBuilder builder)
    {
        target = builder;
    }


    /**
     * Returns the ProtocolMessageBuilder associated with the listener.
     */
    final private ProtocolMessageBuilder getTarget()
    {
        return target;
    }
    
    /**
     * Returns the buffer collecting XU commands.
     * @return the StringBuffer hosting XU commands.
     */
    public abstract StringBuffer getXmlBuffer();

    /**
     * mark target for flush as we have data waiting to be flushed
     */
    final protected void refreshTarget()
    {
        // Only requests a flush. Buffered commands are sent whenever the builder flushes.
        getTarget().requestFlush();
    }
    
    final protected String childAddedXml(StructureChangeEvent e)
    {
        Element source = e.getSourceElement();
        
        // text node
        if(e.getType() == 1)
        {
            // Type 1 is a text node, wrapped in CDATA. The index goes in as a String so
            // MessageFormat applies no locale grouping; passed as a number, 1234 could become
            // "1,234".
            return insertAtIndexFormat.format(
                    new String[]
                    {source.getAttribute("id"), String.valueOf(e.getIndex()),
                     cdataFormat.format(new String[] { ((String)e.getChange()).replace("]]>", "]]]]><![CDATA[>") })
                    });
        }
        
        // element node
        if(e.getType() == 0)
        {
            return insertAtIndexFormat.format(
                    new String[]
                    {source.getAttribute("id"), String.valueOf(e.getIndex()),
                     ((Element)e.getChange()).toXml(false)
                    });
        }
        
        // Any type other than 0 or 1 appends the change under the document root, and the change
        // must be an Element.
        return appendFormat.format(
        new String[]
                    {((Element)e.getChange()).toXml(false)
                    });
    }
    
    final protected String childRemovedXml(StructureChangeEvent e)
    {
		if(e.getType() == 1)
        {
			Element source = e.getSourceElement();
            // XPath node() positions start at 1 while the event index starts at 0, so index 0
            // becomes node()[1]. The doubled quotes in the pattern emit single quotes: id('x').
            return removeNodeFormat.format(
                    new String[]
                    {source.getAttribute("id"), 
                    String.valueOf(e.getIndex()+1)
                    });
        }
		else
		{
			Element child = (Element)e.getChange();
			// Elements are removed by their own id, so a removed element must carry an id
			// attribute.
			return removeElementFormat.format(
				new String[]
				{child.getAttribute("id")
				});
		}        
    }
    
    public abstract void onChildAdded(StructureChangeEvent e);
    
    /**
     * The before hooks are final and empty, so subclasses can react only after a change.
     */
    public final void beforeChildAdded(StructureChangeEvent e) { }
    
    public abstract void onChildRemoved(StructureChangeEvent e);
    
    public final void beforeChildRemoved(StructureChangeEvent e) { }
    
    final protected String attributeSetXml(AttributeChangeEvent e)
    {
        Element source = e.getSourceElement();
        
        // Only the value is XML-encoded for the attribute. The id and the attribute name are
        // inserted as they are.
        return setAttributeFormat.format(
            new String[]
			{source.getAttribute("id"), e.getName(), XmlUtils.encode(e.getNewValue())}
			);
    }
    
    public abstract void onAttributeSet(AttributeChangeEvent e);
    
    public final void beforeAttributeSet(AttributeChangeEvent e) { }
        
    final protected String attributeRemovedXml(AttributeChangeEvent e)
    {
        Element source = e.getSourceElement();
        
        return removeAttributeFormat.format(
            new String[]
			{source.getAttribute("id"), e.getName()}
			);    
    }
    
    
    public abstract void onAttributeRemoved(AttributeChangeEvent e);
    
    public final void beforeAttributeRemoved(AttributeChangeEvent e) { }
}
