/*
 * Bundles the table, row, column and value of one cell being rendered, and resolves that cell's
 * styling and sort key from them. Background and foreground follow a fixed precedence: highlight
 * when the cell counts as selected, then the caller's own value, the row's, the column's, the
 * alternate-row default and finally the table's. Font size, name, bold, underline and italic use
 * the same chain without the highlight step, with -1 or null meaning unset. getSortValue turns the
 * cell's text into a value of the column's sort class, caching Class lookups in static fields.
 */
package com.obnonor.client.component.treetable;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.BigInteger;

public class NCellRendererContext
{
    /**
     * Set by the constructor; lets the table's alternate-row colours apply when nothing more
     * specific is set.
     */
    public boolean _isAlternateRow = false;
    public NTreeTable _table;
    public NRow _row;
    public NColumn _column;
    public Object _value;

    public NCellRendererContext(NTreeTable table, NRow row, NColumn column, Object value, boolean isAlternateRow)
    {
        super();
        _table = table;
        _row = row;
        _column = column;
        _value = value;
        _isAlternateRow = isAlternateRow;
    }
    public boolean isAlternateRow()
    {
        return _isAlternateRow;
    }
    public NTreeTable getTreeTable()
    {
        return _table;
    }
    public NRow getRow()
    {
        return _row;
    }
    public NColumn getColumn()
    {
        return _column;
    }
    public Object getValue()
    {
        return _value;
    }
    /**
     * Returns the highlight pattern when the cell is highlighted and the table has one; otherwise
     * the first non-null of myBackground, the row's, the column's, the alternate-row pattern (only
     * on alternate rows) and the table's. A selected row counts only if active tracking is off or
     * it is the active row: e.g. with tracking on and another row active, a selected row is
     * highlighted only through a selected column or a selected cell.
     */
    public Object getBackgroundPattern(Object myBackground)
    {
        NTreeTable treeTable = getTreeTable();
        // Highlight test: row selection filtered by active tracking, column selection, being the
        // active row, or this single cell being in the table's cell selection; skipped entirely
        // when the table has no highlight pattern.
        if (
             (
                   (
                    getRow().isSelected() &&
                    (!treeTable.isActiveTracking() || treeTable.getActiveRow() == getRow())
                   )

                  || getColumn().isSelected()

                  ||
                    (
                     treeTable.isActiveTracking() && treeTable.getActiveRow() == getRow()
                    )

                  || treeTable.isCellSelected(new NTreeTable.CellLocation(getRow(), getColumn()))

             )
             && treeTable.getHighlightBackgroundPattern() != null
           )

        {
            return treeTable.getHighlightBackgroundPattern();
        }
        else if (myBackground != null)
        {
            return myBackground;
        }
        else if (getRow().getBackgroundPattern() != null)
        {
            return getRow().getBackgroundPattern();
        }
        else if (getColumn().getBackgroundPattern() != null)
        {
            return getColumn().getBackgroundPattern();
        }
        else if (isAlternateRow() && treeTable.getAlternateRowBackgroundPattern() != null)
        {
            return treeTable.getAlternateRowBackgroundPattern();
        }
        else
        {
            return treeTable.getBackgroundPattern();
        }
    }

    /**
     * Same decision as getBackgroundPattern, using the highlight foreground and the foreground
     * colours in place of patterns; the two tests must stay identical so text and background
     * highlight together.
     */
    public Color getForeground(Color myForeground)
    {
        NTreeTable treeTable = getTreeTable();
        if (
             (
                   (
                    getRow().isSelected() &&
                    (!treeTable.isActiveTracking() || treeTable.getActiveRow() == getRow())
                   )

                  || getColumn().isSelected()

                  ||
                    (
                     treeTable.isActiveTracking() && treeTable.getActiveRow() == getRow()
                    )

                  || treeTable.isCellSelected(new NTreeTable.CellLocation(getRow(), getColumn()))
             )
             && treeTable.getHighlightForeground() != null
           )
        {
            return treeTable.getHighlightForeground();
        }
        else if (myForeground != null)
        {
            return myForeground;
        }
        else if (getRow().getForeground() != null)
        {
            return getRow().getForeground();
        }
        else if (getColumn().getForeground() != null)
        {
            return getColumn().getForeground();
        }
        else if (isAlternateRow() && treeTable.getAlternateRowForeground() != null)
        {
            return treeTable.getAlternateRowForeground();
        }
        else
        {
            return treeTable.getForeground();
        }
    }

    /**
     * -1 means unset at every level: e.g. getFontSize(-1) with row -1, column 11 and table 12
     * returns 11; -1 comes back only when all four levels are unset.
     */
    public int getFontSize(int fontSize)
    {
        if (fontSize != -1)
        {
            return fontSize;
        }
        else if (getRow().getFontSize() != -1)
        {
            return getRow().getFontSize();
        }
        else if (getColumn().getFontSize() != -1)
        {
            return getColumn().getFontSize();
        }
        else if (getTreeTable().getFontSize() != -1)
        {
            return getTreeTable().getFontSize();
        }
        else
        {
            return -1;
        }
    }

