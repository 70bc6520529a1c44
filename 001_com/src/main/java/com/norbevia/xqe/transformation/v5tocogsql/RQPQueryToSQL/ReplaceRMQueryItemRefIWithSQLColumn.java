/*
 * Turns each RMQueryItemRef node into a SQL column node during pass 44. The table part is the
 * correlation name of the RMQuery that owns the reference, which is found through the enclosing
 * RMQueryList. The column part is a projection alias when RQPUtilities finds one for the second
 * query name part and the reference name. Otherwise getColumnNameForRMQueryItemRef matches the
 * name against the RMQuery's items.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryItemList;
import com.norbevia.xqe.ast.rqp.RMQueryItemRef;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqemoser.MoserQueryItem;

/**
*
* Replaces the RMQueryItemRef with a SQL column.
*
* Executed in pass 44.
*/
public class ReplaceRMQueryItemRefIWithSQLColumn  extends RQPTransformation
{
    /**
     * Construct a transformation and initialize all the member fields.
     */
    public ReplaceRMQueryItemRefIWithSQLColumn()
    {
        mPassNumbers = new int[]{ 44 };
        mTypes = new int[]{ RQPNodeTypeEnum.RMQUERYITEMREF };
        mName = "Replace RMQueryItemRef with SQLColumn";
    }
    
    /***
     * Extract all the required information out of the RMQueryItemRef, and
     * put together a SQL column that replaces it.
     ***/
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RMQueryItemRef rmQueryItemRef = (RMQueryItemRef)node;
        RMQueryList rmList = RQPUtilities.getRMQueryList(rmQueryItemRef);
        RMQuery rmQuery = rmList.getRMQuery(rmQueryItemRef);
        String tableName = rmQuery.getCorrelationName();
        // Index 1 of the query name parts is read, so the reference must carry at least two parts.
        String columnName = RQPUtilities.findProjectionAlias(rmQueryItemRef.getQueryNameParts()[1], rmQueryItemRef.getName(), rmQueryItemRef);
        if (columnName == null)
            columnName = getColumnNameForRMQueryItemRef(rmQueryItemRef, rmQuery, environment);
        node.exchange(
            RQPUtilities.createSQLColumn(environment.getNodeFactory(), tableName,  columnName));
    }

    /**
     * Returns the reference name unless the first item whose caption matches it has no child
     * expression, in which case the item's unique name is used. For example, a reference named
     * Revenue that matches an item captioned Revenue with no children yields that item's unique
     * name. A match that has children, or no match at all, yields Revenue.
     */
    public String getColumnNameForRMQueryItemRef(RMQueryItemRef rmQueryItemRef, RMQuery rmQuery, PlanningEnvironment environment)
    {
        String columnName = rmQueryItemRef.getName();
        RMQueryItemList rmQueryItemList = rmQuery.getRMQueryItemList(environment);
        IXQEQueryNode[] rmQueryItems = rmQueryItemList.getChildren();
        for (IXQEQueryNode rmQueryItem : rmQueryItems)
        {
            RMQueryItem rmItem = (RMQueryItem)rmQueryItem;
            String qiName = rmItem.getCaption();
            // moser rmquery items set their name differently
            if (rmItem.getQueryItem() instanceof MoserQueryItem)
                qiName = rmItem.getName();
            // Only the first match counts, because the loop breaks whether or not the name was
            // changed.
            if (qiName.equals(columnName))
            {
                IXQEQueryNode[] v5Expression = rmItem.getChildren();
                if (v5Expression.length == 0)
                {
                    // use the unique name
                    columnName = ((RMQueryItem)rmQueryItem).getUniqueName();
                }
                break;
            }
        }
        return columnName;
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
