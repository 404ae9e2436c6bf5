/*
 * Publishes a message on the topic named by a protocol element, after rebuilding the payload from
 * the element's content as its encoding attribute says. executeCommand handles six encodings:
 * plain text, Base64 bytes, a parsed XML element or document, an XmlSerializable rebuilt from a
 * class name and XML text, or a Java object read from Base64 bytes. The messaging service is
 * fetched once and kept in a static field that all instances share. Checked failures from
 * dispatch, parsing, class loading or reading reach the caller as a PublishMessageException
 * carrying the topic.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingService;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.ObnonorObjectInputStream;
import com.obnonor.util.Base64;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

public class PublishMessageExecutor extends ServerProtocolExecutor
{
    private static MessagingService s_messagingService = null;

    public PublishMessageExecutor()
    {
        super();
    }

    public void executeCommand(Element element, DocumentRegistry documentRegistry,
                               ObnonorServletRequestWrapper request, ObnonorServletResponseWrapper response,
                               ServerSession serverSession) throws ObnonorException
    {
        String topic = element.getAttribute("topic");
        String encoding = element.getAttribute("encoding");

        MessagingService messagingService = getMessagingService();

        try{
            // Every branch but XMLSERIALIZABLE reads the text from the first child, and a non-text
            // child throws an unwrapped ClassCastException. An encoding that matches none of the
            // six names publishes nothing and returns normally.
            if ( "UTF8".equals(encoding)){
                String CDATA = (String)element.getChildAt(0);
                messagingService.publish(topic, CDATA);
            }else if ( "BASE64".equals(encoding)){
                String CDATA = (String)element.getChildAt(0);
                // Base64 text is ASCII, so converting it with the default charset gives the
                // encoded bytes unchanged.
                byte[] base64encoded = CDATA.getBytes();
                byte[] base64decoded = Base64.decode(base64encoded);
                messagingService.publish(topic, base64decoded);
            }else if ( "XMLELEMENT".equals(encoding)){
                String CDATA = (String)element.getChildAt(0);
                Document doc = ParserFactory.getParser().parseXml(CDATA);
                // Only the root element is published here, while XMLDOCUMENT publishes the whole
                // parsed document.
                messagingService.publish(topic, doc.getRootElement());
            }else if ( "XMLDOCUMENT".equals(encoding)){
                String CDATA = (String)element.getChildAt(0);
                Document doc = ParserFactory.getParser().parseXml(CDATA);
                messagingService.publish(topic, doc);
            }else if ( "XMLSERIALIZABLE".equals(encoding)){
                // The first child is a wrapper element: its class attribute names the type, and
                // its own first child holds the XML text.
                Element e = (Element)element.getChildAt(0);
                String className = e.getAttribute("class");
                // The class is loaded without initialization and checked before newInstance, so a
                // class that is not XmlSerializable runs no constructor and is reported as
                // ClassNotFoundException. A usable type needs an accessible no-argument
                // constructor.
                Class cl = Class.forName(className, false, PublishMessageExecutor.class.getClassLoader());
                if (!XmlSerializable.class.isAssignableFrom(cl)) {
                    throw new ClassNotFoundException(className);
                }

                XmlSerializable object = (XmlSerializable)cl.newInstance();
                String CDATA = (String)e.getChildAt(0);
                object.fromXml(CDATA);

                messagingService.publish(topic, object);
            }else if ( "SERIALIZABLE".equals(encoding)){
                String CDATA = (String)element.getChildAt(0);
                byte[] base64encoded = CDATA.getBytes();
                byte[] base64decoded = Base64.decode(base64encoded);
                ByteArrayInputStream bais = new ByteArrayInputStream(base64decoded);
                ObnonorObjectInputStream ois = new ObnonorObjectInputStream(bais);
                Serializable object  = (Serializable)ois.readObject();
                messagingService.publish(topic, object);
            }
        }catch (MessageDispatchException e1) {
            // Each checked failure becomes the same message key with the topic, and the original
            // exception is kept as the cause.
            throw new PublishMessageException("errorOcurredDuringPublish", topic, e1);
        }catch (ParserException e1) {
            throw new PublishMessageException("errorOcurredDuringPublish", topic, e1);
        }catch (ClassNotFoundException e1){
            throw new PublishMessageException("errorOcurredDuringPublish", topic, e1);
        }catch (InstantiationException e1){
            throw new PublishMessageException("errorOcurredDuringPublish", topic, e1);
        }catch (IllegalAccessException e1){
            throw new PublishMessageException("errorOcurredDuringPublish", topic, e1);
        }catch (IOException ioe){
            throw new PublishMessageException("errorOcurredDuringPublish", topic, ioe);
        }
    }

    /**
     * Only a non-null service stays cached, so a null result makes the next call look it up again.
     */
    private static MessagingService getMessagingService()
    {
        if ( s_messagingService == null ){
            s_messagingService = ServiceManager.getMessagingService();
        }
        return s_messagingService;

    }

}
