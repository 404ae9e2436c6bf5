package com.obnonor.server.messaging;

import com.obnonor.server.util.EncodingConstants;
import com.obnonor.server.util.ObnonorObjectInputStream;
import com.obnonor.util.ResourceDictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Class which represents a Obnonor message. A message contains a topic and
 * content, along with a source and destination Destination.
 * <P>
 * Messages can have either String or Serializable content. String content is
 * streamed as UTF-8 bytes, any other content is streamed in Java serialized
 * form.
 * <P>
 * The content can also be set in serialized form through
 * setSerializedContent(); it is then deserialized only when getContent() is
 * called. The type of content can be set on the message through
 * setContentType() so that streaming and serialization can be performed
 * optimally.
 */
public class Message implements MessagingConstants, EncodingConstants {

    /* Human readable message for runtime exceptions. */
    private static final String MSG_NULL_TOPIC = ResourceDictionary.getMessage("nullTopic",
                                                                               Message.class);

    /* Human readable message for runtime exceptions. */
    private static final String MSG_NULL_DESTINATION = ResourceDictionary.getMessage("nullDestination",
                                                                                     Message.class);

    /* Human readable message for runtime exceptions. */
    private static final String MSG_NULL_DESTINATION_AND_TOPIC = ResourceDictionary.getMessage("nullDestinationAndTopic",
                                                                                                Message.class);
    /* Resource id of the message for topics containing wildcards. */
    private static final String MSG_TOPIC_CONTAINS_WILDCARDS = "wildcardTopic";

    // This is the address to which the message is sent.
    private Destination _destination = null;
    // This is the topic to which the message is sent.
    private Topic _topic = null;

    // This is the object to be serialized over the wire.
    private Serializable _content = null;

    // This is the Application which is sending this message.
    private Application _sourceApplication = Application.LOCAL_APPLICATION;

    // This is the Application to which responses to this message should go.
    private Destination _responseDestination = null;
    // This is the topic to which responses to this message should go.
    private Topic _responseTopic = null;
    // This is the type of content
    private byte _contentType = NONE;

    /**
     * Raw content bytes, either received by fromByteArray or set by setSerializedContent. They
     * stand in for the content only while _content is null, and getContent clears them once it has
     * decoded them.
     */
    private byte[] _serializedContent = null;

    /**
     * Return the first byte of the short.
     *
     * @param s
     *            the specified short
     *
     * @return the first byte of the short
     */
    private static byte firstByte(short s) {
        // Bits 0-7 of the short. Together with secondByte this writes shorts low byte first: 300
        // (0x012C) gives 0x2C first and 0x01 second.
        return (byte) (s >> 0);
    }

    /**
     * Return the second byte of the short.
     *
     * @param s
     *            the specified short
     *
     * @return the second byte of the short
     */
    private static byte secondByte(short s) {
        // Bits 8-15 of the short. The shift keeps the sign, but the cast keeps only the low eight
        // bits, so -1 gives 0xFF.
        return (byte) (s >> 8);
    }

    /**
     * Build a <code>short</code> from two bytes.
     *
     * @param firstByte
     *            the first byte of the short
     * @param secondByte
     *            the second byte of the short
     * @return 16-bit signed integer
     */
    private static short buildShortFromBytes( byte firstByte, byte secondByte )
    {
       // Inverse of firstByte and secondByte. The low byte is masked with 0xff so its sign bit is
       // not spread into the high byte; unmasked, 0x80 would become -128 and set every upper bit.
       // The high byte needs no mask because the cast to short drops the bits above 16. For 0x2C
       // and 0x01 the result is 0x0100 | 0x2C = 300.
       return (short)((secondByte << 8) | (firstByte & 0xff));
    }

    /**
     * Create an empty message.
     */
    public Message() {
    }

    /**
     * Create a message with some content.
     *
     * @param content
     *            the content of the message to be sent
     */
    public Message(Serializable content) {
        // The content type is chosen from the runtime class of the content.
        setContent(content);
    }

    /**
     * Create a message with some content.
     *
     * @param content
     *            the content of the message to be sent, must be Serializable
     */
    public Message(Object content) {
        // A non-Serializable argument fails this cast with ClassCastException before any field is
        // set.
        setContent((Serializable) content);
    }

    /**
     * Create a message with all the specified parameters.
     *
     * @param dest
     *            the Destination to which the message should be sent
     * @param topic
     *            the topic of the message to be sent (can't be a wildcard)
     * @param content
     *            the content of the message to be sent
     */
    public Message(Destination dest, Topic topic, Serializable content) {
        // The destination is checked first, so when both are null the destination error is the one
        // reported.
        setDestination(dest);
        setTopic(topic);
        setContent(content);
    }

