/*
 * Turns received UDP datagrams into Message objects for the local application. deserialize reads a
 * fixed standard header from each pooled buffer. It drops packets with a wrong protocol version or
 * a destination that does not include the local application, and builds a message at once when the
 * sequence has one packet. Packets of longer sequences wait in Bucket objects, held in a
 * synchronized map keyed by class loader id, serializer id and sequence number, until all parts
 * arrive and are joined into one message. A BucketReaper on the shared timer discards buckets left
 * idle longer than LATENCY_TOLERANCE, and each pooled buffer is either checked back in here or
 * held by a bucket until it is assembled or reaped.
 */
package com.obnonor.server.messaging.continuum.nio;

import com.obnonor.common.util.SharedTimer;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Destination;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.messaging.continuum.ContinuumConstants;
import com.obnonor.server.resourcepool.nio.CharBufferPool;
import com.obnonor.server.resourcepool.nio.NioByteBufferPool;
import com.obnonor.server.resourcepool.nio.Utf8DecoderPool;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

/**
 *  Reassembles packets received from the network into messages.
 */
class ContinuumDeserializer implements ContinuumConstants, MessagingConstants
{
   /**
    * Resource keys passed to ResourceDictionary to build the log text for the error and info
    * messages below.
    */
   private static final String MSG_CLASSLOADER_ID_CONFLICT = "classloaderIdConflict";
   private static final String MSG_DROPPED_ABANDONED_SEQUENCE = "droppedAbandonedSequence";
   
   /**
    * Decodes exactly length bytes of UTF-8 from the packet's current position and leaves the
    * position just after them. A pooled CharBuffer of length chars is enough because UTF-8 never
    * yields more chars than it has bytes. The CharBuffer goes back to the pool in finally, after
    * toString has copied its contents.
    */
   private static String readString(CharsetDecoder decoder, PerformanceMeter meter, ByteBuffer packet, short length)
   {
      CharBuffer buff = CharBufferPool.checkout(length);
      try
      {
         int originalLimit = packet.limit();
         // Narrowing the limit keeps the decoder from reading into the fields after the string;
         // the old limit is restored right after so later reads see the rest of the packet.
         packet.limit(packet.position() + length);
         decoder.decode(packet, buff, true);
         packet.limit(originalLimit);
         // Flip so toString covers only the decoded chars, from zero up to the write position.
         buff.flip();
         return buff.toString();
      }
      finally
      { CharBufferPool.checkin(buff); }
      
   }
   
   /**
    *  Method used to get message information out of packet(s)
    *  and into the destination message object.
    */
   static void populateFromExtendedHeader(CharsetDecoder decoder, PerformanceMeter meter, Message msg, ByteBuffer packet)
   {
      // The extended header is read in fixed order: topic, source application address, a reply
      // flag byte, then response destination and response topic only when the flag is TRUE, and
      // last the content type byte. Each string has a short byte-length prefix. The buffer is left
      // positioned at the first content byte, which both callers rely on.
      short stringLength = packet.getShort();
      msg.setTopic(new Topic(readString(decoder, meter, packet, stringLength)));
      
      stringLength = packet.getShort();
      msg.setSourceApplication((Application)Destination.parseAddress(readString(decoder, meter, packet, stringLength)));
      
      // Any byte other than TRUE means no reply fields follow, so the next byte read is the
      // content type.
      boolean isReplyPossible = (packet.get() == TRUE);
      if (isReplyPossible)
      {
         stringLength = packet.getShort();
         msg.setResponseDestination(Destination.parseAddress(readString(decoder, meter, packet, stringLength)));
         
         stringLength = packet.getShort();
         msg.setResponseTopic(new Topic(readString(decoder, meter, packet, stringLength)));
      }
      
      msg.setContentType(packet.get());
   }
   
   
   /**
    * Buckets of partly received multi-packet sequences, keyed by BucketId. The map is synchronized
    * because BucketReaper removes entries on the shared timer thread while deserialize adds and
    * removes them.
    */
   private Map _buckets = Collections.synchronizedMap(new HashMap());
   private PerformanceMeter _meter = null;
   
