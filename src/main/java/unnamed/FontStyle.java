/*
 * Holds the look of a run of rich text and builds it up in three ways. collectTagStyle takes
 * markup tags, applies each tag's attributes to this style and records them in tables the caller
 * supplies. parseStyleAttributes reads the nine-field comma-separated text that serialize writes.
 * The constructor sets every field directly. Tag and text attributes mostly reach the fields
 * through applyAttribute, which picks a field by numeric index. createFont turns the face, the
 * size and the bold and italic bits into an AWT Font, while underline, color, alignment and wrap
 * are read through getters.
 */
package unnamed;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Hashtable;
import com.obnonor.client.richtext.RichTextControl;

/**
 * Style of a run of text: font face, size, bold/italic/underline flags, color,
 * alignment and an optional link (onCommand and tooltip).
 *
 * Flags: 1 bold, 2 italic, 0x4000 underline.
 */
public class FontStyle implements Cloneable {
    /**
     * Position in this array is the align value: 0 left, 1 center, 2 right. applyAttribute index
     * 10 stores the matching position and serialize writes the name back, so align must stay
     * within 0 to 2.
     */
    private static final String[] alignNames = new String[] {
        "left", "center", "right",
    };

    private String face;

    /**
     * Changed after construction only through setFlag, which sets or clears single bits, so the
     * bold, italic and underline bits move independently.
     */
    private int flags;

    /**
     * Point size; applyAttribute index 3 replaces it only when the text parses as an int, so a
     * value like "12px" leaves it unchanged.
     */
    private int size;

    /**
     * May be null; equals treats two nulls as equal, and colorHex writes a null color as #000000.
     */
    private Color color;

    private int align;

    private String onCommand;

    private String tooltip;

    private boolean wrap;

    private FontMetrics metrics = null;

    /**
     * Stores every argument as given with no checking; align should be 0, 1 or 2 so that serialize
     * can index alignNames.
     */
    public FontStyle(String face, int flags, int size, Color color, int align, boolean wrap, String onCommand, String tooltip) {
        this.face = face;
        this.flags = flags;
        this.size = size;
        this.color = color;
        this.align = align;
        this.onCommand = onCommand;
        this.tooltip = tooltip;
        this.wrap = wrap;
    }

    /**
     * Builds a fresh style from the same field values. The Color and String references are shared,
     * which is harmless since both types are immutable, and the metrics field starts out null
     * again.
     */
    public Object clone() {
        return new FontStyle(face, flags, size, color, align, wrap, onCommand, tooltip);
    }

    /**
     * Two styles are equal when wrap, flags, size and align match and each reference field is
     * either null in both or equal by equals; null or any other object type gives false.
     */
    public boolean equals(Object nsObject) {
        if (null == nsObject) {
            return false;
        } else if (!(nsObject instanceof FontStyle)) {
            return false;
        } else {
            FontStyle fsObject = (FontStyle) nsObject;
            
            if (wrap == fsObject.wrap && flags == fsObject.flags && size == fsObject.size && align == fsObject.align) {
                if (null != color && null != fsObject.color) {
                    if (!color.equals(fsObject.color)) {
                        return false;
                    }
                    
                } else if ((null != color && null == fsObject.color) || (null == color && null != fsObject.color)) {
                    return false;
                }
                
                if (null != color && null != fsObject.color) {
                    if (!color.equals(fsObject.color)) {
                        return false;
                    }

                } else if ((null != color && null == fsObject.color) || (null == color && null != fsObject.color)) {
                    return false;
                }
                
                if (null != face && null != fsObject.face) {
                    if (!face.equals(fsObject.face)) {
                        return false;
                    }
                    
                } else if ((null != face && null == fsObject.face) || (null == face && null != fsObject.face)) {
                    return false;
                }
                
                if (null != onCommand && null != fsObject.onCommand) {
                    if (!onCommand.equals(fsObject.onCommand)) {
                        return false;
                    }
                    
                } else if ((null != onCommand && null == fsObject.onCommand) || (null == onCommand && null != fsObject.onCommand)) {
                    return false;
                }
                
                if (null != tooltip && null != fsObject.tooltip) {
                    if (!tooltip.equals(fsObject.tooltip)) {
                        return false;
                    }
                    
                } else if ((null != tooltip && null == fsObject.tooltip) || (null == tooltip && null != fsObject.tooltip)) {
                    return false;
                }
                
                return true;
                
            } else {
                return false;
            }
        }
    }

