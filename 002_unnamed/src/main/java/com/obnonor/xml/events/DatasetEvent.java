package com.obnonor.xml.events;

import com.obnonor.xml.Document;

/**
 * Generic data bean represents an a dataset
 * reference.
 *
 */
public class DatasetEvent
{

	private Document _dataset = null;
	private String   _datasetName = null;

	/**
	 * Construct a new DatasetEvent
	 */
	public DatasetEvent(String datasetName, Document dataset )
	{
		// Both values are stored as given; either may be null.
		_dataset = dataset;
		_datasetName = datasetName;
	}

	/**
	 * Return the dataset of this event.
	 *
	 * @return
	 */
	public Document getDataset()
	{
		return _dataset;
	}

	/**
	 * Return the dataset name
	 * @return java.lang.String
	 */
	public String getDatasetName()
	{
		return _datasetName;
	}
}