   /**
    *  Constructor.
    */
   public ContinuumDeserializer(PerformanceMeter meter)
   {
      _meter = meter;
      // The reaper checks every LATENCY_TOLERANCE ms, so a stale bucket may live for up to about
      // twice that long before it is dropped.
      SharedTimer.TIMER.schedule(new BucketReaper(_buckets), LATENCY_TOLERANCE, LATENCY_TOLERANCE);
   }
   
   
   /**
    *  Transforms a ByteBuffer that was received as is from the network into
    *  a message.  Internally this may involve collating multiple packets
    *  into a message, so maybe there wont be a message to return.
    */
   public final Message deserialize(ByteBuffer packet)
   {
      Token token = _meter.start("ContinuumDeserializer.deserialize()");
      // Standard header order: continuum version byte, messaging version short, packet number int,
      // packet count int, sequence long, class loader id long, serializer id long, then the
      // destination as a short length plus UTF-8 bytes.
      byte continuumVersion = packet.get();
      if (continuumVersion != CONTINUUM_VERSION)
      {
         // Continuum version mismatch - Ignore
         NioByteBufferPool.checkin(packet);
         token.setName("Message drop due to Continuum version mismatch.");
         _meter.stop(token);
         return null;
      }
      
      short messagingVersion = packet.getShort();
      if (messagingVersion != VERSION)
      {
         // Messaging version mismatch - Ignore
         NioByteBufferPool.checkin(packet);
         token.setName("Message drop due to Obnonor messaging version mismatch.");
         _meter.stop(token);
         return null;
      }
      
      int packetNum = packet.getInt();
      int numPacketsInSequence = packet.getInt();
      long sequenceNum = packet.getLong();
      long classLoaderId = packet.getLong();
      long serializerId = packet.getLong();
      
      short destinationLength = packet.getShort();
      // One pooled decoder serves both the destination read and the extended header read, and the
      // finally block returns it on every path.
      CharsetDecoder decoder = Utf8DecoderPool.checkoutDecoder();
      try
      {
         Destination destination = Destination.parseAddress(readString(decoder, _meter, packet, destinationLength));
         
         if (!destination.contains(Application.LOCAL_APPLICATION))
         {
            // Message for somebody else on the content bus - Ignore
            NioByteBufferPool.checkin(packet);
            token.setName("Message drop not bound for this address.");
            _meter.stop(token);
            return null;
         }
         
         // A count of exactly one takes this path without any check of packetNum; everything left
         // in the buffer after the extended header is content.
         if (numPacketsInSequence == 1)
         {
            // Its a single packet message.
            Message msg = new Message();
            msg.setDestination(destination);
            
            populateFromExtendedHeader(decoder, _meter, msg, packet);
            
            switch (msg.getContentType())
            {
               case NONE:
                  // No serialized content.
                  break;
               default:
                  // Example: a 500-byte datagram with 120 bytes of headers has 380 remaining, so
                  // 380 content bytes are copied out before the buffer goes back to the pool.
                  byte[] serializedContent = new byte[packet.remaining()];
                  packet.get(serializedContent);
                  msg.setSerializedContent(serializedContent);
                  break;
            }
            
            NioByteBufferPool.checkin(packet);
            token.setName("ContinuumDeserializer.deserialize(Single Packet)");
            _meter.stop(token);
            return msg;
         }
         else
         {
            // Multi-packet message.
            if (numPacketsInSequence < 1 || packetNum < 0 || packetNum >= numPacketsInSequence)
            {
               // Packet numbering out of range - Ignore
               NioByteBufferPool.checkin(packet);
               token.setName("Message drop due to invalid packet numbering.");
               _meter.stop(token);
               return null;
            }
            
            // Packets of one sender sequence share all three ids and so land in one bucket; the
            // same sequence number from another serializer gets its own bucket.
            BucketId id = new BucketId(classLoaderId, serializerId, sequenceNum);
            Bucket bucket = (Bucket)_buckets.get(id);
            
            // Whichever packet of a sequence arrives first creates the bucket and sets its
            // destination.
            if (bucket == null)
            {
               bucket = new Bucket(destination, _meter);
               _buckets.put(id, bucket);
            }
            
            // After this call the bucket owns the buffer, or has already returned it to the pool
            // if it was a duplicate or out of range.
            bucket.add(packet, packetNum, numPacketsInSequence);
            // isFull compares the count of distinct accepted packet numbers with the expected
            // count, so once it is true every number from zero to count minus one is present.
            if (bucket.isFull())
            {
               Message msg = bucket.deserialize();
               // Removing the entry after assembly keeps the reaper from checking in buffers that
               // Bucket.deserialize has already returned to the pool.
               _buckets.remove(id);
               token.setName("ContinuumDeserializer.deserialize(Multi-Packet)");
               _meter.stop(token);
               return msg;
            }
            
            // Didnt return a message, but thats ok.
            return null;
         }
      }
      finally
      {
         if (decoder != null)
         { Utf8DecoderPool.checkinDecoder(decoder); }
      }
   }
   
   
   /**
    *  Bucket class, used to collect and track broken up messages.
    */
   private static final class Bucket
   {
      /**
       * Packet number to buffer; each buffer is positioned just after its standard header.
       */
      private Map _packets = new HashMap();
      /**
       * Packet count taken from the first add; it stays -1 until then.
       */
      private int _expected = -1;
      private Destination _destination = null;
      private int _numAdded = 0;
      /**
       * Sum of the remaining bytes of all accepted buffers, used to size the content array.
       */
      private int _totalBytes = 0;
      /**
       * Time of the last accepted packet, which the reaper reads to judge idleness.
       */
      private long _lastAccessed = -1;
      private PerformanceMeter _meter = null;
      
