package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.xqejapi.IRSAPIHasColumns;

/**
 *
 * An interface that represents the result of running a ROLAPQuery object.
 * 
 */
public interface IROLAPQueryResultIterator
{   
    /**
     * @return Does this iterator currently have more records?
     */
    public boolean hasNext();
    
    /**
     * @return the current record, as an IRSAPIHasColumns.
     */
    public IRSAPIHasColumns next();
    
    /**
     * @return the array of formatids for each column
     */
    public FormatId[] getColumnFormat();

    /**
     * release the query resources. 
     */
    public void close();
    
    /**
     * Return the RSAPIDataset that this result set is based on
     */
    public RSAPIDataset getRSAPIDataset();
}
