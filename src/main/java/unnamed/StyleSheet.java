package unnamed;

import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a StyleSheet of style rules and is normally constructed
 * using the <code>StyleSheet.parse</code> method.
 *
 */
public class StyleSheet {

	public Element getDefs() {
		return defs;
	}

	public String getName() {
		return name;
	}

	private String name = null;
	private Element defs = null;

	/** The mapping between a class name or id and the rules that use it */
	Hashtable rulesByKey = new Hashtable(100);

	/**
	 * A vector of the StyleRules in document order.
	 */
	protected Vector rules = new Vector();
	/**
	 * Shared by every StyleSheet and returned for any unknown key, so callers must not add to the
	 * vector that getRules returns.
	 */
	private static Vector emptyRules = new Vector();

	/** Constructs a StyleSheet from a name */
	public StyleSheet(String name) {
		this.name = name;
	}

	/** Returns true if the other stylesheet has the same name */
	public boolean equals(Object obj) {
		if (obj instanceof StyleSheet) {
			// Two sheets are equal only by name; a sheet built with a null name throws here.
			// hashCode is not overridden, so equal sheets can hash apart.
			return name.equals(((StyleSheet) obj).name);
		} else {
			return super.equals(obj);
		}
	}

	/**
	 * This method adds a new rule to this StyleSheet. It also adds the rule to
	 * the set of rules that match each of the key values from the rule. For
	 * that we can select a className or the id simple CSS selectors
	 * 
	 * @param rule
	 *            The rule to add to the stylesheet
	 */
	public void addRule(StyleRule rule) {
		// Add the rule to the document order vector
		rules.addElement(rule);
		// A rule is indexed under each of its class names and ids, so a rule with two class names
		// sits in two lists and is also listed once in rules.
		Vector v = rule.getClassNames();
		for (int i = 0; v != null && i < v.size(); i++) {
			String key = (String) v.elementAt(i);
			// Class names and ids share one table, so a class "a" and an id "a" collect their
			// rules in the same list.
			Vector nbr = (Vector) rulesByKey.get(key);
			if (nbr == null) {
				nbr = new Vector();
			}
			nbr.addElement(rule);
			// Re-putting an existing list is harmless; the put matters only when the list was just
			// created.
			rulesByKey.put(key, nbr);
		}
		v = rule.getIds();
		for (int i = 0; v != null && i < v.size(); i++) {
			String key = (String) v.elementAt(i);
			Vector nbr = (Vector) rulesByKey.get(key);
			if (nbr == null) {
				nbr = new Vector();
			}
			nbr.addElement(rule);
			rulesByKey.put(key, nbr);
		}
	}

	/** Returns all the rules that match a given key */
	public Vector getRules(String key) {
		// Rules under a key keep the order in which they were added.
		Vector v = (Vector) rulesByKey.get(key);
		if (v == null) {
			return emptyRules;
		} else {
			return v;
		}
	}

	/**
	 * Static method that creates a stylesheet from an XML string holding
	 * "style" and "defs" elements.
	 * 
	 * @param stylesheet
	 *            the XML string of the stylesheet
	 * @param name
	 *            The name of the created StyleSheet
	 */
	public static StyleSheet parse(String stylesheet, String name)
			throws ParserException {
		// The sheet is created lazily and stays null unless a usable "style" or a "defs" child is
		// found.
		StyleSheet ss = null;
		Element root = ParserFactory.getParser().parseXml(stylesheet)
				.getRootElement();
		if (root == null) {
			return null;
		}
		Vector children = root.getChildren();
		if (children == null || children.size() <= 0) {
			return null;
		}

		for (int i = 0; i < children.size(); i++) {
			Element elem = (Element) children.elementAt(i);
			// The null check covers only this branch; a null child reaches getLocalName in the
			// else branch and throws.
			if (elem != null && elem.getLocalName().equals("style")) {
				StyleRule sr = StyleRule.fromElement(elem);

				// Add a rule to the StyleSheet
				if (sr != null) {
					if (ss == null) {
						ss = new StyleSheet(name);
					}
					ss.addRule(sr);
				}
			} else if (elem.getLocalName().equals("defs")) {
				if (ss == null) {
					ss = new StyleSheet(name);
				}
				// A later "defs" element replaces an earlier one, so only the last is kept.
				ss.defs = elem;
			}
		}
		// Null when the root has no children or holds no usable "style" and no "defs".
		return ss;
	}
}
