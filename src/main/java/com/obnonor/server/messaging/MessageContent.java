/*
 * Holds one value of one of six kinds and gives it a Java serialization form of its own. Each
 * constructor sets the type tag and the one field that matches it, so the getter for that kind
 * returns the value and the others return null. On serialization, writeObject writes the tag as a
 * short and then a payload for that kind, and readObject reads the tag and rebuilds the matching
 * field. Documents and elements travel as XML text and are parsed again on arrival.
 * XmlSerializable values travel as a class name plus XML and are recreated by reflection.
 */
package com.obnonor.server.messaging;

import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A container to hold all the types we can send over the wire:
 * <UL>
 * <LI> Element
 * <LI> Document
 * <LI> Serializable
 * <LI> XmlSerializable
 * <LI> byte[]
 * <LI> String
 * </UL>
 */
class MessageContent implements Serializable, MessagingConstants

{
    /**
     * These tags are the short written first by writeObject and switched on by readObject, so both
     * sides must agree on these values.
     */
    static final short DOCUMENT         = 0;
    static final short ELEMENT          = 1;
    static final short SERIALIZABLE     = 2;
    static final short XML_SERIALIZABLE = 3;
    static final short STRING           = 4;
    static final short BYTE_ARRAY       = 5;

    /**
     * The default constructor leaves the tag at DOCUMENT with every value field null.
     */
    private short   _type         = DOCUMENT;
    private Element _element      = null;
    private Document _document = null;
    private Serializable _serializable = null;
    private XmlSerializable _xmlSerializable = null;
    private String _string = null;
    private byte[] _bytes  = null;

    MessageContent()
    {
    }


    MessageContent(Element e)
    {
        _type = ELEMENT;
        _element = e;
    }


    MessageContent(Document d)
    {
        _type = DOCUMENT;
        _document = d;
    }

    MessageContent(Serializable s)
    {
        _type = SERIALIZABLE;
        _serializable = s;
    }


    MessageContent(XmlSerializable xs)
    {
        _type = XML_SERIALIZABLE;
        _xmlSerializable = xs;
    }



    MessageContent(String s)
    {
        _type = STRING;
        _string = s;
    }

    MessageContent(byte[] bytes)
    {
        _type = BYTE_ARRAY;
        _bytes = bytes;
    }


 
    /**
     * The tag tells a caller which getter holds the value.
     */
    short getType()
    {
        return _type;
    }


    Element getElement()
    {
        return _element;
    }


    Document getDocument()
    {
        return _document;
    }


    Serializable getSerializable()
    {
        return _serializable;
    }


    XmlSerializable getXmlSerializable()
    {
        return _xmlSerializable;
    }


    byte[] getByteArray()
    {
        return _bytes;
    }


    String getString()
    {
        return _string;
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        // The tag comes before the payload so that readObject knows which branch to take before it
        // reads anything else.
        out.writeShort(_type);
        switch(_type)
        {
            case DOCUMENT:
            {
                // The XML is sent as a String, so Document and Element objects are not passed
                // through Java serialization themselves.
                out.writeObject(_document.toXml(false));
                break;
            }

            case ELEMENT:
            {
                out.writeObject(_element.toXml(false));
                break;
            }

            case SERIALIZABLE:
            {
                out.writeObject(_serializable);
                break;
            }

            case XML_SERIALIZABLE:
            {
                // The class name is written before the XML because readObject must create the
                // instance before fromXml can fill it; the two reads must keep this order.
                out.writeObject(_xmlSerializable.getClass().getName());
                out.writeObject(_xmlSerializable.toXml());
                break;
            }

            case STRING: 
            {
                out.writeObject(_string);
                break;
            }

            case BYTE_ARRAY:
            {
                // The payload is an int length prefix followed by the raw bytes.
                out.writeInt(_bytes.length);
                out.write(_bytes);
                break;
            }
        }                 
    }


    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        _type = in.readShort();
        String xml = null;
        switch(_type)
        {
            case DOCUMENT:
            {
                xml = (String)in.readObject();
                try 
                {
                    _document = ParserFactory.getParser().parseXml(xml);
                }
                catch (ParserException e)
                {
                    // A parse failure is logged and then reported as an IOException with no
                    // message and no chained cause.
                    MessagingConstants.s_log.exception(e);
                    throw new IOException();
                }
                break;
            }

            case ELEMENT:
            {
                xml = (String)in.readObject();
                try 
                {
                    Document doc = ParserFactory.getParser().parseXml(xml);
                    // The element is the root of a newly parsed Document, so after reading it
                    // belongs to that new document.
                    _element = doc.getRootElement();
                }
                catch (ParserException e)
                {
                    MessagingConstants.s_log.exception(e);
                    throw new IOException();
                } 
                break;
            }

            case SERIALIZABLE:
            {
                _serializable = (Serializable)in.readObject();
                break;
            }

            case XML_SERIALIZABLE:
            {
                String className = (String)in.readObject();
                xml = (String)in.readObject();
                // Any failure to find or create the class comes back from this call as an
                // IOException before fromXml runs.
                _xmlSerializable = getXmlSerializableInstance(className);
                try
                {
                    _xmlSerializable.fromXml(xml);
                }
                catch (ParserException e)
                {
                    MessagingConstants.s_log.exception(e);
                    throw new IOException();
                }
                break;
            }

            case STRING:
            {
                _string = (String)in.readObject();
                break;
            }

            case BYTE_ARRAY:
            {
                int length = in.readInt();
                // The length only sets the starting capacity; the loop copies whatever read
                // returns until it returns -1.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(length);

                int read = -1;
                // The pooled buffer is checked back in within finally, so it returns to the pool
                // even when a read throws.
                byte buffer[] = ByteBufferPool.checkout(16384);
                try
                {
                    while ((read = in.read(buffer)) != -1)
                        baos.write(buffer, 0, read);

                    _bytes = baos.toByteArray();
                }
                finally
                {
                    ByteBufferPool.checkin(buffer);
                }
                break;
            }
        }
    }


    /**
     * The class is loaded by name through this class's loader without being initialized, checked
     * to implement XmlSerializable, and created through its no-argument constructor. Every
     * failure, including the failed type check, is caught here, logged and rethrown as a plain
     * IOException.
     */
    private XmlSerializable getXmlSerializableInstance(String name)
        throws IOException, ClassNotFoundException
    {
        try
        {
            Class xmlSerializableSubclass = Class.forName(name, false, MessageContent.class.getClassLoader());
            if (!XmlSerializable.class.isAssignableFrom(xmlSerializableSubclass))
                throw new IOException();
            return (XmlSerializable)xmlSerializableSubclass.newInstance();
        }
        catch (Exception e)
        {
            MessagingConstants.s_log.exception(e);
            throw new IOException();
        }
    }
}
