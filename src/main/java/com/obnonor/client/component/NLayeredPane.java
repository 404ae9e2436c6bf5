/*
 * Keeps children ordered by a numeric layer, with higher layers at lower child indices so that AWT
 * paints them above lower layers. Inside each layer, position 0 is the front. Layers are stored in
 * a component-to-layer table that is built on first use. addImpl asks insertIndexForLayer for the
 * child index, and setLayer, setPosition, moveToFront and moveToBack all work by removing a
 * component and adding it again at the computed spot. Every routine assumes each layer fills one
 * contiguous run of children sorted by descending layer, which holds only if children are placed
 * through these methods.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;

import java.awt.Component;
import java.util.Hashtable;

public class NLayeredPane extends NPanel {

	public static final int DEFAULT_LAYER = 10;
	public static final int WINDOW_LAYER = 50;
	public static final int DIALOG_LAYER = 100;
	public static final int MODAL_LAYER = 200;
	public static final int POPUP_LAYER = 300;
	public static final int DRAG_LAYER = 400;

	protected static final Integer DEFAULT = new Integer(DEFAULT_LAYER);
	protected static final Integer MODAL = new Integer(MODAL_LAYER);
	protected static final Integer POPUP = new Integer(POPUP_LAYER);
	protected static final Integer DRAG = new Integer(DRAG_LAYER);
	protected static final Integer WINDOW = new Integer(WINDOW_LAYER);

	/**
	 * Maps each component to its Integer layer; a component with no entry reports layer -1, which
	 * sorts below every named layer.
	 */
	private java.util.Hashtable componentToLayer;

	private NPanel _basePane = null;

	public NLayeredPane(ApplicationContext context) {
		super(context);
		setLayout(new NWindowLayout());
	}

	protected void addImpl(Component comp, Object constraints, int index) {
		// The requested index is treated as a position inside the component's layer and turned
		// into an absolute child index; holding the tree lock keeps the scan and the insert
		// together.
		int layer = DEFAULT_LAYER;
		synchronized (getTreeLock()) {
			layer = getLayer(comp);
			int pos = insertIndexForLayer(layer, index);
			super.addImpl(comp, constraints, pos);
		}
	}

	public void remove(int index) {
		synchronized (getTreeLock()) {
			Component component = getComponent(index);
			// Dropping the entry means a removed component that is added again without setLayer
			// lands in layer -1.
			getComponentToLayer().remove(component);
			super.remove(index);
		}
	}

	public void removePopupFromLayer(Component component) {
		this.remove(component);
	}

	/**
	 * Sets the component to the specified layer.
	 *
	 */
	public void setLayer(Component component, int layer) {
		setLayer(component, layer, -1);
	}

	public void setLayer(Component component, int layer, int position) {
		synchronized (getTreeLock()) {
			Integer layerObj = getObjectForLayer(layer);
			// Returning when nothing changes avoids a needless remove, add and repaint.
			if (layer == getLayer(component) && position == getPosition(component)) {
				return;
			}
			// For a child of this pane, Container.remove(Component) goes through remove(int),
			// which clears the table entry, so the new layer must be stored only after this
			// removal.
			if (component.getParent() != null) {
				component.getParent().remove(component);
			}
			getComponentToLayer().put(component, layerObj);
			// add goes through addImpl, which places the component by the layer just stored and
			// the requested position, where -1 means the end of the layer.
			this.add(component, null, position);
			repaint(component.getBounds());
		}
	}

	/**
	 * Returns the layer for the specified component. If the <code>component</code> has no layer,
	 * returns -1.
	 *
	 */
	public int getLayer(Component component) {
		synchronized (getTreeLock()) {
			Integer i = (Integer) getComponentToLayer().get(component);
			if (i == null) {
				return -1;
			} else {
				return i.intValue();
			}
		}
	}

	public int getIndexOf(Component component) {
		int count = this.getComponentCount();
		for (int i = 0; i < count; i++) {
			if (component == this.getComponent(i)) {
				return i;
			}
		}
		return -1;
	}

	public void moveToFront(Component component) {
		int position = getPosition(component);

		// A position of 0 is already the front, and -1 means the component is not a child; either
		// way nothing moves.
		if (position <= 0) {
			return;
		}
		setPosition(component, 0);
	}

	public void moveToBack(Component component) {
		synchronized (getTreeLock()) {
			// The count includes the component itself, so after it is removed this position lies
			// past the layer's end and insertIndexForLayer puts it last.
			setPosition(component, getComponentCountInLayer(getLayer(component)));
		}
	}

	public void setPosition(Component component, int position) {
		synchronized (getTreeLock()) {
			setLayer(component, getLayer(component), position);
		}
	}

	public int getPosition(Component component) {
		int pos = 0;
		int startLocation = getIndexOf(component);
		if (startLocation == -1) {
			return -1;
		}
		int startLayer = getLayer(component);

		// Counts the preceding siblings in the same layer to get the offset from the layer's
		// front; for layers [300, 10, 10] the third child gets 1.
		for (int i = startLocation - 1; i >= 0; i--) {
			int curLayer = getLayer(getComponent(i));
			if (curLayer != startLayer) {
				return pos;
			}
			pos++;
		}
		return pos;
	}

	public int getComponentCountInLayer(int layer) {
		int layerCount = 0;
		int count = getComponentCount();
		for (int i = 0; i < count; i++) {
			int curLayer = getLayer(getComponent(i));
			if (curLayer == layer) {
				layerCount++;
			} else if (layerCount > 0 || curLayer < layer) {
				return layerCount;
			}
		}
		return layerCount;
	}

	/**
	 * Returns the hashtable, constructing it, if necessary
	 */
	protected Hashtable getComponentToLayer() {
		if (componentToLayer == null) {
			componentToLayer = new Hashtable(4);
		}
		return componentToLayer;
	}

	/**
	 * Returns an Integer for the specified <code>layer</code>.
	 *
	 */
	protected Integer getObjectForLayer(int layer) {
		Integer layerObj;

		// Named layers share one Integer each; other values get a new object, which is harmless
		// because getLayer compares by intValue.
		switch (layer) {
		case DEFAULT_LAYER:
			layerObj = DEFAULT;
			break;
		case WINDOW_LAYER:
			layerObj = WINDOW;
			break;
		case MODAL_LAYER:
			layerObj = MODAL;
			break;
		case POPUP_LAYER:
			layerObj = POPUP;
			break;
		case DRAG_LAYER:
			layerObj = DRAG;
			break;
		default:
			layerObj = new Integer(layer);
			break;
		}
		return layerObj;
	}

	protected int insertIndexForLayer(int layer, int position) {
		int layerStart = -1;
		int layerEnd = -1;

		int count = getComponentCount();
		// Records where the layer's run starts and stops at the first child of a lower layer,
		// which marks where the run ends.
		for (int i = 0; i < count; i++) {
			int curLayer = getLayer(getComponent(i));

			if (layerStart == -1 && curLayer == layer) {
				layerStart = i;
			}
			if (curLayer < layer) {
				if (i == 0) {
					layerStart = 0;
					layerEnd = 0;
				} else {
					layerEnd = i;
				}
				break;
			}
		}
		// Example: with layers [300, 10, 10], inserting layer 50 finds layer 10 < 50 at child 1,
		// so layerEnd is 1, layerStart copies it, and -1 returns 1; inserting layer 10 finds start
		// 1 and no end, so the end becomes 3.
		if (layerStart == -1 && layerEnd == -1) {
			// layer is below all components of all existing layers
			return count;
		} else if (layerStart != -1 && layerEnd == -1) {
			// layer is the lowest one present
			layerEnd = count;
		} else if (layerEnd != -1 && layerStart == -1) {
			// layer must not exist in component list
			layerStart = layerEnd;
		}

		// item going at end of layer
		if (position == -1) {
			return layerEnd;
		}

		// position fits within this layer
		if (position > -1 && layerStart + position <= layerEnd) {
			return layerStart + position;
		}

		else {
			return layerEnd;
		}

	}

	public void setBasePane(NPanel basePane) {
		_basePane = basePane;
		// The base pane sits on DEFAULT_LAYER, so windows, dialogs, popups and drags all stack
		// above it.
		setLayer(_basePane, DEFAULT_LAYER);
		// Window layout has to have awareness of BasePane
		((NWindowLayout) getLayout()).setBasePane(_basePane);
	}

}
