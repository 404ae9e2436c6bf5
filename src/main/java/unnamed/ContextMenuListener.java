/*
 * Callback that receives a rich text control together with its popup menu.
 */
package unnamed;

import com.obnonor.client.richtext.RichTextControl;
import com.obnonor.client.component.NPopup;

public interface ContextMenuListener {

	public void onContextMenu(RichTextControl editor, NPopup menu);
}
