package com.ibm.norbevia.xqe.resultsdk;

/**
 * A row iterator contains an iterator for rows (IRow objects) for a 
 * particular edge in the result set.  
 *
 * For example:
 * foreach (IRow aRow in rowEdge.RowIterator)
 * {
 *    foreach (IRow childRow in aRow.ChildRowIterator)
 *    {
 *       foreach (IValue aValue in childRow.RowsetInfo.ItemInfo)
 *       {
 *          myValue = childRow.GetValue(aValue.name).String.ToUpper();
 *       }
 *    }
 * }
 */
public interface IRowIterator extends Iterable<IRow> {
    
    
}
