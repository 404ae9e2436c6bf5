package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Component;
import com.obnonor.client.component.treetable.NCellRendererContext;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NCombobox;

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
	public Component getComponent2(NCellRendererContext resolver) {
		// The peer is cast to NPanel when colors are applied, so other peers fail with a
		// ClassCastException here.
		Component peer = (Component) resolver.getValue();
		Element element = session.getUiContentHandler().getHandlerForPeer(peer).getElement();
		if (element != null) {
			String bgcolor = element.getAttribute(EditorLabels.bgColorName);
			if (bgcolor == null || bgcolor.equals(EditorLabels.transparentName)) {
				Object val = resolver.getBackgroundPattern(null);
				((NPanel) peer).setBackgroundPattern(val);
			}
			String color = element.getAttribute(EditorLabels.fontColorName);
			if (color == null) {
				Color colorObj = resolver.getForeground(null);
				((NPanel) peer).setForeground(colorObj);
			}
		}
		return peer;
	}
	
	public Object getValue(NCellRendererContext resolver) {
		return resolver.getSortValue(getText(resolver));
	}
	
	public String getText(NCellRendererContext resolver) {
		Component peer = (Component) resolver.getValue();
		if (peer instanceof NRichLabel) {
			return ((NRichLabel) peer).getText();
		} else if (peer instanceof NCombobox) {
			return ((NCombobox) peer).getText();
		}
		// Any other peer is rendered through toString of the resolver value.
		return resolver.getValue().toString();
	}
	
	public void setEnabled2(boolean enabled, NCellRendererContext resolver) {
		
	}
	
	public boolean isActive2() {
		return true;
	}
	
	public boolean isVisible2(NCellRendererContext resolver) {
		return false;
	}
	
	public void setVisible2(boolean value, NCellRendererContext resolver) {
		
	}
	
	public void setValue(Object value, NCellRendererContext resolver) {
		
	}
}
