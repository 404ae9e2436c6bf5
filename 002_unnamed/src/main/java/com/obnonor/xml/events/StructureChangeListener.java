package com.obnonor.xml.events;

/**
 * Interface that is invoked when the structure
 * of a DOM (the child Elements of any given parent)
 * changes.  This listener is invoked when any element
 * is added or removed as a child from any other element.
 * <p>
 * The <code>StructureChangeEvent</code> passed into
 * the above methods is created lazily, only when
 * <code>Element</code> objects have
 * <code>StructureChangeListener</code> objects
 * registered.  This allows events to be generated
 * on most <code>Element</code> operations
 * (<code>appendChild</code>, <code>replaceChild</code>,
 * and <code>removeChild</code>)
 * <p>
 *
 */
public interface StructureChangeListener
{
	////////////////////////////////////////////////////////////////////////
	// Child Change Functions
	////////////////////////////////////////////////////////////////////////

	/**
	 * This method is called on all listeners registered
	 * with the <code>Element</code> <code>source</code>
	 * immediately before a <i>new</i> child is added to
	 * any element.  This method is called before any
	 * modifications are made to <code>source</code>.
	 * <p>
	 * Event listeners should be aware that if they choose
	 * to reject an attempt at changing the structure of
	 * the source element, all listeners prior to the
	 * rejection have already been given the chance to
	 * reject the change.  This allows objects to validate
	 * the <code>StructureChangeEvent</code> and accord to
	 * communication protocol set forth by other listeners.
	 *
	 * @param source -The source of the event containing
	 * some element and its child value being modified.
	 */
	public void beforeChildAdded(StructureChangeEvent source);

	/**
	 * This method is called on all listeners registered
	 * with the <code>Element</code> <code>source</code>
	 * immediately after a <i>new</i> child is added that
	 * was not previously contained by <code>source</code>.
	 * This method is called after any modifications are
	 * made to <code>source</code>.
	 * <p>
	 * Event listeners should be aware that if they choose
	 * to reject an attempt at changing the structure of
	 * the source element, all listeners prior to the
	 * rejection have already been given the chance to
	 * reject the change.  This allows objects to validate
	 * the <code>StructureChangeEvent</code> and accord to
	 * communication protocol set forth by other listeners.
	 *
	 * @param source -The event containing some element
	 * and its child value being modified.
	 */
	public void onChildAdded(StructureChangeEvent source);

	/**
	 * This method is called on all listeners registered
	 * with the <code>Element</code> <code>source</code>
	 * immediately before a child is removed
	 * from any element.  This method is called before
	 * any modifications are made to <code>source</code>.
	 * <p>
	 * Event listeners should be aware that if they choose
	 * to reject an attempt at changing the structure of
	 * the source element, all listeners prior to the
	 * rejection have already been given the chance to
	 * reject the change.  This allows objects to validate
	 * the <code>StructureChangeEvent</code> and accord to
	 * communication protocol set forth by other listeners.
	 *
	 * @param source -The event containing some element
	 * and its child value being modified.
	 */
	public void beforeChildRemoved(StructureChangeEvent source);

	/**
	 * This method is called on all listeners registered
	 * with the <code>Element</code> <code>source</code>
	 * immediately after a child is removed
	 * from any element.  This method is called after
	 * any modifications are made to <code>source</code>.
	 * <p>
	 * Event listeners should be aware that if they choose
	 * to reject an attempt at changing the structure of
	 * the source element, all listeners prior to the
	 * rejection have already been given the chance to
	 * reject the change.  This allows objects to validate
	 * the <code>StructureChangeEvent</code> and accord to
	 * communication protocol set forth by other listeners.
	 *
	 * @param source  -The event containing some element
	 * and its child value being modified.
	 */
	public void onChildRemoved(StructureChangeEvent source);

}
