package com.obnonor.client.netservice.impl;

import com.obnonor.client.container.ContainerLifecycleAwareService;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.net.impl.UrlPathUtil;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.extended.MessagingService;
import com.obnonor.messaging.MessageListener;
import com.obnonor.protocol.ProtocolRequestCreator;
import com.obnonor.protocol.util.ProtocolResponseProcessor;
import com.obnonor.protocol.util.ServerCommunicator;
import com.obnonor.util.LogFactory;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client side of topic messaging: keeps a local topic-to-listeners map and forwards subscribe,
 * unsubscribe and publish commands to the server through the communicator.
 */
public class MessagingServiceImpl implements MessagingService, ContainerLifecycleAwareService
{
    /**
     * Command codes passed to constructProtocolRequest; setCommandType picks the communicator call
     * from them, and an unknown code adds nothing but still yields the request URL.
     */
    public static final int COMMAND_SUBSCRIBE_TYPE                  = 3;
    public static final int COMMAND_UNSUBSCRIBE_TYPE                = 4;
    public static final int COMMAND_CLOSE_PUSH_CONNECTION_TYPE      = 8;
    public static final int COMMAND_PUBLISH_UTF8_STRING_TYPE        = 9;
    public static final int COMMAND_PUBLISH_BYTE_ARRAY_TYPE         = 10;
    public static final int COMMAND_PUBLISH_DOCUMENT_TYPE           = 11;
    public static final int COMMAND_PUBLISH_ELEMENT_TYPE            = 12;
    public static final int COMMAND_PUBLISH_SERIALIZABLE_TYPE       = 13;
    public static final int COMMAND_PUBLISH_XMLSERIALIZABLE_TYPE    = 14;

    /**
     * Maps each topic to a Vector of its listeners, with no duplicates per topic; mutations lock
     * on this table.
     */
    private Hashtable _topicToListenerMap   = new Hashtable();

    private ServerCommunicator _serverCommunicator;

    private RequestServiceImpl _requestService;
    private NetServiceInfo _netServiceInfo;

    //
    // Constructors
    //

    /**
     * Constructor for the Messaging Service
     * @param serverCommunicator object responsible for communicating with server
     * @param requestService object responsible for managing request
     * @param netServiceInfo object responsible for providing net service information
     */
    public MessagingServiceImpl(ServerCommunicator serverCommunicator, RequestServiceImpl requestService, NetServiceInfo netServiceInfo)
    {
        _serverCommunicator = serverCommunicator;
        _requestService = requestService;
        _netServiceInfo = netServiceInfo;
    }

    /**
     * Subscribes to topic so as to receive push messages published on
     * this topic.  If any message is published on the passed in topic,
     * that message is sent to the passed in messageListener.
     * <BR>Wildcard topics can not be used.
     *
     * @param topic
     * @param messageListener
     * @exception NetServiceException an error occurred while communicating with server
     */
    public void subscribe(String topic, MessageListener messageListener)
        throws NetServiceException
    {
        subscribe(topic, messageListener, false);
    }

    /**
     * Subscribes to topic (array) so as to receive push messages published on
     * the topic array.  If any message is published on the passed in topic,
     * that message is sent to the passed in messageListener.
     * <BR>Wildcard topics can not be used.
     *
     * @param topics
     * @param messageListener
     * @exception NetServiceException an error occurred while communicating with server
     */
    public void subscribe(String[] topics, MessageListener messageListener)
        throws NetServiceException
    {
        subscribe(topics, messageListener, false);
    }

    /**
     * Subscribes to topic so as to receive push messages published on it
     * with the passed in messageListener.
     * @param topic
     * @param messageListener
     * @param renewing true when re-sending an existing subscription
     * @exception NetServiceException  an error occurred while communicating with server
     */
    public void subscribe(String topic, MessageListener messageListener, boolean renewing)
        throws NetServiceException
    {
        String[] topicArray = { topic };
        subscribe(topicArray, messageListener, renewing);
    }

