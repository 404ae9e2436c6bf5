package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Component;

/**
 * Resolves the component, its text and its value for a component peer.
 */
public class ComponentPeerHandler implements ViewAccessor {
	
	private ClientSession session;
	
	public ComponentPeerHandler(ClientSession session) {
		this.session = session;
	}
	
	/**
	 * Applies the resolved background and foreground to the peer unless its element sets them itself.
	 */
	public Component getComponent2(StyleResolver resolver) {
		// The peer is cast to StyledContainer when colors are applied, so other peers fail with a
		// ClassCastException here.
		Component peer = (Component) resolver.getValue();
		Element element = session.getUiContentHandler().getHandlerForPeer(peer).getElement();
		if (element != null) {
			String bgcolor = element.getAttribute(PropertyNames.bgColorName);
			if (bgcolor == null || bgcolor.equals(PropertyNames.transparentName)) {
				Object val = resolver.resolveValue(null);
				((StyledContainer) peer).setBackgroundValue(val);
			}
			String color = element.getAttribute(PropertyNames.fontColorName);
			if (color == null) {
				Color colorObj = resolver.resolveColor(null);
				((StyledContainer) peer).setForeground(colorObj);
			}
		}
		return peer;
	}
	
	public Object getValue(StyleResolver resolver) {
		return resolver.convertValue(getText(resolver));
	}
	
	public String getText(StyleResolver resolver) {
		Component peer = (Component) resolver.getValue();
		if (peer instanceof TextWidget) {
			return ((TextWidget) peer).getText();
		} else if (peer instanceof LookupBox) {
			return ((LookupBox) peer).getText();
		}
		// Any other peer is rendered through toString of the resolver value.
		return resolver.getValue().toString();
	}
	
	public void setEnabled2(boolean enabled, StyleResolver resolver) {
		
	}
	
	public boolean isActive2() {
		return true;
	}
	
	public boolean isVisible2(StyleResolver resolver) {
		return false;
	}
	
	public void setVisible2(boolean value, StyleResolver resolver) {
		
	}
	
	public void setValue(Object value, StyleResolver resolver) {
		
	}
}
