package com.obnonor.server.messaging.jgroups;

import com.obnonor.server.messaging.Dispatcher;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.util.PerformanceMeter;

import org.jgroups.Channel;

/**
 * This class implements the dispatcher interface, and provides a means for 
 * dispatching messages onto the underlying JavaGroups channel. This is an internal
 * class, and should not be used by clients directly (hence the package scoped
 * constructor). Clients should use the <code>MessagingFactory</code> class to
 * retrieve the default dispatcher. 
 */
public class JGDispatcher
    extends Dispatcher
    implements MessagingConstants
{
    private Channel _channel = null;
    
    JGDispatcher(PerformanceMeter meter, Channel channel)
    {
        super(meter);
        _channel = channel;
    }
    
    /**
     * Sends to the whole group: null destination and source are filled in or broadcast by JGroups.
     */
    public void send(Message msg)
        throws JGMessageDispatchException
    {
        try
        {
            //Send the message in the byte[] format.
            _channel.send(new org.jgroups.Message(null, null, msg.toByteArray()));
        }
        catch (RuntimeException e)
        {
            //If there were any problems sending the message, then try to recover the
            //underlying JavaGroups channel.
            try
            {
                // Recovery runs before the exception is rethrown, so the next send may succeed; a
                // failed recovery is only logged so the original error still reaches the caller.
                JGMessagingFactory.recoverChannel(_channel);
            }
            catch (Throwable t)
            {
                s_log.exception(t);
            }
            // Unchecked exceptions are rethrown as they are, not wrapped.
            throw e;
        }
        catch (Exception e)
        {
            //If there were any problems sending the message, then try to recover the
            //underlying JavaGroups channel.
            try
            {
                JGMessagingFactory.recoverChannel(_channel);
            }
            catch (Throwable t)
            {
                s_log.exception(t);
            }
            // Checked failures are wrapped, with the message text as the argument and the cause
            // kept.
            throw new JGMessageDispatchException(JGMessageDispatchException.SEND_FAILURE, msg.toString(), e);
        }
    }
}
