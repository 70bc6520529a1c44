/*
 * Replaces each bound query item reference in pass 44 with an SQL column. The first name part
 * becomes the table and the second becomes the column.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

public class ReplaceQueryItemRefWithSQLColumn
    extends RQPTransformation
{
    public ReplaceQueryItemRefWithSQLColumn()
    {
        mPassNumbers = new int []{ 44 };
        mTypes = new int []{ V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE };
        mName = "Replace V5QueryItemReference with SQLColumn";
    }

    @Override
    public void apply( IXQEQueryNode node,
                       PlanningEnvironment environment )
    {
    	V5BoundQueryItemReference dataItemRef = (V5BoundQueryItemReference) node;
        
        // For query item reference, the nameParts array contains the query name
        // and the query item name.
        String[] nameParts = dataItemRef.getNameParts();
        // Indexes 0 and 1 are read, so nameParts needs at least two entries. Any further parts are
        // ignored.
        String tableName = nameParts[0];
        String columnName = nameParts[1];

        // exchange puts the new column in the reference's place in the tree.
        node.exchange( RQPUtilities.createSQLColumn( environment.getNodeFactory(), tableName, 
                                                     columnName ) );

    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node,
                                        PlanningEnvironment environment )
    {
        // Beyond the base RQPTransformation check, no further condition is applied.
        if (!super.passesNodeCondition( node, environment ))
        {
            return false;
        }

       	return true;
    }
}
