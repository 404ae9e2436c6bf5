/*
 * Models a node of a tree shown as TreeTable rows, holding child nodes, row items, images and
 * state bits, and reports changes to the table that getParent finds. Each child's index field
 * matches its position among its siblings, and indexOfChild and the navigation methods rely on
 * that. getNextNode and getPreviousNode walk the visible nodes in display order and enter only
 * open nodes. Changes to the child list run under getTreeLock and are passed to the table when the
 * node is attached.
 */
package unnamed;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

/* Tree model object */
public class TreeNode extends StyledObject implements Paintable
{
    private Vector children = new Vector();
    private int depth = 0;
    private int height = 0;
    /**
     * Bit 0 open, 1 opened at least once, 2 expanded, 3 leaf, 4 selected, 5 holds a Component
     * item, 6 visible; nodes start visible.
     */
    private int flags = (1<<6);
    private Vector listeners = null;
    private Vector items = new Vector();
    private TreeNode parent2 = null;
    private Image image, hoverImage, disabledImage;
    /**
     * Position in the parent's children, kept current by insertChild and removeChild.
     */
    int index = 0;


    public TreeNode()
      { this(false); }

    private boolean testFlag(int bit)
      { return (flags & bit) > 0; }

    private void setFlag(int bit, boolean set)
      { if (set) flags |= bit; else flags &= (~bit); }



    public TreeNode(boolean leaf)
    {
        setFlag((1<<3),leaf);
    }



    public void setImage(Image img) {
        image = img;
        // The image is registered with the table only if the node is attached at the time of the
        // call.
        if (image != null && getParent() != null) {
            getParent().addImageResource(img);
        }
    }

    public void setHoverImage(Image img) {
        hoverImage = img;
        if (hoverImage != null && getParent() != null) {
            getParent().addImageResource(img);
        }
    }

    public void setDisabledImage(Image img) {
        disabledImage = img;
        if (disabledImage != null && getParent() != null) {
            getParent().addImageResource(img);
        }
    }

    public Image getImage() {
        return image;
    }

    public Image getHoverImage() {
        return hoverImage;
    }

    public Image getDisabledImage() {
        return disabledImage;
    }

    /* Public API */
    public boolean isLeaf() {
        return testFlag((1<<3));
    }

    public boolean isVisible3() {
        return testFlag((1<<6));
    }

    public void setVisible3(boolean visible) {
        if (isVisible3() == visible)
            return;
        setFlag((1<<6),visible);
        fireChange("visible", new Boolean(!visible), new Boolean(visible));
    }

    public boolean hasComponent() {
        return testFlag((1<<5));
    }

    public void insertItem(Object item, int idx) {
        if (item instanceof Component)
            setFlag((1<<5),true);
        // A negative index, or one past the last item, appends the item.
        if (idx < 0 || idx > items.size()-1)
            items.addElement(item);
        else
            items.insertElementAt(item,idx);
        if (getParent() != null) {
            getParent().setNeedsRootPaint(true);
        }
    }

    public void removeItem(Object item) {
        items.removeElement(item);
        if (getParent() != null) {
            getParent().removeRowComponent(this, item);
        }
    }

    public int getItemCount() {
        return items.size();
    }

    public Object getItem(int idx) {
        if (idx > items.size()-1)
            return null;
        else
            return items.elementAt(idx);
    }

    public int indexOfItem(Object item) {
        return items.indexOf(item);
    }

    public void addListener(DragDropListener listener) {
        if (listeners == null)
            listeners = new Vector();
        // Each listener is kept once, in the order added, and the vector is created on first use.
        if (listeners.contains(listener))
            return;
        listeners.addElement(listener);
    }

    public void prepare() {
        if (getParent()!= null)
            getParent().refreshBody();
    }

    public Vector getItems() {
        return listeners;
    }

    public boolean isExpanded() {
        return testFlag((1<<2));
    }

    void markExpanded() {
        setFlag((1<<2),true);
    }

    public void collapse() {
        if (!isExpanded())
            return;
        // Only the expanded bit is cleared; the open bit set by setOpen is left as it is, and the
        // table queues the node as a pending row.
        setFlag((1<<2),false);
        TreeTable table = getParent();
        if (table != null)
            table.addPendingRow(this);
    }

    void setSelectedFlag(boolean type) {
        setFlag((1<<4),type);
    }

    boolean isSelected2() {
        return testFlag((1<<4));
    }

    public boolean isOpen() {
        return testFlag((1<<0));
    }

    public void markDirty()
    {
        collapse();
        if (getParent() != null)
            getParent().refreshLayout();
    }

    public void fireUpdate() {
        if(getParent()!=null)
            getParent().repaint();
    }

    public void setHeight(int theHeight) {
        if (height == theHeight)
            return;
        Integer old = new Integer(height);
        height = theHeight;
        fireChange("height", old, new Integer(height));
    }

    public int getHeight() {
        return height;
    }

    public void insertChild(TreeNode child, TreeNode before)
    {
        int idx = -1;
        synchronized (getTreeLock()) {
            if (before != null) idx = children.indexOf(before);
            if (idx != -1)
            {
                children.insertElementAt(child,idx);
                child.index = idx;
                // The later siblings move up one place, so their index fields are raised; a null
                // or foreign before appends the child.
                for (int j=idx+1;j<children.size();j++)
                    ((TreeNode)children.elementAt(j)).index++;
            } else {
                children.addElement(child);
                child.index = children.size()-1;
            }
            child.parent2 = this;
            if (getParent() != null)
                getParent().addRowTree(child,this);
        }
    }

