/*
 * Base node for query execution plans. Child plans are added as ordinary tree children, the base
 * query item list is read from the first child, and the query item list is stored as a node
 * property. A plan reports itself as not vectorizable, and records a reason, unless a subclass
 * overrides that.
 */
package com.norbevia.xqe.ast.qep;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.List;

public abstract class QEPAbstractPlan extends XQEQueryNode
{
    protected static final String PROP_OBJECT_QUERYITEMS = "queryItems";

    public void initialize()
    {
    }

    public void addPlan(QEPAbstractPlan plan)
    {
        addChild(plan);
    }

    public SQLQueryItemList getBaseQueryItemList()
    {
        // Requires a first child that implements ISQLQueryNode.
        return ((ISQLQueryNode)getChild(0)).getBaseQueryItemList();
    }

    public void setQueryItemList(SQLQueryItemList queryItems)
    {
        setPropertyValue(PROP_OBJECT_QUERYITEMS, queryItems);
    }

    public boolean isVectorizable(List<String> ul)
    {
        // Default is not vectorized. Needs to be overridden to handle vector cases
        SQLQueryNode.addUnsupportedReasonForVQE(ul, "Unsupported query execution plan");
        return false;
    }
}
