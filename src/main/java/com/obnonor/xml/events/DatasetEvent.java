/*
 * Holder pairing a dataset name with its Document, set once in the constructor and passed to
 * DatasetListener callbacks.
 */
package com.obnonor.xml.events;

import com.obnonor.xml.Document;

public class DatasetEvent
{
    private Document _dataset = null;
    private String _datasetName = null;
    
    public DatasetEvent(String datasetName, Document dataset)
    {
        _dataset = dataset;
        _datasetName = datasetName;
    }
    
    public Document getDataset()
    {
        return _dataset;
    }
    
    public String getDatasetName()
    {
        return _datasetName;
    }
}
