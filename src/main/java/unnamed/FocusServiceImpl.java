package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.displayservice.FocusService;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;

import java.awt.Component;

/**
 * Implementation of the FocusService interface.  Support for retrieving and setting the focus for
 * the current ClientSession.
 *
 */


public class FocusServiceImpl implements FocusService {

    private ClientSessionImpl session;
    private FocusHandler focusManager;


    /**
     * Constructs an instance of the FocusServiceImpl and initializes the session and
     * focus manager.
     *
     * @param clientSession - the Client Session
     */
    public FocusServiceImpl(ClientSessionImpl clientSession) {
        session = clientSession;
        focusManager = session.getUiManager().getPanelHost();
    }

    /**
     * Marks the element as focused and clears the mark on the element of the
     * currently focused component.
     *
     * @param element 
     */
    public void setFocus(Element element) {
        if (element == null) return;

        Component oldFocus = currentComponent();
        if (oldFocus != null) {
            Element oldEle = elementForComponent(oldFocus);
            if (oldEle == element) return;
            if (oldEle != null) {
                oldEle.removeAttribute(PropertyNames.focusedName);
            }
        }
        element.setAttribute(PropertyNames.focusedName, PropertyNames.trueValue);

    }

    /**
     * Focus the next focusable component and return the element corresponding to the 
     * focused component
     * @return next focusable element
     */
    public Element focusNext() {
        Component comp = focusableCurrent();
        comp = focusManager.findNextFocusable(comp);
        Element ele = elementForComponent(comp);
        setFocus(ele);
        return ele;
    }

    /**
     * Focus the next focusable component after the given <code>element</code>.
     *
     * @param element
     * @return Focused element
     */
    public Element focusNext(Element element) {
        Component comp = componentForElement(element);
        if (comp == null) return null;
        comp = focusManager.findNextFocusable(comp);
        Element ele = elementForComponent(comp);
        setFocus(ele);
        return ele;
    }

    /**
     * Focus the previous focusable component and return the element corresponding to the
     * focused component
     * @return previous focusable element
     */
    public Element focusPrevious() {
        Component comp = focusableCurrent();
        comp = focusManager.findPreviousFocusable(comp);
        Element ele = elementForComponent(comp);
        setFocus(ele);
        return ele;
    }


    /**
     * Focus the previous focusable component before the given <code>element</code>.
     *
     * @param element
     * @return Focused element
     */
    public Element focusPrevious(Element element) {
        Component comp = componentForElement(element);
        if (comp == null) return null;
        comp = focusManager.findPreviousFocusable(comp);
        Element ele = elementForComponent(comp);
        setFocus(ele);
        return ele;
    }

    /**
     * Get the current focused component and return its corresponding element, or return null
     * if nothing is focused.
     * @return Corresponding element of current focused component
     */
    public Element getCurrentFocus() {
        Component comp = currentComponent();
        if (comp == null) return null;
        // An inner widget reports its parent widget's element, so a compound box reports as one
        // element.
        if (comp instanceof StyledContainer) {

        	StyledContainer compContainer = ((StyledContainer) comp).getParentWidget();
        	if(compContainer != null)
        		comp = compContainer;
        }

        return elementForComponent(comp);
    }

    /**
     * Find the focusable AWT component for the peer of the given <code>element</code>.
     * @param element
     * @return focusable AWT component for the given <code>element</code>, or <code>null</code>
     */
    private Component componentForElement(Element element) {
        AbstractTagImpl handler = session.getUiContentHandler().getHandlerForElement(element);
        if (handler == null) return null;
        Object peer = handler.getPeer();
        if (peer instanceof Component) {
            return findFocusable((Component)peer);
        } else {
            return null;
        }
    }

    /**
     * Find the Element for a given Component.
     * @param comp
     * @return Element corresponding to the given component, or <code>null</code>
     */
    private Element elementForComponent(Component comp) {
        if (comp == null) return null;

        //First standard lookup.
        AbstractTagImpl handler = session.getUiContentHandler().getHandlerForPeer(comp);

        //If no handler, go up the component tree to find a tag handler.
        while (handler == null) {
            comp = StyledContainer.getContainerOf(comp);
            if (comp == null) return null;
            handler = session.getUiContentHandler().getHandlerForPeer(comp);


        }
        if (handler == null) return null;
        return handler.getElement();

    }


    private Component currentComponent() {
        Component comp = focusManager.getFocusOwner();
        if (comp == null) {
            // Nothing is focused: fall back to the client panel.
            comp = session.getClientPanel();
        }
        return comp;
    }

    private Component focusableCurrent() {
        Component comp = currentComponent();
        return findFocusable(comp);
    }

    /**
     * If <code>comp</code> is focusable, return it, else return the closest traversable parent,
     * or <code>comp</code> itself if none. Components with tab index -99 defer to their
     * parent container.
     * @param comp
     * @return Focusable parent or <code>comp</code> if none.
     */
	private Component findFocusable(Component comp) {
		Component tempComponent = comp;
		while (tempComponent != null) {
			if (!tempComponent.isFocusTraversable() || !tempComponent.isEnabled()) {
				tempComponent = tempComponent.getParent();
				continue;
			}
			if((tempComponent instanceof StyledContainer) && ((StyledContainer)tempComponent).getTabIndex() == -99) {
				tempComponent = ((StyledContainer)tempComponent).getParentContainer();				
				continue;
			}
			return tempComponent;
		}
		return comp;
	}
}
