package com.obnonor.xml.events;

/**
 * Interface that is invoked when any element modifies the
 * values associated with its attribute.
 *
 */
public interface AttributeChangeListener
{

	////////////////////////////////////////////////////////////////////////
	// Attribute Modified Functions
	////////////////////////////////////////////////////////////////////////

	/**
	 * This function is called on registered
	 * AttributeChangeListener objects immediately before
	 * any change is made to the values associated with
	 * attributes.  At this point any objects listening
	 * for this event may accept the change or reject it
	 * objectively.
	 * <p>
	 * Event listeners may also view the old and new values
	 * and modify the new value being set if they so choose.
	 * Event listeners should be aware, however, that once
	 * this event has occurred, the order in which listeners
	 * (including registered XPath objects) have already
	 * been notified.  If a listener setting an attribute
	 * value causes a dependent value (say an XPath object)
	 * to change, it will be notified of that change
	 * immediately with the XPath being dependent on the
	 * set attribute as the source element.
	 *
	 * This method is different from onAttributeSet
	 * because it is called before any attribute values
	 * are actually set.
	 *
	 * @param source - The event containing the context
	 * of what change is about to occur
	 */
	public void beforeAttributeSet( AttributeChangeEvent source );

	/**
	 * This function is called when any element
	 * modifies the value associated with any attribute.
	 * This is not called when any Node is moved or
	 * inserted, it is called strictly when attribute
	 * values are committed to their settings.  For
	 * an example the <code>setAttribute(String,String)</code>
	 * method of <code>Element</code> only invokes this
	 * function. <i>If this function is called with a
	 * value of <code>null</code> as newValue, the attribute
	 * was removed from the tag.</i>
	 * <p>
	 * Event listeners may also view the old and new values
	 * and modify the new value being set if they so choose.
	 * Event listeners should be aware, however, that once
	 * this event has occurred, the order in which listeners
	 * (including registered XPath objects) have already
	 * been notified.  If a listener setting an attribute
	 * value causes a dependent value (say an XPath object)
	 * to change, it will be notified of that change
	 * immediately with the XPath being dependent on the
	 * set attribute as the source element.
	 *
	 * @param source - The event containing the context
	 * of what change has occurred
	 */
	public void onAttributeSet( AttributeChangeEvent source );

	////////////////////////////////////////////////////////////////////////
	// Attribute Removed Functions
	////////////////////////////////////////////////////////////////////////

	/**
	 * This function is called when any element
	 * removes attributes from itself.  This
	 * happens when <code>removeAttribute</code>
	 * is invoked on any <code>Element</code>.
	 * <p>
	 * Event listeners should be aware that if they
	 * choose to reject a change any number of objects
	 * (including registered XPath objects) have
	 * already been notified.  If a listener rejecting
	 * an attribute change causes a dependent value
	 * (say an XPath object) to change, it will be
	 * notified of that change immediately with the
	 * XPath being dependent on the removed attribute
	 * as the source element.
	 *
	 * @param source - The source of the event containing
	 * some attribute which has been modified.
	 */
	public void beforeAttributeRemoved( AttributeChangeEvent source );

	/**
	 * This function is called when any attribute
	 * is removed from any element.  This can only
	 * happen when <code>removeAttribute</code>
	 * is invoked on any <code>Element</code>
	 *
	 * @param source - The source of the event containing
	 * some attribute which has been removed.
	 */
	public void onAttributeRemoved( AttributeChangeEvent source );

}
