/*
 * Bundles a table, a cell's style node, a parent style, a value and a fallback flag, and resolves
 * display attributes by walking a fixed order of sources. For value and color, the table's
 * selection value or foreground wins first when the cell counts as selected. Otherwise each
 * resolver returns the caller's argument when set, then the cell style's setting, then the parent
 * style's, then the table's, with null or -1 meaning unset. The table's fallback setting is
 * consulted only when the fallback flag is on. convertValue separately turns text into the parent
 * style's value class.
 */
package unnamed;

import java.awt.Color;

/**
 * This class provides the logic for resolving the cell style values
 * with the context values it contains, such as the component that is
 * being renderered, its current value, etc.
 */
public class CellContext {

    /**
     * When true, resolveValue and resolveColor may use the table's fallback value or foreground
     * before its default; the other resolvers ignore it.
     */
    public boolean fallback = false;
    public TreeTable component;
    public TreeNode style;
    public ConfigurableControl parentStyle;
    public Object value;

    public CellContext(TreeTable aComponent, TreeNode theCell, ConfigurableControl theParent, Object theValue, boolean theFallback) {
        component = aComponent;
        style = theCell;
        parentStyle = theParent;
        value = theValue;
        fallback = theFallback;
    }

    public boolean isFallback() {
        return fallback;
    }

    public TreeTable getComponent() {
        return component;
    }

    public TreeNode getStyle() {
        return style;
    }

