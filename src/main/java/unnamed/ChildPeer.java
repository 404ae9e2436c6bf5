/*
 * Hosts dialogs in layers of a layered container and keeps a stack of modal popups, of which only
 * the newest visible one sits in a blocking layer drawn over everything else. addChild picks a
 * layer by dialog kind: plain dialogs go to layer 50, non-modal popups to 100, hidden modal popups
 * to 200, and visible modal popups are pushed. pushDialog moves the previous top back into the
 * container at layer 200, shows the blocking layer and moves the new popup into it. popDialog
 * reverses this, hiding the blocking layer once the stack is empty or promoting the newest visible
 * popup that remains.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * This child peer has dialogs built into its structure
 * and loaded into a layer automatically.
 */
public class ChildPeer extends LayeredPanel {
	/**
	 * Returned by canFocus; set only by the style 1 constructor path.
	 */
	private boolean stacked = false;
	private StyledContainer dialogLayer;
	/**
	 * Every dialog passed to addChild, in insertion order; indexOfChild reports positions in this
	 * list.
	 */
	private Vector children = new Vector();
	private LayeredPanel blockingLayer;
	private boolean modal = false;
	private boolean topLevel = false;
	/**
	 * Modal popups in push order; the last element is the top, as read by peekDialog.
	 */
	private Vector dialogStack = new Vector();
	public boolean isTopLevel() {
		return this.topLevel;
	}
	public boolean canFocus() {
		return this.stacked;
	}
	public int indexOfChild(AbstractDialog theChild) {
		return children.indexOf(theChild);
	}
	public static ChildPeer createStacked(ClientContext context) {
		// Style 1 turns on modal, topLevel and stacked together.
		return new ChildPeer(context, 1);
	}
	protected void initComponents() {
		super.overlay = new StyledContainer(getContext());
		add(super.overlay);
		overlay.setBackgroundValue(StyleRule.LOCK);
		overlay.setVisible(false);
		this.blockingLayer = new LayeredPanel(getContext());
		this.blockingLayer.blocking = true;
		this.blockingLayer.addMouseListener(this);
		// Index 0 is the front of the AWT component order, so the blocking layer paints over the
		// container and catches presses aimed at it.
		add(blockingLayer, 0);
		this.blockingLayer.setBackgroundValue(StyleRule.LOCK);
		this.blockingLayer.setVisible(false);
		super.container = new LayeredPane(getContext());
		container.setMouseEventsEnabled(true);
		container.setBackgroundValue(StyleRule.LOCK);
		add(container);
		this.dialogLayer = new StyledContainer(getContext());
		dialogLayer.setMouseEventsEnabled(true);
		dialogLayer.setBackgroundValue(StyleRule.LOCK);
		dialogLayer.setLayout(new WrapLayout(FlowLayout.LEFT));
		// Dialogs added straight to dialogLayer wrap left to right in rows through WrapLayout.
		container.setContentPane(dialogLayer);
	}
	private ChildPeer(ClientContext context, int style) {
		super(context);
		// style 1 is a stacked top-level peer
		if (style == 1) {
			modal = true;
			topLevel = true;
			stacked = true;
		}
	}
	public ChildPeer(ClientContext context) {
		// Style 2 matches no branch, so modal, topLevel and stacked stay false.
		this(context, 2);
	}
	public void mousePressed(MouseEvent e) {
		// Presses reaching the blocking layer fall outside the modal popup, so they only beep
		// before the normal handling.
		if (e.getSource() == this.blockingLayer) {
			java.awt.Toolkit.getDefaultToolkit().beep();
		}
		super.mousePressed(e);
	}
	public void doLayout() {
		Insets in = getInsets();
		// All three layers share one rectangle inside the insets, e.g. width 300 with left and
		// right insets of 5 gives 290.
		container.setBounds(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
		overlay.setBounds(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
		if (this.blockingLayer != null)
			this.blockingLayer.setBounds(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
	}
	public StyledContainer getDialogLayer() {
		return this.dialogLayer;
	}
	public void addChild(AbstractDialog child) {
		// if we are a popup dialog, the layer is important
		if (child instanceof PopupDialog) {
			if (((PopupDialog) child).isModal()) {
				if (child.isVisible())
					pushDialog((PopupDialog) child);
				else
					container.addToLayerAt(child, 200, 0);
			} else
				container.addToLayerAt(child, 100, 0);
		} else
			container.addToLayerAt(child, 50, 0);
		children.addElement(child);
	}
	public void removeChild(AbstractDialog peer) {
		// The dialog must already have a parent, since it is detached from it first.
		peer.getParent().remove(peer);
		// Popping a modal popup lets the next visible one on the stack take the blocking layer.
		if (peer instanceof PopupDialog && ((PopupDialog) peer).isModal())
			popDialog((PopupDialog) peer);
		this.children.removeElement(peer);
	}
	public PopupDialog peekDialog() {
		if (dialogStack.size() == 0)
			return null;
		return (PopupDialog) dialogStack.elementAt(dialogStack.size() - 1);
	}
	public void pushDialog(PopupDialog p) {
		// A popup already on the stack is not pushed twice.
		if (dialogStack.contains(p))
			return;
		// The active item is cleared and pending routing cancelled so nothing underneath keeps
		// reacting once the modal popup takes over.
		getContext().getServiceClient().setActive(null);
		getContext().getEventRouter().cancel();
		// cancel a drag in progress on the enclosing panel
		LayeredPanel sc = findScrollAncestor();
		if (sc != null) {
			DragOutline first = sc.getFirstChild();
			if (first != null) {
				first.cancelDrag();
			}
		}
		PopupDialog top = null;
		if (dialogStack.size() > 0) {
			// put the old dialog back into the behind-popup layer
			top = (PopupDialog) dialogStack.elementAt(dialogStack.size() - 1);
		}
		// The old top leaves the blocking layer and returns to layer 200 of the container, behind
		// the blocking layer.
		if (top != null) {
			this.blockingLayer.getContainer().remove(top);
			getContainer().addToLayerAt(top, 200, 0);
		}
		dialogStack.addElement(p);
		// activate blocking interface layer
		this.blockingLayer.setVisible(true);
		// put the popup in the front of this peer
		if (p.getParent() != null)
			p.getParent().remove(p);
		// The popup is detached from where addChild put it before it moves into the blocking layer
		// at layer 100.
		p.requestFocus();
		blockingLayer.getContainer().addToLayerAt(p, 100, 0);
	}
	public void popDialog(PopupDialog p) {
		// Removing a popup not on the stack changes nothing, but the checks below still run.
		this.dialogStack.removeElement(p);
		if (dialogStack.size() == 0) {
			// remove blocking interface layer
			this.blockingLayer.setVisible(false);
		} else {
			PopupDialog top = null;
			int i;
			// Scans from the top down and skips hidden popups; if none is visible, nothing is
			// moved.
			for (i = dialogStack.size() - 1; i >= 0; i--) {
				top = (PopupDialog) dialogStack.elementAt(i);
				if (top.isVisible()) {
					PopupDialog firstfound = top;
					getContainer().remove(firstfound);
					firstfound.requestFocus();
					blockingLayer.getContainer().addToLayerAt(firstfound, 100, 0);
					break;
				}
			}
		}
	}
	public boolean isModal() {
		return this.modal;
	}
}
