package com.obnonor.client.component;

/**
 * FocusGroupMember provides the information needed to traverse forward / backward
 * in the grouping.
 */
public interface FocusGroupMember
{

    /**
     * Ends of the group, used to wrap focus forward and backward.
     */
    public NPanel getFirstFocusMember();
    public NPanel getLastFocusMember();
    public NPanel getCurrentFocusMember();
}
