/*
 * Checked exception type with no state or constructors beyond the default.
 */
package unnamed;

public class LayoutException extends Exception {
}
