/*
 * Turns one Message into a list of pooled datagram buffers ready to send. serialize encodes the
 * topic, addresses and content as bytes and computes how many MAX_PAYLOAD_SIZE packets the headers
 * and payload need. It then fills each checked-out buffer with a common header, the
 * first-packet-only fields and the next slice of the payload. A per-instance sequence counter,
 * advanced under a lock, gives every packet of one message the same message id, while the
 * serializer id fixed at construction tells instances apart. On any exception it logs and returns
 * an empty list instead of throwing.
 */
package com.obnonor.server.messaging.continuum.oio;

import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.continuum.ContinuumConstants;
import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

class ContinuumSerializer implements ContinuumConstants, MessagingConstants
{
	ContinuumSerializer(PerformanceMeter meter)
	{
		_meter = meter;
	}

	
    /**
     * Serialize a Message into packets.  Every packet carries the common header and the
     * destination; the first packet additionally carries the topic, the source, the reply
     * fields and the content type.  The message payload fills the remaining space of the
     * packets in order.
	 * @param msg the message to serialize into packets
     *      
     * @return a list of ByteArrayWrapper objects of serialized
     *         data to be placed into UDP datagrams for 
     *         dispatch; an empty list if serialization fails
     */
    public final List serialize(Message msg) throws MessageDispatchException
    {
    	// The finally block stops this token on every exit, including the early return from the
    	// catch block.
    	Token token = _meter.start("ContinuumSerializer.serialize()");

        List packets         = null;
        byte[] destination   = null;
        byte[] topic         = null;
        byte[] sourceDestination = null;
        byte[] replyDestination   = null;
        byte[] replyTopic         = null;
        byte[] content       = null;
        
        try
        {
            // A null topic, destination or source, or a null string anywhere below, throws here
            // and ends in the catch block with an empty result.
            topic            = getSerializedString( msg.getTopic().getTopicName() );
            destination      = getSerializedString( msg.getDestination().getAddressString() );
            sourceDestination= getSerializedString( msg.getSourceApplication().getAddressString() );
            
            int sizeOfReplyDestination = 0;
            int sizeOfReplyTopic       = 0;

            if (msg.isReplyPossible()) {
                replyDestination    = getSerializedString( msg.getResponseDestination().getAddressString() );
                replyTopic          = getSerializedString( msg.getResponseTopic().getTopicName() );

                sizeOfReplyDestination  = replyDestination.length + 2; // additional 2 bytes for specifying length
                sizeOfReplyTopic        = replyTopic.length       + 2; // ditto
            }
            
            //
            // Header of every packet: byte 0, short 0, int packet index, int packet count,
            // long message sequence id, long classloader id, long serializer id,
            // short destination length, destination bytes.
            // First packet only: short topic length, topic bytes, short source length,
            // source bytes, byte reply flag, optional reply destination and reply topic
            // (each length-prefixed), byte content type.
            //
            
            final int additionalContentLengthInFirstPacketHeader = 6 + topic.length + sourceDestination.length + sizeOfReplyTopic + sizeOfReplyDestination;
            // The first-packet extra of 6 is the topic and source length shorts plus the reply
            // flag and content type bytes; reply fields add their own 2-byte prefixes. The common
            // header is 37 bytes plus the destination, e.g. 50 bytes for a 13-byte destination.
            final int additionalContentLengthInAllPacketHeaders  = 1 + 2 + 4 + 4 + 8 + 8 + 8 + 2 + destination.length;
            
            // Content types other than these two leave content null, so the message is sent with
            // headers only and no payload bytes.
            switch (msg.getContentType())
            {
            	case SERIALIZABLE:
            		content = getSerializedObject( msg.getContent() );
            		break;

            	case UTF_8_STRING:
            		content = getSerializedString( (String) msg.getContent() );
            		break;
            }
            
            int bytesRemaining = 0;
            
            if (content != null) bytesRemaining = content.length;
            
            // Each packet has MAX_PAYLOAD_SIZE minus the common header for data, and the first
            // must also hold its extra fields. E.g. with MAX_PAYLOAD_SIZE 1000, a 13-byte
            // destination and a 30-byte first extra, 2000 content bytes need ceil(2030 / 950) = 3
            // packets; empty content still yields one packet, since the extra is at least 6.
            double packetCount     = Math.ceil( (double) (bytesRemaining + additionalContentLengthInFirstPacketHeader) / (MAX_PAYLOAD_SIZE - additionalContentLengthInAllPacketHeaders) );
            int    totalPacketCount = (int) packetCount;
            
            packets = new ArrayList( totalPacketCount );

            long messageId      = 0;

            // The lock gives concurrent serialize calls on one instance distinct ids; the counter
            // belongs to this instance, not to the class.
            synchronized(this) {
                messageId = _sequenceNumber++;
            }
            
            for (int curPacket = 0; curPacket < packetCount; curPacket++)
            {
                // Each buffer leaves the pool here and belongs to the caller once the list is
                // returned; the dispatcher checks them back in.
                byte[] packet = ByteBufferPool.checkout( MAX_PAYLOAD_SIZE );

                ByteArrayWrapper wrapper = new ByteArrayWrapper( packet, MAX_PAYLOAD_SIZE );

                packets.add( wrapper );

                // add header information to each byte array
                wrapper.putByte( CONTINUUM_VERSION );
                // CONTINUUM_VERSION and VERSION come from the implemented interfaces and are
                // written as a byte and a short, matching the 1 and 2 counted in the common header
                // size.
                wrapper.putShort( VERSION );
                wrapper.putInt(   curPacket );
                wrapper.putInt(   totalPacketCount );
                wrapper.putLong(  messageId );
                wrapper.putLong(  CLASSLOADER_ID );    
                wrapper.putLong(  _serializerId );
                // Every length prefix is a 16-bit short written immediately before its bytes.
                wrapper.putShort( (short) destination.length );
                wrapper.putByteArray( destination );

                if (curPacket == 0)
                {
                	wrapper.putShort( (short) topic.length );
                	wrapper.putByteArray( topic );

                	wrapper.putShort( (short) sourceDestination.length );
                	wrapper.putByteArray( sourceDestination );
                    
                    // The flag tells a reader whether the two length-prefixed reply fields follow.
                    wrapper.putByte( msg.isReplyPossible() ? TRUE : FALSE );
                    if (msg.isReplyPossible()) {
                        wrapper.putShort( (short) replyDestination.length );
                        wrapper.putByteArray( replyDestination );

                        wrapper.putShort( (short) replyTopic.length );
                        wrapper.putByteArray( replyTopic );                    	
                    }    
                    
                    
                	// The content type closes the first packet's extra fields, just before its
                	// share of the payload.
                	wrapper.putByte( msg.getContentType() );	
                }

                if (content != null)
                {
	                // Space left after this packet's headers, so the first packet carries less
	                // payload than the later ones.
	                int remaining = wrapper.getRemaining();
	                
	                // How far earlier packets have reached into the content. Continuing the
	                // example, packet 0 takes 920 bytes from offset 0, packet 1 takes 950 from
	                // offset 920 and packet 2 the last 130 from offset 1870.
	                int offset    = content.length - bytesRemaining;
	                
	                if (bytesRemaining > remaining)
	                {
	                    wrapper.putByteArray( content, offset, remaining );
	                    bytesRemaining -= remaining;
	                }
	                else
	                {
	                    wrapper.putByteArray( content, offset, bytesRemaining );
	                    bytesRemaining = 0;
	                }
                }

                // Called once the packet is full or the payload has ended; the dispatcher sends
                // getLimit() bytes of each wrapper.
                wrapper.flip();
            }

        }
        catch (Exception e)
        {
            s_log.exception( ResourceDictionary.getMessage( MSG_SERIALIZATION_ERROR, 
            												continuumSerializerClass!= null ? continuumSerializerClass
            			                                                                   : (continuumSerializerClass = loadClass("com.obnonor.server.messaging.continuum.oio.ContinuumSerializer") ) ), e );
            // Callers such as the dispatcher treat this empty list as nothing to send; the finally
            // block still runs first.
            return new ArrayList(0);
        }
        finally
        {
        	_meter.stop(token);
        }

        return packets;
    }

    
    private byte[] getSerializedString( String s ) throws UnsupportedEncodingException
    {
    	// Encodes as UTF-8; a null s throws NullPointerException, which serialize turns into an
    	// empty result.
    	return s.getBytes( "UTF-8" );
    }

    
    /**
     * Standard Java serialization; an object graph that is not Serializable makes writeObject
     * throw, which again ends in an empty result.
     */
    private byte[] getSerializedObject( Object obj ) throws IOException
    {
    	ByteArrayOutputStream  baos = new ByteArrayOutputStream();
    	ObjectOutputStream     oos  = new ObjectOutputStream( baos );
    	
		oos.writeObject( obj );
		
		return baos.toByteArray();
	}

    
	private static final String MSG_SERIALIZATION_ERROR = "serializationError";
	
	/**
	 * Guarded by this instance's lock in serialize; starts at 0 for every new serializer.
	 */
	private long  _sequenceNumber    = 0;
	private PerformanceMeter _meter  = null;
	/**
	 * Construction time in milliseconds, sent in every packet beside the message id; two
	 * serializers created in the same millisecond share it.
	 */
	private long  _serializerId      = System.currentTimeMillis();

	private static Class continuumSerializerClass = null;
	
    /**
     * Resolves a class by name for the serialization error message, the result being kept in
     * continuumSerializerClass; a missing class surfaces as NoClassDefFoundError.
     */
    private static Class loadClass(String className)
    {
        try
        {
            return Class.forName( className );
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

}
