/*
 * Callbacks for active and active-focus changes; beforeActiveFocusLost returns a boolean answer
 * before focus leaves.
 */
package com.obnonor.client.component;

public interface ActiveListener
   {
   public void activeLost(NFocusEvent r);
   public void activeGained(NFocusEvent r);
   public void activeFocusLost(NFocusEvent r);
   public void activeFocusGained(NFocusEvent r);
   public boolean beforeActiveFocusLost(NFocusEvent r);
   }
