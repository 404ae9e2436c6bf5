/*
 * Callback contract for a tree table reporting a row's expansion, its collapse, and its first
 * expansion.
 */
package unnamed;

import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.component.treetable.NRow;

public abstract interface TreeNodeListener {
	abstract public void onExpand(NTreeTable tree, NRow node);

	abstract public void onCollapse(NTreeTable tree, NRow node);

	abstract public void onFirstExpand(NTreeTable tree, NRow node);
}
