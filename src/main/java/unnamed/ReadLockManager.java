/*
 * Hands out one shared lock object per resource and counts acquire calls, keeping the object until
 * as many release calls have come in. Both methods synchronize on the manager, so the two tables
 * stay in step.
 */
package unnamed;

import java.util.Hashtable;
import com.obnonor.client.net.impl.HttpEngineUtil;

public class ReadLockManager

{
    private static String stateKey = "readLockState";
    private static String removeKey = "readLockRemove";

    private Hashtable locks = new Hashtable();
    private Hashtable counts = new Hashtable();

    /**
     * generates a lock object for a resource
     * @param resource the lock key
     */
    public synchronized Object acquire(String resource)
    {
        // Keys are the extracted base URL in lower case, so resources reducing to the same base
        // URL, whatever their case, share one lock object and one count.
        resource = HttpEngineUtil.s_ExtractBaseUrl(resource) .toLowerCase(); 
            
        Object lock = locks.get(resource);
        if (lock == null)
        {
            lock = new Object();
            locks.put(resource, lock);
            counts.put(resource, new Integer(1));
        }
        else
        {
            Integer num = (Integer) counts.get(resource);
            counts.put(resource, new Integer(num.intValue() + 1));
        }
        return lock;
    }

    /**
     * releases a resource lock
     * @param resource the lock key
     */
    public synchronized void release(String resource)
    {
        resource = HttpEngineUtil.s_ExtractBaseUrl(resource) .toLowerCase(); 
        
        // release must follow a matching acquire: with no entry the count is null and intValue
        // throws NullPointerException. At count 1 both entries are dropped, so the next acquire
        // creates a new lock object.
        Integer count = (Integer) counts.get(resource);
        if (count.intValue() == 1)
        {
            // remove the lock and the count
            locks.remove(resource);
            counts.remove(resource);
        }
        else
        {
            // just decrement
            Integer num = (Integer) counts.get(resource);
            counts.put(resource, new Integer(num.intValue() - 1));
        }
    }
}