      public Bucket(Destination destination, PerformanceMeter meter)
      {
         _destination = destination;
         _meter = meter;
      }
      
      /**
       * Only the first call sets the expected count. A later mismatch is logged, but the packet is
       * still checked against that first count. Numbers out of range or already held go back to
       * the pool and are not counted, so a repeated datagram cannot fill the bucket early.
       */
      public void add(ByteBuffer packet, int num, int total)
      {
         if (_expected == -1)
         {
            _expected = total;
         }
         else if (total != _expected)
         {
            // The total number of packets reported doesnt match with
            // the number we initialized for.
            MessagingConstants.s_log.error(ResourceDictionary.getMessage(MSG_CLASSLOADER_ID_CONFLICT, ContinuumDeserializer.class));   
         }
         
         Integer key = new Integer(num);
         if (num < 0 || num >= _expected || _packets.containsKey(key))
         {
            NioByteBufferPool.checkin(packet);
            return;
         }
         
         _totalBytes += packet.remaining();
         _lastAccessed = System.currentTimeMillis();
         _packets.put(key, packet);
         _numAdded++;
      }
      
      public boolean isFull()
      { return (_numAdded == _expected); }
      
      public long getLastAccessedTime()
      { return _lastAccessed; }
      
      /**
       * Call only when isFull, since it reads every packet number from zero to _expected minus
       * one. Packet zero carries the extended header. What follows it in packet zero and all later
       * packets are joined in packet-number order, and each buffer is returned to the pool after
       * it is copied.
       */
      public Message deserialize()
      {
         CharsetDecoder decoder = Utf8DecoderPool.checkoutDecoder();
         try
         {
            Message msg = new Message();
            msg.setDestination(_destination);
            
            ByteBuffer first = (ByteBuffer)_packets.get(new Integer(0));
            int bytesInFirstPacketAfterStandardHeader = first.remaining();
            populateFromExtendedHeader(decoder, _meter, msg, first);
            
            // Header size is how far packet zero's remaining count drops while the extended header
            // is read. Example: packets of 100 and 200 bytes give _totalBytes 300; if packet zero
            // falls from 100 to 60 remaining, the header is 40 bytes and contentLength is 260.
            int contentLength = _totalBytes - (bytesInFirstPacketAfterStandardHeader - first.remaining());
            byte[] serializedContent = new byte[contentLength];
            int offset = 0;
            int length = 0;
            
            // Packet zero now sits past its extended header, so the loop copies only content from
            // it, and offset ends equal to contentLength.
            for (int i = 0; i < _expected; i++)
            {
               ByteBuffer part = (ByteBuffer)_packets.get(new Integer(i));
               length = part.remaining();
               part.get(serializedContent, offset, length);
               offset += length;
               NioByteBufferPool.checkin(part);
            }
            
            
            // For NONE the bytes are still copied and the buffers released, but nothing is
            // attached to the message.
            switch (msg.getContentType())
            {
               case NONE:
                  // No serialized content.
                  break;
               default:
                  msg.setSerializedContent(serializedContent);
                  break;
            }
            
            return msg;
         }
         finally
         { Utf8DecoderPool.checkinDecoder(decoder); }
      }
      
