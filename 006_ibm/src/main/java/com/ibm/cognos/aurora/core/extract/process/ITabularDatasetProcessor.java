package com.ibm.cognos.aurora.core.extract.process;

import com.ibm.cognos.aurora.core.extract.TabularDataset;

/**
 * A pass over an extracted data set that corrects its columns (their types, their values).
 */
public interface ITabularDatasetProcessor {

	/**
	 * Changes the data set in place.
	 */
	void process(TabularDataset dataset);
}
