/*
 * Represents one application node in the cluster as its Application address plus an Info block of
 * runtime figures and a Config block. A node is either built locally from an Application and a
 * performance meter, or rebuilt from the XML string that toXml produces. Equality and hashing go
 * only by the Application, so two copies of the same node compare equal whatever their Info or
 * Config hold. updateInfo refreshes uptime and session counts and times itself with the meter.
 */
package com.obnonor.server.clustering.appnode;

import com.obnonor.server.clustering.ClusteringConfiguration;
import com.obnonor.server.clustering.backup.repository.BackupRepositoryManager;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Destination;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

public class AppNodeImpl implements AppNode, XmlSerializable {

  private static final String APPLICATION_NODE_TAG = "app-node";
  private static final String APPLICATION_TAG = "app";

  /**
   * Looked up once through ServiceManager on first use and then shared by every instance.
   */
  private static BackupRepositoryManager s_backupRepositoryManager = null;

  private Info _info = null;
  private Config _config = null;
  private Application _application = null;
  private PerformanceMeter _perfMeter = null;

  private static BackupRepositoryManager getBackupRepositoryManager() {

    if (s_backupRepositoryManager == null) {
      s_backupRepositoryManager = (BackupRepositoryManager)ServiceManager.getServiceByInterface(BackupRepositoryManager.class);
    }
    
    return s_backupRepositoryManager;
  }

  /**
   * Sets only the fields found in the XML; _perfMeter stays null, so updateInfo is meant for nodes
   * made by the other constructor.
   */
  public AppNodeImpl(String xml) throws ParserException {

    fromXml(xml);
  }

  /**
   * Starts with a fresh Info tied to the meter and an empty Config.
   */
  AppNodeImpl(Application app, PerformanceMeter perfMeter) {

    _perfMeter = perfMeter;
    _application = app;
    _info = new Info(perfMeter);
    _config = new Config();
  }

  public String getApplicationAddress() {

    return _application.getAddressString();
  }

  public int getSessionCount() {

    return _info.getSessionCount();
  }

  public Application getApplication() {

    return _application;
  }

  public Info getInfo() {

    return _info;
  }

  public Config getConfig() {

    return _config;
  }

  /**
   * Requires getApplication to be non-null on this node; hashCode uses the same field, so equal
   * nodes hash alike.
   */
  public boolean equals(Object other) {

    if (other == null) {
      return false;
    }

    if (!(other instanceof AppNodeImpl)) {
      return false;
    }

    AppNodeImpl otherNode = (AppNodeImpl)other;

    return getApplication().equals(otherNode.getApplication());
  }

  /**
   * Two nodes share a group only when both machine ids are set and equal; if either is null the
   * answer is false, so nodes with no machine id never pair.
   */
  public boolean sameBackupGroupAs(AppNodeImpl node2)
  {
    final String node1Group = getConfig().getMachineId();
    final String node2Group = node2.getConfig().getMachineId();

    if (node1Group != null && node2Group != null && node1Group.equals(node2Group))
    {
      return true;
    }

    return false;
  }
  
  public int hashCode() {

    return getApplication().hashCode();
  }

  public String toString() {

    StringBuffer b = new StringBuffer("[");
    b.append(getApplicationAddress()).append("]");

    return b.toString();
  }

  /**
   * For address A the result is <app-node><app>A</app>, then the Info XML, then the Config XML,
   * then </app-node>, which fromXml reads back.
   */
  public String toXml() {

    StringBuffer buff = new StringBuffer("<");

    buff.append(APPLICATION_NODE_TAG).append("><").append(APPLICATION_TAG)
        .append(">").append(getApplicationAddress()).append("</")
        .append(APPLICATION_TAG).append(">");

    buff.append(getInfo().toXml()).append(getConfig().toXml());

    buff.append("</").append(APPLICATION_NODE_TAG).append(">");

    return buff.toString();
  }

  /**
   * The root element's own name is not checked; children with other names are skipped, and a
   * missing child leaves its field unchanged.
   */
  public void fromXml(String xml) throws ParserException {

    Document eventDoc = ParserFactory.getParser().parseXml(xml);
    Element root = eventDoc.getRootElement();

    for (int i = 0; i < root.getChildCount(); i++) {

      Element el = (Element)root.getChildAt(i);
      String localName = el.getLocalName();

      if (localName.equals(APPLICATION_TAG)) {

        // The cast assumes the text parses to an Application address.
        _application = (Application)Destination.parseAddress(el
            .getFirstTextChild());
      }
      else if (localName.equals("info")) {

        _info = new Info(el);

      }
      else if (localName.equals("config")) {

        _config = new Config(el);
      }
    }
  }

  /**
   * Uptime is updated first, then the backup count, then the local count; the finally block stops
   * the timing token even if a lookup throws.
   */
  void updateInfo() {

    Token token = _perfMeter.start("AppNode.updateInfo()");

    try {

      Info info = getInfo();
      info.updateUptime();

      // With failover off the backup count is left at its previous value.
      if (ClusteringConfiguration.isFailoverEnabled())
      {
        info.setBackupSessionCount(getBackupRepositoryManager().
                                   getBackupSessionCount());
      }
      
      info.setLocalSessionCount(ServiceManager.getSessionManager().
                                getSessionCount());

    }
    finally {
      
      _perfMeter.stop(token);
    }
  }
}
