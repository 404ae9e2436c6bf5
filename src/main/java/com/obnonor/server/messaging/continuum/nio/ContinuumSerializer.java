package com.obnonor.server.messaging.continuum.nio;

import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.continuum.ContinuumConstants;
import com.obnonor.server.resourcepool.nio.CharBufferPool;
import com.obnonor.server.resourcepool.nio.NioByteBufferPool;
import com.obnonor.server.resourcepool.nio.Utf8EncoderPool;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits a message into pooled packets of at most MAX_PAYLOAD_SIZE bytes, in the layout described
 * below.
 */
class ContinuumSerializer implements ContinuumConstants, MessagingConstants {

    private static final String MSG_SERIALIZATION_ERROR = "serializationError";

    /**
     * The sequence number, together with _serializerId and CLASSLOADER_ID, forms the key the
     * receiver uses to group packets.
     */
    private long                _sequenceNumber = 0;
    private PerformanceMeter    _meter          = null;
    private long                _serializerId   = System.currentTimeMillis();

    public ContinuumSerializer(PerformanceMeter meter) {
        _meter = meter;
    }

    /**
     * NIO ByteBuffer Size = 64k - 64 Overhead
     * 
     * Packet 
     * [ 0 ]     Continuum version   1 bytes
     * [ 1-2 ]   Messaging version   2 bytes
     * [ 3-6 ]   packetNum           4 bytes
     * [ 7-10 ]  packetsInMessage    4 bytes
     * [ 11-18 ] sequenceNum         8 bytes
     * [ 19-26 ] ClassLoaderId       8 bytes
     * [ 27-34 ] SerializerId        8 bytes
     * [ 35-36 ] Destination Length  2 bytes
     * [ 37-.. ] DestinationBytes    N bytes
     * 
     * First Packet Only
     * [ .. ]    Topic Length       2 bytes
     * [ .. ]    TopicBytes         N bytes
     * [ .. ]    srcAppLength       2 bytes
     * [ .. ]    srcApp             N bytes
     * [ .. ]    isReply            1 byte
     * [ .. ]    Destination Length 2 bytes ( Optional )
     * [ .. ]    DestinationBytes   N bytes ( Optional )
     * [ .. ]    Topic Length       2 bytes ( Optional )
     * [ .. ]    TopicBytes         N bytes ( Optional )
     * [ .. ]    contentType        1 byte
     * 
     * Content Block
     * [ .. ]    Content Bytes      N bytes 
     */

