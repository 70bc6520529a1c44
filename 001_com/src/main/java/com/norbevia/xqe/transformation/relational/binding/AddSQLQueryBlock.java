package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transform is applied to the tree in between existing SQL layer nodes to insert SQLQueryBlock
 * nodes. This transformation also sets the 'foreign' bit of the inserted block.
 */
public final class AddSQLQueryBlock extends RQETransformation
{

    public AddSQLQueryBlock()
    {
        this(2);
    }

    /**
     * The type list names the SQL nodes that get a query block inserted above them; the default
     * constructor uses pass 2.
     */
    public AddSQLQueryBlock(int passNumber)
    {
        mName = "Add SQLQueryBlock nodes.";
        mPassNumbers = new int[] { passNumber };
        mTypes = new int[] { SQLNodeTypeEnum.SQLTOP, SQLNodeTypeEnum.SQLSORT,
                SQLNodeTypeEnum.SQLDISTINCT, SQLNodeTypeEnum.SQLPROJECT,
                SQLNodeTypeEnum.SQLGROUPBY, SQLNodeTypeEnum.SQLWITH,
                SQLNodeTypeEnum.SQLNATIVESQL, SQLNodeTypeEnum.SQLSPARQLQUERY,
                SQLNodeTypeEnum.SQLSETOPERATOR, SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR };
    }

    /**
     * Apply.
     * 
     * @param node
     *            be the node to transform.
     */
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        SQLQueryBlock qBlock = (SQLQueryBlock) nodeFactory
                .createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        
        // Type 301039 gets a non-foreign block; every other listed type is marked foreign.
        if(node.getType() == SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR) {
            qBlock.setForeign(false);
        } else {
            qBlock.setForeign(true);
        }

        // insert the queryBlock above the current node
        node.insertParent(qBlock);
    }

    /**
     * Passes query condition.
     * 
     * @param node
     *            is the node to transform.
     * @return boolean containing result.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // the parent nodes can't be query blocks
        boolean status = node.getParent().getType() != SQLNodeTypeEnum.SQLQUERYBLOCK
                && node.getParent().getType() != SQLNodeTypeEnum.SQLRANGEVAR
                && node.getParent().getType() != SQLNodeTypeEnum.SQLLATERAL;

        if (status)
        {
            traceQueryCondition(status, "Parent node is not a query block.", trace);
        }
        else
        {
            traceQueryCondition(status, "Parent node is a query block.", trace);
        }
        return status;
    }
}
