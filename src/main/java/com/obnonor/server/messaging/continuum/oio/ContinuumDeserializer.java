/*
 * Turns received packets back into messages. deserialize reads the fixed header of each packet and
 * drops it, returning its array to ByteBufferPool and answering null, when either version differs,
 * the destination does not contain the local application, or the packet number and count are
 * inconsistent. A one-packet message is built at once; packets of a longer message are held in a
 * Bucket keyed by class loader id, serializer id and sequence number until every index has
 * arrived, then joined in order. A BucketReaper, scheduled on the shared timer by the constructor,
 * discards buckets left idle beyond LATENCY_TOLERANCE and returns their arrays to the pool.
 */
package com.obnonor.server.messaging.continuum.oio;

import com.obnonor.common.util.SharedTimer;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Destination;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.messaging.continuum.ContinuumConstants;
import com.obnonor.server.resourcepool.bytebuffers.ByteBufferPool;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

class ContinuumDeserializer implements ContinuumConstants, MessagingConstants {

    private static final String MSG_CLASSLOADER_ID_CONFLICT = "classloaderIdConflict";
    private static final String MSG_DROPPED_ABANDONED_SEQUENCE = "droppedAbandonedSequence";
    /**
     * Shared with the BucketReaper's timer thread, so every access goes through this synchronized
     * wrapper; maps BucketId to Bucket.
     */
    private Map _buckets = Collections.synchronizedMap(new HashMap());
    private PerformanceMeter _meter = null;

    public ContinuumDeserializer(PerformanceMeter meter) {
        _meter = meter;
        // Runs the reaper every LATENCY_TOLERANCE milliseconds, starting after the same delay,
        // concurrently with calls to deserialize.
        SharedTimer.TIMER.schedule(new BucketReaper(_buckets), LATENCY_TOLERANCE, LATENCY_TOLERANCE);
    }

