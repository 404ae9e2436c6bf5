/*
 * Base for tag handlers that copies stylesheet attributes onto their element while keeping them
 * apart from attributes set directly. refreshStyles gathers styles for the element's tag name and
 * for each comma-separated class in the class attribute, then removes stale stylesheet attributes
 * and sets new ones. A one-shot flag raised just before each such setAttribute is consumed in
 * beforeAttributeSet, which records the name in _attributesFromStylesheet; any other set clears
 * the record, so stylesheets stop overriding that attribute. Styles refresh on init, on stylesheet
 * add or removal, and when the class attribute is set or removed.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.stylesheet.Style;
import com.obnonor.client.stylesheet.StylesheetListener;
import com.obnonor.client.stylesheet.StylesheetSet;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class StylesheetAwareTagImpl extends AbstractTagImpl implements StylesheetListener {
	/**
	 * Bit mask tested against each entry of Style.s_styleStates to pick which style states
	 * refreshStyles applies.
	 */
	protected int _styleFlags = 1;

	/**
	 * Used as a set: key and value are both the attribute name.
	 */
	Hashtable _attributesFromStylesheet = new Hashtable();
	private boolean _isSetFromStylesheet = false;

	public void stylesheetAdded(String stylesheetName) {
		refreshStyles();
	}

	public void stylesheetRemoved(String stylesheetName) {
		refreshStyles();
	}
	
	public void beforeAttributeSet(AttributeChangeEvent attributeChangeEvent) {
		String attributeName = attributeChangeEvent.getName();
		super.beforeAttributeSet(attributeChangeEvent);
		// The flag is reset at once so only the one setAttribute call it was raised for is marked
		// as coming from a stylesheet.
		if (_isSetFromStylesheet) {
			_isSetFromStylesheet = false;
			_attributesFromStylesheet.put(attributeName, attributeName);
		} else {
			_attributesFromStylesheet.remove(attributeName);
		}
	}

	public void beforeAttributeRemoved(AttributeChangeEvent attributeChangeEvent) {
		_attributesFromStylesheet.remove(attributeChangeEvent.getName());
	}

	protected void attributeSet(AttributeChangeEvent event)
		throws AttributeConversionException
	{
		if (event.getName() == XmlTokens.CLASSNAME) {
			refreshStyles();
		} else {
			super.attributeSet(event);
		}
	}

	public void onAttributeRemoved(AttributeChangeEvent event)
	{
		if (event.getName() == XmlTokens.CLASSNAME) {
			refreshStyles();
		} else {
			super.onAttributeRemoved(event);
		}
	}

	protected void refreshStyles()
    {
		// Held on the document's DOM lock for the whole refresh so the removals and sets below
		// apply as one group.
		synchronized (getUiDocument().getDomSynchronizationObject()) {
			String urlContext = null;
			try {
				//
				// Push down a sync state, we are updating the DOM
				//
				ThreadBasedSynchronizer.pushSynchronizationState(false);
	
				// The thread's URL context is detached for the update and reattached in the
				// finally block only if one existed.
				urlContext = getUrlContext();
				((ClientSessionImpl)getSession()).removeUrlContext(Thread.currentThread());
	
				getSession().getDisplayService().freezeUiUpdates(true);
				Element element = getElement();

				StylesheetSet stylesheetSet = ((ClientSessionImpl) getSession()).getStylesheetSet();
				Hashtable newStyleAttributes = new Hashtable();
				Hashtable existingStyleAttributesToRemove = new Hashtable();
				// Snapshots the current values of stylesheet-owned attributes; each survives only
				// if no style supplies a new value for it.
				for (Enumeration e = _attributesFromStylesheet.keys(); e.hasMoreElements(); ) {
					String name = (String) e.nextElement();
					existingStyleAttributesToRemove.put(name, element.getAttribute(name));
				}

				Vector styles = stylesheetSet.getStylesForTagName(element.getLocalName(), element.getNamespaceUri());
	
				String classNames = element.getAttribute(XmlTokens.CLASSNAME);
				if (classNames != null) {
					StringTokenizer st = new StringTokenizer(classNames, ",");
					while (st.hasMoreTokens()) {
						String className = st.nextToken();
	
						// Class tokens get a leading dot before lookup, e.g. "primary,wide" looks
						// up ".primary" and ".wide".
						if (!className.startsWith(".")) {
							className = "." + className;
						}
						Vector classStyles = stylesheetSet.getStylesForClassName(className);

						for (int i = 0; i < classStyles.size(); i++) {
							styles.addElement(classStyles.elementAt(i));
						}
					}
				}
	
				// States run from last to first and later puts replace earlier ones, so
				// lower-index states and later styles in the list win for the same attribute.
				for (int i = Style.s_styleStates.length - 1; i >= 0; i--) {
					if ((_styleFlags & Style.s_styleStates[i]) != 0) {
						for (int j = 0; j < styles.size(); j++) {
							Style style = (Style)styles.elementAt(j);
							Enumeration attributeNames = style.getAttributeNames(Style.s_styleIntegerStates[i]);
							while (attributeNames != null && attributeNames.hasMoreElements()) {
								String attributeName = (String) attributeNames.nextElement();
								String attributeValue = element.getAttribute(attributeName);
								// An attribute set directly on the element keeps its value; only
								// absent or stylesheet-owned attributes take the style value.
								if (attributeValue == null || _attributesFromStylesheet.get(attributeName) != null) {
									String value = style.getAttribute(attributeName, Style.s_styleIntegerStates[i]);
									newStyleAttributes.put(attributeName, value);
								}
							}
						}
					}
				}
	
				// An attribute that gets a new value is dropped from the removal set; if the value
				// is the same String instance, it is also dropped from the sets so it is not
				// written again.
				for (Enumeration e = existingStyleAttributesToRemove.keys(); e.hasMoreElements(); ) {
					String name = (String) e.nextElement();
					String value = (String) existingStyleAttributesToRemove.get(name);
					String newValue = (String) newStyleAttributes.get(name);
					if (newValue == null)
						continue;
					if (newValue == value) {
						newStyleAttributes.remove(name);
						existingStyleAttributesToRemove.remove(name);
					} else {
						existingStyleAttributesToRemove.remove(name);
					}
				}
	
				for (Enumeration e = existingStyleAttributesToRemove.keys(); e.hasMoreElements(); ) {
					String name = (String) e.nextElement();
					// The removeAttribute call also reaches beforeAttributeRemoved, which drops
					// the name from the set as well.
					element.removeAttribute(name);
					_attributesFromStylesheet.remove(name);
				}
	
				for (Enumeration e = newStyleAttributes.keys(); e.hasMoreElements(); ) {
					String name = (String) e.nextElement();
					String value = (String) newStyleAttributes.get(name);
					// Raised before each set so beforeAttributeSet records the attribute as
					// stylesheet-owned.
					_isSetFromStylesheet = true;
					element.setAttribute(name, value);
				}	
			} finally {
				// Restores the sync state and unfreezes UI updates even when the refresh throws.
				ThreadBasedSynchronizer.popSynchronizationState(false);
				getSession().getDisplayService().freezeUiUpdates(false);
				if (urlContext != null) {
					((ClientSessionImpl)getSession()).addUrlContext(Thread.currentThread(), urlContext);
				}
			}
        }
    }

	public void init() {
		ClientSession session = getSession();
		((ClientSessionImpl) session).getStylesheetSet().addStylesheetListener(this);
		refreshStyles();
	}

	public void unload() {
		((ClientSessionImpl) getSession()).getStylesheetSet().removeStylesheetListener(this);
		super.unload();
	}

}