    /**
     * null means unset here; the first non-null of argument, row, column and table wins, else
     * null.
     */
    public String getFontName(String fontName)
    {
        if (fontName != null)
        {
            return fontName;
        }
        else if (getRow().getFontName() != null)
        {
            return getRow().getFontName();
        }
        else if (getColumn().getFontName() != null)
        {
            return getColumn().getFontName();
        }
        else if (getTreeTable().getFontName() != null)
        {
            return getTreeTable().getFontName();
        }
        else
        {
            return null;
        }
    }

    /**
     * Same -1-means-unset fallback chain as getFontSize, for the bold setting.
     */
    public int getFontBold(int fontBold)
    {
        if (fontBold != -1)
        {
            return fontBold;
        }
        else if (getRow().getFontBold() != -1)
        {
            return getRow().getFontBold();
        }
        else if (getColumn().getFontBold() != -1)
        {
            return getColumn().getFontBold();
        }
        else if (getTreeTable().getFontBold() != -1)
        {
            return getTreeTable().getFontBold();
        }
        else
        {
            return -1;
        }
    }

    /**
     * Same -1-means-unset fallback chain as getFontSize, for underline.
     */
    public int getFontUnderline(int fontUnderline)
    {
        if (fontUnderline != -1)
        {
            return fontUnderline;
        }
        else if (getRow().getFontUnderline() != -1)
        {
            return getRow().getFontUnderline();
        }
        else if (getColumn().getFontUnderline() != -1)
        {
            return getColumn().getFontUnderline();
        }
        else if (getTreeTable().getFontUnderline() != -1)
        {
            return getTreeTable().getFontUnderline();
        }
        else
        {
            return -1;
        }
    }

    /**
     * Same -1-means-unset fallback chain as getFontSize, for italic.
     */
    public int getFontItalic(int fontItalic)
    {
        if (fontItalic != -1)
        {
            return fontItalic;
        }
        else if (getRow().getFontItalic() != -1)
        {
            return getRow().getFontItalic();
        }
        else if (getColumn().getFontItalic() != -1)
        {
            return getColumn().getFontItalic();
        }
        else if (getTreeTable().getFontItalic() != -1)
        {
            return getTreeTable().getFontItalic();
        }
        else
        {
            return -1;
        }
    }


    /**
     * Converts cell text to a value of the column's sort class so cells compare by type; null text
     * is treated as empty. For BigDecimal, BigInteger, Long and Double, empty or unparseable text
     * yields a fixed fallback (Double.MIN_VALUE or Long.MIN_VALUE in that type): e.g. a Long
     * column with "12a" yields Long.MIN_VALUE. String and any other class return the text
     * unchanged.
     */
    public Object getSortValue(String sortText)
    {
        Class sortClass = getColumn().getSortClass();

        if (sortText == null)
        {

            sortText = "";
        }

        boolean isEmpty = sortText.length() == 0;
        // Class objects are compared by identity; each cache field is filled by its first lookup
        // and reused afterwards.
        if (sortClass == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass))
        {

            return sortText;
        }
        else if (sortClass == (bigDecimalClass == null ? (bigDecimalClass = classForName("java.math.BigDecimal")) : bigDecimalClass))
        {

            if (isEmpty) return new BigDecimal(Double.MIN_VALUE);
            try
            {
                return new BigDecimal(sortText);
            }
            catch (NumberFormatException e)
            {
                return new BigDecimal(Double.MIN_VALUE);
            }
        }
        else if (sortClass == (bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger")) : bigIntegerClass))
        {

            if (isEmpty) return new BigInteger(String.valueOf(Long.MIN_VALUE));
            try
            {
                return new BigInteger(sortText);
            }
            catch (NumberFormatException e)
            {
                return new BigInteger(String.valueOf(Long.MIN_VALUE));
            }
        }
        else if (sortClass == (longClass == null ? (longClass = classForName("java.lang.Long")) : longClass))
        {

            if (isEmpty) return new Long(Long.MIN_VALUE);
            try
            {
                return new Long(sortText);
            }
            catch (NumberFormatException e)
            {
                return new Long(Long.MIN_VALUE);
            }
        }
        else if (sortClass == (doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass))
        {

            if (isEmpty) return new Double(Double.MIN_VALUE);
            try
            {
                return new Double(sortText);
            }
            catch (NumberFormatException e)
            {
                return new Double(Double.MIN_VALUE);
            }
        }
        else
        {
            return sortText;
        }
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
    /**
     * Lazily filled caches for getSortValue's class comparisons, shared by all contexts.
     */
    static Class stringClass = null;
    static Class bigDecimalClass = null;
    static Class bigIntegerClass = null;
    static Class longClass = null;
    static Class doubleClass = null;
}