    public int getAlignment() {
        return align;
    }

    /**
     * Applies one attribute of a tag element by index and returns it as markup text such as '
     * align="center"' with a leading space. Returns an empty string when the attribute is missing
     * or applyAttribute rejects it.
     */
    private final String elementAttribute(RichTextControl context, Element styleElement, String attributeName, int index) {
        String attributeValue = styleElement.getAttribute(attributeName);

        if (!applyAttribute(context, index, attributeValue)) {
            return "";
        } else {
            return " " + attributeName + "=\"" + attributeValue + "\"";
        }
    }

    /**
     * Same as elementAttribute but returns the bare value, or an empty string when missing or
     * rejected, so callers test the length before recording it.
     */
    private final String validAttribute(RichTextControl context, Element styleElement, String attributeName, int index) {
        String attributeValue = styleElement.getAttribute(attributeName);

        if (!applyAttribute(context, index, attributeValue)) {
            return "";
        } else {
            return attributeValue;
        }
    }

    /**
     * Applies the style of a tag element to this style and records it.
     *
     * @param styles receives the style attributes of the tag, keyed by tag name
     * (b, i and u map to themselves, font and link to a Hashtable of attributes).
     *
     * @param tags receives tags without a matching end (e.g. line breaks:
     * &lt;br /&gt;); the key is the tag and the value the text of its attributes.
     */
    public void collectTagStyle(RichTextControl context, Element styleElement, String tagName, Hashtable styles, Hashtable tags) {
        // Position in "b i u" doubles as the applyAttribute index: b gives 0 (bold), i gives 2
        // (italic), u gives 4 (underline), and any other tag gives -1.
        int styleIndex = "b i u".indexOf(tagName);

        if (-1 < styleIndex) {
            // The tag name is passed only to get past the null check; indices 0, 2 and 4 ignore
            // the value and set their flag.
            applyAttribute(context, styleIndex, tagName);
            styles.put(tagName, tagName);

        } else if (tagName.equals("br")) {
            // Applies the align attribute to this style. An unknown align word still counts as
            // accepted, so its text is kept while align stays as it was.
            tags.put(tagName, elementAttribute(context, styleElement, "align", 10));

        } else if (tagName.equals("p")) {
            String align = elementAttribute(context, styleElement, "align", 10);
            // A paragraph with children is stored under "p" and an empty one under "p/"; both keep
            // only the align text.
            if (0 < styleElement.getChildCount()) {
                tags.put(tagName, align);
                
            } else {
                tags.put("p/", align);
            }
            
        } else if (tagName.equals("hr")) {
            tags.put(tagName, tagName);
            
        } else if (tagName.equals("font")) {
            // Each font attribute is applied to this style and recorded only when present and
            // accepted. A size that is not an int, or a color whose conversion throws, is left
            // out. The table is stored under "font" even when empty.
            Hashtable fontAttributes = new Hashtable();
            String fontValue;
            
            fontValue = validAttribute(context, styleElement, "face", 1);
            if (null != fontValue && 0 < fontValue.length()) {
                fontAttributes.put("face", fontValue);
            }
            
            fontValue = validAttribute(context, styleElement, "size", 3);
            if (null != fontValue && 0 < fontValue.length()) {
                fontAttributes.put("size", fontValue);
            }
            
            fontValue = validAttribute(context, styleElement, "color", 5);
            if (null != fontValue && 0 < fontValue.length()) {
                fontAttributes.put("color", fontValue);
            }
            
            // Indices 6 to 8 convert the value to a boolean, so a value that AttributeConverter
            // reads as false clears the flag yet is still recorded here.
            fontValue = validAttribute(context, styleElement, "bold", 6);
            if (null != fontValue && 0 < fontValue.length()) {
                fontAttributes.put("bold", fontValue);
            }
            
            fontValue = validAttribute(context, styleElement, "italic", 7);
            if (null != fontValue && 0 < fontValue.length()) {
                fontAttributes.put("italic", fontValue);
            }
            
            fontValue = validAttribute(context, styleElement, "underline", 8);
            if (null != fontValue && 0 < fontValue.length()) {
                fontAttributes.put("underline", fontValue);
            }

            styles.put(tagName, fontAttributes);
            
        } else if (tagName.equals("link")) {
            // The link table is stored under "link" even when neither onCommand nor tooltip was
            // given.
            Hashtable linkAttributes = new Hashtable();
            
            // Index 11 accepts any non-null value, so onCommand is left out only when absent or
            // empty.
            String commandValue = validAttribute(context, styleElement, "onCommand", 11);
            if (null != commandValue && 0 < commandValue.length()) {
                linkAttributes.put("onCommand", commandValue);
            }
            
            // The tooltip stored is the tooltip attribute alone; a missing or rejected one gives
            // an empty string, so no entry is recorded.
            String linkValue = validAttribute(context, styleElement, "tooltip", 12);
            if (null != linkValue && 0 < linkValue.length()) {
                linkAttributes.put("tooltip", linkValue);
            }
    
            styles.put(tagName, linkAttributes);
            
        } else if (tagName.equals("img")) {
            // Index -1 sets no style, so img records its src attribute text alone.
            tags.put(tagName, elementAttribute(context, styleElement, "src", -1));
        }
    }

