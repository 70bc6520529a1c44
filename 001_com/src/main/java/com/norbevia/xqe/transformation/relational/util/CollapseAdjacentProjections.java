package com.norbevia.xqe.transformation.relational.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.List;

/**
 * CollapseAdjacentProjections transformation (RQE)
 * Condition : Two adjacent SQLProject nodes exist in the tree.
 *             That is, the child of a SQLProject node is also a SQLProject node.
 * 
 * When the child SQLProject is collapsible, this transformation merges them by replacing all column
 * references in the parent with expressions from the child SQLProject.  The child project node is then removed.
 */
public final class CollapseAdjacentProjections extends RQETransformation
{
    public CollapseAdjacentProjections()
    {
        this(6);
    }

    public CollapseAdjacentProjections(int passNumber)
    {
        mName = "Collapse adjacent SQLProject nodes.";
        mPassNumbers = new int[] { passNumber };
        mTypes = new int[] { SQLNodeTypeEnum.SQLGROUPBY,
                SQLNodeTypeEnum.SQLPROJECT
        };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        // Locate the child SQLProject node.
        SQLProject child = (SQLProject) node.getChild(0);
        // The child output list is detached before the child is extracted, so its expressions
        // remain available for copying.
        IXQEQueryNode vList = child.getOutputList().detach();

        // Fix up any missing column names if possible
        SQLValueList vList1 = (SQLValueList) vList;
        SQLValueList vList2 = ((SQLProject) node).getOutputList();

        // Aliases are only carried over when the parent has none of its own, so existing parent
        // aliases are never overwritten.
        if ((vList1.getAliasList() != null) && (vList2.getAliasList() == null))
        {
            // Ok, we can fix up some alias
            List<SQLAlias> aliasList1 = vList1.getAliasList();
            List<SQLAlias> aliasList2 = new ArrayList<SQLAlias>();
            for (int i = 0; i < vList2.getNumberChildren(); i++)
            {
                IXQEQueryNode exprNode = vList2.getChild(i);
                // Only column references can inherit a child alias; other expressions get a null
                // entry, so positions in aliasList2 line up with the output list.
                if (exprNode.getType() == SQLNodeTypeEnum.SQLFID)
                {
                    SQLFid fid = (SQLFid) exprNode;
                    // A column number past the end of the child alias list yields a null alias
                    // instead of an index error.
                    if (!fid.isFieldRef() && fid.getColumnNo() < aliasList1.size())
                        aliasList2.add(aliasList1.get(fid.getColumnNo()));
                    else
                        aliasList2.add(null);
                }
                else
                    aliasList2.add(null);
            }
            vList2.setAliasList(aliasList2);
        }

        List<SQLFid> fidList = new ArrayList<SQLFid>();

        /*
         * Replace column references in the parent with copies of the matching child output expressions.
         */
        for (int i = 1; i < node.getNumberChildren(); i++)
        {
            // The search does not descend into nested blocks (301004) or 301059 nodes, so their
            // column references are left unchanged.
            fidList.addAll(CollectionCast.downcast(node.getChild(i).
                    getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, new int[] {
                            SQLNodeTypeEnum.SQLQUERYBLOCK,
                            SQLNodeTypeEnum.SQLSUBQUERY
                            }), IXQEQueryNode.class, SQLFid.class));
        }

        for (SQLFid fid : fidList)
        {
            // Each reference gets its own deep copy, because one child expression may be
            // referenced several times.
            if (fid.isFieldRef() == false)
                fid.exchange(nodeFactory.deepCopyNode(vList.getChild(fid.getVirtualColumnNo())));
        }

        child.extract();
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        /*
         * We must validate that the child is also a collapsible SQLProject.
         */
        XQETrace trace = environment.getTrace();
        IXQEQueryNode child = node.getChild(0);
        boolean status = (child.getType() == SQLNodeTypeEnum.SQLPROJECT) && (((SQLProject) child).isCollapsible());

        if (status)
        {
            // An aggregate over a column that is itself an aggregate would nest aggregates once
            // merged, so such pairs are rejected.
            status = !referencedAggregates(node, child);
        }

        if (status)
            traceQueryCondition(status, "Projection node is adjacent to another projection node.", trace);
        else
            traceQueryCondition(status, "Projection node is not adjacent to another projection node.", trace);
        return status;
    }

    /*
     * Returns true if an aggregate in the parent output list references a child output column that itself
     * contains an aggregate; such projections must not be merged.
     */
    static boolean referencedAggregates(IXQEQueryNode parent, IXQEQueryNode child)
    {
        SQLValueList vList = ((SQLProject) parent).getOutputList();
        List<IXQEQueryNode> aggrs = vList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, SQLNodeTypeEnum.SQLSUBQUERY);
        vList = ((SQLProject) child).getOutputList();

        for (IXQEQueryNode argr : aggrs)
        {
            List<IXQEQueryNode> fids = argr.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLSUBQUERY);
            for (IXQEQueryNode fid : fids)
            {
                // The virtual column number indexes the child output list directly.
                IXQEQueryNode node = vList.getChild(((SQLFid) fid).getVirtualColumnNo());
                List<IXQEQueryNode> refAggrs = node.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, SQLNodeTypeEnum.SQLSUBQUERY);
                if (!refAggrs.isEmpty())
                    return true;
            }
        }
        return false;
    }
}
