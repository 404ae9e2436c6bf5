/*
 * Holds one table column's display, sorting, editing and header settings, and forms column groups
 * through a parent-child tree used for multi-row headers. Setters that affect layout or appearance
 * forward to the owning tree table (revalidateAll, repaint, headerChanged) only when one is
 * attached; width, sort order and sort priority changes are also announced through
 * fire11PropertyChange. The table can veto a sort order change through canColumnSort. Header
 * geometry is derived recursively: getRowDepth walks up through parents, while
 * getSingleColumnCount and calcWidth walk down through children.
 */
package com.obnonor.client.component.treetable;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NEditor;
import com.obnonor.client.component.NPanel;

public class NColumn extends NTableCrossSection implements XmlTokens
{
    /**
     * Values for _sortOrder; a new column starts as SORT_UNSORTED.
     */
    public static final int SORT_UNSORTED = 1;
    public static final int SORT_ASCENDING = 2;
    public static final int SORT_DESCENDING = 3;

    /**
     * -1 until a width is set; calcWidth treats 0 or less on a leaf as no width.
     */
    private int _width = -1;

    private boolean _sortable = true;

    /**
     * Defaults to String, so NCellRendererContext.getSortValue returns the text unchanged until
     * another sort class is set.
     */
    private Class _sortClass = NColumn.stringClass == null ?
            (NColumn.stringClass = classForName("java.lang.String")) : NColumn.stringClass;

    private NButton _header = null;
    private boolean _isEditable = false;
    private boolean _isVisible = true;
    private int _alignHorizontal = -1;
    private int _alignVertical = -1;
    private boolean _isLocked = false;
    private int _sortOrder = SORT_UNSORTED;
    private int _sortPriority = -1;
    private NEditor _editor;
    private int _sortDepth = 0;
    /**
     * Created, and hidden, only for columns built as locked; null otherwise.
     */
    private NPanel _backPanel;

    public NColumn(ApplicationContext context)
    {
        this(false, context);
    }

    /**
     * The lock state is fixed here, as no setter changes it later, so a back panel exists exactly
     * when isLocked() is true.
     */
    public NColumn(boolean isLocked, ApplicationContext context)
    {
        _isLocked = isLocked;
        if (_isLocked)
        {
            _backPanel = new NPanel(context);
            _backPanel.setVisible(false);
        }
    }

    public void setSortDepth(int depth)
    {
        _sortDepth = depth;
    }

    public int getSortDepth()
    {
        return _sortDepth;
    }

    public void setAlignHorizontal(int alignment)
    {
        _alignHorizontal = alignment;
    }

    public void setAlignVertical(int alignment)
    {
        _alignVertical = alignment;
    }

    public int getAlignHorizontal()
    {
        return _alignHorizontal;
    }

    public int getAlignVertical()
    {
        return _alignVertical;
    }

    public NPanel getBackPanel()
    {
        return _backPanel;
    }

    /**
     * Unchanged visibility returns at once so no relayout runs; otherwise an attached table is
     * fully revalidated and repainted.
     */
    public void setVisible(boolean visible)
    {
        if (_isVisible == visible) return;

        _isVisible = visible;

        if (getTreeTable() == null) return ;

        getTreeTable().revalidateAll();
        getTreeTable().repaint();
    }

    public boolean isLocked()
    {
        return _isLocked;
    }

    /**
     * Fires SORT_PRIORITY on every call, even when the priority is unchanged.
     */
    public void setSortPriority(int priority)
    {
        int oldPriority = _sortPriority;
        _sortPriority = priority;
        fire11PropertyChange(SORT_PRIORITY, new Integer(oldPriority), new Integer(_sortPriority));

    }

    public int getSortPriority()
    {
        return _sortPriority;
    }

    public boolean isVisible()
    {
        return _isVisible;
    }

    /**
     * A no-op when the order is unchanged or an attached table's canColumnSort rejects it, and in
     * both cases no SORT event fires; without a table every order is accepted.
     */
    public void setSortOrder(int order)
    {
        if (_sortOrder == order) return;
        if (getTreeTable() != null && !getTreeTable().canColumnSort(this, order)) return;

        int oldOrder = _sortOrder;
        _sortOrder = order;
        fire11PropertyChange(SORT, new Integer(oldOrder), new Integer(_sortOrder));
    }

    public int getSortOrder()
    {
        return _sortOrder;
    }

    /**
     * Only a real change fires the "width" property event, carrying the old and new widths.
     */
    public void setWidth(int width)
    {
        if (_width == width) return;
        int oldWidth = _width;
        _width = width;
        fire11PropertyChange("width", new Integer(oldWidth), new Integer(_width));
    }

    public int getWidth()
    {
        return _width;
    }

    public void setSortable(boolean sortable)
    {
        _sortable = sortable;
    }

    public boolean isSortable()
    {
        return _sortable;
    }

    public void setSortClass(Class sortClass)
    {
        _sortClass = sortClass;
    }

    public Class getSortClass()
    {
        return _sortClass;
    }

    public NButton getHeader()
    {
        return _header;
    }

    /**
     * A null header is ignored and the current one kept; a new header is made non-focusable before
     * being stored, and an attached table is told through headerChanged.
     */
    public void setHeader(NButton header)
    {
        if (header == null) return;
        header.setFocusable(false);
        _header = header;
        if (getTreeTable() != null)
        {
            getTreeTable().headerChanged(this);
        }
    }

    public void setEditable(boolean editable)
    {
        _isEditable = editable;
    }

