package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;

/**
 * A panel that lays out its children in one of two orientations
 * and moves focus from one child to the next.
 */
public class ComponentPanel extends StyledContainer {
	// Two different orientations
	public int orientation = FIRST_ORIENTATION;
	public static int FIRST_ORIENTATION = 100;
	public static int SECOND_ORIENTATION = 200;
	
	/**
	 * Creates and initializes a new ComponentPanel object.
	 * @param context the context of the page.
	 */
	public ComponentPanel(ClientContext context) {
		super(context);  

		setLayout(new StackLayout(1, 4, 0));
	}
	
	/**
	 * Any value other than SECOND_ORIENTATION gets the same layout as the constructor.
	 */
	public void setOrientation(int orientaion){
		this.orientation = orientaion;
		if(orientaion == SECOND_ORIENTATION){
				setLayout(new StackLayout(0, 4, 0));
		}else {
				setLayout(new StackLayout(1, 4, 0));
		}
	}
		
	/**
	 * Returns the first visible, enabled, focusable child after the specified child
	 * @param current the child to start from
	 * @return the next focusable child or null if none found
	 */
	protected PopupMenuItem nextFocusable(PopupMenuItem current) {
		// Holding the tree lock keeps the child list fixed between finding current's index and
		// reading the other children.
		synchronized (getTreeLock()) {
			int i = indexOfChild(current);
			// Search wraps around: first the children after current, then from the start up to
			// current. Current itself is never returned.
			for (int j=i+1; j< getComponentCount(); j++) {
				Component comp = getComponent(j);
				if (comp.isVisible() && comp.isEnabled() && (comp instanceof PopupMenuItem)) {
					return (PopupMenuItem)comp;
				}
			}
			for (int j=0; j< i; j++) {
				Component comp = getComponent(j);
				if (comp.isVisible() && comp.isEnabled() && (comp instanceof PopupMenuItem)) {
					return (PopupMenuItem)comp;
				}
			}
			return null;
		}
	}

	/**
	 * Returns the first visible, enabled, focusable child before the specified child
	 * @param current the child to start from
	 * @return the previous focusable child or null if none found
	 */
	protected PopupMenuItem previousFocusable(PopupMenuItem current) {
		synchronized (getTreeLock()) {
			int i = indexOfChild(current);
			for (int j=i-1; j>= 0; j--) {
				Component comp = getComponent(j);
				if (comp.isVisible() && comp.isEnabled() && (comp instanceof PopupMenuItem)) {
					return (PopupMenuItem)comp;
				}
			}
			// Mirror of the forward wrap: from the last child down to just after current.
			for (int j=getComponentCount()-1; j> i; j--) {
				Component comp = getComponent(j);
				if (comp.isVisible() && comp.isEnabled() && (comp instanceof PopupMenuItem)) {
					return (PopupMenuItem)comp;
				}
			}
			return null;
		}
	}
}
