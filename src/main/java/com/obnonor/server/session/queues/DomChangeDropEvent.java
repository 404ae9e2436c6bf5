/*
 * A drop event that also gives the dropped update XML and its document's name.
 */
package com.obnonor.server.session.queues;

public interface DomChangeDropEvent extends DropEvent {
  
  public String getUpdateXml();
  
  public String getDocumentName();
}