    public boolean isEditable()
    {
        return _isEditable;
    }

    public void setEditor(NEditor editor)
    {
        _editor = editor;
    }

    public NEditor getEditor()
    {
        return _editor;
    }

    public void repaint()
    {
        if (getTreeTable() == null) return ;
        getTreeTable().repaint();
    }

    public void revalidate()
    {

        if (getTreeTable() == null) return ;
        getTreeTable().revalidateAll();
    }

    /** Looks up a class by name, turning a missing class into a NoClassDefFoundError. */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException bork)
        {
            throw new NoClassDefFoundError(bork.getMessage());
        }
    }
    static Class stringClass = null;

    // Members the xal column bridge uses.

    private java.util.Vector _childColumns = new java.util.Vector();
    private NCellRenderer _renderer;
    private int _autoWrap = -1;
    private int _autoWrapType = -1;
    private boolean _keyMatch = false;
    /**
     * Number of header rows this column's header occupies; getRowDepth adds it to place child
     * headers below.
     */
    private int _rowSpan = 1;

    /** Unit 1 = em, 2 = ex (of the table's font size), 3 = a fraction of the table's width. */
    public void setRelativeWidth(float value, int unit)
    {
        // Does nothing without an attached table, since every unit needs its font size or width.
        NTreeTable table = getTreeTable();
        if (table == null) return;
        // E.g. unit 3 with value 0.25 and table width 400 gives 100; unit 2 with value 3 and font
        // size 12 gives 18; any unit other than 2 or 3 takes the em path, so value 3 gives 36.
        if (unit == 3) setWidth(Math.round(value * table.getWidth()));
        else setWidth(Math.round(unit == 2 ? value * table.getFontSize() / 2f : value * table.getFontSize()));
    }

    /** Tri-state: 1 wrap, 0 no wrap, -1 the table's default. */
    public void setAutoWrap(int autoWrap)
    {
        _autoWrap = autoWrap;
        // Repaints so visible cells pick up the new wrapping.
        repaint();
    }

    /** 0 = by word, 1 = by character, -1 = the default. */
    public void setAutoWrapType(int type)
    {
        _autoWrapType = type;
        repaint();
    }

    public void setKeyMatch(boolean keyMatch)
    {
        _keyMatch = keyMatch;
    }

    public void setRenderer(String id, NCellRenderer renderer)
    {
        _renderer = renderer;
        repaint();
    }

    public NCellRenderer getRenderer()
    {
        return _renderer;
    }

    public void setRowSpan(int span)
    {
        _rowSpan = span;
        // Revalidates because the span shifts the row depth of every descendant header.
        revalidate();
    }

    /**
     * Also sets the child's parent link, which isParentLocked and getRowDepth follow upward.
     */
    public void addChildColumn(NColumn child)
    {
        _childColumns.addElement(child);
        child._parentColumn = this;
    }

    public void removeChildColumn(NColumn child)
    {
        _childColumns.removeElement(child);
        // The link is cleared only if it still points here, so a child already added under another
        // parent keeps that parent.
        if (child._parentColumn == this) child._parentColumn = null;
    }

    private NColumn _parentColumn;

    public NColumn getParentColumn()
    {
        return _parentColumn;
    }

    public int getChildColumnCount()
    {
        return _childColumns.size();
    }

    public NColumn getChildColumn(int index)
    {
        return (NColumn) _childColumns.elementAt(index);
    }

    /**
     * Returns the live list, so changes made through it bypass the parent-link bookkeeping of
     * addChildColumn.
     */
    public java.util.Vector getChildColumns()
    {
        return _childColumns;
    }

    /** True when this column or one of its parent columns is locked. */
    public boolean isParentLocked()
    {
        return _isLocked || (_parentColumn != null && _parentColumn.isParentLocked());
    }

    public int getRowSpan()
    {
        return _rowSpan;
    }

    /** The header row this column's header starts in: 0 at the top, below its parent's rows. */
    public int getRowDepth()
    {
        // E.g. a parent at depth 0 spanning 2 rows puts this column at depth 2; if this column
        // spans 1, its own child lands at 3.
        return _parentColumn == null ? 0 : _parentColumn.getRowDepth() + _parentColumn.getRowSpan();
    }

    /** The number of leaf columns under this column, 1 for a leaf column. */
    public int getSingleColumnCount()
    {
        // E.g. a group holding one leaf and a subgroup of two leaves counts 3.
        if (_childColumns.isEmpty()) return 1;
        int count = 0;
        for (int i = 0; i < _childColumns.size(); i++)
            count += getChildColumn(i).getSingleColumnCount();
        return count;
    }

    /**
     * The set width of a leaf column; for a group column the sum of its children's, or -1 when
     * one of them has none.
     */
    int calcWidth(NGridTable table)
    {
        if (_childColumns.isEmpty()) return _width;
        int width = 0;
        for (int i = 0; i < _childColumns.size(); i++)
        {
            // E.g. children of 80 and 120 give 200; one child at 0 or -1 makes the whole group -1
            // and ends the loop early.
            int childWidth = getChildColumn(i).calcWidth(table);
            if (childWidth <= 0) return -1;
            width += childWidth;
        }
        return width;
    }

    void clearHeader()
    {
        _header = null;
    }

    /** Lets go of the child columns, editor and renderer this column refers to. */
    public void cleanupColumn()
    {
        _childColumns.removeAllElements();
        _editor = null;
        _renderer = null;
    }
}