    /**
     * Sets or clears the given bits; XOR with all ones is the bitwise complement, so clearing 1
     * from flags 3 leaves 2. Always returns true so applyAttribute can return its result directly.
     */
    private boolean setFlag(int style, boolean state) {
        if (state) {
            flags |= style;
        } else {
            flags &= 0xffffffff ^ style;
        }
        
        return true;
    }

    /**
     * Returns false and leaves flags unchanged when AttributeConverter.toBoolean throws on the
     * text.
     */
    private boolean setFlagFromString(int style, String state) {
        try {
            return setFlag(style, AttributeConverter.toBoolean(state));
        } catch (Exception nfe) {
            return false;
        }
    }

    /**
     * Applies one attribute by index: 0 bold, 1 face, 2 italic, 3 size, 4 underline, 5 color, 6-8
     * bold, italic and underline from a boolean string, 10 align, 11 onCommand, 12 tooltip.
     * Index -1 sets nothing and accepts the value. Returns false on null, an unknown index, or a
     * value that fails to parse; a failed parse leaves the field unchanged.
     */
    private boolean applyAttribute(RichTextControl context, int index, String attributeValue) {
        if (null == attributeValue) {
            return false;
        } else {
            switch (index) {
            case -1:
                break;

            // Indices 0, 2 and 4 only set their flag and never clear it; clearing goes through
            // indices 6 to 8 or through setFlag.
            case 0:
                return setFlag(1, true);
                
            case 1:
                this.face = attributeValue;
                return accept();
                
            case 2:
                return setFlag(2, true);
                
            case 3:
                try {
                    this.size = Integer.parseInt(attributeValue);
                } catch (Exception nfe) {
                    return false;
                }
                
                return accept();
                
            case 4:
                return setFlag(16384, true);
                
            case 5:
                try {
                    this.color = AttributeConverter.toColor(attributeValue);
                } catch (Exception nfe) {
                    return false;
                }
                
                break;

            case 6:
                return setFlagFromString(1, attributeValue);

            case 7:
                return setFlagFromString(2, attributeValue);

            case 8:
                return setFlagFromString(16384, attributeValue);

            case 10:
                // The three names are distinct, so at most one matches; an unrecognised word
                // leaves align unchanged while the method still returns true.
                for(int i = 0; i < 3; ++i) {
                    if (alignNames[i].equals(attributeValue)) {
                        align = i;
                    }
                }
                
                break;
                
            case 11:
                onCommand = attributeValue;
                break;
                
            case 12:
                tooltip = attributeValue;
                break;

            // Index 9 and anything above 12 land here and are rejected.
            default:
                return false;
            }

            return true;
        }
    }
    
    private boolean accept() {
        return true;
    }

    public boolean isWrap() {
        return wrap;
    }

    public boolean isUnderline() {
        // flags & 0x4000 is either 0 or 16384, so the test is true exactly when the underline bit
        // is set.
        return (0 < (flags & 0x4000));
    }

    public Color getColor() {
        return color;
    }

