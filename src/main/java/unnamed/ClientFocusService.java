/*
 * Maps between XML UI elements and their AWT peer components, so that focus can be queried and
 * moved in element terms. Each navigation method picks a start component and asks the focus
 * manager, taken from the session at construction, for a neighbouring component. It then steps to
 * the nearest component that has a registered tag handler, takes that handler's element, and marks
 * it with the FOCUSED attribute. The transfer methods work differently: they hand a peer component
 * to the focus manager and do not touch attributes.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.displayservice.FocusService;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;

import java.awt.Component;

public class ClientFocusService implements FocusService {

	private ClientSessionImpl session;
	private ii focusManager;


	public ClientFocusService(ClientSessionImpl session){
		this.session = session;
		this.focusManager = session.wT().zU();
	}
	
	/**
	 * A null element is ignored. If the element already owns the current focus component, nothing
	 * changes. Otherwise FOCUSED is moved from the old owner to this element; no component focus
	 * is transferred here.
	 */
	public void setFocusedElement(Element element){
		if(element == null) return;
		Component oldFocusComponent = getCurrentFocusComponent();
		if(oldFocusComponent != null){
			Element oldFocusElement = getElementForComponent(oldFocusComponent);
			if(oldFocusElement == element)return;
			if(oldFocusElement != null){
				oldFocusElement.removeAttribute(XalTokens.FOCUSED);
			}
		}
		
		element.setAttribute(XalTokens.FOCUSED, XalTokens.TRUE);
	}
	
	public Element focusNext() {
		// When hP returns null, or a component with no handled ancestor, next is null.
		// setFocusedElement ignores null, so null is returned and no attribute changes.
		Element next = getElementForComponent(focusManager.hP(getFocusStartComponent()));
		setFocusedElement(next);
		return next;
	}
	
	/**
	 * Unlike focusNext(), this starts from the given element's peer after resolveFocusable. It
	 * returns null without changes when the element has no Component peer.
	 */
	public Element focusNext(Element start){
		Component peerComponent = getPeerComponent(start);
		if(peerComponent == null)return null;
		Element next = getElementForComponent(focusManager.hP(peerComponent));
		setFocusedElement(next);
		return next;
	}
	
	public Element focusPrevious() {
		Element  previous = getElementForComponent(focusManager.gP(getFocusStartComponent()));
		setFocusedElement(previous);
		return previous;
	}

	public Element focusPrevious(Element start){
		Component peerComponent = getPeerComponent(start);
		if(peerComponent == null)return null;
		Element previous = getElementForComponent(focusManager.gP(peerComponent));
		setFocusedElement(previous);
		return previous;
	}

	public Element focusNextWindow() {
		Element window = getElementForComponent(focusManager.tP(getFocusStartComponent()));
		setFocusedElement(window);
		return window;
	}

	public Element focusPreviousWindow() {
		Element window = getElementForComponent(focusManager.xP(getFocusStartComponent()));
		setFocusedElement(window);
		return window;
	}

	public Element focusNextWindow(Element start) {
		Component peerComponent = getPeerComponent(start);
		if(peerComponent == null)return null;
		Element window = getElementForComponent(focusManager.tP(peerComponent));
		setFocusedElement(window);
		return window;
	}

	public Element focusPreviousWindow(Element start) {
		Component peerComponent = getPeerComponent(start);
		if(peerComponent == null)return null;
		Element window = getElementForComponent(focusManager.xP(peerComponent));
		setFocusedElement(window);
		return window;
	}

	public Element getCurrentFocus(){
		Component currentFocus = getCurrentFocusComponent();
		if (currentFocus == null)return null;
		// When the focused component is a gv whose mt() is non-null, that component is used for
		// the element lookup instead.
		if (currentFocus instanceof gv){
			gv current = (gv)currentFocus;
			gv real = current.mt();
			if(real != null)	currentFocus = real;
		}
		return getElementForComponent(currentFocus);
	}
	
	/**
	 * Returns the handler's peer adjusted by resolveFocusable, so navigation starts from an
	 * enabled, traversable component. getRawPeerComponent below skips that step.
	 */
	private Component getPeerComponent(Element element){
		AbstractTagImpl impl = session.getUiContentHandler().getHandlerForElement(element);
		if(impl == null) return null;
		Object peer = impl.getPeer();
		if(peer instanceof Component)
			return resolveFocusable((Component)peer);
		else
			return null;
	}
	
	private Component getRawPeerComponent(Element element){
		AbstractTagImpl impl = session.getUiContentHandler().getHandlerForElement(element);
		if(impl == null) return null;
		Object peer = impl.getPeer();
		if(peer instanceof Component)
			return (Component)peer;
		else
			return null;
	}
	
	/**
	 * Replaces the component with gv.Pw(component) until one has a registered handler, and returns
	 * null when that chain ends. After the loop, impl is never null.
	 */
	private Element getElementForComponent(Component component){
		if(component == null) return null;
		AbstractTagImpl impl = session.getUiContentHandler().getHandlerForPeer(component);
		while (impl == null){
			component = gv.Pw(component);
			if(component == null) return null;
			impl = session.getUiContentHandler().getHandlerForPeer(component);
		}
		if(impl == null) return null;
		return impl.getElement();
	}

	private Component getCurrentFocusComponent(){
		// Falls back to session.JT() when the focus manager reports no focused component.
		Component currentFocus = focusManager.lP();
		if (currentFocus == null) currentFocus = session.JT();
		return currentFocus;
	}
	
	private Component getFocusStartComponent(){
		return resolveFocusable(getCurrentFocusComponent());	
	}
	
    /**
     * Climbs parents until a component is both focus-traversable and enabled. A gv with au() ==
     * -99 is swapped for its yw() and checked again. If the chain runs out, the argument itself is
     * returned, so the result is null only for null input.
     */
    private Component resolveFocusable(Component comp) {
        Component prev = comp;
        while (prev != null) {
            if(prev.isFocusTraversable() && prev.isEnabled()) {
				if(prev instanceof gv && ((gv)prev).au() == -99)
					prev = ((gv)prev).yw();
				else
					return prev;
			} else {
				prev = prev.getParent();
			}
        }
        return comp;
        
    }

	/**
	 * The forward flag is passed to the focus manager unchanged.
	 */
	public void addFocusTransferKey(String key, boolean forward){
		focusManager.dP(key, forward);
	}
	
	public void removeFocusTransferKey(String key){
		focusManager.aP(key);
	}

	/**
	 * Tries NP first and calls eP only when NP returns false.
	 */
	private void transferFocusTo(Component target){
		if(!focusManager.NP(target, null)){  
			focusManager.eP(target, null);
		}	
	}

	public void transferFocus(Element element){
		if(element == null) return;
		// Uses the raw peer, without resolveFocusable, so focus goes to the element's own
		// component.
		Component peer = getRawPeerComponent(element);
		if(peer == null) return;
		transferFocusTo(peer);
	}
	
	/**
	 * Same lookup as focusNext(), but the target is re-resolved to a focusable peer and focus is
	 * transferred instead of setting FOCUSED.
	 */
	public void transferFocusNext(){
		Element target  = getElementForComponent(focusManager.hP(getFocusStartComponent()));
		if(target == null) return;
		Component peer = getPeerComponent(target);
		if(peer == null) return;
		transferFocusTo(peer);
	}

	public void transferFocusPrevious(){
		Element target = getElementForComponent(focusManager.gP(getFocusStartComponent()));
		if(target == null) return;
		Component peer = getPeerComponent(target);
		if(peer == null) return;
		transferFocusTo(peer);
	}
}// ClientFocusService
