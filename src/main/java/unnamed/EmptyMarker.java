package unnamed;

/**
 * Empty marker class with no members.
 */
class EmptyMarker {
	
	/**
	 * Package-private and empty; it carries no state.
	 */
	EmptyMarker() {
	}
}
