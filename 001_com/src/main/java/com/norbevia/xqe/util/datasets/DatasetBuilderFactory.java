/*
 * Returns a new ParquetDatasetBuilder for the type "parquet" and null for any other type; matching
 * is case-sensitive.
 */
package com.norbevia.xqe.util.datasets;

import com.norbevia.xqe.query.engine.IExecutionEnvironment;

public class DatasetBuilderFactory {
	public static final String PARQUET="parquet";
	
	
	public static DatasetBuilder getBuilder(String datasetType, IExecutionEnvironment env) {
		if (datasetType.equals(PARQUET)) 
			return new ParquetDatasetBuilder(env); 
		return null;
	}

}
