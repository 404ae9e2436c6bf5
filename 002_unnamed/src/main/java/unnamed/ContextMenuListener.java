package unnamed;

/**
 * Notified with the editor and its menu, which may be null, before a context menu is shown.
 */
public interface ContextMenuListener {

	public void onContextMenu(TextEditor editor, ElementEditor menu);
}
