package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

/**
*
* Replaces the RQPQueryItemRef with a SQL column.
*
* Executed in pass 44.
*/
public class ReplaceRQPQueryItemRefWithSQLColumn  extends RQPTransformation {
    /**
     * Construct a transformation and initialize all the member fields.
     */
    public ReplaceRQPQueryItemRefWithSQLColumn() {
        mPassNumbers = new int[]{ 44 };
        mTypes = new int[]{ RQPNodeTypeEnum.RQPDATAITEMREF };
        mName = "ReplaceRQPQueryItemRefWithSQLColumn";
    }
    /***
     * Extract all the required information out of the RQPQueryItemRef, and
     * put together a SQL column that replaces it.
     ***/
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        RQPDataItemRef rqpDataItemRef = (RQPDataItemRef)node;
        String tableName = rqpDataItemRef.getQueryName();
        // The query name serves as both the table qualifier and the scope for the alias lookup.
        String columnName = RQPUtilities.findProjectionAlias(rqpDataItemRef.getQueryName(), rqpDataItemRef.getName(), rqpDataItemRef);

        node.exchange(
                      RQPUtilities.createSQLColumn(environment.getNodeFactory(), tableName,  columnName));
    }

    /***
     * Rejects nodes that have a descendant of type 301005.
     ***/
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        if (super.passesNodeCondition(node, environment) == false) {
            return false;
        }
        // A reference with a descendant of type 301005 is left for other handling; the false
        // argument is passed as is to the descendant search.
        if (node.hasDescendantOfType(SQLNodeTypeEnum.SQLCOLUMN, false))
            return false;
        else
            return true;

    }
}
