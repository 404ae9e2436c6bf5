/*
 * Holds one text style (face, size, colours, bold, italic and underline bits, alignment, a command
 * and a tooltip) and converts it to and from tag tables. applyTag reads one element and its
 * attributes, updates this style through applyAttribute, and records what it saw in two
 * caller-owned Hashtables: styles, keyed by tag name, for inline formatting, and tags for tag text
 * such as br, p, hr and img. encode writes the style as nine comma-separated fields.
 * parseStyleString reads that form back, changing this style's fields and the caller's style table
 * in place and returning a separate attribute table. Every attribute change on both paths goes
 * through applyAttribute's numeric codes.
 */
package unnamed;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AttributeValueConverter;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class TextStyle implements Cloneable {
    private String face;
    private int flags;   // uses same masks as java.awt.Font - then adds flags for underline, strikethrough, highlight
    private int size;
    private Color color;
    private Color backgroundColor;
    /**
     * Index into ALIGN_NAMES (0 left, 1 center, 2 right). encode indexes that array with it, so a
     * value outside 0..2 makes encode throw.
     */
    private int alignment;
    private String onCommand;
    private String tooltip;
    /**
     * When wildcard is set and pattern is null, getPattern reports "*".
     */
    private boolean wildcard;
    private String pattern = null;
    private static final String[] ALIGN_NAMES = {"left", "center", "right"};

    public TextStyle(String face, int flags, int size, Color color, Color backgroundColor, int alignment,
                     boolean wildcard, String pattern, String onCommand, String tooltip) {
        this.face = face;
        this.flags = flags;
        this.size = size;
        this.color = color;
        this.backgroundColor = backgroundColor;
        this.alignment = alignment;
        this.onCommand = onCommand;
        this.tooltip = tooltip;
        this.wildcard = wildcard;
        this.pattern = pattern;
    }

    /**
     * Builds a new style from the same field values; the Color and String objects are shared with
     * the original, not copied.
     */
    public Object clone() {
        return new TextStyle(face, flags, size, color, backgroundColor, alignment, wildcard, pattern, onCommand, tooltip);
    }

    /**
     * Two styles match when wildcard, flags, size and alignment are equal and each object field is
     * either null on both sides or equal by equals().
     */
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (!(obj instanceof TextStyle))
            return false;
        TextStyle other = (TextStyle)obj;
        if (wildcard != other.wildcard)
            return false;
        if (flags != other.flags)
            return false;
        if (size != other.size)
            return false;
        if (alignment != other.alignment)
            return false;

        // A null colour matches only a null colour. A non-null one is compared with Color.equals,
        // which compares the packed RGB and alpha value.
        if (color != null && other.color != null) {
            if (!color.equals(other.color)) {
                return false;
            }
        }
        else if ((color != null && other.color == null) || (color == null && other.color != null)) {
            return false;
        }
        if (color != null && other.color != null) {
            if (!color.equals(other.color)) {
                return false;
            }
        }
        else if ((color != null && other.color == null) || (color == null && other.color != null)) {
            return false;
        }
        if (backgroundColor != null && other.backgroundColor != null) {
            if (!backgroundColor.equals(other.backgroundColor)) {
                return false;
            }
        }
        else if (backgroundColor != null || other.backgroundColor != null) {
            return false;
        }
        if (face != null && other.face != null) {
            if (!face.equals(other.face)) {
                return false;
            }
        }
        else if ((face != null && other.face == null) || (face == null && other.face != null)) {
            return false;
        }
        if (onCommand != null && other.onCommand != null) {
            if (!onCommand.equals(other.onCommand)) {
                return false;
            }
        }
        else if ((onCommand != null && other.onCommand == null) || (onCommand == null && other.onCommand != null)) {
            return false;
        }

        if (tooltip != null && other.tooltip != null) {
            if (!tooltip.equals(other.tooltip)) {
                return false;
            }
        }
        else if ((tooltip != null && other.tooltip == null) || (tooltip == null && other.tooltip != null)) {
            return false;
        }
        return true;
    }

    public int getAlignment() {
        return alignment;
    }

    /**
     * Looks attr up in styles and applies it under code id. A missing or rejected value gives "",
     * and an accepted one gives the attribute text with a leading space. For example, attr "align"
     * with value "center" and id 10 sets alignment to 1 and returns  align="center".
     */
    private final String attributeTag(EditController ec, Hashtable styles, String attr, int id) {
        String value = (String)styles.get(attr);
        if (!applyAttribute(ec, id, value, ec.getConverter()))
            return "";
        else
            return " " + attr + "=\"" + value + "\"";
    }

    /**
     * Does the same lookup and apply as attributeTag but returns the bare value. A missing or
     * rejected value comes back as "", not null, so callers test its length.
     */
    private final String attributeValue(EditController ec, Hashtable styles, String attr, int id) {
        String value = (String)styles.get(attr);
        if (!applyAttribute(ec, id, value, ec.getConverter()))
            return "";
        else
            return value;
    }

    /**
     * Handles one element by its lower-cased tag name; names not listed below change nothing. The
     * collected attributes are keyed by lower-case names, so the lookups below use lower-case keys
     * such as "oncommand".
     */
    public void applyTag(EditController ec, Element e, String k, Hashtable styles, Hashtable tags) {
        // ec is the edit controller, where the converter can be found; k is the tag type: b, u, i, font etc
        k = k.toLowerCase();
        Hashtable attrs = collectAttributes(e);

        // The position of k in "b i u" doubles as the applyAttribute code: "b" is at 0 (bold), "i"
        // at 2 (italic) and "u" at 4 (underline). k itself is passed as the value only so that it
        // is non-null.
        int t = "b i u".indexOf(k);
        if (-1<t) {
            applyAttribute(ec, t, k, ec.getConverter());
            styles.put(k, k);
        }
        else if (k.equals("br")) {
            // A br entry holds its align attribute text, or "" when there is none. An align value
            // that matches no name is still accepted and kept.
            tags.put(k, attributeTag(ec, attrs, "align", 10));
        }
        else if (k.equals("p"))
        {
            String top = attributeTag(ec, attrs, "align", 10);
            // A paragraph with children is filed under "p" and an empty one under "p/", so the two
            // forms get separate keys in tags.
            if (e.getChildCount()>0) {
                tags.put(k, top);
            }
            else {
                tags.put("p/", top);
            }
        }

        else if (k.equals("span")) {
            String style = e.getAttribute("style");
            if (style!=null) {
                // store the style values in a hashtable
                StringTokenizer stok = new StringTokenizer(style,";");
                if (stok.hasMoreTokens()) {
                    Hashtable aspanStyles = new Hashtable();
                    while (stok.hasMoreTokens()) {
                        String nv = stok.nextToken();
                        int delim = nv.indexOf(":");
                        if (delim>0) {
                            String a = nv.substring(0,delim).trim().toLowerCase();
                            String v = nv.substring(delim+1).trim().toLowerCase();
                            if (a.equals("color")) {
                            	// Only color (code 5) and background-color (code 13) change this
                            	// style; every pair, recognised or not, is kept in the span table.
                            	applyAttribute(ec, 5, v, ec.getConverter());
                            }

                            else if (a.equals("background-color")) {
                                applyAttribute(ec, 13, v, ec.getConverter());
                            }
                            aspanStyles.put(a,v);
                        }
                    }
                    // The span table is stored whenever the style attribute had at least one
                    // piece, even if none of the pieces parsed.
                    styles.put(k, aspanStyles);
                }
            }
        }
        else if (k.equals("hr")) {
            tags.put(k, k);
        }
        else if (k.equals("font")) {
            // Each font attribute is applied through its code and kept only if present and
            // accepted. For example, a size of "12px" fails parsing, leaves size as it was and is
            // left out of the table. The font entry is stored even when it is empty.
            Hashtable afontStyles = new Hashtable();

            String face = attributeValue(ec, attrs, "face", 0x01);
            if (face!=null && face.length()>0) {
                afontStyles.put("face", face);
            }
            String configuredSize = attributeValue(ec, attrs, "size", 0x03);
            if (configuredSize!=null && configuredSize.length()>0) {
                afontStyles.put("size", configuredSize);
            }
            String configuredColor = attributeValue(ec, attrs, "color", 0x05);
            if (configuredColor!=null && configuredColor.length()>0) {
                afontStyles.put("color", configuredColor);
            }
            String bold = attributeValue(ec, attrs, "bold", 0x06);
            if (bold!=null && bold.length()>0) {
                afontStyles.put("bold", bold);
            }
            String italic = attributeValue(ec, attrs, "italic", 0x07);
            if (italic!=null && italic.length()>0) {
                afontStyles.put("italic", italic);
            }
            String underline = attributeValue(ec, attrs, "underline", 0x08);
            if (underline!=null && underline.length()>0) {
                afontStyles.put("underline", underline);
            }
            styles.put(k, afontStyles);
        }
        else if (k.equals("link")) {
            Hashtable alinkStyles = new Hashtable();
            // Read under the lower-case key "oncommand" but kept under "onCommand", the key
            // parseStyleString also uses for the link table.
            String command = attributeValue(ec, attrs, "oncommand", 0x0B);
            if (command!=null && command.length()>0) {
                alinkStyles.put("onCommand", command);
            }
            String tt = attributeValue(ec, attrs, "tooltip", 0x0C);
            if (tt!=null && tt.length()>0) {
                alinkStyles.put("tooltip", tt);
            }
            styles.put(k, alinkStyles);
        }
        else if (k.equals("img")) {
            // Code -1 accepts any non-null value without touching the style, so img yields
            // src="..." whenever a src attribute exists and "" otherwise.
            tags.put(k, attributeTag(ec, attrs, "src", -1));
        }
    }

    /**
     * Sets or clears bit mask f in flags and always reports success. XOR with 0xFFFFFFFF is the
     * bitwise complement, so clearing 0x4000 from 0x4001 leaves 0x0001.
     */
    private boolean setFlag(int f, boolean add) {
        if (add) {
            flags |= f;
        } else {
            flags &= (0xFFFFFFFF ^ f);
        }
        return true;
    }

    /**
     * Converts the value with AttributeConverter.toBoolean and sets or clears f to match. Any
     * exception rejects the value and leaves flags as they were.
     */
    private boolean setFlagFromString(int f, String value) {
        try {
            return setFlag(f, AttributeConverter.toBoolean(value));
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Applies one coded attribute to this style and reports whether it was accepted. A null value
     * is rejected without any change; the code -1 accepts the value and changes nothing.
     */
    private boolean applyAttribute(EditController ec, int af, String value, AttributeValueConverter converter) {
        if (value==null) {
            return false;
        }
        // Codes: -1 none; 0/2/4 turn bold/italic/underline on; 6/7/8 set them from a boolean
        // string; 1 face; 3 size; 5 colour; 0x0D background; 0x0A alignment; 0x0B command; 0x0C
        // tooltip.
        switch (af) {
            case -1:
                break;
            case 0x00:
                return setFlag(Font.BOLD, true);
            case 0x06:
                return setFlagFromString(Font.BOLD, value);
            case 0x02:
                return setFlag(Font.ITALIC, true);
            case 0x07:
                return setFlagFromString(Font.ITALIC, value);
            case 0x08:
                return setFlagFromString(0x4000, value); // underline
            case 0x04:
                return setFlag(0x4000, true); // underline
            case 0x01:
                face = value;
                return accept();
            case 0x03:
                // A non-numeric size such as "12pt" throws NumberFormatException, which rejects
                // the value and keeps the old size.
                try {
                    size = Integer.parseInt(value);
                } catch (Exception e) {
                    return false;
                }
                return accept();
            case 0x05:
                try {
                    // If the converter fails, the previous colour stays and the value is rejected.
                    color = converter.getColor(value);
                } catch (Exception e) {
                    return false;
                }
                break;
            case 0x0D:
                try {
                    backgroundColor = converter.getColor(value);
                } catch (Exception e) {
                    return false;
                }
                break;
            case 0x0A:
                // Names compare case-sensitively, so "Center" matches nothing. In that case
                // alignment is unchanged, yet the value still counts as accepted.
                for (int i = 0; i<ALIGN_NAMES.length; ++i) {
                    if (ALIGN_NAMES[i].equals(value)) {
                        alignment = i;
                    }
                }
                break;
            case 0x0B:
                onCommand = value;
                break;
            case 0x0C:
                tooltip = value;
                break;
            // Unknown codes are rejected without changing anything.
            default:
                return false;
        }
        return true;
    }
    /**
     * Always true; the face and size cases report success through it.
     */
    private boolean accept() {
        return true;
    }

    /**
     * With wildcard set, a missing pattern is reported as "*". Without wildcard, the stored
     * pattern, possibly null, is returned as it is.
     */
    public String getPattern() {
        if (wildcard)
            return (pattern!=null) ? pattern : "*";
        return pattern;
    }

    public boolean isUnderlined() {
        // Works as a test because each mask is a single positive bit: underline 0x4000, strikeout
        // 0x8000, highlight 0x10000.
        return (0 < (flags&0x4000));
    }

    public boolean isStrikeout() {
        return (0 < (flags&0x8000));
    }

    public boolean isHighlighted() {
        return (0 < (flags&0x10000));
    }

    public Color getColor() {
        return color;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    protected Font createFont() {
        // Only the bold and italic bits are passed on; the underline, strikeout and highlight bits
        // do not reach the font.
        return ThemeConstants.getFont(face, (flags & (Font.BOLD | Font.ITALIC)), size);
    }

    public FontMetrics getFontMetrics2() {
        // Builds a fresh Font on each call and asks the default Toolkit for its metrics.
        Font font = createFont();
        return Toolkit.getDefaultToolkit().getFontMetrics(font);
    }

    // comma-separated description of the style: face, size, color, b/i/u flags, alignment, command, tooltip
    String encode() {
        // Null strings become empty fields. For example, face Dialog, size 12, red, bold only,
        // alignment 1, no command and tooltip "tip" give "Dialog,12,#ff0000,B,i,u,center,,tip".
        return nullToEmpty(face) + "," + size + "," + colorHex() + "," + styleChar('b',Font.BOLD) + "," +
                styleChar('i',Font.ITALIC) + "," + styleChar('u',0x4000) + "," + ALIGN_NAMES[alignment] +
                "," + nullToEmpty(onCommand) + "," + nullToEmpty(tooltip);
    }

    private char styleChar(char base, int f) {
        // Subtracting 32 gives the upper-case letter, so a set bit is written as 'B', 'I' or 'U'
        // and a clear one as 'b', 'i' or 'u'. parseStyleString reads any character below 'a' as
        // set.
        return (0 < (flags&f)) ? ((char)(base-32)) : base;
    }

    private String colorHex() {
        int c = (color != null) ? color.getRGB() : 0;
        // OR-ing in 0xFF000000 forces an eight-digit hex string whose first two digits are alpha,
        // and substring(2) drops them. Red, 0xFFFF0000, gives "ff0000", and a null colour (0)
        // gives "000000".
        return "#" + Integer.toHexString(0xFF000000|c).substring(2);
    }

    private String nullToEmpty(String s) {
        return (s!=null) ? s : "";
    }

    private String firstToken(String s) {
        int comma = s.indexOf(",");
        // Returns the text before the first comma, or s itself when there is no comma.
        // parseStyleString relies on that identity to detect the last field.
        return (comma<0) ? s : s.substring(0,comma);
    }

    private String attributeTagFor (String k, int id, String v, AttributeValueConverter converter) {
        // Like attributeTag, but it takes an explicit value and no edit controller; a rejected
        // value gives "".
        if (!applyAttribute(null, id, v, converter))
            return "";
        else
            return " " + k + "=\"" + v + "\"";
    }

    private String attributeValueFor (String k, int id, String v, AttributeValueConverter converter) {
        // Returns v when applyAttribute accepts it and null otherwise. attributeValue, by
        // contrast, returns "" on rejection.
        String s = null;
        if (applyAttribute(null, id, v, converter))
            s = v;
        return s;
    }

    // parses a comma-separated style string as produced by encode into tag styles and a separate attribute table
    protected Hashtable parseStyleString (String dataSoFar, Hashtable tableStyles, String shortStartCommand, String theTooltip, AttributeValueConverter converter) {
        // Besides filling the tables, every accepted field also updates this style's own fields
        // through applyAttribute or setFlag. The returned table starts with the given command and
        // tooltip, and non-empty command or tooltip fields replace them.
        Hashtable atbs = new Hashtable();   // attributes will end up in here
        if (shortStartCommand!=null)
            atbs.put("onCommand", shortStartCommand);
        if (theTooltip!=null)
            atbs.put("tooltip", theTooltip);

        String value;
        String a=""; String c="";
        // Nine fields are read. The first eight end at a comma, and the ninth, the tooltip, takes
        // the whole remainder, so a tooltip may contain commas but earlier fields must not. With
        // null input, or once the text runs out, the remaining passes do nothing.
        for (int i = 0; i<9; ++i) {
            if (dataSoFar!=null) {
                String v = dataSoFar;
                if (i<8) {
                    v = firstToken(dataSoFar);
                    // If firstToken returned the same string, no comma was left, so later passes
                    // find null and stop. Otherwise the field and its comma are cut off: "a,b" is
                    // read as "a", leaving "b".
                    dataSoFar = (dataSoFar==v) ? null : dataSoFar.substring(1+v.length());
                }
                // Empty fields, which encode writes for a null face, command or tooltip, leave
                // both this style and the tables unchanged.
                if (v.length()>0) {
                    // Any first character below 'a' (upper-case letters, digits, '#') counts as
                    // on; this matters only for the b, i and u fields.
                    boolean add = v.charAt(0)<('a');
                    switch (i) {
                        case 0: // font face
                            value = attributeValueFor("face", 0x01, v, converter);
                            if (value!=null) {
                        		// The face replaces any earlier face in the shared font table,
                        		// which is created if absent and then put back under "font".
                        		Hashtable afontStyles = (Hashtable)tableStyles.remove("font");
	                            if (afontStyles!=null) {
                                    afontStyles.remove("face");
                                }
	                            else {
                                     afontStyles = new Hashtable();
                                }
	                            afontStyles.put("face", value); // adds value to afontStyles
                        		tableStyles.put("font", afontStyles);                           
                            }
                            break;
                        case 1: // font size
                            // A size that is not an integer is rejected, so neither this style nor
                            // the font table changes.
                            value = attributeValueFor("size", 0x03, v, converter);
                            if (value!=null) {
                        		Hashtable afontStyles = (Hashtable)tableStyles.remove("font");
	                            if (afontStyles!=null) {
                                    afontStyles.remove("size");
                                }
	                            else {
                                     afontStyles = new Hashtable();
                                }
	                            afontStyles.put("size", value); // adds value to afontStyles
                        		tableStyles.put("font", afontStyles);                           
                            }
                            break;
                        case 2:
                            // font color
                            value = attributeValueFor("color", 0x05, v, converter);
                            if (value!=null) {
                        		// The colour goes into the font table when one already exists, as
                        		// it does after an accepted face or size field; otherwise it goes
                        		// into the span table.
                        		Hashtable afontStyles = (Hashtable)tableStyles.remove("font");
	                            if (afontStyles!=null) {
                                    afontStyles.remove("color");
                                    afontStyles.put("color", value);
                            		tableStyles.put("font", afontStyles);   
                                } else {
                                    Hashtable aspanStyles = (Hashtable)tableStyles.remove("span");
	                                if (aspanStyles!=null) {
                                        aspanStyles.remove("color");
	                                } else {
                                        aspanStyles = new Hashtable();
                                    }
                                    aspanStyles.put("color", value);
                                    tableStyles.put("span", aspanStyles);
                                }
                            }
	                        break;
                        	case 3:  // bold toggle
		                       	// Bold follows the case of the field: "B" sets the bit and adds b
		                       	// to the table, while "b" clears it and removes b. The italic and
		                       	// underline fields below work the same way.
		                       	setFlag(Font.BOLD, add);
		                       	if (add) {
        		                    tableStyles.put("b", "b");
                                }
		                       	else {
        		                    tableStyles.remove("b");
                                }
	                            break;
                        	case 4:
        		                setFlag(Font.ITALIC, add);
                		        if (add) {
                            		tableStyles.put("i", "i");
                        		}
	                	        else {
        	                    	tableStyles.remove("i");
        		                }
    		                    break;
                        	case 5:
        		                setFlag(0x4000, add); // set the underline
                		        if (add) {
                        			tableStyles.put("u", "u");
                		        }
		                        else {
        		                    tableStyles.remove("u");
                		        }
                            break;
                        case 6:
                            // alignment
                            value = attributeTagFor("align", 0x0A, v, converter);
                            break;
                        case 9:
	                	     // background: encode writes no such field, so it is not reached
        	                   value = attributeValueFor("background-color", 0x0D, v, converter);
                	           if (value!=null) {
                    		    Hashtable aspanStyles = (Hashtable)tableStyles.remove("span");
		                        if (aspanStyles!=null) {
                                    aspanStyles.remove("background-color");
		                        } else {
                                   aspanStyles = new Hashtable();
                                }
                                aspanStyles.put("background-color", value);
                                tableStyles.put("span", aspanStyles);
                        	}
                            // no break: continues with the hyperlink handling
                       case 7:
                	      // hyperlink
                            value = attributeValueFor("onCommand", 0x0B, v, converter);
        		            if (value!=null) {
                    		    Hashtable alinkStyles = (Hashtable)tableStyles.remove("link");
	                            if (alinkStyles!=null) {
                                    alinkStyles.remove("onCommand");
                                } else {
                                    alinkStyles = new Hashtable();
                                }
                                alinkStyles.put("onCommand", value);
                        		tableStyles.put("link", alinkStyles);
                            }
                            atbs.remove("onCommand");
        		            atbs.put("onCommand", value);
        		            break;
                        case 8:
                            // The tooltip reaches the link table and this style only when the link
                            // table already holds a command, as after a non-empty command field.
                            // The raw field, however, always replaces the tooltip in the returned
                            // table.
                            Hashtable alinkStyles = (Hashtable)tableStyles.get("link");
                            // tooltip
                            if (alinkStyles!=null && (String)alinkStyles.get("onCommand")!=null) {
        				 		value = attributeValueFor("tooltip", 0x0C, v, converter);
                                if (value!=null) {
	        			 		    tableStyles.remove("link");
		    			 		    alinkStyles.put("tooltip", value);
        			    	 		tableStyles.put("link", alinkStyles);
                                }
                            }
                            atbs.remove("tooltip");
				 		    atbs.put("tooltip", v);
			  	            break;
	                }
                }
            }
        }
        return atbs;
    }

    // collects the element's attributes, keyed by lower-cased attribute name
    protected Hashtable collectAttributes (Element e) {
        Hashtable h=new Hashtable();
        String value, a, c;
        a=null; c=null;
        Enumeration ee = e.getAttributeNames();
        while (ee.hasMoreElements()) {
            a = ((String)ee.nextElement());
            value = (String) e.getAttribute(a);
            // Names that differ only in case collapse onto one key, and the one enumerated last
            // wins.
            h.put(a.toLowerCase(),value);
        }
        return h;
 }


}
