/*
 * Base class for tag handlers whose element attributes are filled from stylesheet rules. init
 * subscribes to the session's stylesheet cache and applies styles at once. Adding or removing a
 * stylesheet, or changing the style class attribute, re-runs refreshStyles.
 * _attributesFromStylesheet remembers which attribute names got their current value from a
 * stylesheet, so explicitly set values are not overwritten and stylesheet values that no longer
 * apply can be removed. refreshStyles sets _isSetFromStylesheet before each of its own
 * setAttribute calls, and the next beforeAttributeSet consumes the flag.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.stylesheet.StylesheetListener;
import com.obnonor.client.stylesheet.StylesheetRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.PropertyNames;
import unnamed.StyleRule;
import unnamed.SyncStateListener;

public abstract class StylesheetAwareTagImpl extends AbstractTagImpl implements StylesheetListener {
	
	/**
	 * Bit mask checked against each StyleRule.STATE_ORDER entry in refreshStyles; only states
	 * whose bit is set contribute properties.
	 */
	protected int _styleFlags = 1;
	Hashtable _attributesFromStylesheet = new Hashtable();
	public void stylesheetAdded(String uri) {
		refreshStyles();
	}
	public void stylesheetRemoved(String uri) {
		refreshStyles();
	}
	public void beforeAttributeSet(AttributeChangeEvent event) { 
		String attribute = event.getName();
		super.beforeAttributeSet(event);
		// A set marked by the flag records the name as stylesheet-derived. Any other set removes
		// the name, so later refreshes treat the value as explicit.
		if (_isSetFromStylesheet) {
			_isSetFromStylesheet = false;
			_attributesFromStylesheet.put(attribute, attribute);
		} else {
			_attributesFromStylesheet.remove(attribute);
		}
	}
	public void beforeAttributeRemoved(AttributeChangeEvent event) { 
	   // Any removal drops the record, stylesheet-derived or not.
	   _attributesFromStylesheet.remove(event.getName());
	}
	protected void attributeSet(AttributeChangeEvent event) throws AttributeConversionException {     
		// Names are matched by reference, so the event must carry the same String instance as
		// PropertyNames.styleClassAttribute. A style class change only refreshes and does not
		// reach the superclass.
		if (event.getName() == PropertyNames.styleClassAttribute) {
		   refreshStyles();
		} else {
		   super.attributeSet(event);
		}
	}
	public void onAttributeRemoved(AttributeChangeEvent event) {
		if (event.getName() == PropertyNames.styleClassAttribute) {
			refreshStyles();
		} else {
			super.onAttributeRemoved(event);
		}
	}
	protected void refreshStyles() {
		String uriContext;
		
		// The whole recalculation holds the document's DOM synchronization lock.
		synchronized(getUiDocument().getDomSynchronizationObject())
		{
			uriContext = null;
			try {
				SyncStateListener.pushSyncState(false);
				// The thread's current URI context is saved and popped here; the finally block
				// pushes it back only if it was read.
				uriContext = getUrlContext();
				((ClientSessionImpl)(getSession())).popUri(Thread.currentThread());
				getSession().getDisplayService().freezeUiUpdates(true);
				Element element = getElement();
				StylesheetRegistry registry = ((ClientSessionImpl)(getSession())).getStyleSheetCache();
				Hashtable newProperties = new Hashtable();
				Hashtable removeProperties = new Hashtable();
				// Every stylesheet-derived attribute starts as a removal candidate, paired with
				// its current value.
				Enumeration enumeration = _attributesFromStylesheet.keys();
				while (enumeration.hasMoreElements()) {
					String attribute = (String)(enumeration.nextElement());
					removeProperties.put(attribute, element.getAttribute(attribute));
				}
				
				// Rules for the element's name and namespace come first, and rules for each style
				// class are appended after them.
				Vector v = registry.collectPrefixedRules(element.getLocalName(), element.getNamespaceUri());
				String styleClass = element.getAttribute(PropertyNames.styleClassAttribute);
				if (styleClass != null) {
					// Tokens are split on commas without trimming and get a leading dot if
					// missing. For example, "a,b" gives ".a" and ".b", but "a, b" gives ".a" and
					// ". b".
					StringTokenizer st = new StringTokenizer(styleClass, ",");
					Vector t;
					while (st.hasMoreTokens()) { 
						String token = st.nextToken();
						if (!(token.startsWith("."))) {
							token = "." + token;
						}
						t = registry.collectRules(token);
						for (int i = 0; i < t.size(); i++) {
							v.addElement(t.elementAt(i));
						}
					}
				}
				// States run from last to first, and rules within a state run in list order.
				// Because later puts overwrite earlier ones, the lowest enabled state index wins,
				// and within it the last matching rule wins.
				for (int i = StyleRule.STATE_ORDER.length - 1; i >= 0; i--) {
					if ((_styleFlags & StyleRule.STATE_ORDER[i]) != 0) {
						for (int x = 0; x < v.size(); x++) {
							StyleRule rule = (StyleRule)(v.elementAt(x));
							enumeration = rule.keysFor(StyleRule.STATES[i]);
							while (enumeration != null && enumeration.hasMoreElements()) {
								String key = (String)(enumeration.nextElement());
								// An attribute that is present and not recorded as
								// stylesheet-derived was set explicitly and is left alone.
								if (element.getAttribute(key) != null) {
									if (_attributesFromStylesheet.get(key) == null) {
										// The attribute was explicitly set -- don't apply a style sheet value
										continue;
									}
								}
								newProperties.put(key, rule.getProperty(key, StyleRule.STATES[i]));
							}
						}
					}
				}
				enumeration = removeProperties.keys();			
				while (enumeration.hasMoreElements()) { 
					String key = (String)(enumeration.nextElement());
					String existingValue = (String)(removeProperties.get(key));
					String value = (String)(newProperties.get(key));
					// With no new value, the attribute stays a removal candidate. The comparison
					// is by reference, so equal but distinct strings are still set again.
					if (value == null) { 
						// get rid of it because the attribute is being removed
					} else if (value == existingValue) {
						// don't bother remove it from either because the values are the same
						newProperties.remove(key);
						removeProperties.remove(key);
					} else {
						// The value is being replaced, don't remove it first
						removeProperties.remove(key);
					}
				}
				
				enumeration = removeProperties.keys();			
				while (enumeration.hasMoreElements()) { 
					String attribute = (String)(enumeration.nextElement());
					// Removals run before the new values are set.
					element.removeAttribute(attribute);
					_attributesFromStylesheet.remove(attribute);
				}
				enumeration = newProperties.keys();			
				while (enumeration.hasMoreElements()) { 
					String attribute = (String)(enumeration.nextElement());
					String value = (String)(newProperties.get(attribute));
					// The flag tells the beforeAttributeSet triggered by this set to record the
					// attribute as stylesheet-derived.
					_isSetFromStylesheet = true;
					element.setAttribute(attribute, value);
				}
			} finally {
			   SyncStateListener.popSyncState(false);
			   getSession().getDisplayService().freezeUiUpdates(false); 
			   if (uriContext != null) {
			 	   ((ClientSessionImpl)(getSession())).pushUri(Thread.currentThread(), uriContext);
			   }
		   }
		}
	}
	public void init() {
		((ClientSessionImpl)(getSession())).getStyleSheetCache().addListener(this);
		// Styles are applied as soon as the listener is registered; unload removes the listener
		// before the superclass unload.
		refreshStyles();
	}
	public void unload() { 
		((ClientSessionImpl)(getSession())).getStyleSheetCache().removeListener(this);
		super.unload();
	} 
	private boolean _isSetFromStylesheet = false;
}
