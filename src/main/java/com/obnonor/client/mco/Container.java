package com.obnonor.client.mco;

import com.obnonor.client.ClientSession;
import com.obnonor.client.container.ContainerLifecycleAwareService;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A container for named and unnamed objects in the Obnonor client runtime.
 */
public class Container implements ContainerLifecycleObject {

  public static final String MCO_CONTAINER = "mco";
  public static final String MACRO_CONTAINER = "macro";
  public static final String NAMING_CONTAINER = "obj";
  public static final String DOCUMENT_CONTAINER = "document";

  /**
   * A mapping of object names to objects.  The names are Strings, and the objects can be any arbitrary java object.
   */
  private Hashtable _namesToObjects = new Hashtable();

  /** A reverse mapping of _namesToObjects. */
  private Hashtable _objectsToNames = new Hashtable();

  /** The client session corresponding to this container. */
  private ClientSession _clientSession;

  /** The name of unnamed objects, which is the empty string */
  private static final String UNNAMED = "";

  /**
   * Creates a Container encapsulating the given session.
   *
   * @param clientSession the session managed by this container.
   */
  public Container(ClientSession clientSession) {
    _clientSession = clientSession;
  }

  /**
   * Obtains the object stored under the given name in this container.
   *
   * @param name the name of the object to obtain.
   * @return the object stored using the given name.
   */
  public synchronized Object get(String name) {
    return _namesToObjects.get(name);
  }

  /**
   * Associates the given object with the given name.
   *
   * @param name the name of the object to add.
   * @param value the object to add.
   *
   * @return the previous object associated with this name.
   */
  public synchronized Object put(String name, Object value) {
    Object previousObject = null;

    if (name != null) {
      // Any existing object under this name is removed first, with its removal callbacks, before
      // the new one is added, so each name maps to only one object. An object already stored
      // under this name is left as it is, and one stored under another name is renamed.
      String oldName = (String) _objectsToNames.get(value);

      if (value == _namesToObjects.get(name)) {
        return value;
      }

      if (oldName != null && oldName != UNNAMED) {
        _namesToObjects.remove(oldName);
      }

      previousObject = remove(name);

      _namesToObjects.put(name, value);
      _objectsToNames.put(value, name);
    }
    else {
      // A null name stores the object unnamed; an object can then only be removed with
      // removeValue.
      _objectsToNames.put(value, UNNAMED);
    }

    // Perform any post Container processing on the object

    if (value instanceof ContainerLifecycleObject) {
      ((ContainerLifecycleObject) value).addedToContainer(this, name);
    }

    if (value instanceof ContainerLifecycleAwareService) {
      ((ContainerLifecycleAwareService) value).addedToContainer();
    }

    return previousObject;
  }

  /**
   * Obtains the name of the given object.
   *
   * @param value the object to obtain the name of.
   * @return the name of the given object.
   */
  public synchronized String getName(Object value) {
    String name = (String) _objectsToNames.get(value);

    // The identity comparison works because only the UNNAMED constant is ever stored as the
    // marker; unnamed objects report null.
    if (name == UNNAMED) {
      name = null;
    }

    return name;
  }

  /**
   * Obtains an array containing the names of the objects in the container.
   *
   * @return the array of object names.
   */
  public synchronized String[] getNames() {
    // Only named objects are listed here; unnamed ones are counted by size and getObjects but not
    // listed.
    String[] names = new String[_namesToObjects.size()];
    Enumeration e = _namesToObjects.keys();

    for (int i = 0; i < _namesToObjects.size(); i++) {
      names[i] = (String) e.nextElement();
    }

    return names;
  }

  /**
   * Determines whether the given name exists in this container.
   *
   * @param name the object name.
   * @return true if the name exists in this container; false otherwise.
   */
  public synchronized boolean containsName(String name) {
    return _namesToObjects.containsKey(name);
  }

  /**
   * Determines whether the given object is contained in this container.
   *
   * @param value the object.
   * @return true if the object is contained in this container; false otherwise.
   */
  public synchronized boolean containsValue(Object value) {
    return _objectsToNames.containsKey(value);
  }

  /**
   * Removes the given object from this container.
   *
   * @param value the object to remove.
   * @return true if the object was removed; false otherwise (i.e., the object was not in the container).
   */
  public synchronized boolean removeValue(Object value) {
    String name = (String) _objectsToNames.remove(value);

    if (name != null) {
      // Identity comparison against the marker: an unnamed object has no entry in _namesToObjects.
      if (name != UNNAMED) {
        _namesToObjects.remove(name);
      }

      if (value instanceof ContainerLifecycleObject) {
        ((ContainerLifecycleObject) value).removedFromContainer(this, (name == UNNAMED) ? null : name);
      }

      if (value instanceof ContainerLifecycleAwareService) {
        ((ContainerLifecycleAwareService) value).removedFromContainer();
      }

      return true;
    }

    return false;
  }

  /**
   * Deletes the object of the given name from this container.
   *
   * @param name the name of the object to be deleted.
   *
   * @return the removed object, or null if no object was stored under the given name.
   */
  public synchronized Object remove(String name) {
    Object value = null;

    // OK receiving null name
    if (name != null) {
      value = _namesToObjects.get(name);

      if (value != null) {
        _namesToObjects.remove(name);
        _objectsToNames.remove(value);

        if (value instanceof ContainerLifecycleObject) {
          ((ContainerLifecycleObject) value).removedFromContainer(this, name);
        }

        if (value instanceof ContainerLifecycleAwareService) {
          ((ContainerLifecycleAwareService) value).removedFromContainer();
        }
      }
    }

    return value;
  }

  /**
   * Obtains the objects contained in this container.
   *
   * @return an object array of all the objects in this container.
   */
  public synchronized Object[] getObjects() {
    // Includes both named and unnamed objects, because every stored object is a key of
    // _objectsToNames.
    Object[] values = new Object[_objectsToNames.size()];
    Enumeration e = _objectsToNames.keys();

    int i = 0;

    while (e.hasMoreElements()) {
      values[i] = e.nextElement();
      i++;
    }

    return values;
  }

  /**
   * Obtains the number of elements in this container.
   *
   * @return the number of elements in this container.
   */
  public int size() {
    // Counts unnamed objects too, so it can exceed getNames().length. It is not synchronized.
    return _objectsToNames.size();
  }

  /**
   * Obtains the client session encapsulated by this container.
   *
   * @return the encapsulated client session.
   */
  public ClientSession getSession() {
    return _clientSession;
  }

  /**
   * Cleans up this container, removing all contained objects and releasing the encapsulated ClientSession.
   */
  public synchronized void destroy() {
    // The array is a snapshot, so removing objects does not disturb the iteration.
    Object[] objectsInContainer = getObjects();

    for (int i = 0; i < objectsInContainer.length; i++) {
      removeValue(objectsInContainer[i]);
    }

    // After destroy both maps are null, so any further get, put or remove throws
    // NullPointerException.
    _clientSession = null;

    if (_namesToObjects != null) {
      _namesToObjects.clear();
      _namesToObjects = null;
    }

    if (_objectsToNames != null) {
      _objectsToNames.clear();
      _objectsToNames = null;
    }
  }

  public void addedToContainer(Container container, String name) {
    // All nested containers are ignored
  }

  /** Clean the container */
  public void removedFromContainer(Container container, String name) {
    // A nested container is destroyed when it is removed from its parent.
    destroy();
  }
}
