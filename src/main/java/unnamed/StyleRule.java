package unnamed;

import com.obnonor.util.PlatformInfo;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;

import java.awt.Font;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A style rule read from a <code>&lt;style applyTo="..."&gt;</code> element.
 * It holds the ids and class names the rule applies to, and a table of
 * properties for each state (normal, mouse over, mouse down, disabled,
 * selected, highlighted, focused).
 */
public class StyleRule {
	/**
	 * Hashtables per state (Integer key) that
	 * hold a set of properties for the selected state
	 */
	protected Hashtable rules = new Hashtable();

	/**
	 * The identifiers of elements on which this rule should be
	 * applied (optional)
	 */
	protected Vector ids = null;

	/**
	 * The names of classes which should be styled by this rule (optional)
	 */
	protected Vector classNames = null;

	/**
	 * Shared lock object.
	 */
	public static final Object LOCK = new Object();

	/**
	 * Each state is a distinct bit, so states can be combined into a mask.
	 */
	public static final Integer STATE_NORMAL = new Integer(1);
	public static final Integer STATE_MOUSE_DOWN = new Integer (2);
	public static final Integer STATE_MOUSE_OVER = new Integer (4);
	public static final Integer STATE_DISABLED = new Integer (8);
	public static final Integer STATE_SELECTED = new Integer(16);
	public static final Integer STATE_FOCUSED = new Integer (32);
	public static final Integer STATE_HIGHLIGHTED = new Integer (64);

	// disabled, focused, highlighted, selected, mouse down, mouse over, normal
	public static final int [] STATE_ORDER = new int [] {
		8,
		32,
		64,
		16,
		2,
		4,
		1
	};

	public static final Integer[] STATES =
		new Integer[] {
			STATE_DISABLED,
			STATE_FOCUSED,
			STATE_HIGHLIGHTED,
			STATE_SELECTED,
			STATE_MOUSE_DOWN,
			STATE_MOUSE_OVER,
			STATE_NORMAL
		};

	/**
	 * Cache of fonts, keyed by font details
	 */
	public static Hashtable fontCache = new Hashtable(10);

	/**
	 * 0, same value as Font.PLAIN
	 */
	public static int PLAIN = 0;

	/**
	 * 1, same value as Font.BOLD
	 */
	public static int BOLD = 1;

	/**
	 * 2, same value as Font.ITALIC
	 */
	public static int ITALIC = 2;

	/**
	 * 3, Font.BOLD | Font.ITALIC
	 */
	public static int BOLD_ITALIC = 3;

	/**
	 * Shared Integer instances for the values 0 to 8
	 */
	public static final Integer ZERO = new Integer (0);
	public static final Integer ONE = new Integer (1);
	public static final Integer TWO = new Integer (2);
	public static final Integer THREE = new Integer (3);
	public static final Integer FOUR = new Integer (4);
	public static final Integer FIVE = new Integer (5);
	public static final Integer SIX = new Integer (6);
	public static final Integer SEVEN = new Integer (7);
	public static final Integer EIGHT = new Integer (8);

	/**
	 * Determine if the passed in CSS class selector is a class reference or id preference
	 *
	 *@param className
	 *The class selector to determine is a class or id
	 *@return
	 *True if the passed in class is just plain style classes, not an id
	 */
	public static boolean isClassSelector (String className) {
		// An empty selector is treated as an id, not a class.
		if (className.length() > 0 && className.charAt (0) == '.') {
			return true;
		}
		return false;
	}

	/**
	 * Get the names of the properties set for a state
	 *
	 *@param state
	 *The integer state
	 *@return
	 *An enumeration of the property names, or null if the state has none
	 */
	public Enumeration keysFor (Integer state) {
		Hashtable table = (Hashtable) rules.get (state);
		if (table == null) {
			return null;
		} else {
			return table.keys ();
		}
	}

	/**
	 * Return what we should apply the style rule to
	 *
	 *@return
	 *The ids to which the style rule should be applied
	 */
	public Vector getIds () {
		return ids;
	}