    public ConfigurableControl getParentStyle() {
        return parentStyle;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The parameter value hides the field of the same name; only the argument is consulted here,
     * and the field stays reachable through getValue. Example: nothing selected, a null argument,
     * a null cell style value and a parent style value of 7 give 7.
     */
    public Object resolveValue(Object value) {
        TreeTable table = getComponent();
        //
        // If the the cell style or parent style is selected or if the cell or row is selected 
        // and the components cell/row selection property is set, then use the selected value
        // to display.
        //
        boolean selected = (getStyle().isSelected() && (!table.isCellSelectionEnabled() || table.getSelectedCell() == getStyle())) ||
                           (getParentStyle().isSelected()) ||
                           (table.isCellSelectionEnabled() && table.getSelectedCell() == getStyle()) ||
                           (table.isSelected(new ModelBinding(getStyle(), getParentStyle())));

        // The selection value wins only when the table has one; with a null selection value the
        // normal order below runs even for a selected cell.
        if (selected && table.getSelectionValue() != null) {
            return table.getSelectionValue();
        }

        // Either use the currently editing value, or cell value ...
      	if (value != null) {
	        return value;
      	}
        if (getStyle().getValue() != null) {
            return getStyle().getValue();
        }
        if (getParentStyle().getValue() != null) {
            return getParentStyle().getValue();
        }
        // The fallback value is tried only for a context built with the fallback flag; a null
        // fallback value falls through to the table default.
        if (isFallback() && table.getFallbackValue() != null) {
            return table.getFallbackValue();
        }
        return table.getDefaultValue();
    }

    public Color resolveColor(Color color) {
        TreeTable table = getComponent();
        //
        // If the the cell style or parent style is selected or if the cell or row is selected 
        // and the components cell/row selection property is set, then use the selected value
        // to display.
        //
        boolean selected = (getStyle().isSelected() && (!table.isCellSelectionEnabled() || table.getSelectedCell() == getStyle())) ||
                           (getParentStyle().isSelected()) ||
                           (table.isCellSelectionEnabled() && table.getSelectedCell() == getStyle()) ||
                           (table.isSelected(new ModelBinding(getStyle(), getParentStyle())));

        // Same selection test as resolveValue; a null selection foreground lets the normal order
        // run.
        if (selected && table.getSelectionForeground() != null) {
            return table.getSelectionForeground();
        }
        if (color != null) { 
            return color;
        }
        if (getStyle().getColor() != null) {
            return getStyle().getColor();
        }
        if (getParentStyle().getColor() != null) {
            return getParentStyle().getColor();
        }
        if (isFallback() && table.getFallbackForeground() != null) {
            return table.getFallbackForeground();
        }
        return table.getForeground();
    }

    /**
     * Returns a1 unless it is -1. Otherwise it returns the first value that is not -1 among the
     * style's getRowIndex, the parent style's getRowIndex and the component's getFontSize, or -1
     * when all are -1. For example, a1 = -1, style -1 and parent 2 give 2.
     */
    public int resolveAlignment(int a1) {
        if (a1 != -1) {
            return a1;
        }
        if (getStyle().getRowIndex() != -1) {
            return getStyle().getRowIndex();
        }
        if (getParentStyle().getRowIndex() != -1) {
            return getParentStyle().getRowIndex();
        }
        if (getComponent().getFontSize() != -1) {
            return getComponent().getFontSize();
        }
        return -1;
    }

    /**
     * Same chain with null as unset: t1, then the style name, the parent style name and the
     * component font name.
     */
    public String resolveText(String t1) {
        if (t1 != null) {
            return t1;
        }
        if (getStyle().getName() != null) {
            return getStyle().getName();
        }
        if (getParentStyle().getName() != null) {
            return getParentStyle().getName();
        }
        if (getComponent().getFontName() != null) {
            return getComponent().getFontName();
        }
        return null;
    }

    /**
     * Chain with -1 as unset over getTopInset of both styles, then the component's getFontBold.
     */
    public int resolveWidth(int i1) {
        if (i1 != -1) {
            return i1;
        }
        if (getStyle().getTopInset() != -1) {
            return getStyle().getTopInset();
        }
        if (getParentStyle().getTopInset() != -1) {
            return getParentStyle().getTopInset();
        }
        if (getComponent().getFontBold() != -1) {
            return getComponent().getFontBold();
        }
        return -1;
    }

    /**
     * Chain with -1 as unset over getColIndex of both styles, then the component's
     * getFontUnderlined.
     */
    public int resolveHeight(int i1) {
        if (i1 != -1) {
            return i1;
        }
        if (getStyle().getColIndex() != -1) {
            return getStyle().getColIndex();
        }
        if (getParentStyle().getColIndex() != -1) {
            return getParentStyle().getColIndex();
        }
        if (getComponent().getFontUnderlined() != -1) {
            return getComponent().getFontUnderlined();
        }
        return -1;
    }

    /**
     * Chain with -1 as unset over getLeftInset of both styles, then the component's getFontItalic.
     */
    public int resolveMargin(int i1) {
        if (i1 != -1) {
            return i1;
        }
        if (getStyle().getLeftInset() != -1) {
            return getStyle().getLeftInset();
        }
        if (getParentStyle().getLeftInset() != -1) {
            return getParentStyle().getLeftInset();
        }
        if (getComponent().getFontItalic() != -1) {
            return getComponent().getFontItalic();
        }
        return -1;
    }

    /**
     * Compares the parent style's value class by identity with lazily loaded Class objects, and
     * treats a null input as empty text. For BigDecimal, BigInteger, Long and Double, empty text
     * and unparseable text both give the MIN_VALUE-based marker of that type. For example, for
     * Long "" or "4x" gives Long.MIN_VALUE while "42" gives 42. String and any other class return
     * the text itself, so a null input comes back as an empty string.
     */
    public Object convertValue(String value) {
    	Class valueClass = getParentStyle().getValueClass();
    	if (value == null) { value = ""; }
        boolean nullValue = (value.length() == 0);
    	if (valueClass == (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass)) {
    		return value;
    	} else if (valueClass == (bigDecimalClass == null ? (bigDecimalClass = loadClass("java.math.BigDecimal")) : bigDecimalClass)) {
            if (nullValue) return new java.math.BigDecimal(Double.MIN_VALUE); // MIN_VALUE == null
            try {
                return new java.math.BigDecimal(value);
            } catch (NumberFormatException nfe) {
                return new java.math.BigDecimal(Double.MIN_VALUE);
            }
    	} else if (valueClass == (bigIntegerClass == null ? (bigIntegerClass = loadClass("java.math.BigInteger")) : bigIntegerClass)) {
            if (nullValue) return new java.math.BigInteger(String.valueOf(Long.MIN_VALUE)); // MIN_VALUE == null
            try {
                return new java.math.BigInteger(value);
            } catch (NumberFormatException nfe) {
                return new java.math.BigInteger(String.valueOf(Long.MIN_VALUE));
            }
    	} else if (valueClass == (longClass == null ? (longClass = loadClass("java.lang.Long")) : longClass)) {
            if (nullValue) return new Long (Long.MIN_VALUE); // MIN_VALUE == null
            try {
                return new Long(value);
            } catch (NumberFormatException nfe) {
                return new Long(Long.MIN_VALUE);
            }
    	} else if (valueClass == (doubleClass == null ? (doubleClass = loadClass("java.lang.Double")) : doubleClass)) {
            if (nullValue) return new Double (Double.MIN_VALUE); // MIN_VALUE == null
            try {
                return new Double(value);
            } catch (NumberFormatException nfe) {
                return new Double(Double.MIN_VALUE);
            }
    	}
        return value;
    }

    /**
     * Class caches for convertValue, separate from BeanReader's fields of the same names and
     * filled on first use.
     */
    static Class stringClass;

    static Class bigDecimalClass;

    static Class bigIntegerClass;

    static Class longClass;

    static Class doubleClass;

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
