/*
 * Holds two per-communicator counters: the highest ack id passed on, starting at -1 so any ack of
 * 0 or more replaces it, and the number of reliable messages resent. Only same-package code can
 * update them.
 */
package com.obnonor.server.protocol.util;

public class ClientCommunicatorStats
{
    private int _largestAckSentToClient = -1;
    private int _totalReliableMessagesResent = 0;

    ClientCommunicatorStats()
    {
    }

    public int getLargestAckIdSentToClient()
    {
        return _largestAckSentToClient;
    }

    public int getTotalReliableMessagesResent()
    {
        return _totalReliableMessagesResent;
    }
    
    void updateLargestAckIdSentToClient( int latestAckId )
    {
        if ( latestAckId > _largestAckSentToClient )
        {
            _largestAckSentToClient = latestAckId;
        }
    }

    void incReliableMessagesResent()
    {
        _totalReliableMessagesResent++;
    }
}
