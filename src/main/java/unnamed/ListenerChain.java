/*
 * Combines HttpListener instances into a binary tree of ListenerChain nodes that acts as one
 * listener, with each callback passed to the first branch and then the second. combine creates a
 * node only when both sides are non-null. subtract rebuilds only the path down to the removed
 * listener and returns the same node when nothing changes.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;

import java.util.EventListener;

public class ListenerChain implements HttpListener
{
    protected final EventListener first;
    protected final EventListener second;

    protected ListenerChain(EventListener a, EventListener b)
    {
        first = a;
        second = b;
    }

    protected EventListener withoutListener(EventListener old)
    {
        // Only the first matching branch at this level is dropped, so a listener joined twice at
        // one node needs two subtract calls.
        if (old == first)
            return second;
        else if (old == second)
            return first;
        else {
            EventListener first2 = without(first,old);
            EventListener second2 = without(second,old);
            // For combine(combine(a, b), c), subtracting b reduces the left side to a alone and
            // yields a new chain of a and c.
            if (first2 == first && second2 == second)
                // Neither was old or contained in a subtree
                return this;
            else
                return join(first2,second2);
        }
    }

    public boolean acceptResponse(HttpResponse response)
    {

        // The && short-circuits, so the second listener is not consulted once the first returns
        // false.
        return true && ((HttpListener)first).acceptResponse(response) &&
              ((HttpListener)second).acceptResponse(response);
    }

    public boolean filterResponse(HttpResponse response)
    {

        return true && ((HttpListener)first).filterResponse(response) &&
              ((HttpListener)second).filterResponse(response);
    }

    public void notifyComplete()
    {
        ((HttpListener)first).notifyComplete();
        ((HttpListener)second).notifyComplete();
    }

    public void notifyError(Exception e)
    {
        ((HttpListener)first).notifyError(e);
        ((HttpListener)second).notifyError(e);
    }

    public static HttpListener combine(HttpListener a, HttpListener b)
    {
        return (HttpListener)join(a,b);
    }

    public static HttpListener subtract(HttpListener l, HttpListener old)
    {
        return (HttpListener)without(l,old);
    }

    protected static EventListener join(EventListener a, EventListener b)
    {
        if (a == null)
            return b;
        else if (b == null)
            return a;
        else
            return new ListenerChain(a,b);
    }

    protected static EventListener without(EventListener l, EventListener old) {
        if (l == old || l == null)
            return null;
        else if (l instanceof ListenerChain)
            return ((ListenerChain)l).withoutListener(old);
        else
            return l;
    }

}