	/**
	 * Return what we should apply the style rule to based on the
	 * classes its defined with
	 *
	 *@return
	 *The className to which the style rule should be applied
	 */
	public Vector getClassNames () {
		return classNames;
	}

	/**
	 * Set the rules selector values, its specifying
	 *
	 *@param applies
	 *The applicability selector string
	 */
	public void parseApplyTo (String applies) {
		// Pull out a list of things this applies to
		StringTokenizer tokens = new StringTokenizer (applies, ",");

		// Tokens are trimmed, so "a, .b" gives the id "a" and the class ".b"; an empty token
		// between commas is kept as an empty id.
		while (tokens.hasMoreTokens ()) {
			String token = tokens.nextToken ().trim ();

			// If it's a class selector, add it to classNames
			if (isClassSelector (token)) {
				if (classNames == null) {
					classNames = new Vector ();
				}

				// Class names keep their leading dot.
				classNames.addElement (token);
			} else {
				if (ids == null) {
					ids = new Vector ();
				}

				ids.addElement (token);
			}
		}
	}

	/**
	 * Create a StyleRule from the xml style element passed in, which
	 * has the following structure:
	 * <pre>
	 * &lt;style applyTo="...what..."&gt;
	 *    &lt;normal foo="bar" .../&gt;
	 *    &lt;mouseDown foo="bar" .../&gt;
	 *    &lt;mouseOver foo="bar" .../&gt;
	 *    &lt;disabled foo="bar" .../&gt;
	 *    &lt;selected foo="bar" .../&gt;
	 *    &lt;highlighted foo="bar" .../&gt;
	 *    &lt;focused foo="bar" .../&gt;
	 * &lt;/style&gt;
	 * </pre>
	 *
	 *@param element
	 *The xml style element to parse
	 *@return
	 *The StyleRule created by the parse
	 *@exception ParserException
	 *Thrown when the validity of the style element is in question
	 */
	public static StyleRule fromElement (Element element) throws ParserException {
		if (!element.getLocalName ().equals ("style")) {
			throw new ParserException ("Expected tag <style...> on " + element.toXmlWithoutAutoAssignedIds (true));
		}

		// Create the thing to be returned
		StyleRule rule = new StyleRule ();

		String applies = element.getAttribute ("applyTo");
		if (applies == null || applies.trim ().equals ("")) {
			throw new ParserException ("Missing applyTo string (check case) on:" + element.toXmlWithoutAutoAssignedIds (true));
		}

		// applyTo and the id that every parsed element carries are the only attributes allowed.
		if (element.getAttributeCount () != 2) {
			throw new ParserException ("Style definition should only contain 'applyTo' on: " + element.toXmlWithoutAutoAssignedIds (true));
		}
		rule.parseApplyTo (applies);

		Vector subs = element.getChildren ();
		if (subs == null || subs.size () == 0) {
			return rule;
		}

		for (int i = 0; i < subs.size (); i++) {
			Object workingAttr = null;
			Element sub = (Element) subs.elementAt (i);

			// Determine the state for the properties
			Integer state;
			if (sub.getLocalName ().equals ("normal")) {
				state = STATE_NORMAL;
			} else if (sub.getLocalName ().equals ("mouseOver")) {
				state = STATE_MOUSE_OVER;
			} else if (sub.getLocalName ().equals ("mouseDown")) {
				state = STATE_MOUSE_DOWN;
			} else if (sub.getLocalName ().equals ("disabled")) {
				state = STATE_DISABLED;
			} else if (sub.getLocalName ().equals ("selected")) {
				state = STATE_SELECTED;
			} else if (sub.getLocalName ().equals ("highlighted")) {
				state = STATE_HIGHLIGHTED;
			} else if (sub.getLocalName ().equals ("focused")) {
				state = STATE_FOCUSED;
			} else {
				// Unknown child tags are silently ignored rather than rejected.
				continue;
			} // skip any other child

			// Step through the properties
			Enumeration watch = sub.getAttributeNames ();
			while (watch.hasMoreElements ()) {
				String prop = (String) watch.nextElement ();
				// Values are interned so equal values share one String instance; a repeated state
				// element overwrites earlier properties of the same name.
				rule.setProperty (prop, sub.getAttribute (prop).intern (), state);
			}
		}

		return rule;
	}

