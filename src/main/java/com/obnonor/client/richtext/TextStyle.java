package com.obnonor.client.richtext;

import com.obnonor.client.stylesheet.Style;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.util.Hashtable;
import java.util.Vector;

/**
 * These are mutable text attributes, applied from markup tags or from a comma-separated style
 * spec. Clones are independent apart from the shared Color reference.
 */
public class TextStyle implements Cloneable {

    // ======== the basic cannonical tag names for formatting
    public static final String TAG_BR = "br"; // specific special case for line break within paragraph
    public static final String TAG_P = "p";
    public static final String TAG_HR = "hr";
    public static final String TAG_FONT = "font";
    public static final String TAG_LINK = "link";
    public static final String TAG_IMG = "img";

    // ======= the added tag for text paragraphs to support the case where there is no text
    // this is how an empty paragraph is represented in the XML tags
    public static final String TAG_SINGLE_P = TAG_P + "/";

    // =============== the basic attribute key names 
    private static final String KEY_FACE = "face";
    private static final String KEY_SIZE = "size";
    private static final String KEY_COLOR = "color";
    private static final String KEY_BOLD = "bold";
    private static final String KEY_ITALIC = "italic";
    private static final String KEY_UNDERLINE = "underline";
    static final String KEY_ALIGN = "align";
    static final String KEY_LINK = "onCommand";
    static final String KEY_HOVER = "tooltip";
    static final String KEY_SRC = "src";

    // =============== the known alignment values 
    private static final String ALIGN_NAMES[] = {
        "left",
        "center",
        "right"
    };

    // 	================ frequently re-used constants
    private static final String VAL_TRUE = "true";

    // =============== the symbols that define font characteristics
    private static final String iB_I_U = "b i u";
    private static final int iFONTB = 0;
    private static final int iFONTFACE = 1;
    private static final int iFONTI = 2;
    private static final int iFONTSIZE = 3;
    private static final int iFONTU = 4;
    private static final int iFONTCOLOR = 5;
    private static final int iFONTBOLD = 6;
    private static final int iFONTITALIC = 7;
    private static final int iFONTUNDERLINE = 8;
    private static final int iALIGN = 10;
    private static final int iLINK = 11;
    private static final int iHOVER = 12;

    private String _face;
    /**
     * This holds the Font style bits. BOLD and ITALIC sit in the low two bits, and 0x4000 is used
     * as an underline flag that getFont masks away.
     */
    private int _styl;
    private int _size;
    private java.awt.Color _color;
    /**
     * This is an index into ALIGN_NAMES: 0 is left, 1 is center, 2 is right. getStyleSpec relies
     * on it being within that range.
     */
    private int _alinH;
    private String _link;
    private String _hover;
    private boolean _password;

    private FontMetrics _mets = null;

    //------------------------------------------------------------
    //
    //  Constructor
    //
    //------------------------------------------------------------
    public TextStyle(String face, int styl, int size, Color color, int alin, boolean password, String link, String hover) {
        _face = face;
        _styl = styl;
        _size = size;
        _color = color;
        _alinH = alin;
        _link = link;
        _hover = hover;
        _password = password;
    }

    //------------------------------------------------------------
    //
    //  clone
    //
    //------------------------------------------------------------
    public Object clone() {
        return new TextStyle(_face, _styl, _size, _color, _alinH, _password, _link, _hover);
    }

