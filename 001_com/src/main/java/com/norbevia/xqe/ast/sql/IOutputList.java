package com.norbevia.xqe.ast.sql;

/**
 * Implemented by any query node whose output can be defined by a {@link SQLValueList}.
 * <p>
 * For instance, a {@link SQLValueList} node returns itself, an {@link SQLSelect} node returns its select
 * list while a {@link SQLTable} node will return the output of the expression being used.
 * 
 * 
 * @see com.norbevia.xqe.ast.sql.SQLValueList  
 * @see com.norbevia.xqe.ast.sql.SQLSelect  
 * @see com.norbevia.xqe.ast.sql.SQLTable  
 */

public interface IOutputList {
    /**
     * The list whose values make up this node's output, as described above.
     */
    public SQLValueList getOutputList();
}
