package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.util.SQLCursorCollectionFormatter;

/**
 * An interface which declares all additional methods which the QueryDatasets maintained by the Execution Engine must implement over the methods which are implemented by base Datasets declared in the RSAPI.
 *
 */
public interface IRSAPIDataset extends IXQEQueryNode
{
    /**
     * Reports whether feedback of the given type was asked for on this query.
     */
    boolean queryFeedbackIsRequested(String theType);

    SQLCursorCollectionFormatter getExecutionSQLCursors();

    boolean getSqlToMessageFolder();

    String getRefQueryName();
    
    String getName() ;
    // get SQL comments for result set    
    String getSQLComments();
    // get the query plan as a set of bytes
    public byte[] getQueryPlan();
    
}
