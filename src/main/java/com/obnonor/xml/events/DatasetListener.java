/*
 * Callbacks for a dataset being registered and unregistered, each receiving a DatasetEvent.
 */
package com.obnonor.xml.events;

public interface DatasetListener
{
	public void onDatasetRegistered(DatasetEvent event);
	public void onDatasetUnregistered(DatasetEvent event);
}
