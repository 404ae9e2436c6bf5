/*
 * Receives a callback when a cluster node joins or leaves.
 */
package com.obnonor.server.clustering.appnode;

public interface AppNodeListener {


    public void onNodeJoined(AppNodeEvent event);


    public void onNodeLeft(AppNodeEvent event);

}
