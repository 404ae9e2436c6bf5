/*
 * Declares an editor that supplies its component, value, label, visibility and enabled or editable
 * state, each for a given RenderContext.
 */
package unnamed;

import java.awt.Component;

public interface ValueEditor
{
	Component getEditorComponent(RenderContext rd);
	
	boolean isEditing();
	
	Object getValue(RenderContext rd);
	
	String getLabel(RenderContext rd);
	
	void setValue(Object o, Object s, RenderContext rd);
	
	boolean isVisible(RenderContext rd);
	
	void setEnabled(boolean b, RenderContext rd);
	
	void setEditable(boolean b, RenderContext rd);
}
