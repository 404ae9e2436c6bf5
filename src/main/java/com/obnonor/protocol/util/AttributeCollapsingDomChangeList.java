/*
 * Collects DOM change events as update strings built by the base class and hands them out as one
 * batch. Each string is stored in a map under a key, and the key is appended to the collector's
 * DOM queue, which fixes the output order. Attribute changes share one key per element id and
 * attribute name, so a newer change replaces the older one. Child additions and removals each get
 * a new counter key and are all kept.
 */
package com.obnonor.protocol.util;

import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.util.Hashtable;

public class AttributeCollapsingDomChangeList extends DomChangeList {
    /**
     * Maps each key to its change string; a queued key with no entry here is skipped on output.
     */
    private Hashtable _keysToChanges = new Hashtable();
    private BoundedVector _keysVector = null;
  /**
   * Not cleared by reset, so structure keys keep rising across batches.
   */
  private int _changeNumber = 0;

    public AttributeCollapsingDomChangeList(MessageCollector m) {
  super(m);
  // queue holding the DOM change keys
  _keysVector = m.getQueue(MessageCollector.DOM);
    }

    public synchronized StringBuffer getUpdatesAsString() {
  StringBuffer sb = new StringBuffer();
  // Keys are read in queue order, so changes come out in the order they were last recorded.
  for (int i=0; i<_keysVector.size(); i++) {
      Object key = _keysVector.elementAt(i);
      String change = (String)_keysToChanges.get(key);
      if (change != null) {
        sb.append(change);
      }
  }
  //Cleanup the queues.
  reset();
  return sb;
    }

    private void reset() {
    _keysToChanges.clear();
    _keysVector.removeAllElements();
    }

    public synchronized void onChildAdded(StructureChangeEvent event) {


  Element sourceElement = event.getSourceElement();

  String id = sourceElement.getAttribute(ID);

  String stringChange = generateChildAddedString(event);

  Object key = createStructureChangeKey(id);

  addEntry(key, stringChange);

  notifyOnChange();

    }

    public synchronized void onChildRemoved(StructureChangeEvent event) {

  Element sourceElement = event.getSourceElement();

  String id = sourceElement.getAttribute(ID);

  String stringChange = generateChildRemovedString(event);

  Object key = createStructureChangeKey(id);
  addEntry(key, stringChange);

  notifyOnChange();
    }

    public synchronized void onAttributeSet(AttributeChangeEvent event) {

  Element sourceElement = event.getSourceElement();

  String id = sourceElement.getAttribute(ID);

  // Example: setting color to red and then to blue on element a leaves only the blue string, under
  // key a:color, at the end of the queue behind any changes made in between.
  removeOldAttributeChanges(id, event.getName());

  String stringChange = generateAttributeSetString(event);

  Object key = createAttributeChangeKey(id, event.getName());

  addEntry(key, stringChange);

  notifyOnChange();
    }

    public synchronized void onAttributeRemoved(AttributeChangeEvent event) {
  Element sourceElement = event.getSourceElement();

  String id = sourceElement.getAttribute(ID);

  removeOldAttributeChanges(id, event.getName());

  String stringChange = generateAttributeRemovedString(event);

  Object key = createAttributeChangeKey(id, event.getName());

  addEntry(key, stringChange);

  notifyOnChange();
    }

    private void removeOldAttributeChanges(String id, String name) {

  Object oldChangeKey = createAttributeChangeKey(id, name);
  _keysToChanges.remove(oldChangeKey);
  _keysVector.removeElement(oldChangeKey);
    }

    private Object createAttributeChangeKey(String id, String name) {
  StringBuffer key = new StringBuffer();

  key.append(id).append(":").append(name);

  return key.toString();
    }

    private synchronized Object createStructureChangeKey(String id) {
        // These Integer keys never equal the String attribute keys, so structure changes are never
        // collapsed.
        return new Integer(_changeNumber++);
    }

    private void addEntry(Object key, String change) {
    _keysToChanges.put(key, change);
    // A non-null return is taken as a key pushed out of the queue, and its string is then dropped
    // from the map.
    Object o = _keysVector.addElement(key);
    if (o != null) {
      _keysToChanges.remove(o);
    }
    }
}
