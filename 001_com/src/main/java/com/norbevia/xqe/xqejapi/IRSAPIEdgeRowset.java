/*
 * Declares an edge rowset with columns, row counts, and flags for measure or time data, plus links
 * to related rowsets.
 */
package com.norbevia.xqe.xqejapi;

import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;

public interface IRSAPIEdgeRowset
{
    public String getName();
    public int getNumRows();
    public int getNumColumns();
    public IRSAPIColumn[] getColumns();
    public boolean isMeasureRowset();
    public boolean isTimeRowset();
    /**
     * These links return the concrete RSAPIEdgeRowset class rather than this interface.
     */
    public RSAPIEdgeRowset getParentRowset();
    public RSAPIEdgeRowset getSiblingRowset();
    public RSAPIEdgeRowset getHeaderRowset();
    public RSAPIEdgeRowset getFooterRowset();
    public RSAPIEdgeRowset getNestedRowset() ;
}
