package com.norbevia.xqe.util.datasets;

import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;

import java.io.IOException;

/**
 * Builds a dataset cache entry either from an RSAPI dataset or from an XQE result set; the URI
 * returned by the first form identifies the entry for later creation and deletion calls.
 */
public interface DatasetBuilder {
	/**
	 * 
	 * @param dataset
	 *            the RSAPIDataset
	 * @param partialDataset
	 *            the RSAPIPartialDataset associated with the dataset parameter here
	 * @param qualifiedQueryName
	 *            the full Query Name was passed in from XQE. (qualified for all
	 *            the nested query names, such as "Query5.Query4.Query3.Query2.Query1")
	 * @return datasetCacheURI for the dataset
	 * @throws IOException
	 */
	String createDataset(RSAPIDataset dataset, RSAPIPartialDataset partialDataset, String qualifiedQueryName)
			throws IOException;


	/**
	 *
	 * @param resultSet the ResultSet generated in XQE for a ProcessedQuery
	 * @param datasetCacheUri the dataset Cache URI for the dataset
	 * @throws IOException
	 */
	void createDataset(ITabularResultSet resultSet, String datasetCacheUri) throws IOException;

	
	/**
	 * 
	 * @param datasetCacheUri
	 * @return true if the deletion succeeds. false otherwise.
	 *         If the datasetCacheUri doesn't relate to a dataset maintained by the specific DatasetBuilder, return false. 
	 */
	boolean deleteDataset(String datasetCacheUri);
}
