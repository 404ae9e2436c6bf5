package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.PluginDocumentHandler;
import com.obnonor.xml.Element;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static registry that builds names of the form name plus counter for components and maps them
 * both ways. The state is shared by the whole class, and the maps are created lazily.
 */
public class ComponentNames {
	private static ClientSession client = null;

	/**
	 * counter hashtable: component name->latest generated counter value
	 */
	private static Hashtable nameCounters = null;

	/**
	 * hashtable: component->its generated name
	 */
	private static Hashtable componentNames = null;

	public static void setClient(ClientSession cw) {
		client = cw;
	}

	/**
	 * Generate a unique name for the given component and assign it. Format of the name is
	 * <code><component name><counter></code>, where <code>component name</code> is element
	 * name if the element is not null or implementation class name for the component
	 * otherwise. In addition, if the client asks for qualified names, the name of the
	 * parent component is prepended.
	 * 
	 * @param el
	 *            element to apply naming to; may be null.
	 * @param comp
	 *            component to generate name for. Must not be null.
	 */
	public static void assignName(Element el, Component comp) {
		// Counters are kept for each base name, so "button" yields button1, button2 and so on,
		// across all components.
		long count = 0;

		Hashtable nameCounters = getNameCounters();
		Long longCount = null;
		String componentName = comp.getClass().getName();

		// Try to obtain values from the element (if it is not null)
		StringBuffer label = new StringBuffer();
		if (el != null) {
			componentName = el.getLocalName();
			// client must be set through setClient before any element is named, otherwise this
			// line throws.
			if (client.isQualifiedNaming())
				appendParentPrefix(label, el);
		}

		label.append(componentName); // rootPane treats differently

		// rootPane gets no counter and its counter is never bumped, so every rootPane gets the
		// same name.
		if (!componentName.equals("rootPane")) {
			// append appropriate counter and increment it for this component only
			if ((longCount = (Long) nameCounters.get(componentName)) != null)
				count = longCount.longValue();

			count++;

			label.append(count);
			nameCounters.put(componentName, new Long(count));
		}

		// Put name into the appropriate hashtable
		putName(comp, label.toString());
	}

	/**
	 * Obtain the name of the given component.
	 */
	public static String nameOf(Component comp) {
		// For an unnamed component, appending the null lookup result gives the text "null", not
		// null.
		StringBuffer buffer = new StringBuffer();
		if (componentNames != null)
			buffer.append(componentNames.get(comp));
		return buffer.toString();
	}

	/**
	 * Obtain component by the given name. The name is the same as would be returned by
	 * <code>nameOf()</code>. Returns <code>null</code> if the name does not map to an
	 * existing component.
	 */
	public static Object findByName(String name) {
		Object comp = null;
		// Hashtable.contains checks values. This quick check avoids scanning the keys when no such
		// name exists, which costs linear time.
		if (componentNames != null && componentNames.contains(name)) {
			Object next = null;
			Enumeration keys = componentNames.keys();
			while (keys.hasMoreElements()) {
				next = keys.nextElement();
				String componentName = ((String) componentNames.get(next));
				if (componentName.equals(name)) {
					comp = next;
					break;
				}
			}
		}
		return comp;
	}

	/**
	 * Remove names and all counters for all known components.
	 */
	public static void clearNames() {
		// Counters restart, so names generated later can repeat earlier ones.
		if (nameCounters != null)
			nameCounters.clear();
		if (componentNames != null)
			componentNames.clear();
	}

	/**
	 * Remove name for the given component or nothing happens if there is no name assigned
	 * for the component. Additionally all names assigned for subcomponents will be removed
	 * too.
	 */
	public static void releaseName(Element el, Component comp) {
		if (componentNames != null) {
			releaseSubComponents(el, comp);
			componentNames.remove(comp);
		}
	}

	private static Hashtable getNameCounters() {
		if (nameCounters == null)
			nameCounters = new Hashtable();
		return nameCounters;
	}

	private static void putName(Component comp, String name) {
		if (componentNames == null)
			componentNames = new Hashtable();
		componentNames.put(comp, name);
	}

	/**
	 * Appends the name of the nearest ancestor element whose peer is a Component, followed by a
	 * dot. Nothing is appended if there is none.
	 */
	private static void appendParentPrefix(StringBuffer buffer, Element el) {

		Vector parentTags = new Vector();
		PluginDocumentHandler handler = client.getUiManager().getUiContentHandler();
		AbstractTagImpl parentPeer = null;
		Object parentComp = null;
		Element parentEl = el.getParent();
		if (parentEl != null) {
			while (parentEl != null) {
				parentPeer = handler.getHandlerForElement(parentEl);

				if (parentPeer != null) {
					parentComp = parentPeer.getPeer();
					// use the name of the nearest ancestor that is a component
					if (parentComp != null && parentComp instanceof Component) {

						buffer.append(nameOf((Component) parentComp));
						buffer.append(".");
						break;
					}

				}
				parentEl = parentEl.getParent();
			}
		}
	}

