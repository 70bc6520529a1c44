/*
 * Declares a dataset made of edges and one cell rowset, from which partial datasets are requested
 * by edge axes and cell columns.
 */
package com.norbevia.xqe.xqejapi;

public interface IRSAPIDataset
{
    public String getUniqueID();

    public String getName();
    public String getRefQueryName();
    public IRSAPIEdge[] getEdges();
    public IRSAPICellRowset getCellRowset();
    public IRSAPIPartialDataset getPartialDataset( int[] edgeAxis, int[] cellRowsetcolumns, boolean includeAggregations, boolean prefetchAll);
    public int getNumEdges();
    public void release();
}
