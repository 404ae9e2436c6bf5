/*
 * Places child components in a desktop pane by kind: windows go to the desktop's window list,
 * popups to its layered pane and everything else to its content pane. The layout bridge is
 * attached to the content pane, so layout constraints only affect the ordinary children. Removal
 * follows the same three cases.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.component.NDesktopPane;
import com.obnonor.client.component.NLayeredPane;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.NWindow;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.Container;

public class DesktopPaneBridge extends PanelBridge {

	protected void createUiComponent() {
		setUiComponent(new NDesktopPane(getApplicationContext()));
	}
	
	public void componentBridgeAdded(StructureChangeEvent e, AwtComponentBridge b) {
		Component c = b.getUiComponent();
		
		NDesktopPane rootPane = (NDesktopPane) getUiComponent();
		NPanel contentPane = rootPane.getContentPane();
		NLayeredPane layeredPane = rootPane.getLayeredPane();
		
		if (c instanceof NWindow) {
  		rootPane.addWindow((NWindow) c);
  	} else if (c instanceof NPopup) {
  		// Popups get a layer of the layered pane instead of being added to the content pane.
  		layeredPane.setLayer(c, 300);
  	} else {
  		// The event index counts child elements, so it is translated to a position in the content
  		// pane before adding, together with any layout constraint for container bridges.
  		int index = e.getIndex();
  		Object constraint = null;
  		if (getLayoutBridge() != null && b instanceof ContainerBridge) {
  			constraint = getLayoutBridge().getConstraintForChild((ContainerBridge) b);
  		}
  		index = translateIndexToContainerIndex(index, contentPane);
  		contentPane.add(c, constraint, index);
  	}
	}

	public void layoutBridgeAdded(StructureChangeEvent e, LayoutBridge b) {
		NDesktopPane rootPane = (NDesktopPane) getUiComponent();
		NPanel contentPane = rootPane.getContentPane();
		setLayoutBridge(b, contentPane);
	}
	public void layoutBridgeRemoved(StructureChangeEvent e, LayoutBridge b) {
		NDesktopPane rootPane = (NDesktopPane) getUiComponent();
		NPanel contentPane = rootPane.getContentPane();
		setLayoutBridge(null, contentPane);
	}
	public void componentBridgeRemoved(StructureChangeEvent e, AwtComponentBridge b) {
		NDesktopPane rootPane = (NDesktopPane) getUiComponent();
		NPanel contentPane = rootPane.getContentPane();
		NLayeredPane layeredPane = rootPane.getLayeredPane();
		Container c = b.getUiComponent();
		if (c instanceof NWindow) {
  		rootPane.removeWindow((NWindow) c);
  	} else if (c instanceof NPopup) {
  		layeredPane.remove(c);
  	} else {
  		contentPane.remove(c);
  	}
	}
	
}