	/**
	 * Generate names for all subcomponents of the given component (based on the component's
	 * element) and put the names into the <code>componentNames</code> hashtable.
	 */
	public static void nameSubComponents(Element el, Component comp) {
		if (el == null)
			return;

		String name = nameOf(comp);
		// nameOf never returns null, so this check never stops the method; an unnamed component
		// gets the prefix "null.".
		if (name == null)
			return;

		String nodePrefix = new StringBuffer().append(name).append(".").toString();

		String elName = null;

		elName = el.getLocalName();

		// Child names are derived from the parent's name, for example "combo1.textField" or
		// "combo1.viewport.view". The casts assume the element name matches the component class.
		if (elName.equals("comboBox")) {
			ComboBox cb = (ComboBox) comp;

			ComboTextField textField = cb.getTextField();
			if (textField != null)
				putName(textField, new StringBuffer().append(nodePrefix).append("textField").toString());
			ArrowButton pb = cb.getPopupButton();
			if (pb != null)
				putName(pb, new StringBuffer().append(nodePrefix).append("popupButton").toString());
			ScrollPane scrollPane = cb.getPopupScrollPane();
			if (scrollPane != null) {
				ViewPort vp = scrollPane.getViewport();
				if (vp != null) {
					String vpName = new StringBuffer().append(nodePrefix).append("viewport").toString();
					putName(vp, vpName);
					Component view = scrollPane.getViewport().getView();
					if (view != null)
						putName(view, new StringBuffer().append(vpName).append(".view").toString());
				}
			}
		} else if (elName.equals("listBox") || elName.equals("table") || elName.equals("tree") || elName.equals("treeTable") || elName.equals("gridTable")) {
			ScrollPane scrollPane = (DataScrollPane) comp;
			ViewPort vp = scrollPane.getViewport();
			if (vp != null) {
				String vpName = new StringBuffer().append(nodePrefix).append("viewport").toString();
				putName(vp, vpName);
				Component view = scrollPane.getViewport().getView();
				if (view != null) {
					String viewName = nameOf(view);
					putName(view, new StringBuffer().append(vpName).append(".view").toString());
				}
			}
		} else if (elName.equals("textArea") || elName.equals("textView")) {
			ScrollPane scrollPane = (ScrollPane) comp;

			Component view = scrollPane.getViewport().getView();
			if (view instanceof TextView)
				putName(view, new StringBuffer().append(nodePrefix).append("text").toString());
		} else if (elName.equals("rootPane")) {
			RootPane rp = (RootPane) comp;
			BasePanel buffer = rp.getContentPane();
			if (buffer != null) {
				putName(buffer, new StringBuffer().append(nodePrefix).append("contentPane").toString());
			}

			Component layeredPane = (Component) rp.getLayeredPane();
			if (layeredPane != null) {
				putName((Component) layeredPane, new StringBuffer().append(nodePrefix).append("layeredPane").toString());
			}

			BasePanel glassPane = rp.getGlassPane();
			if (glassPane != null) {
				putName(glassPane, new StringBuffer().append(nodePrefix).append("glassPane").toString());
			}

			BasePanel modalDialog = rp.getModalDialogPanel();
			if (modalDialog != null) {
				putName(modalDialog, new StringBuffer().append(nodePrefix).append("modalDialogPanel").toString());
			}
		}
	}

	/**
	 * Release names for all subcomponents of the given component so names for newly attached
	 * elements will be created.
	 */
	public static void releaseSubComponents(Element el, Component comp) {
		// This must mirror nameSubComponents so that every name it set is removed. It is called
		// only when componentNames is non-null.
		if (el == null)
			return;

		String elName = el.getLocalName();

		if (elName.equals("comboBox")) {
			ComboBox cb = (ComboBox) comp;
			ComboTextField textField = cb.getTextField();
			if (textField != null)
				componentNames.remove(textField);

			ArrowButton pb = cb.getPopupButton();
			if (pb != null)
				componentNames.remove(pb);

			ScrollPane scrollPane = cb.getPopupScrollPane();
			if (scrollPane != null) {
				ViewPort vp = scrollPane.getViewport();
				if (vp != null) {
					componentNames.remove(vp);
					Component view = scrollPane.getViewport().getView();
					if (view != null) {
						componentNames.remove(view);
					}
				}
			}
		} else if (elName.equals("listBox") || elName.equals("table") || elName.equals("tree") || elName.equals("treeTable") || elName.equals("gridTable")) {
			ScrollPane scrollPane = (DataScrollPane) comp;
			ViewPort vp = scrollPane.getViewport();
			if (vp != null) {
				componentNames.remove(vp);
				Component view = scrollPane.getViewport().getView();
				if (view != null) {
					componentNames.remove(view);
				}
			}
		} else if (elName.equals("textArea") || elName.equals("textView")) {
			ScrollPane scrollPane = (ScrollPane) comp;
			Component view = scrollPane.getViewport().getView();
			if (view instanceof TextView)
				componentNames.remove(view);
		} else if (elName.equals("rootPane")) {
			RootPane rp = (RootPane) comp;
			BasePanel buffer = rp.getContentPane();
			if (buffer != null) {
				componentNames.remove(buffer);
			}
			Component layeredPane = (Component) rp.getLayeredPane();
			if (layeredPane != null) {
				componentNames.remove(layeredPane);
			}
			BasePanel glassPane = rp.getGlassPane();
			if (glassPane != null) {
				componentNames.remove(glassPane);
			}
			BasePanel modalDialog = rp.getModalDialogPanel();
			if (modalDialog != null) {
				componentNames.remove(modalDialog);
			}
		}

	}
}
