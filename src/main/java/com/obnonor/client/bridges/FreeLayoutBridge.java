package com.obnonor.client.bridges;

import com.obnonor.client.component.NFreeLayout;
import com.obnonor.client.tags.LayoutBridge;

/**
 * Bridge whose layout manager is an NFreeLayout; it adds no attribute handling.
 */
public class FreeLayoutBridge extends LayoutBridge {

   /**
    * Creates an instance of {@link NFreeLayout}.
    * 
    * @see com.obnonor.client.tags.LayoutBridge#createLayoutManager()
    */
   protected void createLayoutManager() {
      setLayoutManager(new NFreeLayout());
   }
	
}
