package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5QuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Augment query subject to handle stored procedures.
 *
 */
public final class BindV5QuerySubject extends Transformation
{
    public BindV5QuerySubject()
    {
        mName = "Bind V5 Query Subject for stored procedure.";

        // Run in the 14th pass.
        mPassNumbers = new int[] { 14 };
        
        mTypes = new int[] { V5NodeTypeEnum.QUERYSUBJECT };
    }

    /**
     * This transformation creates a SQLQueryBlock inside the query subject.
     * 
     * @param node XQE query node
     * @param environment Planning environment
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        // The first child decides both the stored procedure flag and whether the new block is
        // foreign.
        IXQEQueryNode child = node.getChild(0);
        
        if (child.getType() == SQLNodeTypeEnum.SQLCALL)
        {
            ((V5QuerySubject)node).setStoredProcedure("true");
        }
        // Create a new SQL query block
        SQLQueryBlock qBlock = (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        // Type 301019 gives a non-foreign block; every other child type gives a foreign one.
        if(child.getType() == SQLNodeTypeEnum.SQLSORT)
        {
           qBlock.setForeign(false);
        } 
        else
        {
            qBlock.setForeign(true);
        }
        
        qBlock.setName(((V5QuerySubject)node).getName());
        // Insert new SQLQueryBlock between the query subject node and the
        // child node
        child.insertParent(qBlock);
    }

    /**
     * Determine if the transformation should be applied.
     * 
     * @param node XQE query node to test.
     * @param environment Planning environment
     * @return boolean indicating if transformation should be applied.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        boolean status = false;

        // Check to see that there isn't a SQL Query Block
        if(node.getChild(0).getType() != SQLNodeTypeEnum.SQLQUERYBLOCK)
        {
            status = true;
            traceQueryCondition(status, "The V5 Query Subject for stored procedure has not been bound.", trace);            
        }
        else
        {
            traceQueryCondition(status, "The V5 Query Subject for stored procedure has been bound.", trace);            
        }

        return status;      
    }

}