    /**
     * Subscribes to topic (array) so as to receive push messages
     * published on the topic array with the passed in messageListener.
     * @param topics
     * @param messageListener
     * @param renewing true when re-sending existing subscriptions
     * @exception NetServiceException  an error occurred while communicating with server
     */
    public void subscribe(String[] topics, MessageListener messageListener, boolean renewing)
        throws NetServiceException
    {
        // An empty array is rejected as well as null, so callers always reach the server with at
        // least one topic.
        if ((topics == null) || (topics.length == 0) || (messageListener == null))
        {
            throw new IllegalArgumentException("Topic and MessageListener instance can't be null.");
        }

        //
        // Wildcard topics cannot be used in subscriptions.
        //
        for (int i=0; i < topics.length; i++)
        {
            String topic = topics[i];
            // Any '*' anywhere in a topic rejects the whole call before the map or the server is
            // touched, so a mixed array registers nothing.
            if (topic.indexOf("*") !=-1)
            {
                throw new IllegalArgumentException("Subscription topics cannot contain '*' (" + topic + ")");
            }
        }

        // Renewal skips the map because the listeners are already registered; registering again
        // would be harmless but pointless, since duplicates are filtered.
        if (renewing)
        {
            /*
             * Coming from resubscribe(): the listeners are already registered,
             * so only the server needs to be told.
             */
            scribeTopic(topics, COMMAND_SUBSCRIBE_TYPE);
        }
        else
        {
            /*
             * Update the _topicToListenerMap before we send the subscription to
             * the server.
             */
            synchronized(_topicToListenerMap)
            {
                // Always true here after the check above; kept as a guard only.
                if (topics != null && topics.length > 0)
                {
                    for (int i=0; i<topics.length; i++)
                    {
                        String topic = topics[i];
                        Vector listenerVector = (Vector)_topicToListenerMap.get(topic);
                        if (listenerVector == null)
                        {
                            listenerVector = new Vector();
                            listenerVector.addElement(messageListener);
                            _topicToListenerMap.put(topic, listenerVector);
                        }
                        else if (!listenerVector.contains(messageListener))
                        {
                            listenerVector.addElement(messageListener);
                        }
                    }
                }
            }

            // Every topic in the array is sent to the server, even ones that already had
            // listeners.
            scribeTopic(topics, COMMAND_SUBSCRIBE_TYPE);
        }
    }

    /**
     * @exception NetServiceException  an error occurred while communicating with server
     */
    public void unsubscribe(String topic)
        throws NetServiceException
    {
        // Unlike the two-argument form, this removes every listener of the topic.
        if (null == topic)
        {
            throw new IllegalArgumentException("Topic can't be null.");
        }

        /*
         * Remove the topic from the list (before forwarding the command to the
         * server) regardless of the number of listeners subscribed.
         */
        if (null!=_topicToListenerMap.get(topic))
        {
            // This path does not lock the map, unlike subscribe and unsubscribeInternal.
            _topicToListenerMap.remove(topic);
            String[] topicArray = { topic };
            scribeTopic(topicArray, COMMAND_UNSUBSCRIBE_TYPE);
        }
    }

    /**
     * Unsubscribes the passed in messageListener from the passed in topic
     * so as to stop it receiving any push messages published on this topic.
     * <BR>Wildcard topics cannot be used.
     *
     * @param topic
     * @param messageListener
     * @exception NetServiceException  an error occurred while communicating with server
     */

    public void unsubscribe(String topic, MessageListener messageListener)
        throws NetServiceException
    {
        unsubscribeInternal(topic, messageListener);
    }

    private void unsubscribeInternal(String topic, MessageListener messageListener)
        throws NetServiceException
    {
        if (null == topic || null == messageListener)
        {
            throw new IllegalArgumentException("Topic or MessageListener instance can't be null.");
        }

        synchronized(_topicToListenerMap)
        {
            Vector listenerVector = (Vector)_topicToListenerMap.get(topic);
            // A listener that is not registered for the topic causes no change and no server
            // traffic.
            if (listenerVector != null && listenerVector.size() > 0 && listenerVector.contains(messageListener))
            {
                // The server is told only when the last listener leaves; other listeners keep the
                // server subscription alive.
                if (listenerVector.size() == 1)
                {
                    /*
                     * Only change the server's listing when this is the last
                     * listener in the list.
                     */
                    String[] topicArray = { topic };
                    // The server call comes before the removal, so if it throws, the topic and its
                    // listener stay in the map.
                    scribeTopic(topicArray, COMMAND_UNSUBSCRIBE_TYPE);
                    _topicToListenerMap.remove(topic);
                }
                else
                {
                    listenerVector.removeElement(messageListener);
                }
            }
        }
    }

