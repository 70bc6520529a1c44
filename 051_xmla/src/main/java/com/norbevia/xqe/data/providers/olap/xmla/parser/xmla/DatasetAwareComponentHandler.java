package com.norbevia.xqe.data.providers.olap.xmla.parser.xmla;

import com.norbevia.xqe.data.providers.olap.xmla.parser.ComponentHandlerBase;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset;

/**
 * Base for handlers that write parsed results into a shared XMLADataset given by the parent
 * handler.
 */
public abstract class DatasetAwareComponentHandler extends ComponentHandlerBase
{
	/**
	 * Null until set; subclasses read it directly while consuming.
	 */
	protected XMLADataset dataset = null;
	
	/**
	 * Answers the XMLADataset this handler operates on.
	 * 
	 * @return the XMLADataset specified by {@link #setDataset(XMLADataset)}
	 */
	public XMLADataset getDataset()
	{
		return dataset;
	}
	
	/**
	 * Specifies the XMLADataset this handler operates on.
	 * 
	 * @param theDataset the XMLADataset where this handler will make it's data available.
	 */
	public void setDataset(XMLADataset theDataset)
	{
		dataset = theDataset;
	}
}
