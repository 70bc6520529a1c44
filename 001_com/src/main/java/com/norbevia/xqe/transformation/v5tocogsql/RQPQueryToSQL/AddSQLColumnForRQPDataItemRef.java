/*
 * Turns a data item reference into SQL by attaching a new SQLColumn child to it, in pass 17. The
 * column's table name is the reference's query name, and its column name comes from the alias that
 * encloses the next referenced item.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class AddSQLColumnForRQPDataItemRef extends RQPTransformation {

    /**
     * Registers the rule for pass 17 and only for RQPDATAITEMREF nodes.
     */
    public AddSQLColumnForRQPDataItemRef() {
        mName = "Replace RQPDataItemRef with SQLColumn";
        mPassNumbers = new int[] {17};
        mTypes = new int[] {RQPNodeTypeEnum.RQPDATAITEMREF};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {

        RQPDataItemRef dataRef = (RQPDataItemRef)node;
        SQLColumn col  = (SQLColumn) (env.getNodeFactory()).createNode(SQLNodeTypeEnum.SQLCOLUMN);
        col.setTableName(dataRef.getQueryName());

        // When no next referenced item exists, the column keeps only its table name. Otherwise the
        // item's parent must be an SQLAlias, or the cast throws ClassCastException.
        RQPNode rqpChild = dataRef.getNextReferencedItem();
        if (rqpChild != null) {
            SQLAlias alias = (SQLAlias)rqpChild.getParent();
            String columnName = alias.getName();
            col.setName(columnName);
        }

        // The column is added under the reference rather than replacing it.
        node.addChild(col);
    }
}
