/*
 * Parser hook that takes unprefixed top-level elements out of the normal parse and attaches them
 * to the registry's "nxml" document instead. onParseStart decides once per parse whether the
 * request still lacks a rootPane. onElementCreation uses that flag, the parent and the element's
 * name to choose which elements to take over. A chosen element is parsed as a fragment, then apply
 * places it under the document root or under the rootPane child, creating that child from a
 * template when needed. The flag is instance state shared across calls, and a protocol element
 * clears it for the rest of the parse.
 */
package com.obnonor.xml;

import java.util.Vector;

public class SyntaxShortcutParserListener extends ParserListener
                                          implements NamespaceConstants
{
	/**
	 * Tag names are interned because every match in this class compares with ==, so an element
	 * matches only when its name strings are the same interned instances.
	 */
	private static final String NXML_TAG = "nxml".intern();
	private static final String XINCLUDE_TAG = "include".intern();
	private static final String DEFS_TAG = "defs".intern();
	private static final String ROOT_PANE_TAG = "rootPane".intern();
	private static final String PROTOCOL_TAG = "protocol".intern();
	/**
	 * Template that apply clones when the document has no rootPane; it stays null if parsing the
	 * placeholder document throws, since the exception is only printed.
	 */
	private static Element ROOT_PANE = null;
	static
	{
	    try
		{
			ROOT_PANE = ParserFactory.getParser().parseXml("<foo/>").createElement(ROOT_PANE_TAG);
		}
		catch(ParserException e)
		{
			e.printStackTrace();
		}
	}
	private static final String[] ROOT_PANE_ELIGIBLE_ELEMENTS = new String[] {"dialog".intern(),
																			  "messageDialog".intern(),
																 			  "window".intern()};
	private boolean _isInitialUiRequest = false;
	
	public SyntaxShortcutParserListener()
	{
		super();
	}
	
	public synchronized void onParseStart(DocumentRegistry registry)
	{
	    // Computed once per parse, before any element callback reads it.
	    _isInitialUiRequest = isInitialUiRequest(registry);
	}
	
    public boolean onElementCreation(Element element, 
                                     Element parent, int index, 
                                     DocumentImpl ownerDoc,
                                     DocumentRegistry registry, 
                                     ParserImpl parser,
                                     Vector parserListeners, 
                                     boolean isThisElementHandledByANamespaceHandler) throws ParserException
    {	    	   
		if(isThisElementHandledByANamespaceHandler)
		{
			return true;
		}
		else if(isProtocolWrapper(element))
		{
		    //after a protocol wrapper, elements are no longer treated
		    //as part of the initial ui request
		    _isInitialUiRequest = false;
		    return true;
		}
		else if(isNullOrNxmlElement(parent) &&
		   		!isNxml(element) &&
				(_isInitialUiRequest ||
				isRootPaneEligible(element)))
		{
			// The fragment is fully parsed before apply attaches it.
			parseDocumentFragment(element,
							      parser,
							      ownerDoc,
							      registry,
							      parserListeners);
			
			// postApply runs in finally, so it follows preApply even when apply throws
			// ParserException.
			try
			{
				preApply();
				apply(parser, registry.findDocument("nxml"), element);
			}
			finally
			{
				postApply();
			}
			
			// false is returned only on this path, after the element has been attached here; every
			// other path returns true.
			return false;
		}
		return true;
    }
    
    protected void preApply()
    {}
    
    protected void postApply()
    {}
    
    /**
     * Returns false when no nxml document is registered or its root already has a rootPane child,
     * and true when the root is null or has no rootPane child; non-element children are skipped.
     */
    private boolean isInitialUiRequest(DocumentRegistry registry)
    {
		Document uidoc = registry.findDocument("nxml");
		if(uidoc == null)
		{
		    //if the Document uidoc is null, then we're parsing the initial
		    //server ui request.  We want to make sure that the rootPane
		    //element gets created and that is done in apply(...), so return
		    //false
		    return false;
		}
		else
		{
		    Element root = uidoc.getRootElement();
		    if(root == null)
		    {
		        return true;
		    }
		    else
		    {
		    	for(int i=0; i<root.getChildren().size(); i++)
		    	{
		    	    Object o = root.getChildren().elementAt(i);
		    	    if(o instanceof Element)
		    	    {
			    		Element child = (Element)o;
			    		if(isRootPane(child))
			    		{
			    			return false;
			    		}
		    	    }
			    }
		    }
		}
		return true;
    }

    /**
     * True for a missing parent, or for an unprefixed, namespace-free nxml element that itself has
     * no parent, which is the document's top-level nxml element.
     */
    private boolean isNullOrNxmlElement(Element parent)
	{
		if(	parent == null ||
			(
				parent != null &&
				parent.getNamespaceUri() == null &&
				parent.getPrefix() == null &&
				parent.getLocalName() == NXML_TAG &&
				parent.getParent() == null
			)
		)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Only unprefixed, namespace-free dialog, messageDialog and window elements qualify.
	 */
	private boolean isRootPaneEligible(Element element)
	{
		if( element.getNamespaceUri() == null && 
			element.getPrefix() == null)
		{
		    for(int i=0; i<ROOT_PANE_ELIGIBLE_ELEMENTS.length; i++)
		    {
		        if(element.getLocalName() == ROOT_PANE_ELIGIBLE_ELEMENTS[i])
		        {
		            return true;
		        }
		    }
		}
		return false;
					
	}
	
	private boolean isRootPane(Element element)
	{
		return(element.getLocalName() == ROOT_PANE_TAG &&
			   element.getPrefix() == null &&
			   element.getNamespaceUri() == null);
	}
	
	private boolean isNxml(Element element)
	{
		return (element.getLocalName() == NXML_TAG && 
				element.getPrefix() == null &&
				element.getNamespaceUri() == null);
	}
	
    private boolean isProtocolWrapper(Element element)
	{
	    return (element.getLocalName() == PROTOCOL_TAG &&
			    element.getPrefix() == null &&
			    element.getNamespaceUri() == null);
	}
	
	private boolean isDefs(Element element)
	{
		return (element.getLocalName() == DEFS_TAG &&
			    element.getPrefix() == null &&
			    element.getNamespaceUri() == null);
	}
	
	private boolean isXInclude(Element element)
	{
		// The namespace is matched by identity against a string literal, which Java interns.
		return (element.getLocalName() == XINCLUDE_TAG &&
				element.getNamespaceUri() == "http://obnonor.com/xinclude");
	}
	
	/**
	 * Does nothing when there is no nxml document or it has no root. rootPane, defs and xinclude fragments attach
	 * under the document root, everything else under the single rootPane.
	 */
	private void apply(ParserImpl parser, Document ui, Element fragment)
	throws ParserException
	{
		if(ui == null)
		{
			return;
		}
		
		Element docRoot = ui.getRootElement();
		if(docRoot == null)
		{
			return;
		}
		Element rootPane = null;
		boolean appendingRootPane = isRootPane(fragment);
		
		// Stops at the first rootPane child; any later one is ignored.
		for(int i=0; rootPane==null && i<docRoot.getChildren().size(); i++)
		{
		    Object o = docRoot.getChildren().elementAt(i);
		    if(o instanceof Element)
		    {
				Element child = (Element)o;
				
				if(isRootPane(child))
				{
				    rootPane = child;
				}
		    }
		}
		
		// A rootPane is created only for fragments that go inside it, given a fresh id from the
		// parser, and appended to the root before the fragment is added.
		if(	rootPane == null &&
			!appendingRootPane &&
			!isDefs(fragment) &&
			!isXInclude(fragment))
		{
		    rootPane = ROOT_PANE.clone(false);
		    rootPane.setAttribute("id", parser.getNextElementId());
		    docRoot.appendChild(rootPane);
		}

		// The fragment is appended while holding the document's synchronization object.
		synchronized(ui.getDomSynchronizationObject())
		{
			//rootPane, defs and xinclude elements go directly under the document root
			if(appendingRootPane || isDefs(fragment) || isXInclude(fragment))
			{
				docRoot.appendChild(fragment);
			}
			else
			{
				rootPane.appendChild(fragment);
			}
		}
	}
}
