/*
 * Filter node with two children: child 0 supplies the query item list, and child 1 is returned as
 * the predicate.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

public class SQLSummaryFilter extends SQLQueryNode {

	@Override
	public void accept(final SQLQueryNodeVisitor theVisitor, final IDataSourceCapabilities theCapabilities) {
	    theVisitor.visit(this, theCapabilities);
	}

    public static Node jjtCreate(SQLParser p, int theId) {
        return create(p, theId, SQLNodeTypeEnum.SQLSUMMARYFILTER);
    }
	/**
	 * @return the predicate node
	 */
	public SQLQueryNode getPredicate() {
		return (SQLQueryNode) this.getChild(1);
	}

    @Override
    public SQLQueryItemList getQueryItemList() {
        // The columns are those of child 0; the predicate child adds none.
        return ((SQLQueryNode) getChild(0)).getQueryItemList();
    }
	
	public int getType()
    {
        return SQLNodeTypeEnum.SQLSUMMARYFILTER;
    }
}
