/*
 * Decodes the body of an incoming command element into one of six object kinds, chosen by its
 * "encoding" attribute, and delivers it under the command's "topic" to each MessageListener that
 * the net service holds for that topic. executeCommand records the session, reads both attributes,
 * looks up the listeners and then loops over them. For each listener, getParameterType maps the
 * encoding name to a type code and getParameterValue builds the object from the command's first
 * child. A synchronization state is pushed before delivery and popped in a finally block. The
 * nested stream class resolves deserialized classes through the session's bean class loader.
 */
package com.obnonor.protocol;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.messaging.MessageListener;
import com.obnonor.util.Base64;
import com.obnonor.util.PlatformInfo;
import com.obnonor.util.SerialFilter;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Vector;

/**
Class used to dispatch messages.
*/
public class MessageExecutor extends ClientProtocolExecutor {
    /**
     * Type codes shared by getParameterType, getParameterValue and the dispatch switch in
     * executeCommand; they only need to be distinct from each other.
     */
    private static final int BYTE_ARRAY_TYPE = 1;
    private static final int DOCUMENT_TYPE = 2;
    private static final int ELEMENT_TYPE = 3;
    private static final int SERIALIZABLE_TYPE = 4;
    private static final int STRING_UTF8_TYPE = 5;
    private static final int XML_SERIALIZABLE_TYPE = 6;

    /**
     * Overwritten at the start of every executeCommand call; the SERIALIZABLE case of
     * getParameterValue reads it for the bean class loader, so it must be set before that method
     * is reached.
     */
    private ClientSessionImpl _session;

    /**
     * The registry is cast to DocumentHandler, so any other registry type fails with a
     * ClassCastException before anything is decoded.
     */
    public void executeCommand(Element command,
                               DocumentRegistry xmlDoc,
                               ClientSession cs)
        throws ObnonorException
    {

        // gets the ClientSession
        _session = (ClientSessionImpl)((DocumentHandler)xmlDoc).getClientSession();

        // gets the topic and validates the existence
        String topic = validateAttribute(command, "topic", this.getClass().getName());

        // gets the encoding and validates the existence
        String encoding = validateAttribute(command,"encoding",this.getClass().getName());

        // finds the MessageListener for this topic

        NetServiceImpl netservice = (NetServiceImpl)cs.getNetService();
        Vector messageListenerVect = netservice.getMessageListener(topic);
        // With no listeners the method returns here, before the body is decoded, so a malformed
        // body for an unwatched topic raises no error.
        if (messageListenerVect == null || messageListenerVect.size() == 0) {
            return ;
        }

        // index walks the listener vector; size is captured once, so the loop bound stays fixed
        // for the whole pass.
        int index = 0;
        int size = 0;
        MessageListener messageListener = null;
        size = messageListenerVect.size();

        // UI updates that happen as a result of this message use synchronous updates

        ThreadBasedSynchronizer.pushSynchronizationState(true);
        // The try/finally pairs the push above with the pop below, so the state is restored even
        // when decoding or a listener throws.
        try
        {
            // A do-while is safe because the size check above guarantees at least one listener.
            // With three listeners index takes 0, 1 and 2; after 2, ++index gives 3, 3 > 3 is
            // false, and the loop ends.
            do {
                // decode the message
                int type = getParameterType(encoding);
                // Decoding runs inside the loop, so the body is decoded once per listener. A
                // decode failure on the first pass means no listener receives the message.
                Object msg = getParameterValue(command,type);
                // get the message listener
                messageListener = (MessageListener)messageListenerVect.elementAt(index);
                // dispatches to the messageListener
                if(messageListener != null){
                    // No default branch is needed because getParameterType only returns the six
                    // codes handled here.
                    switch(type){
                        case BYTE_ARRAY_TYPE:
                            messageListener.onMessage(topic,(byte [])msg);
                            break;
                        case DOCUMENT_TYPE:
                            messageListener.onMessage(topic,(Document)msg);
                            break;
                        case ELEMENT_TYPE:
                            messageListener.onMessage(topic, (Element)msg);
                            break;
                        case SERIALIZABLE_TYPE:
                            messageListener.onMessage(topic, (Serializable)msg);
                            break;
                        case STRING_UTF8_TYPE:
                            messageListener.onMessage(topic,(String)msg);
                            break;
                        case XML_SERIALIZABLE_TYPE:
                            messageListener.onMessage(topic,(XmlSerializable)msg);
                            break;
                    }
                }
                else{
                    throw new IllegalArgumentException(
                            messageListenerVect.elementAt(index).getClass().getName()
                            + " is not the MessageListener type.");
                }
            } while(size > ++index);
        } finally
        {
            ThreadBasedSynchronizer.popSynchronizationState(true);
        }
    }



