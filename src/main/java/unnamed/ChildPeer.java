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
	private boolean stacked = false;
	private StyledContainer dia;
	private Vector you_You = new Vector();
	private LayeredPanel noise;
	private boolean modal = false;
	private boolean topLevel = false;
	private Vector dialogStack = new Vector();
	public boolean isTopLevel() {
		return this.topLevel;
	}
	public boolean canFocus() {
		return this.stacked;
	}
	public int indexOfChild(AbstractDialog theChild) {
		return you_You.indexOf(theChild);
	}
	/**
	 * Style 1 makes the peer modal, top-level and stacked, and only such peers report canFocus as
	 * true.
	 */
	public static ChildPeer createStacked(ClientContext fr) {
		return new ChildPeer(fr, 1);
	}
	/**
	 * The blocking layer is inserted at index 0, which in AWT is the topmost component. When it is
	 * visible it covers the overlay and the container and receives the mouse presses.
	 */
	protected void initComponents() {
		super.overlay = new StyledContainer(getContext());
		add(super.overlay);
		overlay.setBackgroundValue(StyleRule.LOCK);
		overlay.setVisible(false);
		this.noise = new LayeredPanel(getContext());
		this.noise.blocking = true;
		this.noise.addMouseListener(this);
		add(noise, 0);
		this.noise.setBackgroundValue(StyleRule.LOCK);
		this.noise.setVisible(false);
		super.container = new LayeredPane(getContext());
		container.setMouseEventsEnabled(true);
		container.setBackgroundValue(StyleRule.LOCK);
		add(container);
		this.dia = new StyledContainer(getContext());
		dia.setMouseEventsEnabled(true);
		dia.setBackgroundValue(StyleRule.LOCK);
		dia.setLayout(new WrapLayout(FlowLayout.LEFT));
		container.setContentPane(dia);
	}
	private ChildPeer(ClientContext fr, int style) {
		super(fr);
		// style 1 is a stacked top-level peer
		if (style == 1) {
			modal = true;
			topLevel = true;
			stacked = true;
		}
	}
	public ChildPeer(ClientContext fr) {
		this(fr, 2);
	}
	/**
	 * Presses on the blocking layer, while a modal dialog is shown, beep and are then still passed
	 * on.
	 */
	public void mousePressed(MouseEvent e) {
		if (e.getSource() == this.noise) {
			java.awt.Toolkit.getDefaultToolkit().beep();
		}
		super.mousePressed(e);
	}
	public void doLayout() {
		Insets in = getInsets();
		container.setBounds(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
		overlay.setBounds(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
		if (this.noise != null)
			this.noise.setBounds(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
	}
	public StyledContainer getDialogLayer() {
		return this.dia;
	}
	/**
	 * A visible modal popup goes onto the dialog stack. A hidden modal popup goes to layer 200, a
	 * non-modal popup to layer 100, and any other dialog to layer 50. Every child is tracked for
	 * indexOfChild.
	 */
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
		you_You.addElement(child);
	}
	/**
	 * The peer must still have a parent here, or getParent() returns null and the call throws.
	 */
	public void removeChild(AbstractDialog peer) {
		peer.getParent().remove(peer);
		if (peer instanceof PopupDialog && ((PopupDialog) peer).isModal())
			popDialog((PopupDialog) peer);
		this.you_You.removeElement(peer);
	}
	public PopupDialog peekDialog() {
		if (dialogStack.size() == 0)
			return null;
		return (PopupDialog) dialogStack.elementAt(dialogStack.size() - 1);
	}
	/**
	 * Pushing a dialog already on the stack does nothing. Active services, routed events and any
	 * drag are cancelled before the blocking layer appears. Only the newest dialog sits in the
	 * blocking layer; the previous top goes back to layer 200 of the container.
	 */
	public void pushDialog(PopupDialog p) {
		if (dialogStack.contains(p))
			return;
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
		if (top != null) {
			this.noise.getContainer().remove(top);
			getContainer().addToLayerAt(top, 200, 0);
		}
		dialogStack.addElement(p);
		// activate blocking interface layer
		this.noise.setVisible(true);
		// put the popup in the front of this peer
		if (p.getParent() != null)
			p.getParent().remove(p);
		p.requestFocus();
		noise.getContainer().addToLayerAt(p, 100, 0);
	}
	/**
	 * Brings the topmost still-visible dialog back above the blocking layer and skips hidden ones.
	 * If the stack is non-empty but no dialog is visible, the blocking layer stays shown.
	 */
	public void popDialog(PopupDialog p) {
		this.dialogStack.removeElement(p);
		if (dialogStack.size() == 0) {
			// remove blocking interface layer
			this.noise.setVisible(false);
		} else {
			PopupDialog top = null;
			int i;
			for (i = dialogStack.size() - 1; i >= 0; i--) {
				top = (PopupDialog) dialogStack.elementAt(i);
				if (top.isVisible()) {
					PopupDialog firstfound = top;
					getContainer().remove(firstfound);
					firstfound.requestFocus();
					noise.getContainer().addToLayerAt(firstfound, 100, 0);
					break;
				}
			}
		}
	}
	public boolean isModal() {
		return this.modal;
	}
}
