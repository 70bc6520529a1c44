/*
 * Common base for join plans, holding the join type, the list of join conditions and the lateral
 * flag as node properties. setJoinType maps the SQL join subtype onto the runtime join type, and
 * getQueryItemList concatenates the children's query items in child order while renumbering them.
 * isVectorizable accepts only certain join node types and then checks each child. The
 * vectorization context is created lazily from the column count and then reused.
 */
package com.norbevia.xqe.ast.qep;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.resultsets.tabular.Join;
import com.norbevia.xqe.runtree.relational.XJoin;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.List;

public abstract class QEPJoin extends QEPPlan implements IVectorContext
{
    private static final String PROP_OBJECT_JOINS = "joins";

    protected static final String PROP_OBJECT_JOINTYPE = "joinType";
    protected static final String PROP_BOOLEAN_ISLATERAL = "isLateral";
    protected static final String ELEMENT_JOINS = "Joins";

    /**
     * Stays null until the first call to getVectorizationContext, which fills it and then keeps
     * returning it.
     */
    protected XVectorContext vectorContext;

    /**
     * Each supported subtype maps one to one; any other subtype throws IllegalArgumentException
     * before anything is stored, so the previous join type remains.
     */
    public void setJoinType(SQLJoin.SubType theJoinType)
    {
        XJoin.JoinType joinType;
        switch (theJoinType)
        {
            case INNER:
                joinType = XJoin.JoinType.INNER;
                break;
            case FULL_OUTER:
                joinType = XJoin.JoinType.FULL_OUTER;
                break;
            case LEFT_OUTER:
                joinType = XJoin.JoinType.LEFT_OUTER;
                break;
            case RIGHT_OUTER:
                joinType = XJoin.JoinType.RIGHT_OUTER;
                break;
            case SEMI:
                joinType = XJoin.JoinType.SEMI;
                break;
            case ANTI:
                joinType = XJoin.JoinType.ANTI;
                break;
            default:
                throw new IllegalArgumentException();
        }
        setPropertyValue(PROP_OBJECT_JOINTYPE, joinType);
    }

    public XJoin.JoinType getJoinType()
    {
        return (XJoin.JoinType)getPropertyValue(PROP_OBJECT_JOINTYPE);
    }


    @SuppressWarnings("unchecked")
    public List<Join> getJoins()
    {
        return (List<Join>)getPropertyValue(PROP_OBJECT_JOINS);
    }

    public void setJoins(List<Join> joins)
    {
        setPropertyValue(PROP_OBJECT_JOINS, joins);
    }

    @Override
    public SQLQueryItemList getQueryItemList()
    {
        // Each child's items are tagged with the child index as source number and with a running
        // virtual column number across all children. With two children of 3 and 2 items, the
        // second child's items get source 1 and columns 3 and 4. A child with a null list
        // contributes nothing and does not advance the counter.
        SQLQueryItemList result = new SQLQueryItemList();
        int vColumnNo = 0;
        for (int i = 0; i < getNumberChildren(); i++)
        {
            SQLQueryItemList queryItems = ((ISQLQueryNode)getChild(i)).getQueryItemList();
            if (queryItems != null)
            {
                for (int j = 0; j < queryItems.size(); j++)
                {
                    SQLQueryItem queryItem = queryItems.get(j);
                    queryItem.setSourceNo(i);
                    queryItem.setVirtualColumnNo(vColumnNo++);
                }
                result.addAll(queryItems);
            }
        }
        return result;
    }

    public boolean isLateralJoin()
    {
        // Compares by reference with Boolean.TRUE, so an unset property reads as false; autoboxing
        // in setLateral stores Boolean.TRUE itself, so a true value set there matches.
        return getPropertyValue(PROP_BOOLEAN_ISLATERAL) == Boolean.TRUE;
    }

    @Override
    public void setLateral(boolean isLateral)
    {
        setPropertyValue(PROP_BOOLEAN_ISLATERAL, isLateral);
    }

    @Override
    public boolean isVectorizable(List<String> ul)
    {
        // Because && binds tighter than ||, the INNER requirement applies only to nested loops
        // joins; the other listed types qualify whatever their join type.
        int joinType = getType();
        // cross, merge, inner nested loops, stitch and hash joins can be vectorized
        boolean vectorizable = joinType == QEPNodeTypeEnum.QEPCROSSJOIN || joinType == QEPNodeTypeEnum.QEPMERGEJOIN
                                || joinType == QEPNodeTypeEnum.QEPNESTEDLOOPSJOIN && getJoinType() == XJoin.JoinType.INNER
                                || joinType == QEPNodeTypeEnum.QEPSTITCHJOIN
                                || joinType == QEPNodeTypeEnum.QEPHASHJOIN;
        // The reason is added once for the join itself, and the child loop below then does not
        // run, because vectorizable is already false.
        if (!vectorizable)
        {
            SQLQueryNode.addUnsupportedReasonForVQE(ul, "Unsupported join type");
        }
        // Stops at the first child that fails, so only that child's reasons are appended to ul.
        for (int i = 0; i < getNumberChildren() && vectorizable; ++i)
        {
            IXQEQueryNode node = getChild(i);
            vectorizable = ((ISQLQueryNode)node).isVectorizable(ul);
        }
        return vectorizable;
    }

    @Override
    public boolean isOfCategory(int category)
    {
        if (category == SQLNodeTypeEnum.SQLDATAFLOW)
            return true;

        // Data-flow is always reported as true; every other category is left to the parent class.
        return super.isOfCategory(category);
    }

    @Override
    public XVectorContext getVectorizationContext()
    {
        // Sized from the column count at the first call only; later calls return the cached
        // context as it is.
        if(vectorContext == null)
        {
            vectorContext = new XVectorContext(getNumberColumns());
        }
        return vectorContext;
    }
}
