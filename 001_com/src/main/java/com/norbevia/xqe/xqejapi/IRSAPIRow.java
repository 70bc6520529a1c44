/*
 * Declares an edge row tied to a rowset, an ancestor row and a cell coordinate.
 */
package com.norbevia.xqe.xqejapi;

public interface IRSAPIRow extends IRSAPIValue
{
    public int getRowsetId();

    public int getAncestorRowNumber();
    public int getAncestorRowsetId();

    public int getDetailRowNumber();
    public int getCellCoordinate(); 

    public Object copy();
}
