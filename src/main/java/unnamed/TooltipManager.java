/*
 * Tracks open popups and shows hover tooltips for the StyledContainers it listens to. popups lists
 * each registered popup in registration order, and currentPopup is the single persistent popup
 * heading the chain. A mouse press dismisses popups outside the pressed container, and Escape
 * dismisses modal ones holding focus. Tooltips use one lazily built popup holding a label, or the
 * container's popup menu. They show at once, or later through DelayedInvoker, which is given this
 * object as the callback that runs run.
 */
package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientContext;
import com.obnonor.client.bridges.LabelBridge;
import com.obnonor.client.bridges.PopupBridge;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

public class TooltipManager 
implements 
KeyListener, 
MouseListener, 
MouseMotionListener, 
Runnable 
{

private ElementEditor tooltipPopup;
private TextWidget tooltipLabel;
private ElementEditor activePopup;
private ClientContext host;
private Vector popups = new Vector();
private ElementEditor currentPopup;
private PopupBridge popupBridge;
private LabelBridge labelBridge;
private ClientSession session;
private DelayedInvoker delayTimer;
private Container sourceContainer;
private Point lastPoint;

public TooltipManager(ClientContext host, ClientSession session) 
{
	this.host = host;
	this.session = session;
}

/**
 * A delay of zero or less keeps any timer already set.
 */
public void setDelay(int delay) {
	if (delay > 0) {
		delayTimer = new DelayedInvoker(session, this, delay);
	}
}

private void ensureInitialized() 
{
	
	if (tooltipPopup != null)
		return;
		
	popupBridge = new PopupBridge();
	tooltipPopup = new ElementEditor(host);
	tooltipPopup.setAlignment(8);
	popupBridge.configureWithExistingComponent(session, tooltipPopup, "tooltip", "tooltip");
	tooltipPopup.setLayout(new BorderLayout());
	tooltipLabel = new TextWidget(host);
	labelBridge = new LabelBridge();
	labelBridge.configureWithExistingComponent(session, tooltipLabel, "tooltipLabel", "tooltipLabel");
	tooltipPopup.add(tooltipLabel, "Center");
}

public void addListenersTo(Component component)
{
	component.addMouseListener(this);
	component.addMouseMotionListener(this);
}

public void removeListenersFrom(Component component)
{
	component.removeMouseListener(this);
	component.removeMouseMotionListener(this);
}

public void unregisterPopup(ElementEditor popup)
{
	popups.removeElement(popup);
	if (currentPopup == popup)
		currentPopup = null;
}

/**
 * Non-persistent popups are only added to the list and never become current. A persistent popup
 * replaces the current one, dismissing it and clearing the list, unless the current popup's
 * isAncestorOf2 accepts it as nested.
 */
public void registerPopup(ElementEditor popup)
{
	if (currentPopup == popup)
		return; 
	
	if (currentPopup != null && popup.isPersistent()) {
		
		if (!currentPopup.isAncestorOf2(popup)){
			
			currentPopup.dismiss();
			
			popups.removeAllElements();
			
			currentPopup = popup;
		}
	} else if (currentPopup == null) {
		
		if (popup.isPersistent())
			currentPopup = popup;
	}

	if (!popups.contains(popup))
		popups.addElement(popup);
}

public ElementEditor getCurrentPopup()
{
	return currentPopup;
}

public void keyPressed(KeyEvent event)
{
	if (event.isConsumed())
		return;

	// Only modal popups that hold or contain the focus are dismissed.
	if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
		Component focusOwner = host.getPanelHost().getFocusOwner();
		
		// Walking from the last index down keeps the loop valid if a dismissal removes the element
		// just visited.
		for (int i=popups.size()-1; i>=0; i--) 
		{
			ElementEditor popup = (ElementEditor)popups.elementAt(i);

			if (popup.isModal()) {
				if ((popup == focusOwner) || popup.isAncestorOf2(focusOwner)) {
					popup.dismiss();
				}
			}
		}
		
		return;
	}
}

public void keyReleased(KeyEvent keyEvent) 
{
}

public void keyTyped(KeyEvent keyEvent) 
{
}


/**
 * The event source must be a Container because of the cast.
 */