    /**
     * Sends one subscribe or unsubscribe command covering all given topics in a single two-part
     * request.
     */
    public void scribeTopic(String[] topics, int type)
        throws NetServiceException
    {
        HttpRequest httpRequest = _requestService.createHttpRequest("");
        Object args[] = { topics };

        // The protocol request is built lazily by the communicator
        final int subType = type;
        // The communicator calls this creator when it builds the protocol part, so the command is
        // queued only at that time.
        ProtocolRequestCreator requestCreator = new ProtocolRequestCreator(){
                public HttpRequest createProtocolRequest()
                {
                    return constructProtocolRequest(subType, args);
                }
                public boolean hasUserRequestPart() {return false;}
                // Returning true lets the communicator follow redirects for this command.
                public boolean handleRedirect(String redirectIndicator) { return true; }
            };

        HttpMultipartResponse httpResponse = _serverCommunicator.makeTwoPartRequest(httpRequest, requestCreator);
        // Process aspects of response that are common to all requests
        ProtocolResponseProcessor.processProtocolResponse(_netServiceInfo.getResponseProcessor(), httpResponse);
    }

    /**
     * This method resubscribes to all the topics which has a MessageListener instance.
     * <BR>Used if the server fails over.
     *
     * @exception NetServiceException  an error occurred while communicating with server
     */
    public void resubscribe() throws NetServiceException
    {
        Vector topics = new Vector();
        MessageListener ml = null;

        // Iterates the map without locking it, so changes made meanwhile by other threads may or
        // may not be seen.
        for (Enumeration keys = _topicToListenerMap.keys(); keys.hasMoreElements();)
        {
            String topic = (String)(keys.nextElement());
            Vector listenerVector = (Vector)_topicToListenerMap.get(topic);
            if (listenerVector.size() > 0)
            {
                topics.addElement(topic);
                // Only the listener of the last non-empty topic is kept; the renewing path uses it
                // just to pass the null check, so which one does not matter.
                ml = (MessageListener)listenerVector.elementAt(0);
            }
            else
            {
                LogFactory.getLog("MessagingService").info("The topic " + topic + " does not have any associated listeners.");
            }
        }
        if (topics.size() > 0)
        {
            // convert topics vector to array to send to subscribe
            String[] topicArray = new String[topics.size()];
            topics.copyInto(topicArray);
            subscribe(topicArray, ml, true);
        }
    }

    /**
     * Returns the live Vector from the map, or null for an unknown topic; changes to it affect
     * delivery.
     */
    public Vector getMessageListener(String topic)
    {
        return (Vector)_topicToListenerMap.get(topic);
    }

    public void publish(String topic, String eventData)
        throws NetServiceException
    {
        publishMessage(topic, eventData, COMMAND_PUBLISH_UTF8_STRING_TYPE);
    }

    public void publish(String topic, byte[] eventData)
        throws NetServiceException
    {
        publishMessage(topic, eventData, COMMAND_PUBLISH_BYTE_ARRAY_TYPE);
    }

    public void publish(String topic, Document eventData)
        throws NetServiceException
    {
        publishMessage(topic, eventData, COMMAND_PUBLISH_DOCUMENT_TYPE);
    }

    public void publish(String topic, Element eventData)
        throws NetServiceException
    {
        publishMessage(topic, eventData, COMMAND_PUBLISH_ELEMENT_TYPE);
    }

    public void publish(String topic, Serializable eventData)
        throws NetServiceException
    {
        publishMessage(topic, eventData, COMMAND_PUBLISH_SERIALIZABLE_TYPE);
    }

    public void publish(String topic, XmlSerializable eventData)
        throws NetServiceException
    {
        publishMessage(topic, eventData, COMMAND_PUBLISH_XMLSERIALIZABLE_TYPE);
    }

    /**
     * Shared by all publish overloads; type must match the runtime class of eventData or the cast
     * in setCommandType fails.
     */
    public void publishMessage(String topic, Object eventData, int type)
        throws NetServiceException
    {
        if (topic == null || eventData == null)
        {
            throw new IllegalArgumentException("Topic and content can't be null.");

        }

        HttpRequest httpRequest = _requestService.createHttpRequest("");
        Object args[] = { topic, eventData };

        // The protocol request is built lazily by the communicator
        final int subType = type;
        ProtocolRequestCreator requestCreator = new ProtocolRequestCreator(){
                public HttpRequest createProtocolRequest()
                {
                    return constructProtocolRequest(subType, args);
                }
                public boolean hasUserRequestPart() {return false;}
                public boolean handleRedirect(String redirectIndicator) { return true; }
            };

        HttpMultipartResponse httpResponse = _serverCommunicator.makeTwoPartRequest(httpRequest, requestCreator);
        // Process aspects of response that are common to all requests
        ProtocolResponseProcessor.processProtocolResponse(_netServiceInfo.getResponseProcessor(), httpResponse);
    }

