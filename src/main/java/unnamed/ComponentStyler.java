/*
 * Adapts a UI component, taken from a render context, to a value-editor role. getEditorComponent
 * finds the component's tag handler and copies the context's background and foreground onto it
 * only when the element sets no colour of its own. getValue and getLabel turn the component's
 * visible text into a context value. The remaining editing hooks do nothing, report editing as
 * always on and visibility as always off.
 */
package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Component;

public class ComponentStyler implements ValueEditor {
    private ClientSession session;

    public ComponentStyler(ClientSession session) {
	this.session = session;
    }

    public Component getEditorComponent(RenderContext ctxt) {
	Component comp = (Component)ctxt.getComponent();

	AbstractTagImpl handler = session.getUiContentHandler().getHandlerForPeer(comp);
	if (handler == null) {
	    return null;
	}
	Element elt = handler.getElement();
	// Without an element, descriptor or owner there is nothing to style against, so the component
	// is returned unstyled; a missing handler instead yields null.
	if (elt == null || ctxt.getDescriptor() == null || ctxt.getOwner() == null) { 
	    return comp;
	}
	// The editor-specific attribute wins; the XAL background token is only the fallback.
	String bg = elt.getAttribute(EditorStrings.BACKGROUND_ATTR);
	if (bg == null) {
	    bg = elt.getAttribute(XalTokens.BACKGROUND);
	}
	// An explicit default colour counts as unset, so the context background is applied; only
	// ContainerPanel can take it, other components keep their own.
	if ((bg == null || bg.equals(EditorStrings.DEFAULT_COLOR)) && comp instanceof ContainerPanel) {
        Object color = ctxt.getBackground(null);
	    ((ContainerPanel)comp).setBackgroundValue(color);
	}
	
	String fg = elt.getAttribute(EditorStrings.FOREGROUND_ATTR);
	if (fg == null) {
	    fg = elt.getAttribute(XalTokens.FOREGROUND);
	}
	// The render context foreground applies when neither foreground attribute is set.
	if (fg == null) {
        Color color = ctxt.getForeground(null);
	    comp.setForeground(color);
	}

	return comp;
    }

    public boolean isEditing() {
	return true; 
    }

    public Object getValue(RenderContext ctxt) {
	Component comp = (Component)ctxt.getComponent();
        if ((comp instanceof BooleanCell) && 
            ctxt.getDescriptor().getValueType() == String.class) { 
            // A String-typed checkbox value carries its state as a prefix: a selected cell
            // labelled "Yes" yields "aYes", an unselected one "zYes".
            String prefix = ((BooleanCell)comp).isSelected() ? "a" : "z"; 
            return ctxt.createValue(prefix + getLabel(ctxt)); 
        } else { 
            return ctxt.createValue(getLabel(ctxt));
        } 
    }

    public String getLabel(RenderContext ctxt) {
        Component comp = (Component)ctxt.getComponent();
	if (comp instanceof EditHost) {
	    return ((EditHost)comp).getText();
	} else if (comp instanceof LabelCell) {
	    return ((LabelCell)comp).getText(); 
        } else {
            // Components with no text accessor fall back to toString, so the label is whatever
            // that returns.
            return ctxt.getComponent().toString();
 	}
    }

    public void setEditable(boolean editable, RenderContext ctxt){ 
    } 

    public void setValue(Object oldValue, Object newValue, RenderContext ctxt) {
    }

    public boolean isVisible(RenderContext context) {
	return false;
    }

    public void setEnabled(boolean enabled, RenderContext context) {
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so callers
     * need no try block.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException cnfe) {
	    throw new NoClassDefFoundError(cnfe.getMessage());
	}
    }
}