public void mousePressed(MouseEvent event)
{
	ElementEditor target = dismissPopupsExcept((Container)event.getSource());

	if (target != null) {
		if (!target.isModal()) {
			if (StyledContainer.shouldConsume(event)) {
				event.consume();
			}
		}
	}
}

/**
 * Hides the tooltip, then dismisses each showing popup that is not saveContainer and does not
 * contain it. Returns currentPopup if it was dismissed; otherwise the last one dismissed in this
 * newest-to-oldest walk, or null if none was. A returned currentPopup is also cleared.
 */
public ElementEditor dismissPopupsExcept(Container saveContainer)
{
	hideTooltip();

	ElementEditor savePopup = null;
	ElementEditor target = currentPopup;

	for (int i=popups.size()-1; i>=0; i--) 
	{
		ElementEditor popup = (ElementEditor)popups.elementAt(i);

		if ((popup != saveContainer) &&
			(saveContainer == null || !popup.isAncestorOf2(saveContainer)) &&
			popup.isShowing()
		   ) {

			popup.dismiss();
			if (target != savePopup || target == null) {
				savePopup = popup;
			} else if (target == popup) {
				savePopup = target;
			}
		}
	}

	if (savePopup == currentPopup)
		currentPopup = null;

	return savePopup;
}

public void mouseReleased(MouseEvent mouseEvent) 
{
}

public void mouseClicked(MouseEvent mouseEvent) 
{
}

public void mouseEntered(MouseEvent event) 
{
	hideTooltip();
	if (event.getSource() instanceof StyledContainer)
		showTooltip(event.getPoint(), (StyledContainer)event.getSource(), null);
}

public void mouseDragged(MouseEvent mouseEvent) 
{
}

/**
 * Unlike mouseEntered, this does not hide first. A visible tooltip stays where it is, while a
 * pending delayed one calls schedule again with lastPoint updated.
 */
public void mouseMoved(MouseEvent event)
{
	if (event.getSource() instanceof StyledContainer)
		showTooltip(event.getPoint(), (StyledContainer)event.getSource(), null);
}

public void mouseExited(MouseEvent mouseEvent) 
{
	
}

/**
 * Returns at once while a popup from an earlier call is visible. Marking the popup non-persistent
 * keeps registerPopup from making it current.
 */
public void showTooltip(Point point, StyledContainer container, String text)
{
	if (activePopup != null && activePopup.isVisible())
		return;
		
	if (text == null)
		text = container.getTooltipText();
	
	if (text != null) 
	{
		ensureInitialized();
		tooltipPopup.setSize(0, 0);
		tooltipLabel.setText(text);
		activePopup = tooltipPopup;
	} 
	else 
	{
		activePopup = container.getPopupMenu();
	}
	
	if (activePopup != null) 
	{
		activePopup.setPersistent(false);
		activePopup.setRestoreFocus(true);
		activePopup.setSize(activePopup.getPreferredSize());
		activePopup.setOwner(container);
		activePopup.setAttachment(container);
		sourceContainer = container;
		lastPoint = point;
		
		// The delayed path shows the popup from run at y + 20, the immediate path at the pointer
		// itself; the tooltip popup's alignment 8 then adds another 20 below.
		if (delayTimer != null)
		{
			delayTimer.schedule();
		}
		else
		{
			activePopup.showRelativeTo(container, point.x, point.y);
		}
	}
}

/**
 * The timer is always cancelled, but references are cleared only for a visible popup. One still
 * waiting on the delay keeps its owner and attachment.
 */
public void hideTooltip()
{
	
	if (delayTimer != null)
		delayTimer.cancel();
	
	if (activePopup != null && activePopup.isVisible()) 
	{
		activePopup.dismiss();
		activePopup.setRestoreFocus(false);
		activePopup.clearOwner();
		activePopup.setAttachment(null);
		popups.removeElement(activePopup);
		activePopup = null;
		sourceContainer = null;
		lastPoint = null;
	}
}

/**
 * showTooltip sets lastPoint whenever it sets activePopup, so a non-null activePopup here has a
 * point to use.
 */
public void run() 
{
	if (activePopup != null)
		activePopup.showRelativeTo(sourceContainer, lastPoint.x, lastPoint.y + 20);
}
}
