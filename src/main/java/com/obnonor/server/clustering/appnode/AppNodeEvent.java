/*
 * Wraps the AppNode that a join or leave notification refers to; the node is set once, at
 * construction.
 */
package com.obnonor.server.clustering.appnode;

public class AppNodeEvent {

    private AppNode _appNode = null;



    public AppNodeEvent(AppNode node) {
        _appNode = node;
    }



    public AppNode getAppNode() {
        return _appNode;
    }
}