    protected HttpRequest constructProtocolRequest(int _type, Object[] args)
    {
        // now set the command type
        String url = setCommandType(_type, args);
        HttpRequest httpRequest = HttpFactory.newRequestInstance();
        httpRequest.setUri(url);
        httpRequest.setContent(_serverCommunicator.constructProtocolBytes());

        return httpRequest;
    }

    private String setCommandType(int _type, Object[] args)
    {
        // The URL is the same for every command: server URL, context path and "/Nexel"; the
        // command itself travels in the protocol bytes.
        String url = UrlPathUtil.constructUrl(_netServiceInfo.getServerUrl().toString(), _netServiceInfo.getContextPath(), "/Nexel");
        switch (_type)
        {
            case COMMAND_SUBSCRIBE_TYPE:
            {
                // Each topic is registered with the communicator one by one before
                // constructProtocolBytes is called in constructProtocolRequest.
                String[] topics = (String[]) args[0];
                for (int i=0; i < topics.length; i++)
                {
                    _serverCommunicator.subscribe(topics[i]);
                }
            }
            break;
            case COMMAND_UNSUBSCRIBE_TYPE:
            {
                String[] topics = (String[]) args[0];
                for (int i=0; i < topics.length; i++)
                {
                    _serverCommunicator.unsubscribe(topics[i]);
                }
            }
            break;
            case COMMAND_PUBLISH_UTF8_STRING_TYPE:
            {
                String msgTopic = (String) args[0];
                String eventData = (String) args[1];
                _serverCommunicator.publishMessage(msgTopic, eventData);
            }
            break;
            case COMMAND_PUBLISH_BYTE_ARRAY_TYPE:
            {
                String msgTopic = (String) args[0];
                byte[] eventData = (byte[]) args[1];
                _serverCommunicator.publishMessage(msgTopic, eventData);
            }
            break;

            case COMMAND_PUBLISH_DOCUMENT_TYPE:
            {
                String msgTopic = (String) args[0];
                Document eventData = (Document) args[1];
                _serverCommunicator.publishMessage(msgTopic, eventData);
            }
            break;

            case COMMAND_PUBLISH_ELEMENT_TYPE:
            {
                String msgTopic = (String) args[0];
                Element eventData = (Element) args[1];
                _serverCommunicator.publishMessage(msgTopic, eventData);
            }
            break;

            case COMMAND_PUBLISH_SERIALIZABLE_TYPE:
            {
                String msgTopic = (String) args[0];
                Serializable eventData = (Serializable) args[1];
                _serverCommunicator.publishMessage(msgTopic, eventData);
            }
            break;

            case COMMAND_PUBLISH_XMLSERIALIZABLE_TYPE:
            {
                String msgTopic = (String) args[0];
                XmlSerializable eventData = (XmlSerializable) args[1];
                _serverCommunicator.publishMessage(msgTopic, eventData);
            }
            break;

            case COMMAND_CLOSE_PUSH_CONNECTION_TYPE:
            {
                _serverCommunicator.closePushConnection();
            }
            break;

            default:
                break;
        }

        return url;
    }

    /**
     * After failover the sequence number, bucket and receiver are reset before resubscribing, so
     * the renewed subscriptions start from fresh state.
     */
    public void handleSessionFailedover()
    {
        _serverCommunicator.resetSequenceNumber();

        if ( _serverCommunicator.getBucket() != null )
        {
            _serverCommunicator.getBucket().clear();
        }
        if ( _serverCommunicator.getReceiver() != null )
        {
            _serverCommunicator.getReceiver().reset();
        }
        try
        {
            resubscribe();
        }
        catch (NetServiceException nse)
        {
            nse.printStackTrace();
        }
    }

    public void addedToContainer()
    {
    }

    /**
     * Stops the bucket cleanup thread and deinitialises the receiver; either may be absent, hence
     * the null checks.
     */
    public void removedFromContainer()
    {
        if ( _serverCommunicator.getBucket() != null )
        {
            _serverCommunicator.getBucket().stopCleanupThread();
        }
        if ( _serverCommunicator.getReceiver() != null )
        {
            _serverCommunicator.getReceiver().deinit();
        }
    }

}