    /**
     * Builds a new Font on each call and asks the default Toolkit for its metrics; this method
     * keeps nothing between calls.
     */
    public FontMetrics getFontMetrics2() {
        Font font = createFont();
        Toolkit kit = Toolkit.getDefaultToolkit();
        return kit.getFontMetrics(font);
    }

    protected Font createFont() {
        // Masking with 3 keeps the bold and italic bits, which equal AWT's Font.BOLD (1) and
        // Font.ITALIC (2); the underline bit 0x4000 is dropped here.
        return StyleRule.getFont(face, flags & 3, size);
    }

    /**
     * Writes nine comma-separated fields in the order parseStyleAttributes reads them: face, size,
     * color, the b, i and u flag letters, align name, onCommand, tooltip. Example: face F, size
     * 12, red, bold only, centered, no link gives "F,12,#ff0000,B,i,u,center,,".
     */
    String serialize() {
        return new StringBuffer(nullToEmpty(face)).append(",").append(size)
            .append(",").append(colorHex()).append(",")
            .append(applyCase('b', 1)).append(",")
            .append(applyCase('i', 2)).append(",")
            .append(applyCase('u', 16384)).append(",")
            .append(alignNames[align]).append(",")
            .append(nullToEmpty(onCommand)).append(",")
            .append(nullToEmpty(tooltip)).toString();
    }

    /**
     * Returns the letter in upper case when the flag bit is set; subtracting 32 turns a lower-case
     * ASCII letter into its capital, e.g. 'b' to 'B'. parseStyleAttributes reads any first
     * character below 'a' as set.
     */
    private char applyCase(char base, int flag) {
        char upper = base;
        if (0 < (flags & flag)) {
            upper -= 32;
        }

        return upper;
    }

    /**
     * ORing in 0xFF000000 forces eight hex digits so substring(2) drops exactly the alpha pair.
     * Red 0xFFFF0000 gives "ffff0000" and then "#ff0000", and a null color gives "#000000".
     */
    private String colorHex() {
        int rgb = 0;

        if (null != color) {
            rgb = color.getRGB();
        }

        return "#" + Integer.toHexString(rgb | 0xFF000000).substring(2);
    }

    private String nullToEmpty(String value) {
        return null == value ? "" : value;
    }

    /**
     * Returns the text before the first comma, or the very same String object when there is none;
     * parseStyleAttributes relies on that identity to detect the last field.
     */
    private String firstField(String source) {
        int fieldEnd = source.indexOf(",");
        if (0 > fieldEnd) {
            return source;
        } else {
            return source.substring(0, fieldEnd);
        }
    }

    /**
     * Like elementAttribute but takes the value directly and passes a null context, which
     * applyAttribute never reads.
     */
    private String formatAttribute(String name, int index, String value) {
        if (!applyAttribute(null, index, value)) {
            return "";
        } else {
            return " " + name + "=\"" + value + "\"";
        }
    }

    /**
     * Returns the value when applyAttribute accepts it and null otherwise, so callers can test
     * with a null check.
     */
    private String validValue(String name, int index, String source) {
        if (!applyAttribute(null, index, source)) {
            return null;
        } else {
            return source;
        }
    }

