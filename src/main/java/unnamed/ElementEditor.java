/*
 * A popup container that adds itself to the nearest LayeredPanel above its owner, on layer 300. It
 * positions itself against the owner's screen bounds or at a point offset from it. Showing adds it
 * to the host and registers it with the main service's popup tracking; hiding unregisters it and
 * removes it. doLayout repeats the placement while it is showing. dismiss hides it and hands focus
 * back to the previous focus owner or to a focusable ancestor of the owner.
 */
package unnamed;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class ElementEditor
		extends StyledContainer
{
	private Container owner = null;
	private Object attachment = null;
	private int alignment = 0;
	private LayeredPanel host;
	private boolean persistent = true;
	private boolean modal = false;
	private boolean restoreFocus = false;
	private Point anchorScreenPoint = null;
	private Point anchorPoint = null;
	private Dimension anchorSize = null;
	/**
	 * An offsetX of -1 marks placement against the owner's bounds rather than at an offset point;
	 * doLayout checks it to choose how to re-place the popup.
	 */
	private int offsetX = -1;
	private int offsetY = -1;
	private int maxHeight = Integer.MAX_VALUE;
	private int minWidth = 0;

	public ElementEditor(ClientContext hostContext)
	{
		super(hostContext);
		setVisible(false);
		setExplicitTabIndex(-99);
	}

	public ElementEditor(ClientContext hostContext, Container parent, int alignment)
	{
		super(hostContext);

		setAlignment(alignment);
		setOwner(parent);
		setVisible(false);
		setExplicitTabIndex(-99);
	}
	
	public void setMaxHeight(int max)
	{
		maxHeight = max;
	}
	
	public void setMinWidth(int min)
	{
		minWidth = min;
	}

	public void setModal(boolean modal)
	{
		this.modal = modal;
	}

	public boolean isModal()
	{
		return modal;
	}
	
	public boolean isPersistent()
	{
		return persistent;
	}
	
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	public void setRestoreFocus(boolean on)
	{
		restoreFocus = on;
	}
	
	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
	}
	
	/**
	 * The old host drops the component and it is hidden; the new host receives it only on the next
	 * addToHost.
	 */
	public void setHost(LayeredPanel newHost)
	{
		if (host == newHost)
			return;
		
		if (host != null) {
			host.getContainer().remove(this);
			setVisible(false);
		}
		
		host = newHost;
	}
	
	public LayeredPanel findScrollAncestor()
	{
		if (host != null) {
			return host;
		} else {
			return super.findScrollAncestor();
		}
	}
 
	/**
	 * owner must not be null, since findHost calls getParent on it.
	 */
	public void setOwner(Container owner)
	{
		this.owner = owner;
		setHost(findHost(owner));
	}

	public Container getOwner()
	{
		return owner;
	}

	public void clearOwner()
	{
		owner = null;
	}

	public Container getParentContainer()
	{
		return owner;
	}

	public Container getOwnerContainer()
	{
		if (modal)
			return null;

		return getParentContainer();
	}

	private LayeredPanel findHost(Component c)
	{
		if (c instanceof LayeredPanel)
			return (LayeredPanel)c;

		Component parent = c.getParent();
		while (parent != null) {
			if (parent instanceof LayeredPanel)
				return (LayeredPanel)parent;

			parent = parent.getParent();
		}

		return null;
	}
	
	public void anchorToOwner() {
		offsetX = -1;
		offsetY = -1;
		anchorScreenPoint = getOwner().getLocationOnScreen();
		anchorSize = getOwner().getSize();
		showAtAnchor(anchorScreenPoint, anchorSize);
	}

	private void showAtAnchor(Point screenLocation, Dimension size)
	{
		showAtPoint(computeLocationFor(screenLocation, size, alignment));
	}
	
	protected void showAtPoint(Point show)
	{
		setLocation(show);
		setVisible(true);
	}

	/**
	 * Returns early when visibility is unchanged, so registration happens once per show. An owner
	 * that is a PopupMenuItem reporting isInPopup is not registered.
	 */
	public void setVisible(boolean visible)
	{
		if (visible == isVisible())
			return;

		if (visible) {
			addToHost();
			if (getOwner() instanceof PopupMenuItem) {
				if (!((PopupMenuItem)getOwner()).isInPopup())
					getMainService().registerPopup(this);
			} else {
				getMainService().registerPopup(this);
			}
		} else {
			getMainService().unregisterPopup(this);
			removeFromHost();
		}

		super.setVisible(visible);
	}

	public void setAttachment(Object attachment)
	{
		this.attachment = attachment;
	}

	public Object getAttachment()
	{
		return attachment;
	}

	/**
	 * Offsets are relative to relativeTo's top-left corner on screen. The popup is placed against
	 * a zero-size rectangle at that point, so with alignment 0 it appears exactly there.
	 */
	public void showRelativeTo(Container relativeTo, int offsetX, int offsetY)
	{
		setOwner(relativeTo);
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		anchorScreenPoint = relativeTo.getLocationOnScreen();
		anchorPoint = relativeTo.getLocation();
		showAtOffset(anchorScreenPoint, anchorPoint, offsetX, offsetY);
	}
	
	private void showAtOffset(Point screenPoint, Point location, int offsetX, int offsetY) {
		
		Rectangle r = new Rectangle(location.x + offsetX, location.y + offsetY, 0, 0);
	
		Rectangle parentBounds = new Rectangle(screenPoint.x + offsetX, screenPoint.y + offsetY, 0, 0);
		showAtPoint(computeAnchoredLocation(parentBounds, alignment));
	}

	public boolean isFocusTraversable()
	{
		return (modal || focusable) && isEnabled();
	}
	
	/**
	 * Raises the preferred width to minWidth and caps the preferred height at maxHeight before
	 * laying out. A showing popup is then placed again, since its size may have changed.
	 */
	public void doLayout() {
		
		if (superPreferredSize().width < minWidth)
			setPrefWidth(minWidth);
		if (superPreferredSize().height > maxHeight)
			setPrefHeight(maxHeight);

		super.doLayout();
		
		if (host != null && owner != null)
		{
			if (isShowing())
			{
				if (offsetX == -1)
					showAtAnchor(anchorScreenPoint, anchorSize);
				else 
					showAtOffset(anchorScreenPoint, anchorPoint, offsetX, offsetY);
			}
		}
	}

	/**
	 * Climbs from the owner, using getParentContainer for styled containers and getParent
	 * otherwise. It stops at the first ClientPanel or focus-traversable component.
	 */
	protected Component findFocusTarget()
	{
		Component cursor = getOwner();
		while (cursor != null) {

			if (cursor instanceof ClientPanel)
				return cursor;

			if (cursor.isFocusTraversable())
				return cursor;

			if (cursor instanceof StyledContainer)
				cursor = ((StyledContainer)cursor).getParentContainer();
			else
				cursor = cursor.getParent();
		}

		return null;
	}

	/**
	 * With restoreFocus, focus returns to the previous owner only if this popup holds it.
	 * Otherwise, a modal popup, or one holding focus, hands focus to findFocusTarget. If the event
	 * manager refuses that change, the popup stays visible.
	 */
	public void dismiss()
	{
		Component focusTarget = null;

		if (restoreFocus) {
			if (getEventManager().getFocusOwner() == this)
				focusTarget = getEventManager().getPreviousFocusOwner(this);
		} else if (modal || getEventManager().getFocusOwner() == this) {
			focusTarget = findFocusTarget();
		}

		if (focusTarget != null) {
			if (getEventManager().allowFocusChange(focusTarget, false, null)) {
				offsetX = -1;
				offsetY = -1;
				setVisible(false);
				focusTarget.requestFocus();
			}
		} else {
			offsetX = -1;
			offsetY = -1;
			setVisible(false);
		}
	}

	public void addToHost()
	{
		if (host != null)
			host.getContainer().addToLayer(this, 300, 0);
	}

	public void removeFromHost()
	{
		if (host != null)
			host.getContainer().removeFromLayer(this);
	}

	/**
	 * Returns a location in host coordinates. Example: host at screen (100, 50) sized 400 x 300,
	 * anchor at screen (150, 80) sized 60 x 20, preferred size 120 x 100. Alignment 0 gives (50,
	 * 50), below the anchor; 8 gives (50, 70); any other value gives (110, 30), to the right. A
	 * popup too low with alignment 0 or 8 flips above the anchor, and one too wide with alignment
	 * 5 flips left.
	 */
	private Point computeAnchoredLocation(Rectangle anchor, int alignment)
	{
		Point location = new Point(0, 0);

		if (anchor == null)
			return location;

		// Looks up the host again from the current owner; setHost moves the popup out of a host it
		// no longer belongs under.
		setOwner(getOwner());
   
		if (host == null || host.getContainer() == null)
			return location;

	    Rectangle bounds = host.getContainer().getBounds();
	    int MAX_X = bounds.width;
	    int MAX_Y = bounds.height;
	    Point screenPoint = host.getContainer().getLocationOnScreen();

		Point anchorLocation = new Point(anchor.x, anchor.y);
		Dimension anchorSize = new Dimension(anchor.width, anchor.height);

		addToHost(); 
		Dimension prefSize = getPreferredSize();

		if ((alignment == 0) || (alignment == 8)) 
		{
			location.x = anchorLocation.x - screenPoint.x; 
			location.y = (anchorLocation.y - screenPoint.y) + anchorSize.height;
		} 
		else 
		{
			location.x = (anchorLocation.x  - screenPoint.x) + anchorSize.width;
			location.y = anchorLocation.y - screenPoint.y; 
		}

		if (alignment == 8)
			location.y += 20; 

		if ((alignment == 5) && (location.x + prefSize.width > MAX_X))
			location.x = (anchorLocation.x  - prefSize.width) - screenPoint.x;
		
		if (((alignment == 0) || (alignment == 8)) && 
				(location.y + prefSize.height > MAX_Y))
			location.y = (anchorLocation.y - prefSize.height) - screenPoint.y;

		// Clamping first shifts left or up to fit, then to 0, so a popup larger than the host
		// keeps its top-left corner inside.
		if (location.x + prefSize.width > MAX_X)
			location.x = MAX_X - prefSize.width;
		
		if (location.x < 0)
			location.x = 0;

		if (location.x + prefSize.width > MAX_X)
			prefSize.width = MAX_X;

		if (location.y + prefSize.height > MAX_Y)
			location.y = MAX_Y - prefSize.height;

		if (location.y < 0)
			location.y = 0;

		if (location.y + prefSize.height > MAX_Y)
			prefSize.height = MAX_Y;

		return location;
	}

	private Point computeLocationFor(Point screenLocation, Dimension size, int alignment) 
	{
		Rectangle anchor = new Rectangle(screenLocation.x, screenLocation.y, size.width, size.height);
		return computeAnchoredLocation(anchor, alignment);
	}
}
