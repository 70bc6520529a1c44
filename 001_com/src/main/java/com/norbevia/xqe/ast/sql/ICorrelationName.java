package com.norbevia.xqe.ast.sql;

/**
 * Interface to be implemented by a node having a correlation name. 
 * 
 * 
 * @see com.norbevia.xqe.ast.sql.SQLTable 
 */
public interface ICorrelationName {

    /**
     * Name by which other parts of the query refer to this node.
     */
    public String getCorrelationName(); 
}
