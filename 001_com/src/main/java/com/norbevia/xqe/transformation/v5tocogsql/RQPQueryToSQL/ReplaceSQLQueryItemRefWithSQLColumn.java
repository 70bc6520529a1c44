/*
 * Replaces each bound SQL query item reference with a SQL column during pass 44, and no alias
 * lookup is involved. The column's table is the reference's SQL query name and its column is the
 * reference's column name. The reference's data type is copied onto the column.
 * passesNodeCondition adds no test of its own, so every node of the registered type that the base
 * class accepts is converted.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.v5Exp.V5BoundSQLQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

/**
*
* Replaces the V5SQLQueryItemRef with a SQL column.  
*
* Executed in pass 44.
*/
public class ReplaceSQLQueryItemRefWithSQLColumn  extends RQPTransformation
{
    /**
     * Construct a transformation and initialize all the member fields.
     */
    public ReplaceSQLQueryItemRefWithSQLColumn()
    {
        mPassNumbers = new int[]{ 44 };
        mTypes = new int[]{ V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE };
        mName = "Replace V5SQLQueryItemRef with SQLColumn";
    }
    
    /***
     * Extract all the required information out of the V5SQLQueryItemRef, and
     * put together a SQL column.  
     ***/
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5BoundSQLQueryItemReference sqlQueryItemReference = (V5BoundSQLQueryItemReference)node;
        String tableName = sqlQueryItemReference.getSQLQueryName();
        String columnName = sqlQueryItemReference.getColumnName();
        SQLColumn sqlColumn = RQPUtilities.createSQLColumn(environment.getNodeFactory(), tableName, columnName);
        // The data type is set here because createSQLColumn is given only the table and column
        // names.
        sqlColumn.setDataType(sqlQueryItemReference.getDataType());
        node.exchange(sqlColumn);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if (super.passesNodeCondition(node, environment) == false)
        {
            return false;
        }
        return true;
    }
}
