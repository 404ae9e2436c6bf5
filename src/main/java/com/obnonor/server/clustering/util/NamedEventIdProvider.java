package com.obnonor.server.clustering.util;

import com.obnonor.common.util.Configuration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is typically used to produce unique ids for 
 * messages relating to session attributes.  It does this
 * by maintaining a map of unique names for each piece of 
 * session data to the number of method calls that have been
 * made that effect that specific piece of session data.
 */
public class NamedEventIdProvider
{

  /**
   * Maps each name to its last Long id. synchronizedMap makes single calls atomic, but iterating
   * it needs a lock on the map itself.
   */
  private static Map _nameToId = Collections.synchronizedMap(new HashMap());

  private static boolean s_random = Configuration.getBoolean(
      "/server/clustering/generate-random-event-ids", "obnonor.xml", false);

  public static long getNextId(String name)
  {
    Long nextId = null;
    // Equal names intern to one String, so they share this lock and the read-then-put below cannot
    // interleave for the same name.
    synchronized (name.intern())
    {
      if (s_random)
      {
        // A value in [0, Long.MAX_VALUE). It is stored so getCurrentId returns the last id handed
        // out, but it is not a count.
        long id = (long) (Math.random() * Long.MAX_VALUE);
        _nameToId.put(name, new Long(id));
        return id;
      }
      else
      {
        Long currentId = (Long) _nameToId.get(name);
  
        // Ids count from 0: three calls give 0, 1, 2, and getCurrentId then gives 2.
        if (currentId == null)
        {
          nextId = new Long(0);
        }
        else
        {
          nextId = new Long(currentId.longValue() + 1);
        }
        _nameToId.put(name, nextId);
      }
    }
    return nextId.longValue();
  }

  public static long getCurrentId(String name)
  {
    Long currentId = null;
    synchronized (name.intern())
    {
      currentId = (Long) _nameToId.get(name);
      if (currentId == null)
      {
        // -1 means no id has been issued for this name.
        return -1;
      }
    }
    return currentId.longValue();
  }

  public static void remove(String name)
  {
    synchronized (name.intern())
    {
      _nameToId.remove(name);
    }
  }

  public static int getEventIdMapSize()
  {
    return _nameToId.size();
  }

  public static Map getEventIdMap()
  {
    // This is the live map, not a copy. Callers iterating it must synchronize on it.
    return _nameToId;
  }

  public static void resetEventIdForNamesWithPrefix(String eventNamePrefix)
  {
    // Iterating a synchronizedMap view needs the map's own lock.
    synchronized (_nameToId)
    {
      Iterator iter = _nameToId.keySet().iterator();
      while (iter.hasNext())
      {
        String key = (String) iter.next();
        if (key.startsWith(eventNamePrefix))
        {
          // Replacing the value of an existing key is not a structural change, so the iterator
          // stays valid.
          _nameToId.put(key, new Long(0));
        }
      }
    }
  }
  public static void removeNamesWithPrefix(String prefix)
  {
    synchronized (_nameToId)
    {
      Iterator iter = _nameToId.keySet().iterator();
      while (iter.hasNext())
      {
        String key = (String) iter.next();
        if (key.startsWith(prefix))
        {
          // Removing through the iterator is the only removal allowed during this iteration.
          iter.remove();
        }
      }
    }
  }

  public static void clear()
  {
    _nameToId.clear();
  }
}