    /**
     * Matching ignores case, so "base64" and "Base64" both give BYTE_ARRAY_TYPE. Any unrecognized
     * name throws, so the initial value is replaced on every path that returns.
     */
    protected int getParameterType(String encoding) throws ClientProtocolException{
        int type = STRING_UTF8_TYPE;

        if(encoding.equalsIgnoreCase("UTF8")){
            type = STRING_UTF8_TYPE;
        }
        else if(encoding.equalsIgnoreCase("BASE64")){
            type = BYTE_ARRAY_TYPE;
        }
        else if(encoding.equalsIgnoreCase("SERIALIZABLE")){
            type = SERIALIZABLE_TYPE;
        }
        else if(encoding.equalsIgnoreCase("XMLSERIALIZABLE")){
            type = XML_SERIALIZABLE_TYPE;
        }
        else if(encoding.equalsIgnoreCase("XMLDOCUMENT")){
            type = DOCUMENT_TYPE;
        }
        else if(encoding.equalsIgnoreCase("XMLELEMENT")){
            type = ELEMENT_TYPE;
        }
        else{
            throw new ClientProtocolException("Failed to interpret csp command: "+encoding);
        }

        return type;
    }

    /**
     * The body is always the command's first child. The string cases cast it to String, so an
     * element child there fails with a ClassCastException.
     */
    protected Object getParameterValue(Element command, int type) throws ClientProtocolException {
        Object msg = null;
        switch(type){
            case BYTE_ARRAY_TYPE: {
                // An empty or absent base64 body leaves msg null, and that null is what the
                // listener receives.
                String param = (String)command.getChildAt(0);
                if(param != null && param.length() > 0){
                    // decodes the base64 param string
                    msg = Base64.decode ( param.getBytes() );
                }
                break;
            }  // end case BASE64 TYPE
            case DOCUMENT_TYPE: {

                // get the message body of the message
                String sdocument = (String)command.getChildAt(0);

                // Document and element bodies throw when empty, unlike the base64 and UTF8 cases.
                if(sdocument != null && sdocument.length() > 0){
                    try {
                        // A parser failure is wrapped so callers only deal with
                        // ClientProtocolException.
                        msg = ParserFactory.getParser().parseXml(sdocument);
                    } catch (ParserException ex) {
                        // the parser didn't parse the string.
                        throw new ClientProtocolException(
                                "Failed to parse xml as a Document", ex);
                    }
                }
                else{
                    throw new ClientProtocolException("The input is not a valid document message."
                                                       + command.toString());
                }
                break;
            }
            case ELEMENT_TYPE: {
                // get the message body of the message
                String selement = (String)command.getChildAt(0);

                if(selement != null && selement.length() > 0){
                    try {
                        // The whole text is parsed as a document, but only its root element is
                        // kept as the message.
                        Document d = ParserFactory.getParser().parseXml(selement);
                        msg = d.getRootElement();
                    } catch (ParserException ex) {
                        // the parser didn't parse the string.
                        throw new ClientProtocolException(
                                "Failed to parse xml as an Element.", ex);
                    }
                }
                else{
                    throw new ClientProtocolException("The input is not a valid element message."
                                                       + command.toString());
                }
                break;
            }
            case SERIALIZABLE_TYPE: {
                // get the message body of the message
                String sbytes = (String)command.getChildAt(0);
                // The decoded bytes become the source of the object stream built below.
                byte [] serialBuf = Base64.decode(sbytes.getBytes());

                // decode the string
                if(sbytes != null && sbytes.length() > 0){
                    // deserializes the object
                    ByteArrayInputStream bais = new ByteArrayInputStream(serialBuf);
                    ObjectInputStream ois = null;
                    try {
                        // The stream is given the session's bean class loader so that classes
                        // visible only to that loader can be resolved while reading.
                        ois = new ClassLoaderObjectInputStream(bais,
                              _session.getBeanLoader().getClassLoader());

                        // A ClassNotFoundException while reading is wrapped as a
                        // ClientProtocolException; I/O and stream errors are wrapped the same way.
                        msg = (Serializable) ois.readObject();

                    } catch (ClassNotFoundException e) {
                        throw new ClientProtocolException(
                                "Can't cast the object to a Serializable object.", e);
                    } catch (IOException ex){
                        throw new ClientProtocolException(
                                "Can't create a Serializable object.", ex);

                    }
                }
                break;
            }
            case STRING_UTF8_TYPE: {
                // no need to decode string
                msg = (String)command.getChildAt(0);
                break;
            }

            case XML_SERIALIZABLE_TYPE: {
                // This case expects an element child carrying a "class" attribute, whose own first
                // child is the XML text handed to fromXml.
                Element serializableElement = (Element) command.getChildAt(0);
                String classname = serializableElement.getAttribute("class");
                String sxbytes = (String)serializableElement.getChildAt(0);
                // If either the class name or the text is missing or empty, msg stays null and no
                // exception is raised.
                if(sxbytes != null && sxbytes.length() > 0 && classname != null && classname.length() > 0){
                    Class clazz = null;
                    try
                    {
                        // Class.forName(String) uses the class loader of this class, not the
                        // session's bean loader used in the SERIALIZABLE case.
                        clazz = Class.forName(classname);
                    } catch (ClassNotFoundException e1) {
                        throw new ClientProtocolException(classname + " failed to be loaded.", e1);
                    }
                    XmlSerializable xsObject = null;
                    try {
                        // The class needs an accessible no-argument constructor, and the cast
                        // fails with a ClassCastException if it does not implement
                        // XmlSerializable.
                        xsObject = (XmlSerializable)(clazz.newInstance());
                    } catch (InstantiationException e2) {
                        throw new ClientProtocolException("Failed to call newInstance.", e2);
                    } catch (IllegalAccessException e2) {
                        throw new ClientProtocolException("Failed to call newInstance.", e2);
                    }
                    try {
                        // The new instance fills its own state from the XML text; a parse failure
                        // is wrapped.
                        xsObject.fromXml( sxbytes );
                    } catch (ParserException e3) {
                        throw new ClientProtocolException("Failed to call fromXml for an XmlSerializable object.",e3);
                    }
                    msg = xsObject;
                }
                break;
            }
            // getParameterType never produces any other code, so this branch is only reached when
            // a subclass passes its own type code.
            default:{
                throw new ClientProtocolException(
                    "Failed to extract a valid message from:" + command.toString());
            }
        }

        return msg;
    }




/**
Custom ObjectInputStream that uses the Application ClassLoader.
*/
public static class ClassLoaderObjectInputStream extends ObjectInputStream {

    /**
     * The loader used first when resolving class names during deserialization.
     */
    private ClassLoader _classLoader;

    public ClassLoaderObjectInputStream(InputStream in, ClassLoader c) throws IOException {
        super(in);
        _classLoader = c;
        // The filter is installed in the constructor, before any readObject call, so it applies to
        // every object read through this stream.
        setObjectInputFilter(SerialFilter.forLoader(c));
    }


    /**
     * Classes are looked up by name in the given loader with initialize set to false, so static
     * initializers do not run during resolution. If that loader cannot find the name, default
     * resolution is tried instead.
     */
    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();

        //VM1.1 MS VM doesn't have the forName( String, boolean, ClassLoader ) method
        if(PlatformInfo.isJvm11MS()){
            return super.resolveClass(desc);
        }
        try {
            return Class.forName(name,false,_classLoader);
        } catch (ClassNotFoundException ex) {
            // A name the bean loader does not know falls back to the stream's default lookup,
            // which still throws ClassNotFoundException if that lookup also fails.
            return super.resolveClass(desc);
        }

    }



}//ClassLoaderObjectInputStream



}