	/**
	 * Return a description of this StyleRule listing its ids, its
	 * class names and the properties of each state.
	 *
	 *@return
	 *Human readable representation of this StyleRule
	 */
	public String toString () {
		return "STYLE : " + ids + " : " + classNames + " : " + rules;
	}

	/**
	 * Set a property value by name for a state on the StyleRule.
	 * The table for the state is created if it doesn't exist yet.
	 *
	 *@param property
	 *The name of the property to set
	 *@param value
	 *The value of the property to set
	 *@param state
	 *The state of the property to set, one of the STATE_NORMAL, etc
	 *constants above.
	 */
	public void setProperty (String property, String value, Integer state) {
		Hashtable table = (Hashtable) rules.get (state);
		if (table == null) {
			table = new Hashtable ();
			rules.put (state, table);
		}

		// Store or overwrite name/value pair
		table.put (property, value);
	}

	/**
	 * Gets the property value by name for a state
	 *
	 *@param property
	 *The name of the property value to get
	 *@param state
	 *The state, one of the STATE_NORMAL type constants above
	 *@return
	 *The value of the property (or null if not found)
	 */
	public String getProperty (String property, Integer state) {
		Hashtable table = (Hashtable) rules.get (state);
		if (table == null) {
			return null;
		}

		return (String) table.get (property);
	}

	private static Font getCachedFont (String face, int style, int size) {
		// Default face when none is given
		if (face == null) {
			face = "SansSerif";
		}

		// The key joins face, style and size with no separator, lowercased, so "Arial", 1, 12 and
		// "arial", 11, 2 both become "arial112" and share a cache entry.
		String fontName = new StringBuffer().append(face).append(style).append(size).toString().toLowerCase();

		Font font = (Font) fontCache.get(fontName);

		if (font == null) {
			font = new Font(face, style, size);
			fontCache.put(fontName, font);
		}

		return font;
	}

	/**
	 * Get the font for the first face in a comma separated list that the
	 * platform really provides. On a 1.1 JVM only the last face of the
	 * list is used.
	 * <p>
	 * Formatting is a list of faces separated by commas, e.g.,
	 * <CODE>
	 *    handel gothic bt, LucidaBright, sansserif
	 * </CODE>
	 *
	 * @param fontSpecs The font specifications, comma delimited
	 * @return The first font matching those specifications
	 */
	public static Font getFont (String fontSpecs, int style, int size) {
		int pos;
		// On a 1.1 JVM only the text after the last comma is kept, so "a, b, c" becomes " c" with
		// its leading space.
		if (PlatformInfo.isJvm11() && -1 < (pos = fontSpecs.lastIndexOf(','))) {
			fontSpecs = fontSpecs.substring(pos + 1);
		}
		Font font;

		// If there are multiple specs, pick the first one that works on
		// this platform...
		if (fontSpecs != null && -1 != (pos = fontSpecs.indexOf(','))) {
			String fontSpec = fontSpecs.substring(0, pos).trim();

			// Now, see if by getting the font we get a font family that
			// matches the family we wanted, if not, then repeat with the
			// rest
			font = getCachedFont (fontSpec, style, size);

			// The face is trimmed and lowercased before it is compared.
			if (isRealFont (font, fontSpec.toLowerCase())) {
				return font;
			} else {
				System.out.println("Rejecting unreal font " + fontSpec);

				// Else repeat with the rest
				return getFont (fontSpecs.substring (pos + 1).trim (), style, size);
			}
		} else {
			return getCachedFont (fontSpecs, style, size);
		}
	}

	// Does this font match the specification?
	private static boolean isRealFont(Font font, String name) {
		if (font == null) {
			return false;
		}
		// Substring test: any name inside "sansserifmonospacedialoginput", such as "dialog", is
		// accepted, as is an empty name.
		if (-1 < "sansserifmonospacedialoginput".indexOf(name)) {
			return true;  // logical font names are always accepted
		}
		return (font.getFamily().toLowerCase().equals(name));
	}
}