    /**
     * Expects the wrapper positioned at the start of the packet. Once passed in, the wrapper's
     * array is owned here: it is checked in on a drop, right after a single-packet message is
     * built, or later by the bucket or reaper.
     */
    public final Message deserialize(ByteArrayWrapper wrapper) throws UnsupportedEncodingException {

        Token token = _meter.start("ContinuumDeserializer.deserialize()");

        // read and verify the continuum version
        byte continuumVersion = wrapper.readByte();
        // The version is checked before any other field is read, since the layout after it may
        // differ.
        if (continuumVersion != CONTINUUM_VERSION) {
            ByteBufferPool.checkin(wrapper.getByteArray());
            token.setName("Message drop due to Continuum version mismatch.");
            _meter.stop(token);
            return null;
        }

        // read and verify the messaging version
        short messagingVersion = wrapper.readShort();
        if (messagingVersion != VERSION) {
            ByteBufferPool.checkin(wrapper.getByteArray());
            token.setName("Message drop due to Obnonor messaging version mismatch.");
            _meter.stop(token);
            return null;
        }

        // retrieve the packet info
        int packetNum = wrapper.readInt();
        int numPacketsInSequence = wrapper.readInt();
        // These three ids together form the BucketId that groups packets of one multi-packet
        // message.
        long sequenceNum = wrapper.readLong();
        long classLoaderId = wrapper.readLong();
        long serializerId = wrapper.readLong();

        // check the destination and make sure it's for this server
        short destinationLength = wrapper.readShort();
        // Decodes exactly destinationLength bytes as UTF-8, leaving the position at the extended
        // header on packet 0 or at the content on later packets.
        String dest = wrapper.readString(destinationLength);
        Destination destination = Destination.parseAddress(dest);
        if (!destination.contains(Application.LOCAL_APPLICATION)) {
            ByteBufferPool.checkin(wrapper.getByteArray());
            token.setName("Message drop not bound for this address.");
            _meter.stop(token);
            return null;
        }

        // make sure the packet belongs to a well formed sequence
        if (numPacketsInSequence < 1 || packetNum < 0 || packetNum >= numPacketsInSequence) {
            // For a count of 3, only numbers 0 to 2 pass; a count below 1 is rejected, which keeps
            // the Bucket loops over 0.._total-1 bounded.
            ByteBufferPool.checkin(wrapper.getByteArray());
            token.setName("Message drop due to invalid packet sequence header.");
            _meter.stop(token);
            return null;
        }

        // handle the message (single packet version)
        if (numPacketsInSequence == 1) {
            // A single packet is always packet 0, so the extended header follows the destination
            // directly.
            Message msg = new Message();
            msg.setDestination(destination);
            populateFromExtendedHeader(_meter, msg, wrapper);

            // handle the content (content type 0 carries none)
            int contentLength = 0;
            switch (msg.getContentType()) {
                case NONE:
                    break;
                default:
                    // Remaining is limit minus position, so the wrapper's limit must mark the end
                    // of valid data; zero remaining bytes leave the serialized content unset.
                    contentLength = wrapper.getRemaining();
                    if (contentLength > 0) {
                        byte[] serializedContent = new byte[contentLength];
                        wrapper.readByteArray(serializedContent, 0, contentLength);
                        msg.setSerializedContent(serializedContent);
                    }
                    break;
            }

            // Return the message read from the single packet.
            ByteBufferPool.checkin(wrapper.getByteArray());
            token.setName("ContinuumDeserializer.deserialize(Single Packet)");
            _meter.stop(token);
            return msg;
        } else {
            // multi-packet message 		
            // build the bucket id
            BucketId id = new BucketId(classLoaderId, serializerId, sequenceNum);

            // retrieve the bucket
            Bucket bucket = (Bucket) _buckets.get(id);

            // allocate a new bucket if needed
            if (bucket == null) {
                // The bucket keeps the destination of whichever packet of the sequence arrives
                // first, not necessarily packet 0.
                bucket = new Bucket(destination, _meter);
                _buckets.put(id, bucket);
            }

            // add the packet
            bucket.add(wrapper, packetNum, numPacketsInSequence);

            // if this is the last packet in the sequence, check for completion of bucket.
            if (bucket.isFull()) {
                // Bucket.deserialize checks every held array back into the pool, so the bucket is
                // removed from the map right after.
                Message msg = bucket.deserialize();
                _buckets.remove(id);
                token.setName("ContinuumDeserializer.deserialize(Multi-Packet)");
                _meter.stop(token);
                // FINALLY! Return the message assembled from the bucket.
                return msg;
            }
        }

        // multi-packet is not done... return null for now.
        return null;
    }

    /**
     * Reads topic, source application, reply flag, optional reply destination and topic, then
     * content type, leaving the position at the first content byte. The cast means the parsed
     * source address must be an Application or a ClassCastException follows.
     */
    private static void populateFromExtendedHeader(PerformanceMeter meter, Message msg, ByteArrayWrapper wrapper) throws UnsupportedEncodingException {
        // retrieve the topic
        short stringLength = wrapper.readShort();
        String topic = wrapper.readString(stringLength);
        msg.setTopic(new Topic(topic));

        // retrieve the source application.
        stringLength = wrapper.readShort();
        String srcApp = wrapper.readString(stringLength);
        msg.setSourceApplication((Application) Destination.parseAddress(srcApp));

        // retrieve the response destination and response topic
        boolean isReplyPossible = wrapper.readByte() == TRUE;
        // The reply fields are on the wire only when the flag byte equals TRUE.
        if (isReplyPossible) {
            // reply destination
            stringLength = wrapper.readShort();
            String dest = wrapper.readString(stringLength);
            msg.setResponseDestination(Destination.parseAddress(dest));

            // reply topic
            stringLength = wrapper.readShort();
            String responseTopic = wrapper.readString(stringLength);
            msg.setResponseTopic(new Topic(responseTopic));
        }

        // retrieve content type
        msg.setContentType(wrapper.readByte());
    }