    public final List serialize(Message msg) throws MessageDispatchException {

        // Returns flipped packets that the caller owns and must check back into the pool. On
        // failure every pooled buffer is released and an empty list is returned.
        Token token = _meter.start("ContinuumSerializer.serialize()");

        List packets = null;

        // checkout an encoder
        CharsetEncoder encoder = Utf8EncoderPool.checkoutEncoder();

        // Various ByteBuffer holders
        ByteBuffer destination = null;
        ByteBuffer topic = null;
        ByteBuffer sourceDestination = null;
        ByteBuffer replyDestination = null;
        ByteBuffer replyTopic = null;
        ByteBuffer content = null;

        try {

            // Serialize the Topic
            topic = getSerializedString(encoder, msg.getTopic().getTopicName());

            // Serialize the destination
            destination = getSerializedString(encoder, msg.getDestination().getAddressString());

            // Serialize the source Application
            sourceDestination = getSerializedString(encoder, msg.getSourceApplication().getAddressString());

            // Serialize the response destination and response topic when needed
            int replyDestinationLength = 0;
            int replyTopicLength = 0;
            if (msg.isReplyPossible()) {
                replyDestination = getSerializedString(encoder, msg.getResponseDestination().getAddressString());
                replyTopic = getSerializedString(encoder, msg.getResponseTopic().getTopicName());
                // include the length short as part of the overhead
                replyDestinationLength = replyDestination.remaining() + 2;
                replyTopicLength = replyTopic.remaining() + 2;
            }

            // calculate header overhead per packet
            // Continuum Version [ 1 byte ]
            // Messaging Version [ 2 bytes ]
            // packetNum [ 4 bytes ]
            // packetsInSequence [ 4 bytes ]
            // sequenceNum [ 8 bytes ]
            // classLoaderId [ 8 bytes ]
            // serializerId [ 8 bytes ]
            // Serialized Destination Length [ 2 bytes ]  
            // Destination Bytes [ N bytes ]
            // Total = 37 + N bytes
            int sizeOfHeaderForEveryPacket = 1 + 2 + 4 + 4 + 8 + 8 + 8 + 2 + destination.remaining();

            // calculate the extended header overhead in first packet
            // Serialized Topic Length [ 2 bytes ]
            // Topic [ N bytes ]
            // sourceApp Length [ 2 bytes ]
            // sourceApp [ N bytes ]
            // is reply [ 1 byte ]
            // reply destination length [ 2 bytes ]  optional
            // reply destination [ N bytes ] optional
            // reply topic length [ 2 bytes ] optional
            // reply topic [ n bytes ] optional
            // contentType [ 1 byte ]
            // content blob
            int sizeOfAdditionalFieldsInFirstPacketHeader = 2 + topic.remaining() + 2 + sourceDestination.remaining() + 1 + replyDestinationLength + replyTopicLength + 1;

            // Serialize the content
            switch (msg.getContentType()) {
            case SERIALIZABLE:
                // This buffer wraps a plain array rather than coming from the pool, which the
                // finally block relies on.
                content = getSerializedObject(msg.getContent());
                break;
            case UTF_8_STRING:
                content = getSerializedString(encoder, (String) msg.getContent());
                break;
            // Other content types send no content bytes.
            default:
                break;
            }

            // find size of content
            int contentLength = 0;
            if (content != null) {
                contentLength = content.remaining();
            }

            // calculate the number of packets
            int numPackets = (int) Math.ceil(((double) contentLength + sizeOfAdditionalFieldsInFirstPacketHeader) / (MAX_PAYLOAD_SIZE - sizeOfHeaderForEveryPacket));

            // populate the packets in the list
            packets = new ArrayList(numPackets);
            long seqenceId = 0;
            // Synchronized so concurrent serialize calls never share a sequence id.
            synchronized (this) {
                seqenceId = _sequenceNumber++;
            }
            for (int i = 0; i < numPackets; i++) {

                // checkout a packet
                ByteBuffer packet = NioByteBufferPool.checkout(MAX_PAYLOAD_SIZE);
                // Added before writing so the catch block releases it if a write fails.
                packets.add(packet);

                // Continuum Version
                packet.put(CONTINUUM_VERSION);

                // messaging version
                packet.putShort(VERSION);

                // packetnum
                packet.putInt(i);

                // number of packets
                packet.putInt(numPackets);

                // sequence number
                packet.putLong(seqenceId);

                // classloader id
                packet.putLong(CLASSLOADER_ID);

                // serializer id
                packet.putLong(_serializerId);

                // length of destination
                packet.putShort((short) destination.remaining());

                // destination
                int originalPosition = destination.position();
                packet.put(destination);
                // Restoring the position lets the same destination bytes be copied into every
                // packet.
                destination.position(originalPosition);

                // If this is the first packet write the extended header
                if (i == 0) {

                    // length of topic
                    packet.putShort((short) topic.remaining());

                    // topic
                    packet.put(topic);

                    // length of source app
                    packet.putShort((short) sourceDestination.remaining());

                    // source app
                    packet.put(sourceDestination);

                    // reply possible
                    packet.put(msg.isReplyPossible() ? TRUE : FALSE);
                    if (msg.isReplyPossible()) {
                        // reply destination
                        packet.putShort((short) replyDestination.remaining());
                        packet.put(replyDestination);

                        // reply topic
                        packet.putShort((short) replyTopic.remaining());
                        packet.put(replyTopic);
                    }

                    // contentType
                    packet.put(msg.getContentType());
                }

                // write the content if there is some
                if (content != null) {

                    // check if whole packet or can fit
                    if (content.remaining() > packet.remaining()) {
                        // buffer back to the original limit 
                        int originalLimit = content.limit();

                        // limit when done
                        content.limit(content.position() + packet.remaining());

                        // write content to packet
                        packet.put(content);

                        // reset limit back onto content
                        content.limit(originalLimit);
                    } else {
                        // write the rest of the content in the packet
                        packet.put(content);
                    }
                }

                // flip the buffers
                packet.flip();
            }
        } catch (Exception e) {
            // Pooled packets are released here; the temporary string buffers are released in
            // finally.
            s_log.exception(ResourceDictionary.getMessage(MSG_SERIALIZATION_ERROR, s_class), e);

            // If any exception occurs, we should drop all encoded buffers
            if (packets != null) {
                Iterator i = packets.iterator();
                while (i.hasNext()) {
                    ByteBuffer buff = (ByteBuffer) i.next();
                    NioByteBufferPool.checkin(buff);
                }
            }

            // return an empty array.
            return new ArrayList(0);
        } finally {

            // check the temporary ByteBuffers back into their pools
            if (topic != null) {
                NioByteBufferPool.checkin(topic);
            }
            if (destination != null) {
                NioByteBufferPool.checkin(destination);
            }
            if (sourceDestination != null) {
                NioByteBufferPool.checkin(sourceDestination);
            }
            if (replyDestination != null) {
                NioByteBufferPool.checkin(replyDestination);
            }
            if (replyTopic != null) {
                NioByteBufferPool.checkin(replyTopic);
            }
            // only string content comes from the pool
            if (content != null && msg.getContentType() == UTF_8_STRING) {
                NioByteBufferPool.checkin(content);
            }

            // check the encoder back into the pool
            if (encoder != null) {
                Utf8EncoderPool.checkinEncoder(encoder);
            }

            _meter.stop(token);
        }
        return packets;
    }

    private ByteBuffer getSerializedString(CharsetEncoder encoder, String s) throws CharacterCodingException {
        CharBuffer chars = CharBufferPool.checkout(s.length());
        // Sized for the worst case of maxBytesPerChar per char. Example: a 10-char string gets 10
        // × 3 = 30 bytes with UTF-8. The caller must check the buffer back in.
        ByteBuffer buff = NioByteBufferPool.checkout((int) Math.ceil(s.length() * (double) encoder.maxBytesPerChar()));
        try {
            chars.put(s);
            chars.flip();
            CoderResult result = encoder.encode(chars, buff, true);
            if (result == CoderResult.OVERFLOW) {
                System.err.println("ContinuumSerializer String Encoding Overflow");
            }
            buff.flip();
        } finally {
            if (chars != null) {
                CharBufferPool.checkin(chars);
            }
        }
        return buff;
    }

    private ByteBuffer getSerializedObject(Object obj) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(obj);
        return ByteBuffer.wrap(baos.toByteArray());
    }

    static Class s_class   = null;
    static {
        if (s_class == null) {
            s_class = classForName("com.obnonor.server.messaging.continuum.nio.ContinuumSerializer");
        }
    }
    /**
     * Turns the checked exception into an Error so the call can sit in a static initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // rethrow Error
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    // end of ResourceDictionary hooks
}
