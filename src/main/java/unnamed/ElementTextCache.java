/*
 * Collects text descriptions of element-tree changes and hands them out as one block. Each change
 * listener builds a description and stores it under a key in a shared table. A session queue from
 * the message builder keeps the key order and may drop older keys. getContent joins the texts in
 * queue order and then empties both. Attribute changes are keyed by element id and attribute name,
 * so a newer change to the same attribute replaces the older message, while each child addition or
 * removal gets a fresh numeric key.
 */
package unnamed;

import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.util.Hashtable;

public class ElementTextCache extends BaseElementListener
{
    /**
     * Maps a key to its description text; storeValue and discardEntry keep it holding only keys
     * the queue still lists.
     */
    private Hashtable cache = new Hashtable();
    private CommandQueue    store = null;
    /**
     * Counter behind newKey, so each structure change gets a distinct key such as 0, 1, 2.
     */
    private int             nextId = 0;

/*****************************************************************************/

    public ElementTextCache(ProtocolMessageBuilder messageBuilder)
    {
        super(messageBuilder);

        store = messageBuilder.createSessionQueue((short) 3);
    }

/*****************************************************************************/

    public synchronized StringBuffer getContent()
    {
        StringBuffer buff = new StringBuffer();

        // Walks keys in queue order; a key whose text is gone or null adds nothing.
        for (int i = 0; i < store.getCount(); i++)
        {
            Object o = store.getKey(i);
            String s = (String)(cache.get(o));

            if (s != null)
                buff.append(s);
        }

        // Reading consumes the messages: afterwards table and queue are both empty, so the next
        // call returns only newer changes.
        clearCache();

        return buff;
    }

/*****************************************************************************/

    private void clearCache()
    {
        cache.clear();
        store.clearAll();
    }

/*****************************************************************************/

    public synchronized void onChildAdded(StructureChangeEvent e)
    {
        String  value = null;
        String  elementId = e.getSourceElement().getAttribute("id");

        value = describeChildAdded(e);
        storeValue(newKey(elementId), value);
        messageAdded();
    }

/*****************************************************************************/

    public synchronized void onChildRemoved(StructureChangeEvent e)
    {
        String  value = null;
        String  elementId = e.getSourceElement().getAttribute("id");

        value = describeChildRemoved(e);
        storeValue(newKey(elementId), value);
        messageAdded();
    }

/*****************************************************************************/

    public synchronized void onAttributeSet(AttributeChangeEvent e)
    {
        String  value = null;
        String  elementId = e.getSourceElement().getAttribute("id");

        // get rid of any pre-existing message
        discardEntry(elementId, e.getName());

        value = describeAttributeSet(e);
        storeValue(makeKey(elementId, e.getName()), value);
        messageAdded();
    }

/*****************************************************************************/

    public synchronized void onAttributeRemoved(AttributeChangeEvent e)
    {
        String  value = null;
        String  elementId = e.getSourceElement().getAttribute("id");

        // get rid of any pre-existing message
        discardEntry(elementId, e.getName());

        value = describeAttributeRemoved(e);
        storeValue(makeKey(elementId, e.getName()), value);
        messageAdded();
    }

/*****************************************************************************/

    private void discardEntry(String elementId, String attributeName)
    {
        Object  key = makeKey(elementId, attributeName);

        cache.remove(key);
        store.removeKey(key);
    }

/*****************************************************************************/

    private Object makeKey(String elementId, String attributeName)
    {
        // For element a1 and attribute color the key is "a1:color"; setting and removing one
        // attribute share this key, so only the latest message survives.
        return elementId + ":" + attributeName;
    }

/*****************************************************************************/

    private synchronized Object newKey(String elementId)
    {
        return new Integer(nextId++);
    }

/*****************************************************************************/

    private void storeValue(Object key, String value)
    {
        cache.put(key, value);

        // the queue may hand back a key it dropped
        Object oldKey = store.addKey(key);

        // Dropping the evicted key's text keeps the table from holding entries the queue no longer
        // lists.
        if (oldKey != null)
            cache.remove(oldKey);
    }

/*****************************************************************************/

}
