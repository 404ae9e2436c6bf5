package unnamed;

/**
 * Gives access to the node held by an implementation.
 */
public interface ElementSource extends ElementBase {

  /**
   * Returns the node held by this implementation.
   */
  public ElementNode getNode();
}
