package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Add an SQLSelect node.
 */
public final class AddSQLSelect extends RQETransformation
{
    /**
     * Constructor
     */
    public AddSQLSelect()
    {
        mName = "Add SQLSelect node.";
        // Only pass 0 runs this.
        mPassNumbers = new int[1]; // size of array should match number of elements in next assignment!
        mPassNumbers[0] = 0;
		mTypes = new int[] { SQLNodeTypeEnum.SQLPROJECT,
                             SQLNodeTypeEnum.SQLGROUPBY,
                             SQLNodeTypeEnum.SQLDISTINCT,
                             SQLNodeTypeEnum.SQLTOP
                           };
    }

    /**
     * Perform the transformation.
     * @param node The top node to apply transformation to.
     * @param pPlanningEnvironment The planning environment
     */
    @Override
    public void apply( IXQEQueryNode node, IPlanningEnvironment pPlanningEnvironment )
    {
        IXQENodeFactory lNodeFactory = pPlanningEnvironment.getNodeFactory();
        IXQEQueryNode lSelectNode = lNodeFactory.createNode(SQLNodeTypeEnum.SQLSELECT);

        // insertParent places the new select node between this node and its old parent.
        node.insertParent(lSelectNode);
    }

    /**
     * Check any conditions which would prevent node from being transformed.
     * @param node The node to check.
     * @param planningEnv The planning environment.
     * @return True if the node may be transformed.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment planningEnv)
    {
        XQETrace trace = planningEnv.getTrace();

        SQLQueryBlock lQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

        // Only nodes inside a foreign query block get an SQLSelect parent. A node with no
        // enclosing 301004 block fails.
        boolean bSuccess = (lQueryBlock != null && lQueryBlock.isForeign());

        if (bSuccess)
        {
            int lParentNodeType = node.getParent().getType();

            // The SQLSelect is inserted only under these three parent types. Any other parent
            // leaves the node as it is.
            bSuccess = (lParentNodeType == SQLNodeTypeEnum.SQLSETOPERATOR || 
                        lParentNodeType == SQLNodeTypeEnum.SQLRANGEVAR || 
                        lParentNodeType == SQLNodeTypeEnum.SQLSUBQUERY);
        }

        if (bSuccess)
        {
            traceQueryCondition(bSuccess, "This node needs SQLSelect parent.", trace);
        }
        else
        {
            traceQueryCondition(bSuccess, "This node doesn't need SQLSelect parent.", trace);
        }

        return bSuccess;
    }
}
