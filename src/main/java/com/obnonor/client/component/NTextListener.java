package com.obnonor.client.component;

import java.awt.Image;

/**
 * Listener for events raised by an NRichLabel.
 */
public interface NTextListener {

	/**
	 * This method is called when the NRichLabel must refresh itself 
	 */
    public void onTextEvent(NRichLabel label, int cause);
    
	/**
	 * This method is called when a property must be propagated to the label
	 */
    public void onPropertyChanges(String[] properties);
    
	/**
	 * This method is called when the user clicks on a &lt;anchor&gt; field
	 */
    public void onCommand(String command);

	/**
	 * This method is called when the NRichLabel needs to ask for a specific image to be downloaded
	 */
	public Image fetchImage(String imageName);
	
    
}
