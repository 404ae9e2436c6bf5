/*
 * Gives a node's application address and its session count.
 */
package com.obnonor.server.clustering.appnode;

public interface AppNode {


  String getApplicationAddress();



  int getSessionCount();
}