    /**
     * Collects the packets of one sequence keyed by packet number. It has no locking of its own.
     */
    private static final class Bucket {

        private Map _packets = new HashMap();
        private int _total = 0;
        private Destination _destination = null;
        private int _numAdded = 0;
        private long _lastAccessed = -1;
        private PerformanceMeter _meter = null;

        public Bucket(Destination destination, PerformanceMeter meter) {
            _destination = destination;
            _meter = meter;
        }

        public void add(ByteArrayWrapper packet, int num, int total) {
            // The first accepted packet fixes the expected total; a later packet with a different
            // total is logged as an id conflict and dropped.
            if (_numAdded == 0) {
                _total = total;
            } else {
                // check if this packet is from the same sequence
                if (total != _total) {
                    s_log.error(ResourceDictionary.getMessage(MSG_CLASSLOADER_ID_CONFLICT, s_class));
                    ByteBufferPool.checkin(packet.getByteArray());
                    return;
                }
            }
            // Checks the index against the total fixed by the first packet, not the one this
            // packet declared.
            if (num < 0 || num >= _total) {
                ByteBufferPool.checkin(packet.getByteArray());
                return;
            }
            // update accessed
            _lastAccessed = System.currentTimeMillis();

            // add to the bucket
            ByteArrayWrapper previous = (ByteArrayWrapper) _packets.put(new Integer(num), packet);
            // A repeated packet number replaces the earlier packet, whose array goes back to the
            // pool. Counting the map size rather than calls means packets 0, 1, 1 give a count of
            // 2, not 3, for a total of 3.
            if (previous != null) {
                ByteBufferPool.checkin(previous.getByteArray());
            }

            // update the number added
            _numAdded = _packets.size();
        }

        /**
         * Keys are limited to 0.._total-1, so equal counts mean every index is present.
         */
        public boolean isFull() {
            return _numAdded == _total;
        }

        public long getLastAccessedTime() {
            return _lastAccessed;
        }

        // builds up a message if there is no problem
        public Message deserialize() throws UnsupportedEncodingException {

            // create and populate the message with the required info
            Message msg = new Message();
            msg.setDestination(_destination);
            // Parsing packet 0's extended header advances its position past that header, so its
            // remaining bytes are content only; this must run before computeContentLength. The
            // other packets were already left just after their destination.
            populateFromExtendedHeader(_meter, msg, (ByteArrayWrapper) _packets.get(new Integer(0)));

            // reconstitute the content bytes
            int contentLength = computeContentLength();
            byte[] contentBuffer = null;
            if (contentLength > 0) {
                contentBuffer = new byte[contentLength];
            }
            int writePos = 0;
            // Content is joined in index order: if packet 0 holds 10 content bytes and packet 1
            // holds 20, the buffer is 30 bytes and packet 1 is copied at offset 10.
            for (int i = 0; i < _total; i++) {
                ByteArrayWrapper wrapper = (ByteArrayWrapper) _packets.get(new Integer(i));
                int writeCount = wrapper.getRemaining();
                wrapper.readByteArray(contentBuffer, writePos, writeCount);
                writePos += writeCount;
                // check this wrapper back to the pool as it is no longer needed.
                ByteBufferPool.checkin(wrapper.getByteArray());
            }

            // create the message content 
            switch (msg.getContentType()) {
                case NONE:
                    break;
                default:
                    msg.setSerializedContent(contentBuffer);
                    break;
            }

            // we're done!
            return msg;
        }

        public int getPacketsExpected() {
            return _total;
        }

        public int getPacketsReceived() {
            return _numAdded;
        }

        public String toString() {
            StringBuffer buff = new StringBuffer();
            buff.append("Bucket[ packetsInBucket=").append(_numAdded).append(" totalExpected=").append(_total).append(" lastAccessed=").append(System.currentTimeMillis() - _lastAccessed).append(" ms ago]");
            return buff.toString();
        }