    public void removeChild(TreeNode child)
    {
        synchronized (getTreeLock()) {
            // Indexes after the child are lowered using child.index before it is removed, so the
            // child must belong to this node.
            for (int j=child.index+1;j<children.size();j++)
                ((TreeNode)children.elementAt(j)).index--;
            children.removeElement(child);
            child.parent2 = null;
            if (getParent() != null)
                getParent().removeRowTree(child);
        }
    }

    public TreeNode getChild(int idx)
    {
        synchronized (getTreeLock()) {
            return (TreeNode)children.elementAt(idx);
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public int getLevel()
    {
        synchronized (getTreeLock()) {
            // A root is level 0 when it is a leaf and -1 otherwise, so the children of a non-leaf
            // root are at level 0.
            if (parent2 == null)
                return (isLeaf() ? 0 : -1);
            return 1 + parent2.getLevel();
        }
    }

    public TreeNode getParent2()
    {
        return parent2;
    }

    public TreeNode getNextNode()
    {
        return findNextVisible(null,true);
    }

    public TreeNode getLastVisibleDescendant()
    {
        synchronized (getTreeLock())
        {
            if (!isOpen() || getChildCount() == 0)
                return this;
            for (int j=getChildCount()-1;j>=0;j--)
            {
                TreeNode child = getChild(j);
                if (child.isVisible3())
                    return child.getLastVisibleDescendant();
            }
            return this;
        }
    }

    public TreeNode getPreviousNode()
    {
        return getPreviousVisible(true);
    }

    // expand handling
    public void setOpen(boolean o)
    {
        if (isOpen() == o)
            return;
        setFlag((1<<0),o);
        fireChange("expanded", new Boolean(!o), new Boolean(o));
        // Bit 1 is only ever set, so wasExpanded stays true after the node closes.
        if (o)
            setFlag((1<<1),true);
    }

    boolean wasExpanded()
    {
        return testFlag((1<<1));
    }

    private int indexOfChild(TreeNode child)
    {
        if (child == null)
            return -1;
        if (child.getParent2() != this)
            return -1;
        return child.index;
    }

    public int getIndex()
    {
        return index;
    }

    private TreeNode findPrevious(TreeNode before, boolean onlyWhenOpen)
    {
        synchronized (getTreeLock())
        {
            // With onlyWhenOpen, a closed node's children are skipped, so a closed visible sibling
            // is itself the previous node.
            if (getChildCount() <= 0 || (onlyWhenOpen && !isOpen()))
                return null;
            int off = indexOfChild(before);
            // A null or foreign before starts the scan after the last child, so the recursion
            // finds the deepest last visible descendant.
            if (off < 0) off = getChildCount();
            for (int j=off-1;j>=0;j--)
            {
                TreeNode child = getChild(j);
                if (child.isVisible3())
                {
                    TreeNode t = child.findPrevious(null, onlyWhenOpen);
                    if (t != null)
                        return t;
                    return child;
                }
            }
            return null;
        }
    }

    private TreeNode findNext(TreeNode after, boolean onlyWhenOpen)
    {
        synchronized (getTreeLock())
        {
            if (getChildCount() <= 0 || (onlyWhenOpen && !isOpen()))
                return null;
            int off = indexOfChild(after);
            // With after null, off is -1 and the scan starts at child 0, so getNextNode gives an
            // open node's first visible child.
            for (int j=off+1;j<getChildCount();j++)
            {
                TreeNode child = getChild(j);
                if (child.isVisible3())
                    return child;
            }
            return null;
        }
    }

    private TreeNode getPreviousVisible(boolean onlyWhenOpen)
    {
        synchronized (getTreeLock())
        {
            if (parent2 == null) return null;

            // The previous row is the last visible row under an earlier visible sibling, or the
            // parent when no such sibling exists.
            TreeNode t = parent2.findPrevious(this,onlyWhenOpen);
            if (t != null) return t;

            return parent2;
            }
    }

    private TreeNode findNextVisible(TreeNode after, boolean onlyWhenOpen)
    {
        synchronized (getTreeLock())
        {
            TreeNode n = findNext(after, onlyWhenOpen);
            if (n != null) return n;
            if (parent2 == null) return null;
            // When no later sibling is visible, the search climbs and continues after this node in
            // its parent, and returns null at the root.
            return parent2.findNextVisible(this, onlyWhenOpen);
        }
    }

    public TreeTable getParent() {
        // The table comes from the StyledObject parent when that is set, and otherwise from the
        // nearest ancestor through parent2.
        if (super.getParent() != null)
            return super.getParent();
        else if (getParent2() != null)
            return getParent2().getParent();
        return null;
    }

    public void paintBackground(Graphics g) {
        getParent().paintRow(g,this);
    }

    public void paintForeground(Graphics g) {
        // paintRow is reused with the table's printing flag set for the call and cleared
        // afterwards.
        getParent().setPrinting(true);
        getParent().paintRow(g, this);
        getParent().setPrinting(false);
    }

    void setDepth(int level) {
        depth = level;
    }

    int getDepth() {
        return depth;
    }

    Vector getChildren() {
        return children;
    }
}
