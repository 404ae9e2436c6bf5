/*
 * Each event reports its queue by one of the EVENT_TYPE codes, how many entries were dropped, and
 * the isOldest and isNewest flags for which end was dropped.
 */
package com.obnonor.server.session.queues;

/**
 * Describes entries dropped from a session's update queues.
 */
public interface DropEvent {
  
  short EVENT_TYPE_PRE_DOM_CHANGE_COMMAND =  0;
  
  short EVENT_TYPE_DOM_CHANGE             =  1;
  
  short EVENT_TYPE_POST_DOM_CHANGE_COMMAND = 2;
  
  short EVENT_TYPE_MESSAGE_QUEUE          = 3;
  
  short EVENT_TYPE_RELIABLE_MESSAGING_SUPPORT = 4;
  
  short getEventType();
  
  int getNumberDropped();
  
  boolean isOldest();
  
  boolean isNewest();
}
