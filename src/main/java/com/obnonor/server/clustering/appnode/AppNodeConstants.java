/*
 * Holds the shared settings for application-node clustering: one log and one performance meter,
 * both named "AppNode", the heartbeat topic, and the XPaths of the settings under the
 * app-node-manager element. The heartbeat period, missed-heartbeat limit, cluster synchronization
 * delay and used-memory update period are each read from obnonor.xml when the interface is
 * initialized, with a built-in default for each. Implementing classes get these names without
 * qualification.
 */
package com.obnonor.server.clustering.appnode;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

public interface AppNodeConstants {

  public static final String LOG_NAME = "AppNode";
  public static final Log s_log = LogFactory.getLog(LOG_NAME);
  public static final PerformanceMeter s_perfMeter = PerformanceMeterFactory.getPerformanceMeter(LOG_NAME);

  public static final Topic HEARTBEAT_TOPIC = new Topic("heartbeat");
  public static final String APPLICATION_NODE_MANAGER_XPATH = "/server/clustering/app-node-manager";

  /**
   * Used below as defaults when obnonor.xml gives no value; nothing in this interface enforces
   * them as lower bounds.
   */
  public static final long MINIMUM_HEARTBEAT_PERIOD = 1000;
  public static final int MINIMUM_MISSED_HEARTBEATS = 1;

  /**
   * Ten seconds, in the same milliseconds as the one-second heartbeat minimum.
   */
  public static final long DEFAULT_CLUSTER_SYNCHRONIZATION_DELAY = 10000;
  
  public static final String HEARTBEAT_PERIOD_XPATH = APPLICATION_NODE_MANAGER_XPATH + "/heartbeat-period";
  public static final String CLUSTER_SYNCHRONIZATION_DELAY_XPATH = APPLICATION_NODE_MANAGER_XPATH + "/cluster-synchronization-delay";
  
  /**
   * Read once when the interface is first used; later edits to obnonor.xml take effect only after
   * a restart.
   */
  public static final long CLUSTER_SYNCHRONIZATION_DELAY = Configuration.getInterval(CLUSTER_SYNCHRONIZATION_DELAY_XPATH,"obnonor.xml",DEFAULT_CLUSTER_SYNCHRONIZATION_DELAY);
  
  public static final String USED_MEMORY_UPDATE_PERIOD_XPATH = APPLICATION_NODE_MANAGER_XPATH + "/used-memory-update-period";
  public static final String MAX_MISSED_HEARTBEATS_XPATH = APPLICATION_NODE_MANAGER_XPATH + "/max-missed-heartbeats";
  /**
   * Selects the class attribute of each listener element, so one XPath can yield several class
   * names.
   */
  public static final String APPNODE_LISTENERS_XPATH = APPLICATION_NODE_MANAGER_XPATH + "/app-node-listeners/listener/@class";
  /**
   * Same attribute as the XPath above, but for listener elements nested one level deeper under an
   * obnonor element.
   */
  public static final String OBNONOR_APPNODE_LISTENERS_XPATH = APPLICATION_NODE_MANAGER_XPATH + "/app-node-listeners/obnonor/listener/@class";

  /**
   * 300000 ms is five minutes.
   */
  public static final long DEFAULT_USED_MEMORY_UPDATE_PERIOD = 300000;
  public static final long USED_MEMORY_UPDATE_PERIOD = Configuration.getInterval(USED_MEMORY_UPDATE_PERIOD_XPATH, "obnonor.xml", DEFAULT_USED_MEMORY_UPDATE_PERIOD);
  /**
   * Falls back to one missed heartbeat when obnonor.xml gives no count.
   */
  public static final int MAX_MISSED_HEARTBEATS = Configuration.getInteger(MAX_MISSED_HEARTBEATS_XPATH, "obnonor.xml", MINIMUM_MISSED_HEARTBEATS);
  /**
   * Defaults to the one-second minimum when obnonor.xml gives no period.
   */
  public static final long HEARTBEAT_PERIOD = Configuration.getInterval(HEARTBEAT_PERIOD_XPATH, "obnonor.xml", MINIMUM_HEARTBEAT_PERIOD);
}
