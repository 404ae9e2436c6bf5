/*
 * Holds one app node's cluster settings (its machine id and whether it acts as a backup) and
 * converts them to and from a small <config> XML element. A default instance gets the shared local
 * machine id and takes its backup flag from the failover setting. Instances built from XML start
 * from the same defaults and are then overwritten by whichever child tags are present.
 */
package com.obnonor.server.clustering.appnode;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.clustering.ClusteringConfiguration;
import com.obnonor.util.UidProvider;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

public class Config implements XmlSerializable{

  static final String CONFIG_TAG = "config";
  static final String IS_BACKUP_TAG = "is-backup";
  static final String MACHINE_ID_TAG = "machine-id";
  private static final String MACHINE_ID_XPATH = "/server/clustering/app-node-manager/machine-id";
  
  /**
   * Read once when the class loads. If obnonor.xml has no machine-id, a generated id is used, and
   * every Config built in this VM shares it.
   */
  private static final String LOCAL_MACHINE = Configuration.getStringFromConfig(MACHINE_ID_XPATH, 
                                                                                "obnonor.xml", 
										UidProvider.createId());

  /**
   * Defaults to the shared local id, so a parsed config without a machine-id tag reports this VM's
   * id.
   */
  private String _machineId = LOCAL_MACHINE;
  private boolean _isBackup = false;

  /**
   * Parses the string and reads the root's children; malformed XML surfaces as ParserException and
   * no field is set.
   */
  Config(String xml) throws ParserException{
    fromXml(xml);
  }

  Config(Element el){
    fromDom(el);
  }

  /**
   * Backup status mirrors the cluster failover setting at construction time; the machine id stays
   * the local default.
   */
  Config(){
    if (ClusteringConfiguration.isFailoverEnabled())
      _isBackup = true;
    else
      _isBackup = false;
  }
  
  public String getMachineId(){
    return _machineId;
  }

  public boolean isBackup(){
    return _isBackup;
  }

  /**
   * Produces, for example,
   * <config><is-backup>true</is-backup><machine-id>m1</machine-id></config>, in the tag order that
   * fromDom reads but does not require.
   */
  public String toXml(){
    StringBuffer buff = new StringBuffer();

    buff.append("<").append(CONFIG_TAG).append(">")

        .append("<").append(IS_BACKUP_TAG).append(">").append(String.valueOf(isBackup())).append("</").append(IS_BACKUP_TAG).append(">")

        .append("<").append(MACHINE_ID_TAG).append(">").append(getMachineId()).append("</").append(MACHINE_ID_TAG).append(">")

        .append("</").append(CONFIG_TAG).append(">");

    return buff.toString();
  }

  public void fromXml(String xml) throws ParserException{
    Document eventDoc = ParserFactory.getParser().parseXml(xml);
    fromDom(eventDoc.getRootElement());
  }

   /**
    * Only direct children are examined and unknown tags are skipped; if a tag repeats, the last
    * one wins.
    */
   void fromDom(Element root){
     int childCount = root.getChildCount();
     Element e;
     for (int i= 0; i < childCount; i++) {
       e = (Element)root.getChildAt(i);
       String localName = e.getLocalName();
       if (localName.equals(IS_BACKUP_TAG)) {
         // Boolean.valueOf yields true only for "true" in any letter case, so "yes", an empty
         // string or null all give false.
         _isBackup = Boolean.valueOf(e.getFirstTextChild()).booleanValue();
       }
       else if (localName.equals(MACHINE_ID_TAG)) {
         _machineId = e.getFirstTextChild();
       }
     }
  }

  /**
   * A blank id such as "   " is stored as null, so blank and null mean the same thing to later
   * readers.
   */
  void setMachineId(String machineId){
    if (machineId != null && machineId.trim().equals(""))
      this._machineId = null;
    else
      this._machineId = machineId;
  }

  void setIsBackup(boolean isBackup){
    this._isBackup = isBackup;
  }
  
}