    /**
     * Parses a serialized style: comma separated fields face, size, color,
     * bold, italic, underline, align, onCommand and tooltip (the last field
     * takes the rest of the string). A flag field whose first letter is upper
     * case sets the flag, otherwise it is cleared.
     *
     * Each field is applied to this style and the font, link and b/i/u entries
     * of the given styles table are updated.
     *
     * @return a table with the resulting onCommand and tooltip values.
     */
    protected Hashtable parseStyleAttributes(String styleName, Hashtable styles, String onCommand, String tooltip) {
        // Starts from the given onCommand and tooltip; fields 7 and 8 overwrite those entries when
        // present.
        Hashtable diff = new Hashtable();
        if (null != onCommand) {
            diff.put("onCommand", onCommand);
        }

        if (null != tooltip) {
            diff.put("tooltip", tooltip);
        }

        String fontDefinition = "";
        String linkDefinition = "";
        boolean set;
        // Fields 0 to 7 are cut at the next comma, and field 8 takes whatever remains, commas
        // included. The loop ends early once no comma is left, so "F,12" applies only face and
        // size.
        for (int f = 0; f < 9 && null != styleName; ++f) {
            String styleBase = styleName;
            if (f < 8) {
                styleBase = firstField(styleName);
                // Reference comparison works because firstField returns the same object only when
                // no comma was found.
                if (styleName == styleBase) {
                    styleName = null;
                } else {
                    styleName = styleName.substring(1 + styleBase.length());
                }
            }

            int styleLength = styleBase.length();
            // An empty field, as in "F,,#ff0000", is skipped and leaves both this style and the
            // tables unchanged.
            if (0 < styleLength) {
                char styleFirst = styleBase.charAt(0);
                // Any first character below 'a' counts as set, so "B" sets bold and "b" clears it;
                // only the three flag fields use this.
                set = styleFirst < 'a';

                here:
                switch (f) {
                case 0:
                    String face = validValue("face", 1, styleBase);
                    if (null != face) {
                        // The font table is removed and put back rather than edited in place, and
                        // one is created when absent; size, color and the link table follow the
                        // same pattern.
                        Hashtable styleFont = (Hashtable) styles.remove("font");
                        if (null != styleFont) {
                            styleFont.remove("face");
                        } else {
                            styleFont = new Hashtable();
                        }

                        styleFont.put("face", face);
                        styles.put("font", styleFont);
                    }
                    
                    break here;
                    
                case 1:
                    String size = validValue("size", 3, styleBase);
                    if (null != size) {
                        Hashtable styleFont = (Hashtable) styles.remove("font");
                        if (null != styleFont) {
                            styleFont.remove("size");
                        } else {
                            styleFont = new Hashtable();
                        }

                        styleFont.put("size", size);
                        styles.put("font", styleFont);
                    }
                    
                    break here;
                    
                case 2:
                    String color = validValue("color", 5, styleBase);
                    if (null != color) {
                        Hashtable styleFont = (Hashtable) styles.remove("font");
                        if (null != styleFont) {
                            styleFont.remove("color");
                        } else {
                            styleFont = new Hashtable();
                        }

                        styleFont.put("color", color);
                        styles.put("font", styleFont);
                    }
                    
                    break here;
                    
                case 3:
                    // Flags go through setFlag directly, so this field can clear bold, unlike tag
                    // attribute index 0.
                    setFlag(1, set);
                    if (set) {
                        styles.put("b", "b");
                    } else {
                        styles.remove("b");
                    }
                    
                    break here;
                    
                case 4:
                    setFlag(2, set);
                    if (set) {
                        styles.put("i", "i");
                    } else {
                        styles.remove("i");
                    }
                    
                    break here;
                    
                case 5:
                    setFlag(16384, set);
                    if (set) {
                        styles.put("u", "u");
                    } else {
                        styles.remove("u");
                    }
                    
                    break here;
                    
                case 6:
                    // Only applies the alignment to this style; the returned markup is discarded
                    // and no table entry changes.
                    formatAttribute("align", 10, styleBase);
                    break;
                    
                case 7:
                    // Index 11 accepts any non-null text, so commandValue is never null here and
                    // the diff entry below is always written.
                    String commandValue = validValue("onCommand", 11, styleBase);
                    if (null != commandValue) {
                        Hashtable styleLink = (Hashtable) styles.remove("link");
                        if (null != styleLink) {
                            styleLink.remove("onCommand");
                        } else {
                            styleLink = new Hashtable();
                        }

                        styleLink.put("onCommand", commandValue);
                        styles.put("link", styleLink);
                    }
                    
                    diff.remove("onCommand");
                    diff.put("onCommand", commandValue);
                    break;
                    
                case 8:
                    // A tooltip enters the link table only when that table already holds an
                    // onCommand, yet the diff records the raw field either way.
                    Hashtable styleLink = (Hashtable) styles.get("link");
                    if (null != styleLink && null != styleLink.get("onCommand")) {
                        String tooltipValue = validValue("tooltip", 12, styleBase);
                        if (null != tooltipValue) {
                        
                            styles.remove("link");
                            styleLink.put("tooltip", tooltipValue);
                            styles.put("link", styleLink);
                
                        }
                    }
                    
                    diff.remove("tooltip");
                    diff.put("tooltip", styleBase);
                    break;
                }
            }
        }
        
        return diff;
    }
}