    /**
     * Create a message with all the specified parameters.
     *
     * @param dest
     *            the Destination to which the message should be sent
     * @param topic
     *            the topic of the message to be sent (can't be a wildcard)
     * @param content
     *            the content of the message to be sent, must be Serializable
     */
    public Message(Destination dest, Topic topic, Object content) {
        this(dest, topic, (Serializable) content);
    }

    /**
     * Get the Topic of the Message.
     *
     * @return the Topic of the Message
     */
    public Topic getTopic() {
        return _topic;
    }

    /**
     * Set the Topic of the Message. Topics containing wildcards cannot be set
     * on individual Messages.
     *
     * @param topic
     *            The new Topic of the Message
     */
    public void setTopic(Topic topic) {
        if (topic == null) {
            throw new IllegalArgumentException(MSG_NULL_TOPIC);
        }

        // Only dispatchable topics are stored; per the method doc, these are topics without
        // wildcards.
        if (!topic.isDispatchable()) {
            throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_TOPIC_CONTAINS_WILDCARDS, Message.class,
                                               topic.getTopicName()));
        }

        _topic = topic;
    }

    /**
     * Get the Destination of the Message.
     *
     * @return the Destination of the Message
     */
    public Destination getDestination() {
        return _destination;
    }

    /**
     * Set the Destination of the Messages.
     *
     * @param dest
     *            the new Destination of the Message
     */
    public void setDestination(Destination dest) {
        if (dest == null) {
            throw new IllegalArgumentException(MSG_NULL_DESTINATION);
        }

        _destination = dest;
    }

    /**
     * Get the content of the Message. Note that the return type of this method
     * is not guaranteed to be stable.
     *
     * @return the content of the Message
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public synchronized Serializable getContent() throws IOException,
            ClassNotFoundException {
        // Decoding happens at most once. The result is cached in _content and the raw bytes are
        // dropped, so later calls return the same object. With type NONE, or SERIALIZABLE with no
        // bytes, this returns null.
        if (_content != null) {
            return _content;
        } else if (_contentType == SERIALIZABLE && _serializedContent != null) {
            ObnonorObjectInputStream ois = new ObnonorObjectInputStream(
                    new ByteArrayInputStream(_serializedContent));
            _content = (Serializable) ois.readObject();

            // With the bytes gone, writeToStream re-serializes from _content instead of copying
            // the received bytes.
            _serializedContent = null;
        } else if (_contentType == UTF_8_STRING) {
            // UTF-8 matches the encoding writeToStream uses for String content.
            _content = new String(_serializedContent, "UTF-8");

            _serializedContent = null;
        }

        return _content;
    }

    /**
     * Set the Objects of the Message. This can be any content of any size and
     * is subject to delivery errors based on the systems that it interacts
     * with.
     *
     * @param content
     *            the Objects of the Message
     */
    public void setContent(Serializable content) {
        // Null content resets the type to NONE, so only the type byte is streamed. A String is
        // sent as UTF-8 text rather than in Java serialized form, although String is Serializable.
        if (content == null) {
            _contentType = NONE;
        } else if ((content instanceof String)) {
            _contentType = UTF_8_STRING;
        } else {
            _contentType = SERIALIZABLE;
        }

        // Bytes left over from setSerializedContent are kept, but getContent and writeToStream
        // ignore them while _content is non-null.
        _content = content;
    }

    /**
     * Set the content of the message in serialized form. The serialized form
     * will be deserialized only when getContent() is called, according to the
     * current content type.
     *
     * @param bytes
     *            the serialized content of the Message
     */
    public void setSerializedContent(byte[] bytes) {
        // The content type is left unchanged, and getContent and writeToStream both go by it. The
        // type must therefore match these bytes, set through setContentType. Clearing _content
        // makes the bytes the effective content.
        _content = null;
        _serializedContent = bytes;
    }

    /**
     * Get the Topic on which replies to this Message should be sent.
     *
     * @return the Topic on which replies to this Message should be sent
     */
    public Topic getResponseTopic() {
        return _responseTopic;
    }

    /**
     * Get the Destination to which replies to this Message should be sent.
     *
     * @return the Destination to which replies to this Message should be sent
     */
    public Destination getResponseDestination() {
        return _responseDestination;
    }

    /**
     * Set the Topic on which responses to this message should be sent.
     *
     * @param responseTopic
     *            the topic on which responses to this message should be sent.
     */
    public void setResponseTopic(Topic responseTopic) {
        _responseTopic = responseTopic;
    }

    /**
     * Get the source Application of the Message.
     *
     * @return the source Application of the Message
     */
    public Application getSourceApplication() {
        return _sourceApplication;
    }

    /**
     * Set the source Application of the Message.
     *
     * @param app
     *            the source Application of the Message
     */
    public void setSourceApplication(Application app) {
        _sourceApplication = app;
    }

    /**
     * Indicate whether or not replying to this message is possible.
     *
     * @return true if the ResponseDestination and ResponseTopic have been set,
     * otherwise false
     */
    public boolean isReplyPossible() {
        // Reply fields go on the wire only when both are set; one set on its own is not streamed.
        return (_responseDestination != null && _responseTopic != null);
    }

    /**
     * Get the content type. The content type determines how the Message is
     * streamed across the wire.
     *
     * @return the content type
     */
    public byte getContentType() {
        return _contentType;
    }

    /**
     * Set the content type. The content type determines how the Message is
     * streamed across the wire. The content type constants are defined in
     * <code>MessagingConstants</code>.
     *
     * @param type
     *            the content type. Must be one of:
     *            <UL>
     *            <LI>NONE
     *            <LI>SERIALIZABLE
     *            <LI>UTF_8_STRING
     *            </UL>
     */
    public void setContentType(byte type) {
        // Only the three known constants are accepted. Any other byte throws and leaves the type
        // unchanged.
        if (type != NONE && type != SERIALIZABLE && type != UTF_8_STRING) {
            throw new IllegalArgumentException(ResourceDictionary.getMessage("expectedConstant", Message.class));
        }

        _contentType = type;
    }

    /**
     * Set the Destination to which responses to this message should be sent.
     *
     * @param dest
     *            the new ResponseDestination
     */
    public void setResponseDestination(Destination dest) {
        _responseDestination = dest;
    }

    /**
     * Write this Message to the given stream, including the reply information
     * if a reply is possible.
     *
     * @param baos the OutputStream to write this Message to
     *
     * @throws IOException
     */
    public void writeToStream(OutputStream baos) throws IOException {
        writeToStream(baos, isReplyPossible());
    }

    /**
     * Convenience method creates a ByteArrayOutputStream to write this Message to.
     *
     * @throws IOException
     */
    public byte[] toByteArray() throws IOException {
        // The whole message is built in memory. The array starts at the version bytes, so
        // fromByteArray can read it back.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeToStream(baos, isReplyPossible());
        return baos.toByteArray();
    }

    /**
     * Convenience method converts a platform agnostic byte array to the Message instance.
     *
     * @throws IOException on wire format version mismatch
     */
    public void fromByteArray(byte[] buffer) throws IOException {
        fromByteArray(buffer, 0);
    }

    /**
     * Convenience method converts a platform agnostic byte array to the Message instance.
     *
     * @throws IOException on wire format version mismatch
     */
    public void fromByteArray(byte[] buffer, int offset) throws IOException {
        // Reads from offset to the end of the buffer. The content has no length prefix and takes
        // every remaining byte, so this slice must hold exactly one message.
        ByteArrayInputStream bais = new ByteArrayInputStream( buffer, offset, (buffer.length - offset) );

        // Two bytes, low byte first, as writeToStream emits them. The version is checked before
        // any field of this instance changes.
        short wireFormatVersion = buildShortFromBytes( (byte)bais.read(), (byte)bais.read() );
        if( wireFormatVersion != VERSION ) {
            throw new MessageVersionException( ResourceDictionary.getMessage("wrongVersion", Message.class,
                                                                             new String[]{String.valueOf(wireFormatVersion), String.valueOf(VERSION)}) );
        }

        // Fields are read in the order writeToStream writes them: destination, topic, source, the
        // optional reply pair, the content type, then the content. Each one overwrites this
        // instance directly.
        _destination = Destination.parseAddress( getStringField(bais) );
        _topic = Topic.parseTopic( getStringField(bais) );
        // The source address must parse to an Application; anything else fails the cast with
        // ClassCastException.
        _sourceApplication = (Application) Destination.parseAddress( getStringField(bais) );

        // Only a flag byte equal to TRUE introduces the reply pair. Any other value skips it and
        // leaves the reply fields as they were.
        if( TRUE == (byte)bais.read() ) {
            _responseDestination = Destination.parseAddress( getStringField(bais) );
            _responseTopic = Topic.parseTopic( getStringField(bais) );
        }

        // For NONE nothing follows the type byte. For any other value, all remaining bytes become
        // the raw content, decoded later by getContent.
        _contentType = (byte)bais.read();
        if( _contentType != NONE ) {
            // On a ByteArrayInputStream, available() is the exact number of unread bytes, so this
            // array takes the rest of the slice.
            _serializedContent = new byte[bais.available()];
            fillByteBufferFromStream( _serializedContent, bais );
        }
    }

    /**
     * Loops because one read may return fewer bytes than requested. At end of stream it stops
     * without error. Both callers pass new arrays, so any unfilled tail stays zero.
     */
    private void fillByteBufferFromStream(byte[] bytes, InputStream is)
            throws IOException
    {
        int read = 0;
        for (int position=0; (position < bytes.length); position+=read) {

            read = is.read(bytes, position, bytes.length-position);
            if (read == -1) {
                // end of stream has been reached:  break
                break;
            }
        }

    }

    /**
     * Reads one field: a two-byte length, low byte first, then that many UTF-8 bytes. A length of
     * zero yields the empty string.
     */
    private String getStringField(InputStream is)
            throws IOException {
        short length = buildShortFromBytes( (byte)is.read(), (byte)is.read() );
        byte[] bytes = new byte[length];
        fillByteBufferFromStream( bytes, is );
        return new String( bytes, "UTF-8" );
    }

    /**
     * Layout: a 2-byte version, then destination, topic and source. Next comes a TRUE/FALSE flag,
     * followed by the reply destination and topic when TRUE. Then one content type byte and the
     * content, which has no length prefix. Every string field is a 2-byte length, low byte first,
     * then its UTF-8 bytes.
     */
    private void writeToStream(OutputStream baos, boolean includeReply) throws IOException {
        // Destination and topic are checked before anything is written, so a missing one leaves
        // the stream untouched.
        if ((_destination == null) || (_topic == null)) {
            throw new IllegalArgumentException((_destination == null &&
                                                _topic == null)
                                               ? MSG_NULL_DESTINATION_AND_TOPIC
                                               : ((_topic == null) ? MSG_NULL_TOPIC :
                                                  MSG_NULL_DESTINATION));
        }

        // wire format version is currently 0
        baos.write( firstByte(VERSION) );
        baos.write( secondByte(VERSION) );

        // The length counts UTF-8 bytes, not characters, and the cast keeps its low 16 bits. A
        // 300-byte address is preceded by 0x2C, 0x01.
        byte[] bytes = _destination.getAddressString().getBytes("UTF-8");
        short length = (short)bytes.length;
        baos.write( firstByte(length) );
        baos.write( secondByte(length) );
        baos.write( bytes );

        bytes = _topic.toString().getBytes("UTF-8");
        length = (short)bytes.length;
        baos.write( firstByte(length) );
        baos.write( secondByte(length) );
        baos.write( bytes );

        if( _sourceApplication == null ) {
            throw new IllegalArgumentException(ResourceDictionary.getMessage("nullSourceApplication",
                                               Message.class));
        }
        bytes = _sourceApplication.getAddressString().getBytes("UTF-8");
        length = (short)bytes.length;
        baos.write( firstByte(length) );
        baos.write( secondByte(length) );
        baos.write( bytes );

        // Both callers pass isReplyPossible(), so when this is true neither reply field is null.
        if( includeReply ) {
            baos.write( TRUE );

            // response destination
            bytes = _responseDestination.getAddressString().getBytes("UTF-8");
            length = (short)bytes.length;
            baos.write( firstByte(length) );
            baos.write( secondByte(length) );
            baos.write( bytes );

            // response topic
            bytes = _responseTopic.toString().getBytes("UTF-8");
            length = (short)bytes.length;
            baos.write( firstByte(length) );
            baos.write( secondByte(length) );
            baos.write( bytes );
        } else {
            baos.write( FALSE );
        }

        // The type byte is written even for NONE; nothing follows it in that case.
        baos.write( _contentType );
        // Bytes never decoded are copied unchanged, so a received message can be forwarded without
        // deserializing its content.
        if( _contentType != NONE && _content == null && _serializedContent != null ) {
            baos.write( _serializedContent );
        } else if( _contentType == SERIALIZABLE ) {
            // Serialized again on every write; the result is not kept.
            baos.write( getSerializedContent() );
        } else if( _contentType == UTF_8_STRING ) {
            baos.write( ((String)_content).getBytes("UTF-8") );
        }
    }

    /**
     * Standard Java serialization including the stream header, which getContent reads back through
     * an object input stream.
     */
    private byte[] getSerializedContent() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);

        oos.writeObject(_content);

        return baos.toByteArray();
    }

    /**
     * Indicate whether two Messages are equal.
     *
     * @param obj
     *            the Object to test the equality of this Message against
     *
     * @return true if the two Messages are equal, otherwise false
     */
    public boolean equals(Object obj) {
        // Compares field by field and returns at the first difference. Null matches only null.
        if (!(obj instanceof Message)) {
            return false;
        }

        Message other = (Message) obj;

        boolean result = ((_destination == null && other._destination == null) || (_destination != null && _destination.equals(other._destination)));

        if (!result) {
            return result;
        }

        result = ((_topic == null && other._topic == null) || (_topic != null && _topic.equals(other._topic)));

        if (!result) {
            return result;
        }

        result = ((_sourceApplication == null &&
                   other._sourceApplication == null) ||
                  (_sourceApplication != null &&
                   _sourceApplication.equals(other._sourceApplication)));

        if (!result) {
            return result;
        }

        result = ((_responseDestination == null &&
                   other._responseDestination == null) ||
                  (_responseDestination != null &&
                   _responseDestination.equals(other._responseDestination)));

        if (!result) {
            return result;
        }

        result = ((_responseTopic == null && other._responseTopic == null) ||
                  (_responseTopic != null &&
                   _responseTopic.equals(other._responseTopic)));

        if (!result) {
            return result;
        }

        result = ( _contentType == other._contentType );

        if( !result ) {
            return result;
        }

        // Raw bytes must be present on both sides or on neither. A decoded copy and an undecoded
        // copy of the same content are therefore not equal.
        result = (( _serializedContent == null && other._serializedContent == null) ||
                  ( _serializedContent != null && other._serializedContent != null));


        if( !result ) {
            return result;
        }

        if( _serializedContent != null ) {

            result = _serializedContent.length == other._serializedContent.length;

            if( !result )
                return result;

            for( int i=0; i < _serializedContent.length && result; i++ ) {
                result = _serializedContent[i] == other._serializedContent[i];
            }

            if( !result )
                return result;
        }

        // Content must have the same class on both sides. Only String and byte[] content is then
        // compared by value, so two other objects of one class count as equal.
        result = (( _content == null && other._content == null ) ||
                 ( _content != null && other._content != null &&
                   _content.getClass().equals(other._content.getClass())));

        if( !result )
            return result;

        if( _content != null ) {
            if( _content instanceof String ) {
                result = _content.equals( other._content );
            } else if( _content instanceof byte[] ) {
                byte[] one = (byte[])_content;
                byte[] two = (byte[])other._content;
                result = one.length == two.length;
                if( !result )
                    return result;

                for( int i=0; i < one.length && result; i++ ) {
                    result = one[i] == two[i];
                }
            }
        }
        return result;
    }

    /**
     * Derived from toString, which shows only values that equals also compares, so equal messages
     * give equal hash codes. The string is rebuilt on every call.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Get an intelligent textual representation of this Message.
     *
     * @return an intelligent textual representation of this Message
     */
    public String toString() {
        StringBuffer buff = new StringBuffer("Message:(Destination='");

        buff.append(_destination).append("' ").append("Topic='").append(_topic)
                .append("' ").append("Source='").append(_sourceApplication)
                .append("' ");

        if (_responseDestination != null) {
            buff.append("ResponseDestination='")
                    .append(_responseDestination.toString()).append("' ");
        }

        if (_responseTopic != null) {
            buff.append("ResponseTopic='").append(_responseTopic.toString())
                    .append("' ");
        }

        buff.append("contentType=");

        // A type byte outside the three constants adds nothing after "contentType=".
        switch (_contentType) {
        case Message.NONE:
            buff.append("NONE");
            break;

        case Message.SERIALIZABLE:
            buff.append("SERIALIZABLE");
            break;

        case Message.UTF_8_STRING:
            buff.append("UTF_8_STRING");
            break;
        }

        buff.append(" ").append("content=");

        // String content is shown in full. A byte array is shown by length and any other object by
        // class name only.
        if ((_content == null) || (_content instanceof String)) {
            buff.append("'").append(_content).append("' ");
        } else {
            if (_content instanceof byte[]) {
                buff.append(((byte[])_content).length + " bytes ");
            } else {
                buff.append(_content.getClass().getName());
            }
        }

        buff.append(")");

        return buff.toString();
    }
}
