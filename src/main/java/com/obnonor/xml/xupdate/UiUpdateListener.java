/*
 * Callbacks XmlUpdate calls around each update of the "nxml" document.
 */
package com.obnonor.xml.xupdate;

public interface UiUpdateListener {
	public void beforeUiUpdate();

	public void afterUiUpdate();
}