        /**
         * Sums the unread bytes of each packet, which after the header parse is its content share.
         */
        private int computeContentLength() {
            int contentLength = 0;
            for (int i = 0; i < _total; i++) {
                ByteArrayWrapper wrapper = (ByteArrayWrapper) _packets.get(new Integer(i));
                contentLength += wrapper.getRemaining();
            }
            return contentLength;
        }
    }

    /**
     * Identifies a sequence by class loader id, serializer id and sequence number; equal only when
     * all three match.
     */
    private static final class BucketId {

        private long _classLoaderID = -1;
        private long _serializerId = -1;
        private long _sequenceID = -1;

        public BucketId(long classLoaderId, long serializerId, long sequenceId) {
            _classLoaderID = classLoaderId;
            _serializerId = serializerId;
            _sequenceID = sequenceId;
        }

        public String toString() {
            StringBuffer buff = new StringBuffer();
            buff.append("BucketId[ classLoaderId=").append(_classLoaderID).append(" serializerId=").append(_serializerId).append(" sequenceId=").append(_sequenceID).append("]");
            return buff.toString();
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof BucketId)) {
                return false;
            }
            BucketId other = (BucketId) obj;
            return (_classLoaderID == other._classLoaderID) && (_serializerId == other._serializerId) && (_sequenceID == other._sequenceID);
        }

        public int hashCode() {
            // Sum of the three ids truncated to int; equal ids always give equal hashes, as equals
            // requires.
            return (int) (_classLoaderID + _serializerId + _sequenceID);
        }
    }

    // BucketReaper Logic
    private static final class BucketReaper extends java.util.TimerTask {

        /**
         * The same synchronized map the deserializer fills, not a copy.
         */
        private Map _buckets = null;

        public BucketReaper(Map buckets) {
            _buckets = buckets;
        }

        public void run() {
            // lock the synchronized map while iterating over it
            synchronized (_buckets) {
                // Iterating a synchronized map's views requires holding its lock, and removing
                // through the iterator avoids a ConcurrentModificationException.
                Iterator i = _buckets.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry entry = (Map.Entry) i.next();
                    Bucket bucket = (Bucket) entry.getValue();
                    // The access time is updated only on accepted adds, so a bucket whose adds
                    // were all rejected keeps -1 and is removed on the next run.
                    if (System.currentTimeMillis() - bucket.getLastAccessedTime() > LATENCY_TOLERANCE) {
                        // remove the bucket as we'll never complete the transaction
                        i.remove();
                        // return the held packets to the pool
                        Iterator p = bucket._packets.values().iterator();
                        while (p.hasNext()) {
                            ByteBufferPool.checkin(((ByteArrayWrapper) p.next()).getByteArray());
                        }
                        // Emptied so the discarded bucket no longer references arrays that are
                        // back in the pool.
                        bucket._packets.clear();
                        // log some info about abandoned transaction
                        String msg = ResourceDictionary.getMessage(MSG_DROPPED_ABANDONED_SEQUENCE, s_class, new String[]{String.valueOf(bucket.getPacketsExpected()), String.valueOf(bucket.getPacketsReceived()), String.valueOf(LATENCY_TOLERANCE)});
                        // The message reports expected and received packet counts and the
                        // tolerance used.
                        s_log.info(msg);
                    }
                }
            }
        }
    }
    // End BucketReaper Logic
    static Class s_class = null;
    /*
     * Static intialization block for class initialization
     * sets up this class for ResourceDictionary usage
     */
    static {
        if (s_class == null) {
            // s_class is the lookup key passed to ResourceDictionary.getMessage for this class's
            // messages.
            s_class = classForName("com.obnonor.server.messaging.continuum.oio.ContinuumDeserializer");
        }
    }

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError, so a failure surfaces as an
     * Error during class initialization.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // rethrow Error
            throw new NoClassDefFoundError(e.getMessage());
        }
    } // end of ResourceDictionary hooks
}
