/*
 * Groups the rows of its input plan, which is child 0; the output list is child 1 and the group-by
 * list is found among the children by node type. Costs pass through unchanged from the input. The
 * node counts as both a data-flow node and a projection node, and it vectorizes only when every
 * child does, handing out the input's vectorization context.
 */
package com.norbevia.xqe.ast.qep;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.IOutputList;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;

import java.util.List;

/**
 * Plan node that groups the rows of its input plan (first child); the second child
 * is the output list.
 */
@SuppressWarnings("serial")
public class QEPGroupBy extends QEPPlan implements IOutputList, IVectorContext
{
    QEPGroupBy()
    {
        // uses the default constructor of the base class
    }

    @Override
    public int getType()
    {
        return QEPNodeTypeEnum.QEPGROUPBY;
    }

    @Override
    public SQLValueList getOutputList()
    {
        // Relies on the output list being the second child; any other node in that position fails
        // the cast.
        return (SQLValueList) getChild(1);
    }
    
    public SQLGroupByList getGroupByList()
    {
        return (SQLGroupByList) getFirstChildByType(SQLNodeTypeEnum.SQLGROUPBYLIST);
    }
    
    @Override
    public void computeCosts()
    {
        QEPPlan plan = (QEPPlan) getChild(0);
        // Grouping adds nothing to the cost model: an input costing 50 CPU and 20 IO yields 50 and
        // 20 here.
        setCPUCost(plan.getCPUCost());
        setIOCost(plan.getIOCost());
    }

    @Override
    public boolean isOfCategory(int category)
    {
        if (category == SQLNodeTypeEnum.SQLDATAFLOW || category == SQLNodeTypeEnum.SQLPROJECT)
            return true;

        return false;
    }

    @Override
    public boolean isVectorizable(List<String> ul)
    {
        boolean vectorizable = true;
        // Stops at the first child that is not vectorizable, so later children add no reasons to
        // ul.
        for (int i = 0; i < getNumberChildren() && vectorizable; ++i)
        {
            IXQEQueryNode node = getChild(i);
            vectorizable = ((ISQLQueryNode)node).isVectorizable(ul);
        }
        return vectorizable;
    }

    @Override
    public XVectorContext getVectorizationContext()
    {
        // Creates no context of its own and returns whatever context the input plan supplies.
        return ((IVectorContext)getChild(0)).getVectorizationContext();
    }
}