      public int getPacketsExpected()
      { return _expected; }
      
      public int getPacketsReceived()
      { return _numAdded; }
      
      public String toString()
      {
         StringBuffer buff = new StringBuffer();
         buff.append("Bucket[ packetsInBucket=").append(_numAdded)
             .append(" totalExpected=").append(_expected)
             .append(" lastAccessed=").append(System.currentTimeMillis() - _lastAccessed).append(" ms ago]");
   
         return buff.toString();
      }
   }
   
   
   /**
    * Map key for a bucket; two keys are equal only when all three ids match.
    */
   private static final class BucketId
   {
      private long _classLoaderID = -1;
      private long _serializerId = -1;
      private long _sequenceID = -1;
      
      public BucketId(long classLoaderId, long serializerId, long sequenceId)
      {
         _classLoaderID = classLoaderId;
         _serializerId = serializerId;
         _sequenceID = sequenceId;
      }
      
      public String toString()
      {
         StringBuffer buff = new StringBuffer();
         buff.append("BucketId[ classLoaderId=").append(_classLoaderID)
             .append(" serializerId=").append(_serializerId)
             .append(" sequenceId=").append(_sequenceID).append("]");
   
         return buff.toString();
      }
      
      public boolean equals(Object obj)
      {
         if (!(obj instanceof BucketId))
         { return false; }
         
         BucketId other = (BucketId)obj;
         return (_classLoaderID == other._classLoaderID) &&
                (_serializerId == other._serializerId) &&
                (_sequenceID == other._sequenceID);
      }
      
      /**
       * Summing and truncating to int can give different ids the same hash, which equals still
       * tells apart.
       */
      public int hashCode()
      { return (int)(_classLoaderID + _serializerId + _sequenceID); }
   }
   
   
   /**
    * Timer task that drops buckets idle for longer than LATENCY_TOLERANCE and returns their held
    * buffers to the pool.
    */
   private static final class BucketReaper extends TimerTask
   {
      private Map _buckets = null;
      
      public BucketReaper(Map buckets)
      { _buckets = buckets; }
   
      public void run()
      {
         // Iterating a synchronized map's view needs the map's own lock; holding it also keeps
         // deserialize from adding or removing buckets during the sweep.
         synchronized (_buckets)
         {
            Iterator i = _buckets.entrySet().iterator();
            while (i.hasNext())
            {
               Map.Entry entry = (Map.Entry)i.next();  
               Bucket bucket = (Bucket)entry.getValue();
               if ((System.currentTimeMillis() - bucket.getLastAccessedTime()) > LATENCY_TOLERANCE)
               {
                  // Removing through the iterator lets the loop go on without a concurrent
                  // modification error.
                  i.remove();
                  // return the held packets to the pool
                  Iterator p = bucket._packets.values().iterator();
                  while (p.hasNext())
                  { NioByteBufferPool.checkin((ByteBuffer)p.next()); }
                  
                  // The log arguments are the expected packet count, the received count and the
                  // tolerance in ms.
                  String msg = ResourceDictionary.getMessage(MSG_DROPPED_ABANDONED_SEQUENCE, ContinuumDeserializer.class,
                                                             new String[]{ String.valueOf(bucket.getPacketsExpected()),
                                                                           String.valueOf(bucket.getPacketsReceived()),
                                                                           String.valueOf(LATENCY_TOLERANCE) });
                  MessagingConstants.s_log.info(msg);
               }
            }
         }
      }
   }
}
