package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public class ExtractSortFromWithClause extends RQETransformation
{
    /**
     * Default constructor
     */
    public ExtractSortFromWithClause()
    {
        mName = "Extract the SORT node from the main query of a WITH clause.";
        mPassNumbers = new int[] {
                0
        };
        // Runs in pass 0 on WITH nodes of type 301022.
        mTypes = new int[] {
            SQLNodeTypeEnum.SQLWITH
        };
    }

    // Assume node is a WITH clause
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        SQLQueryBlock qBlock = (SQLQueryBlock)node.getParent();
        SQLWith sqlWith = (SQLWith)node;
        // The main query is the last child of the WITH; the children before it are the common
        // table expressions.
        SQLQueryNode mainQuery = (SQLQueryNode)sqlWith.getChild(sqlWith.getNumberChildren() - 1);
        IXQEQueryNode parent = qBlock.getParent();
        
        // Move the main query to be the first child of the parent of the query block holding the WITH
        IXQEQueryNode child = mainQuery.getChild(0);
        // The main query is moved up to become child 0 of the grandparent, in place of the WITH's
        // query block. Its first child is captured before the move so it can be followed
        // afterwards.
        mainQuery.move(parent, 0);
        
        // For a node of type 301060, step two levels down.
        if (child.getType() == SQLNodeTypeEnum.SQLTOP)
        {
            // For a node of type 301060, the code goes two levels down to the node whose first
            // child is moved into the WITH.
            child = child.getChild(0).getChild(0);
        }
        
        // Now move the first child of this node to be the main query of the WITH clause,
        // and put the query block in its place.
        child.getChild(0).move(sqlWith);
        // Order matters: that first child is moved into the WITH as its new last child, that is
        // the new main query, before the old query block is put in its place. The sorting shell is
        // then left outside the WITH.
        qBlock.move(child, 0);
    }

    // Return true if node is a WITH that contains a SORT
    // in the main query
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        SQLWith sqlWith = (SQLWith)node;
        IXQEQueryNode mainQuery = sqlWith.getChild(sqlWith.getNumberChildren() - 1);

        // The main query must be a non-foreign query block of block type 301060 or 301019
        boolean status = mainQuery.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK &&
                         (((SQLQueryBlock)mainQuery).getBlockType() == SQLNodeTypeEnum.SQLTOP ||
                          ((SQLQueryBlock)mainQuery).getBlockType() == SQLNodeTypeEnum.SQLSORT)  &&
                         !((SQLQueryBlock)mainQuery).isForeign();
        
        // Don't extract the SORT from a WITH that is nested in another WITH.
        if (status)
        {
            IXQEQueryNode ancestor = sqlWith.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
            // Any enclosing WITH blocks the extraction, so only the outermost WITH is reshaped.
            if (ancestor != null)
            {
                status = false;
            }
        }
        
        if (status)
        {
            traceQueryCondition(status, "There is a SORT node in the main query of a WITH clause.", trace);
        }
        else
        {
            traceQueryCondition(status, "There is no SORT node in the main query of a WITH clause.", trace);
        }

        return status;
    }
}
