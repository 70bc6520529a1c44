/*
 * Describes the cell rowset by its name, id and column definitions.
 */
package com.norbevia.xqe.xqejapi;

public interface IRSAPICellRowset
{
    public String getName();
    public int getNumColumns();
    public IRSAPIColumn[] getColumns();
    public int getRowsetId();
}
