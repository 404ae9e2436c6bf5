/*
 * Builds JGroups-based messaging from an XML instance element: initialize reads the channel
 * element into a ChannelConfig, creates and connects one JChannel, and hands that same channel to
 * a JGDispatcher for sending and to a JGReceiver for receiving. JGDispatcher and JGReceiver both
 * call the static recoverChannel after send or receive errors. initialize must complete before the
 * getters return usable objects or shutdown runs, and shutdown closes the shared channel through
 * the receiver.
 */
package com.obnonor.server.messaging.jgroups;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.messaging.Dispatcher;
import com.obnonor.server.messaging.MessagingComponentCreationException;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.messaging.Receiver;
import com.obnonor.server.util.Token;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.Text;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Vector;

import org.jgroups.Channel;
import org.jgroups.ChannelClosedException;
import org.jgroups.ChannelException;
import org.jgroups.JChannel;

/**
 * This class is a concrete implementation of the MessagingFactory interface and creates 
 * its own JavaGroups channel as a relatively self contained intra-server messaging system
 * which other parts of the server infrastructure can use to communicate with other
 * instances.
 */
public class JGMessagingFactory
    extends MessagingFactory
    implements MessagingConstants
{
    /**
     * Selects the channel child of the instance element, whose group attribute and child elements
     * ChannelConfig reads.
     */
    private static final XPath CHANNEL_XPATH = XPathFactory.createXPath("channel");
    
    /**
     * Static and synchronized, so at most one thread at a time recovers a channel through this
     * class. An open but disconnected channel is only reconnected; a closed one is reopened and
     * then reconnected, each time under the channel's own name. Returns whether the channel ended
     * open and connected; a checked exception is logged and yields false, which makes JGReceiver
     * stop its thread, while a RuntimeException is logged and rethrown.
     */
    protected static synchronized boolean recoverChannel(Channel channel)
    {
        String channelName = channel.getChannelName();
        
        // Track the amount of time it takes to recover the channel.
        Token tok = s_perfMeter.start("recoverChannel(" + channelName + ")");
        
        try
        {
            if (channel.isOpen())
            {
                if (!channel.isConnected())
                {
                    // Started and stopped at once, before connect runs, so this entry records that
                    // a reconnect occurred rather than how long it took; the same holds for the
                    // two entries below.
                    s_perfMeter.stop(s_perfMeter.start("reconnectChannel(" + channelName + ")"));
                    channel.connect(channelName);
                }
            }
            else
            {
                s_perfMeter.stop(s_perfMeter.start("reopenChannel(" + channelName + ")"));
                channel.open();
                
                s_perfMeter.stop(s_perfMeter.start("reconnectChannel(" + channelName + ")"));
                channel.connect(channelName);
            }
            
            return (channel.isConnected() && channel.isOpen());
        }
        catch (RuntimeException e)
        {
            s_log.exception(e);
            throw e;
        }
        catch (Exception e)
        {
            s_log.exception(e);
            return false;
        }
        finally
        {
            // Stops the overall recovery timer on every path, including the rethrow above.
            s_perfMeter.stop(tok);
        }
    }
    
    /**
     * Set by initialize around one shared channel; _receiver is assigned last, so any failure in
     * initialize leaves it null.
     */
    private JGDispatcher _dispatcher = null;
    private JGReceiver _receiver = null;
    
    protected void initialize(Element instanceElement)
        throws MessagingComponentCreationException
    {
        try
        {
            Element channelElement = CHANNEL_XPATH.evaluateAsElement(instanceElement);
            // Creating the channel also connects it to the group, so the node has joined before
            // the receiver thread starts.
            Channel channel = createChannel(new ChannelConfig(channelElement));
            
            _dispatcher = new JGDispatcher(getPerformanceMeter(), channel);
            
            //Determine the priority of the receive thread, this is the thread that calls
            //receive on channel repeatedly and dispatches the messages to other listeners.
            XPath pathToThreadPriority = XPathFactory.createXPath("receive-thread-priority/text()");
            String priorityString = pathToThreadPriority.evaluateAsString(instanceElement);
            
            // Default is MAX_PRIORITY - 4, which is 6. A value such as " 7 " trims and parses to
            // 7; text like "high" or an empty string fails parsing, is logged, and leaves 6. No
            // range check happens here, so 11 parses and Thread.setPriority in JGReceiver then
            // throws IllegalArgumentException, which the last catch wraps.
            int priority = Thread.MAX_PRIORITY - 4;
            if (priorityString != null)
            {
                priorityString = priorityString.trim();
                
                try
                {
                    priority = Integer.parseInt(priorityString);
                }
                catch (NumberFormatException e)
                {
                    s_log.error("The specified <receive-thread-priority>" +  priorityString +
                                "</receive-thread-priority>" + " is not valid, using the default value: " + priority);
                }
            }
            
            // JGReceiver starts its daemon receive thread in its constructor, so messages may be
            // handled as soon as this returns.
            _receiver = new JGReceiver(getPerformanceMeter(), channel, priority);
        }
        catch (MessagingComponentCreationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure, such as a ChannelException from createChannel, is wrapped with
            // the instance element's text as the message argument.
            throw new JGMessagingComponentCreationException(JGMessagingComponentCreationException.CHANNEL_CREATION_FAILURE, instanceElement.toString(), e);
        }
    }
    
    /**
     * Requires a successful initialize, since _receiver is null otherwise. The receiver stops its
     * thread, then disconnects and closes the channel that the dispatcher also sends on.
     */
    protected void shutdown()
    {
        _receiver.shutdown();
    }
    
    protected Dispatcher getDispatcherInternal()
    {
        return _dispatcher;
    }
    
    protected Receiver getReceiverInternal()
    {
        return _receiver;
    }
    
    /**
     * Builds the channel from the protocol stack string, sets each option from the config, then
     * connects to the configured group, so a normal return gives an open, connected channel.
     */
    private Channel createChannel(ChannelConfig config)
        throws ChannelException, ChannelClosedException
    {
        //Create the channel from the configured protocol stack.
        Channel channel = new JChannel(config.getProtocolStack());
        
        // Each JGroups Channel option is paired with the setting of the same name.
        channel.setOpt(Channel.AUTO_GETSTATE, config.getAutoGetState());
        channel.setOpt(Channel.AUTO_RECONNECT, config.getAutoReconnect());
        channel.setOpt(Channel.BLOCK, config.getBlock());
        channel.setOpt(Channel.GET_STATE_EVENTS, config.getGetStateEvents());
        channel.setOpt(Channel.LOCAL, config.getLocal());
        channel.setOpt(Channel.SUSPECT, config.getSuspect());
        channel.setOpt(Channel.VIEW, config.getView());
        
        channel.connect(config.getGroupName());
        
        return channel;
    }
    
    /**
     * Holds the settings read once from a channel element: the group attribute, the required
     * protocol stack text and seven Boolean channel options.
     */
    private final static class ChannelConfig
    {
        private final static String GROUP_ATTRIBUTE = "group";
        
        private final static XPath PROTOCOL_XPATH = XPathFactory.createXPath("protocol/text()");
        private final static XPath AUTO_GETSTATE_XPATH = XPathFactory.createXPath("auto-getstate/text()");
        private final static XPath AUTO_RECONNECT_XPATH = XPathFactory.createXPath("auto-reconnect/text()");
        private final static XPath BLOCK_XPATH = XPathFactory.createXPath("block/text()");
        private final static XPath GETSTATE_EVENTS_XPATH = XPathFactory.createXPath("getstate-events/text()");
        private final static XPath LOCAL_XPATH = XPathFactory.createXPath("local/text()");
        private final static XPath SUSPECT_XPATH = XPathFactory.createXPath("suspect/text()");
        private final static XPath VIEW_XPATH = XPathFactory.createXPath("view/text()");
        
        // Protocol stack and group name
        private String _protocolStack = null;
        private String _groupName = null;
        
        // Options
        private Boolean _autoGetState = Boolean.FALSE;
        /**
         * Each default here stays in effect when its element is absent, because getBoolean returns
         * the value passed in when its XPath finds no text node.
         */
        private Boolean _autoReconnect = Boolean.TRUE;
        private Boolean _block = Boolean.FALSE;
        private Boolean _getStateEvents = Boolean.FALSE;
        private Boolean _local = Boolean.TRUE;
        private Boolean _suspect = Boolean.TRUE;
        private Boolean _view = Boolean.TRUE;
        
        ChannelConfig(Element channelElement)
        {
            // Get group name
            _groupName = channelElement.getAttribute(GROUP_ATTRIBUTE);
            
            // Get protocol stack
            _protocolStack = PROTOCOL_XPATH.evaluateAsString(channelElement);
            
            // Text that is missing or only whitespace is rejected; otherwise the trimmed stack is
            // kept and only then are the options read.
            if ((_protocolStack != null) && (_protocolStack.trim().length() != 0))
            {
                _protocolStack = _protocolStack.trim();
                
                // Get options, if present, otherwise default.
                _autoGetState = getBoolean(AUTO_GETSTATE_XPATH, channelElement, _autoGetState);
                _autoReconnect = getBoolean(AUTO_RECONNECT_XPATH, channelElement, _autoReconnect);
                _getStateEvents = getBoolean(GETSTATE_EVENTS_XPATH, channelElement, _getStateEvents);
                _block = getBoolean(BLOCK_XPATH, channelElement, _block);
                _local = getBoolean(LOCAL_XPATH, channelElement, _local);
                _suspect = getBoolean(SUSPECT_XPATH, channelElement, _suspect);
                _view = getBoolean(VIEW_XPATH, channelElement, _view);
            }
            else
            {
                // The constructor declares no throws clause, so this exception is unchecked; the
                // first catch in initialize rethrows it unchanged.
                throw new JGMessagingComponentCreationException(JGMessagingComponentCreationException.INVALID_PROTOCOL_STACK, channelElement.toString());
            }
        }
        
        //===========================================================================
        // Methods:
        //---------------------------------------------------------------------------
        public String getGroupName()
        {
            return _groupName;
        }
        
        public String getProtocolStack()
        {
            return _protocolStack;
        }
        
        public Boolean getAutoGetState()
        {
            return _autoGetState;
        }
        
        public Boolean getAutoReconnect()
        {
            return _autoReconnect;
        }
        
        public Boolean getBlock()
        {
            return _block;
        }
        
        public Boolean getGetStateEvents()
        {
            return _getStateEvents;
        }
        
        public Boolean getLocal()
        {
            return _local;
        }
        
        public Boolean getSuspect()
        {
            return _suspect;
        }
        
        public Boolean getView()
        {
            return _view;
        }
        
        /**
         * Only the first text node found is used, so with repeated elements the first wins; an
         * empty element such as <block/> has no text node and falls back to the default. Any text
         * found is interpreted by Configuration.parseBoolean.
         */
        private Boolean getBoolean(XPath xpath, Element element, Boolean defaultValue)
        {
            Vector values = xpath.evaluate(element);
            
            if (values.size() == 0)
            {
                return defaultValue;
            }
            
            return Configuration.parseBoolean(((Text)values.elementAt(0)).getText());
        }
        
        /**
         * Lists the group, the protocol stack and all seven options in getter order, in the form
         * "[ChannelConfig: group=..., protocolStack=..., ...]".
         */
        public String toString()
        {
            StringBuffer buff = new StringBuffer();
            
            buff.append("[ChannelConfig: group=").append(getGroupName());
            buff.append(", protocolStack=").append(getProtocolStack());
            buff.append(", auto_getstate=").append(getAutoGetState());
            buff.append(", auto_reconnect=").append(getAutoReconnect());
            buff.append(", block=").append(getBlock());
            buff.append(", get_state_events=").append(getGetStateEvents());
            buff.append(", local=").append(getLocal());
            buff.append(", suspect=").append(getSuspect());
            buff.append(", view=").append(getView());
            buff.append("]");
            
            return buff.toString();
        }
    }
}