    //------------------------------------------------------------
    //
    //  equals
    //
    //------------------------------------------------------------
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj instanceof TextStyle == false) {
            return false;
        }
        TextStyle ts = (TextStyle) obj;
        if (this._password != ts._password) {
            return false;
        }
        if (this._styl != ts._styl) {
            return false;
        }
        if (this._size != ts._size) {
            return false;
        }
        if (this._alinH != ts._alinH) {
            return false;
        }
        if (_color != null && ts._color != null) {
            if (!_color.equals(ts._color)) {
                return false;
            }
        }
        else {
            if ((_color != null && ts._color == null) ||
                (_color == null && ts._color != null)) {
                return false;
            }
        }
        if (_color != null && ts._color != null) {
            if (!_color.equals(ts._color)) {
                return false;
            }
        }
        else {
            if ((_color != null && ts._color == null) ||
                (_color == null && ts._color != null)) {
                return false;
            }
        }

        if (_face != null && ts._face != null) {
            if (!_face.equals(ts._face)) {
                return false;
            }
        }
        else {
            if ((_face != null && ts._face == null) ||
                (_face == null && ts._face != null)) {
                return false;
            }
        }
        if (_link != null && ts._link != null) {
            if (!_link.equals(ts._link)) {
                return false;
            }
        }
        else {
            if ((_link != null && ts._link == null) ||
                (_link == null && ts._link != null)) {
                return false;
            }
        }
        if (_hover != null && ts._hover != null) {
            if (!_hover.equals(ts._hover)) {
                return false;
            }
        }
        else {
            if ((_hover != null && ts._hover == null) ||
                (_hover == null && ts._hover != null)) {
                return false;
            }
        }

        return true;
    }

    //------------------------------------------------------------
    //
    //  getHorizontalAlign
    //
    //------------------------------------------------------------
    public int getHorizontalAlign() {
        return _alinH;
    }

    //------------------------------------------------------------
    //
    //  checkProperty
    //
    //------------------------------------------------------------
    private final String checkProperty(RichTextControl rtCon, Element e, String key, int code) {
        String val;

        val = e.getAttribute(key);

        if (false == this.setProperty(rtCon, code, val)) {
            return "";
        }

        return " " + key + "=\"" + val + "\"";
    }

    //------------------------------------------------------------
    //
    //  checkProperty2
    //
    //------------------------------------------------------------
    private final String checkProperty2(RichTextControl rtCon, Element e, String key, int code) {
        String val;

        val = e.getAttribute(key);

        if (false == this.setProperty(rtCon, code, val)) {
            return "";
        }

        return val;
    }

    //------------------------------------------------------------
    //
    //  checkProperties
    //
    //------------------------------------------------------------
    public void checkProperties(RichTextControl rtCon, Element e, String tagName, Hashtable styleTags, Hashtable htXml) {
        int key;

        // A tag name that occurs in "b i u" sets its bit. Only the exact names, or a substring
        // such as "b i", would match here.
        key = iB_I_U.indexOf(tagName);
        if (-1 < key) {
            this.setProperty(rtCon, key, tagName);
            styleTags.put(tagName, tagName);
        }
        else if (tagName.equals(TAG_BR)) {
            String strAttr;
            strAttr = this.checkProperty(rtCon, e, KEY_ALIGN, iALIGN);
            htXml.put(tagName, strAttr);
        }
        else if (tagName.equals(TAG_P)) {
            String strAttr;
            strAttr = this.checkProperty(rtCon, e, KEY_ALIGN, iALIGN);
            // For "p" we need another special case where the element children is zero
            int children = e.getChildCount();
            // This decides between the "p" and "p/" keys, which the parser uses to tell an empty
            // paragraph from one with content.
            if (children > 0) {
                htXml.put(tagName, strAttr);
            }
            else {
                htXml.put(TAG_SINGLE_P, strAttr);
            }
        }
        else if (tagName.equals(TAG_HR)) {
            htXml.put(tagName, tagName);
        }
        else if (tagName.equals(TAG_FONT)) {
            Hashtable htAttributes = new Hashtable();
            String strAttr = checkProperty2(rtCon, e, KEY_FACE, iFONTFACE);
            if (strAttr != null && strAttr.length() > 0) {
                // the style string known to be ok
                htAttributes.put(KEY_FACE, strAttr);
            }
            strAttr = checkProperty2(rtCon, e, KEY_SIZE, iFONTSIZE);
            if (strAttr != null && strAttr.length() > 0) {
                // the style string known to be ok
                htAttributes.put(KEY_SIZE, strAttr);
            }
            strAttr = checkProperty2(rtCon, e, KEY_COLOR, iFONTCOLOR);
            if (strAttr != null && strAttr.length() > 0) {
                // the style string known to be ok
                htAttributes.put(KEY_COLOR, strAttr);
            }
            strAttr = checkProperty2(rtCon, e, KEY_BOLD, iFONTBOLD);
            if (strAttr != null && strAttr.length() > 0) {
                // the style string known to be ok
                htAttributes.put(KEY_BOLD, strAttr);
            }
            strAttr = checkProperty2(rtCon, e, KEY_ITALIC, iFONTITALIC);
            if (strAttr != null && strAttr.length() > 0) {
                // the style string known to be ok
                htAttributes.put(KEY_ITALIC, strAttr);
            }
            strAttr = checkProperty2(rtCon, e, KEY_UNDERLINE, iFONTUNDERLINE);
            if (strAttr != null && strAttr.length() > 0) {
                // the style string known to be ok
                htAttributes.put(KEY_UNDERLINE, strAttr);
            }
            styleTags.put(tagName, htAttributes);
        }
        else if (tagName.equals(TAG_LINK)) {
            Hashtable htAttributes = new Hashtable();
            String strAttr = checkProperty2(rtCon, e, KEY_LINK, iLINK);
            if (strAttr != null && strAttr.length() > 0) {
                htAttributes.put(KEY_LINK, strAttr);
            }
            strAttr = checkProperty2(rtCon, e, KEY_HOVER, iHOVER);
            if (strAttr != null && strAttr.length() > 0) {
                htAttributes.put(KEY_HOVER, strAttr);
            }
            styleTags.put(tagName, htAttributes);
        }
        else if (tagName.equals(TAG_IMG)) {
            String strAttr;
            // The code -1 sets no property, so img records its src attribute text alone.
            strAttr = this.checkProperty(rtCon, e, KEY_SRC, -1);
            htXml.put(tagName, strAttr);
        }
    }

    //------------------------------------------------------------
    //
    //  setStyleBit
    //
    //------------------------------------------------------------
    private boolean setStyleBit(int bit, boolean value) {
        if (value) {
            this._styl |= bit;
        }
        else {
            this._styl &= (~bit);
        }
        return true;
    }

    //------------------------------------------------------------
    //
    //  setStyleBit
    //
    //------------------------------------------------------------
    private boolean setStyleBit(int bit, String value) {
        try {
            return setStyleBit(bit, AttributeConverter.toBoolean(value));
        }
        catch (Exception ex) {
            return false;
        }
    }

    //------------------------------------------------------------
    //
    //  setProperty
    //
    //------------------------------------------------------------
    private boolean setProperty(RichTextControl rtCon, int key, String value) {
        if (value == null) {
            return false;
        }
        switch (key) {
            case -1:
                return true;
            case iFONTB:
                return this.setStyleBit(java.awt.Font.BOLD, true);
            case iFONTFACE:
                this._face = value;
                return this.invalidateMetrics();
            case iFONTI:
                return this.setStyleBit(java.awt.Font.ITALIC, true);
            case iFONTSIZE:
                try {
                    this._size = Integer.parseInt(value);
                }
                catch (Exception ex) {
                    return false;
                }
                return this.invalidateMetrics();
            case iFONTU:
                return this.setStyleBit(RichTextControl.UNDERLINE, true);
            case iFONTCOLOR:
                try {
                    this._color = AttributeConverter.toColor(value);
                }
                catch (Exception ex) {
                    return false;
                }
                return true;
            case iFONTBOLD:
                return this.setStyleBit(java.awt.Font.BOLD, value);
            case iFONTITALIC:
                return this.setStyleBit(java.awt.Font.ITALIC, value);
            case iFONTUNDERLINE:
                return this.setStyleBit(RichTextControl.UNDERLINE, value);
            case iALIGN:
                // An unrecognised alignment name leaves _alinH unchanged but still counts as
                // success.
                for (int i = 0; i < ALIGN_NAMES.length; i++) {
                    if (ALIGN_NAMES[i].equals(value)) {
                        this._alinH = i;
                    }
                }
                return true;
            case iLINK:
                this._link = value;
                return true;
            case iHOVER:
                this._hover = value;
                return true;
        }
        return false;
    }

    //------------------------------------------------------------
    //
    //  invalidateMetrics
    //
    //------------------------------------------------------------
    private boolean invalidateMetrics() {
        return true;
    }

    //------------------------------------------------------------
    //
    //  isPassword
    //
    //------------------------------------------------------------
    public boolean isPassword() {
        return _password;
    }

    //------------------------------------------------------------
    //
    //  isUnderline
    //
    //------------------------------------------------------------
    public boolean isUnderline() {
        return (0 < (this._styl & RichTextControl.UNDERLINE));
    }

    //------------------------------------------------------------
    //
    //  getColor
    //
    //------------------------------------------------------------
    public Color getColor() {
        return this._color;
    }

    //------------------------------------------------------------
    //
    //  setupGraphics
    //
    //------------------------------------------------------------
    public void setupGraphics(Graphics g) {
        Font f = this.getFont();
        g.setFont(f);
        if (this._color != null) {
            g.setColor(this._color);
        }
    }

    //------------------------------------------------------------
    //
    //  getFontMetrics
    //
    //------------------------------------------------------------
    public FontMetrics getFontMetrics() {
        Font f = this.getFont();
        return Toolkit.getDefaultToolkit().getFontMetrics(f);
    }

    //------------------------------------------------------------
    //
    //  getFont
    //
    //------------------------------------------------------------
    protected Font getFont() {
        // Only the BOLD and ITALIC bits reach the Font. Underline, 0x4000, is kept in _styl and is
        // drawn separately.
        return Style.getFont(this._face, (this._styl & RichTextControl.AWTSTYLEMASK), this._size);
    }

    //-----------------------------------------------------------
    //
    //  getStyleSpec
    //
    //------------------------------------------------------------
    String getStyleSpec() {
        return getString(this._face) + "," + _size + "," + getColorString()
                + "," + getBIUStylet('b', java.awt.Font.BOLD)
                + "," + getBIUStylet('i', java.awt.Font.ITALIC)
                + "," + getBIUStylet('u', RichTextControl.UNDERLINE)
                + "," + ALIGN_NAMES[_alinH]
                + "," + getString(this._link)
                + "," + getString(this._hover);
    }

    //------------------------------------------------------------
    //
    //  getBIUStylet
    //
    //------------------------------------------------------------
    private char getBIUStylet(char base, int bit) {
        if (0 < (this._styl & bit)) {
            // Subtracting 0x20 turns a lowercase ASCII letter into uppercase, so 'b' becomes 'B'.
            return (char) (((int) base) - 0x20);
        }
        return base;
    }

    //------------------------------------------------------------
    //
    //  getColorString
    //
    //------------------------------------------------------------
    private String getColorString() {

        int rgb = 0;

        if (this._color != null) {
            rgb = this._color.getRGB();
        }
        // OR-ing in full alpha forces 8 hex digits, so dropping 2 always leaves 6. A null color
        // gives "#000000".
        return "#" + Integer.toHexString(0xFF000000 | rgb).substring(2);
    }

    //------------------------------------------------------------
    //
    //  getString
    //
    //------------------------------------------------------------
    private String getString(String s) {
        return (s == null) ? "" : s;
    }

    //------------------------------------------------------------
    //
    //  changeSpecsToString
    //
    //------------------------------------------------------------
    static String changeSpecsToString(Vector changeSpecs) {
        if (0 == changeSpecs.size()) {
            return null;
        }
        String  ret = "";
        for(int i=0; i<changeSpecs.size(); i++){
            String[] change;
            change = (String[])changeSpecs.elementAt(i);  
            String tagContent = change[0];
            if(change[1] != null)
                tagContent += (" " + change[1] + "=\"" + change[2] + "\""); 
            if (i > 0)
                ret += "><";
            ret = ret + tagContent;
        }
        return ret;
    }

    //------------------------------------------------------------
    //
    //  invert
    //
    //------------------------------------------------------------
    static Vector invert(Vector changeSpecs) {

        Vector ret = new Vector(changeSpecs.size());
        int i = changeSpecs.size();
        while( --i >= 0 )
            ret.addElement(new String[]{"/" + (((String[])changeSpecs.elementAt(i))[0]), null, null});
        
        return ret;
    }

    //------------------------------------------------------------
    //
    //  piece
    //
    //------------------------------------------------------------
    private String piece(String spec) {
        int iof = spec.indexOf(",");
        if (iof < 0) {
            return spec;
        }
        return spec.substring(0, iof);
    }
   
    //------------------------------------------------------------
    //
    //  setStyleSpecProperty
    //
    //------------------------------------------------------------
    private String setStyleSpecProperty(String key, int code, String value) {

        if (false == this.setProperty(null, code, value)) {
            return "";
        }

        return " " + key + "=\"" + value + "\"";
    }

    private String setStyleSpecProperty2(String key, int code, String value) {

        String strReturn = null;
        if (this.setProperty(null, code, value) == true) {
            strReturn = value;
        }
        return strReturn;
    }
    //------------------------------------------------------------
    //
    //  styleSpecToChangeSpecs
    //
    //------------------------------------------------------------
    protected Hashtable styleSpecToChangeSpecs(String spec, Hashtable htXml, String strCommand, String strTooltip) {
        Hashtable ret = new Hashtable(); 
        if(strCommand != null) {
            ret.put(KEY_LINK, strCommand);
        }
        if(strTooltip != null) {
            ret.put(KEY_HOVER, strTooltip);
        }
        String part;
        boolean bpart;
        char cpart;
        final int nSPECLETS = 9; // number of comma separated pieces in the spec
        String strFont = "";
        String strLink = "";

        // spec is null if done even if not in index.
        // allow the individual trailing ',' to be specs
        for (int partind = 0; partind < nSPECLETS && spec != null; partind++) {

            // this get the piece and readjusts the sub string source string
            part = spec;
            if (partind < 8) // last one has no ','
            {
                part = piece(spec);
                // Identity comparison works because piece returns spec itself when there is no
                // comma. That ends the loop early on a spec with fewer fields.
                spec = (spec == part) ? null : spec.substring(1 + part.length());
            }

            // Empty fields are skipped, so missing trailing fields leave the current values
            // unchanged.
            if (part.length() > 0) {
                cpart = part.charAt(0);
                // An uppercase letter, which is below 'a' in ASCII, means the flag is on, matching
                // getBIUStylet.
                bpart = cpart < 'a';

                switch (partind) {
                    case 0: // face
                        strFont = setStyleSpecProperty2(KEY_FACE, iFONTFACE, part);
                        if (strFont != null) {
                            Hashtable htAttributes = (Hashtable) htXml.remove(TAG_FONT);
                            if (htAttributes != null) {
                                htAttributes.remove(KEY_FACE);
                            }
                            else{
                                htAttributes = new Hashtable();
                            }
                            htAttributes.put(KEY_FACE, strFont);
                            htXml.put(TAG_FONT, htAttributes);
                        }
                        break;
                    case 1: // size
                        strFont = setStyleSpecProperty2(KEY_SIZE, iFONTSIZE, part);
                        if (strFont != null) {
                            Hashtable htAttributes = (Hashtable) htXml.remove(TAG_FONT);
                            if (htAttributes != null) {
                                htAttributes.remove(KEY_SIZE);
                            }
                            else{
                                htAttributes = new Hashtable();
                            }
                            htAttributes.put(KEY_SIZE, strFont);
                            htXml.put(TAG_FONT, htAttributes);
                        }
                        break;
                    case 2: // color
                        strFont = setStyleSpecProperty2(KEY_COLOR, iFONTCOLOR, part);
                        if (strFont != null) {
                            Hashtable htAttributes = (Hashtable) htXml.remove(TAG_FONT);
                            if (htAttributes != null) {
                                htAttributes.remove(KEY_COLOR);
                            }
                            else{
                                htAttributes = new Hashtable();                            
                            }
                            htAttributes.put(KEY_COLOR, strFont);
                            htXml.put(TAG_FONT, htAttributes);
                        }
                        break;
                    case 3: // bold              
                        this.setStyleBit(java.awt.Font.BOLD, bpart);
                        if (bpart == true) {
                            // The keys "b", "i" and "u" are taken from iB_I_U so they match the
                            // tag names checkProperties stores.
                            htXml.put(iB_I_U.substring(0, 1), iB_I_U.substring(0, 1));
                        }
                        else
                            htXml.remove(iB_I_U.substring(0, 1));
                        break;
                    case 4: // italic                 
                        this.setStyleBit(java.awt.Font.ITALIC, bpart);
                        if (bpart == true) {
                            htXml.put(iB_I_U.substring(2, 3), iB_I_U.substring(2, 3));
                        }
                        else
                            htXml.remove(iB_I_U.substring(2, 3));
                        break;
                    case 5: // underline
                        this.setStyleBit(RichTextControl.UNDERLINE, bpart);
                        if (bpart == true) {
                            htXml.put(iB_I_U.substring(4, 5), iB_I_U.substring(4, 5));
                        }
                        else
                            htXml.remove(iB_I_U.substring(4, 5));
                        break;
                    case 6: //align
                        setStyleSpecProperty(KEY_ALIGN, iALIGN, part);
                        break;
                    case 7: // link
                        // set the link
                        strLink = setStyleSpecProperty2(KEY_LINK, iLINK, part);
                        if (strLink != null) {
                            Hashtable htAttributes = (Hashtable) htXml.remove(TAG_LINK);
                            if (htAttributes != null) {
                                htAttributes.remove(KEY_LINK);
                            }
                            else{
                                htAttributes = new Hashtable();
                            }
                            htAttributes.put(KEY_LINK, strLink);
                            htXml.put(TAG_LINK, htAttributes);
                        }
                        ret.remove(KEY_LINK);
                        ret.put(KEY_LINK, strLink);                      
                        break;
                    case 8: // hover
                        // the hover is only stored in the link tag when there is a link
                        Hashtable htAttributes = (Hashtable) htXml.get(TAG_LINK);
                        if (htAttributes != null) {
                            strLink = (String) htAttributes.get(KEY_LINK);
                            if (strLink != null) {
                                strLink = setStyleSpecProperty2(KEY_HOVER, iHOVER, part);
                                if (strLink != null) {
                                    htXml.remove(TAG_LINK);
                                    htAttributes.put(KEY_HOVER, strLink);
                                    htXml.put(TAG_LINK, htAttributes);
                                }
                            }
                        }
                        // The tooltip is returned even when no link exists, although htXml records
                        // it only under an existing link.
                        ret.remove(KEY_HOVER);
                        ret.put(KEY_HOVER, part);                        
                        break;
                    default:
                        break;
                }
            }
        }
        return ret;
    }

    //------------------------------------------------------------
    //
    //  isAlignChange
    //
    //------------------------------------------------------------
    private static boolean isAlignChange(Object o) {
        // Only a br entry counts as an alignment change.
        return ((String[])o)[0].equals(TAG_BR);
    }

    //------------------------------------------------------------
    //
    //  hasAlignChange
    //
    //------------------------------------------------------------
    static boolean hasAlignChange(Vector changeSpecs) {
        for(int i=0; i<changeSpecs.size(); i++){
            if(isAlignChange(changeSpecs.elementAt(i)))
                return true;
        }
        return false;
    }
}
