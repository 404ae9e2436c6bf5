/*
 * Combines two listeners into one MultipartResponseListener, so a single reference can hold any
 * number of them as a binary tree of multicaster nodes. add wraps two non-null listeners in a new
 * node. remove rebuilds the tree without a given listener, matched by identity. Each callback goes
 * to first and then to second.
 */
package com.obnonor.client.net.impl;

import com.obnonor.client.net.MultipartResponseListener;
import com.obnonor.client.netservice.HttpResponse;

import java.util.EventListener;

/**
 * <code>HttpEventMulticaster</code> is for multicasting callback messages.
 *
 */
public class HttpEventMulticaster implements MultipartResponseListener
{
    protected final EventListener first;
    protected final EventListener second;

    /**
     * Nodes come from addInternal, which never builds one with a null side.
     */
    protected HttpEventMulticaster(EventListener first, EventListener second)
    {
        this.first = first;
        this.second = second;
    }

    /**
     * Removes a listener from this multicaster and returns the
     * resulting multicast listener.
     * @param  oldl the listener to be removed
     */
    protected EventListener remove(EventListener oldl)
    {
        // Matching a direct child returns the other child, collapsing this node. For a node
        // holding the same listener twice, only one copy is dropped.
        if (oldl == first)
            return second;
        if (oldl == second)
            return first;

        // Otherwise both subtrees are searched; for example, removing b from node(node(a,b),c)
        // yields node(a,c).
        EventListener a2 = removeInternal(first, oldl);
        EventListener b2 = removeInternal(second, oldl);
        if (a2 == first && b2 == second)
        {
            return this;    // it's not here
        }
        return addInternal(a2, b2);
    }

    //
    // Callback Messages.
    //
    public boolean onResponseStart( HttpResponse response )
    {
        boolean returnVal = true;
        // Short-circuit: once first returns false, second is not notified of this event and the
        // result is false.
        returnVal = returnVal && ((MultipartResponseListener) first).onResponseStart( response );
        returnVal = returnVal && ((MultipartResponseListener) second).onResponseStart( response );
        return returnVal;
    }

    public boolean onNextPart(HttpResponse response)
    {
        boolean returnVal = true;
        returnVal = returnVal && ((MultipartResponseListener) first).onNextPart( response );
        returnVal = returnVal && ((MultipartResponseListener) second).onNextPart( response );
        return returnVal;
    }

    /**
     * Void callbacks reach both listeners unconditionally. A leaf that is not a
     * MultipartResponseListener fails here with ClassCastException.
     */
    public void onLastPart( )
    {
        ((MultipartResponseListener) first).onLastPart( );
        ((MultipartResponseListener) second).onLastPart( );
    }

    public void onParserException( Exception e )
    {
        ((MultipartResponseListener) first).onParserException( e );
        ((MultipartResponseListener) second).onParserException( e );
    }

    public static MultipartResponseListener add(MultipartResponseListener a, MultipartResponseListener b)
    {
        return (MultipartResponseListener)addInternal(a, b);
    }

    public static MultipartResponseListener remove(MultipartResponseListener l, MultipartResponseListener oldl)
    {
        return (MultipartResponseListener) removeInternal(l, oldl);
    }

    protected static EventListener addInternal(EventListener a, EventListener b)
    {
        // A null side is dropped rather than wrapped, so add(null, b) returns b itself.
        if (a == null)
            return b;
        if (b == null)
            return a;
        return new HttpEventMulticaster(a, b);
    }

    protected static EventListener removeInternal(EventListener l, EventListener oldl)
    {
        // Null input yields null, and removing the whole listener empties the chain.
        if (l == oldl || l == null)
        {
            return null;
        }
        else if (l instanceof HttpEventMulticaster)
        {
            return ((HttpEventMulticaster)l).remove(oldl);
        }
        else
        {
            return l;        // it's not here
        }
    }

}
