/*
 * A node in the RQP tree with the embedded SQL filter type, which can find the deepest SQL filter
 * in the chain of filters nested beneath it.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;

public class RMEmbeddedSqlFilter extends RQPNode {

	RMEmbeddedSqlFilter() { }
	
    public int getType() {
        return RQPNodeTypeEnum.RMEMBEDDEDSQLFILTER;
    }
    
    
    public IXQEQueryNode getLowestSQLFilter() {
    	
    	IXQEQueryNode sqlFilter = null;
    	IXQEQueryNode child = getFirstChildByType(SQLNodeTypeEnum.SQLFILTER);
    	
    	// Follows only the first SQLFILTER child at each level, and returns null if this node has
    	// none.
    	while (child != null) {
    		sqlFilter = child;
    		child = child.getFirstChildByType(SQLNodeTypeEnum.SQLFILTER);
    	}
    	
    	return sqlFilter;
    	
	}
}
