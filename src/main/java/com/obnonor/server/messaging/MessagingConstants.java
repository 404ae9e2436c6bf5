package com.obnonor.server.messaging;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.resourcepool.threads.ThreadPool;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

/**
 * Constants used by the messaging package.
 */
public interface MessagingConstants
{
   /**
    * A mismatch between this and the format of a received Message is what MessageVersionException
    * reports.
    */
   byte VERSION = 0; // wire format version
   
   /**
    * Booleans are sent as a single byte using these two values.
    */
   byte TRUE  = 1;
   byte FALSE = 0;

   // content types

   byte NONE                 = 0;
   /**
    * These codes travel on the wire with the body, so existing values must keep their meaning;
    * NONE shares 0 with FALSE.
    */
   byte SERIALIZABLE         = 1;
   byte UTF_8_STRING         = 2;


   /**
    * XPath to the obnonor.xml parameter which specifies the timeout for
    * synchronous requests.
    */
   String REQUEST_TIMEOUT_XPATH =
        "/server/clustering/request-timeout";

   /**
    * Default amount of time to wait before a synchronous request times out.
    */
   long DEFAULT_REQUEST_TIMEOUT = 5000L;


   /**
    * The timeout for synchronous requests.
    */
   long REQUEST_TIMEOUT =
      Configuration.getInterval(REQUEST_TIMEOUT_XPATH,
                                "obnonor.xml", 
                                DEFAULT_REQUEST_TIMEOUT);

   /**
    * Name of log.
    */
   String LOG_NAME = "Messaging";

   /**
    * Delimiter which separates Application names and unique names in
    * Request Destinations and response Topics.
    */
   String ADDRESS_DELIMITER = ".";

   /**
    * Prefix used to generate global unique ids.
    */
   String UNIQUE_TOPIC_PREFIX = "_unique" + ADDRESS_DELIMITER;

   // thread pool
   ThreadPool MESSAGING_THREAD_POOL = ThreadPool.createInstance("MessagingThreadPool");

   // logging
   Log s_log = LogFactory.getLog(LOG_NAME);

   // performance metering
   PerformanceMeter s_perfMeter =
      PerformanceMeterFactory.getPerformanceMeter(LOG_NAME);
}
