/*
 * Callbacks for attribute set and remove, each pairing a before method that may throw
 * ChangeRejectedException with an on method taking the same event type.
 */
package com.obnonor.xml.events;

public interface AttributeChangeListener
{
	public abstract void beforeAttributeSet(AttributeChangeEvent evt) throws ChangeRejectedException;
	public abstract void onAttributeSet(AttributeChangeEvent event);
	public abstract void beforeAttributeRemoved(AttributeChangeEvent evt) throws ChangeRejectedException;
	public abstract void onAttributeRemoved(AttributeChangeEvent evt);
}
