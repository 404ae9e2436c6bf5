/*
 * Callbacks for child add and remove, each pairing a before method that may throw
 * ChangeRejectedException with an on method for the same StructureChangeEvent.
 */
package com.obnonor.xml.events;

public interface StructureChangeListener
{
	public abstract void beforeChildAdded(StructureChangeEvent evt) throws ChangeRejectedException;
	public abstract void onChildAdded(StructureChangeEvent evt);
	public abstract void beforeChildRemoved(StructureChangeEvent evt) throws ChangeRejectedException;
	public abstract void onChildRemoved(StructureChangeEvent evt);
}
