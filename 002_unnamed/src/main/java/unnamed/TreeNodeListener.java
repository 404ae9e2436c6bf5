package unnamed;

/**
 * Callbacks a TreeTable sends when one of its nodes opens or closes.
 */
public abstract interface TreeNodeListener {
	abstract public void onExpand(TreeTable tree, TreeNode node);

	abstract public void onCollapse(TreeTable tree, TreeNode node);

	/**
	 * Called for a node's first expansion.
	 */
	abstract public void onFirstExpand(TreeTable tree, TreeNode node);
}
