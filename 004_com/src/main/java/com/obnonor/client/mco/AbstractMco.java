package com.obnonor.client.mco;

import com.obnonor.client.ClientSession;
import com.obnonor.client.containers.ContextContainerManager;

/**
 * A convenient abstract implementation of the ContainerLifecycleObject interface.  MCO's can extend this class instead
 * of directly implementing the ContainerLifecycleObject interface.  Note that the {@link #unload()} method of this
 * class does nothing, but subclasses can override it.
 */
public abstract class AbstractMco implements ContainerLifecycleObject {

  /** The session associated with this MCO. */
  private ClientSession _session = null;

  /** The name of this MCO. */
  private String _name = null;

  /**
   * The name of the context container that was current at the time the session was set on this MCO, or null if the
   * session has no context container manager.
   */
  private String _contextContainer = null;

  /** Returns the session associated with this MCO. */
  public final ClientSession getSession() {
    return _session;
  }

  /**
   * Sets the session associated with this MCO and determines the name of the currently active context of the
   * containing namespace of this MCO.
   */
  public final void setSession(ClientSession session) {
    _session = session;

    // Requires a non-null session. The context captured here is the one current at the moment the
    // session is set, not at a later use.
    ContextContainerManager manager = _session.getContextContainerManager();

    if (manager != null) {
      _contextContainer = manager.getCurrentContext();
    }
  }

  /** Returns the name of this MCO, or null if this MCO has not been added to a container or is anonymous. */
  public final String getName() {
    return _name;
  }

  final void setName(String name) {
    _name = name;
  }

  /**
   * Releases all resources obtained during {@link ContainerLifecycleObject#addedToContainer(com.obnonor.client.mco.Container,
   * String)} so that the object can be garbage collected.
   *
   * <p>This method does nothing, but can be overridden in subclasses.</p>
   */
  public void unload() {
    // default implementation no-op
  }

  /** Saves a reference to the ClientSession of the enclosing namespace. */
  public void addedToContainer(Container container, String name) {
    // The session must be set before the name, since setSession also records the current context
    // container.
    setSession(container.getSession());
    setName(name);
  }

  /** Invokes {@link #unload()}. */
  public void removedFromContainer(Container container, String name) {
    unload();
  }

  /**
   * Marks the MCO as belonging to the given context container.  This method allows the MCO to explicitly assign itself
   * to a different context container.
   */
  public void setContextContainer(String contextContainer) {
    _contextContainer = contextContainer;
  }

  /**
   * Returns the id of the context container this MCO belongs to, or null if none was determined.
   */
  public String getContextContainer() {
    return _contextContainer;
  }

  /**
   * By default, this method returns false.  Subclasses can override it to return true.
   */
  public boolean isSubContainer() {
    return false;
  }
}
