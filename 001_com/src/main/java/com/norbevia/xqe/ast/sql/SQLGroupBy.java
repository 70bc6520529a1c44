/*
 * Models a GROUP BY query block built on SQLProject, whose children include the output value list,
 * the grouping list and an optional HAVING clause, each found by node type. It holds an optional
 * Hint, takes its column count from the output list, and offers a static check for whether the
 * data source provides a group-by pattern. isReductionGroupBy compares the projection with the
 * grouping list position by position. It is vectorizable only when every child is.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import java.util.List;

public class SQLGroupBy extends SQLProject
{
    /**
     * A non-empty string under this capability key is what marks group-by as supported.
     */
    private static final String CAPABILITIES_KEY = "clauses.GroupBy";
    public static final String PROP_ENUM_HINT = "hint";

    public static enum Hint {
        DEFAULT,
        ORDER,
        HASH;
    }

    public static Node jjtCreate(final SQLParser p, final int jjtid)
    {
        return create(p, jjtid, SQLNodeTypeEnum.SQLGROUPBY);
    }

    @Override
    public void accept(final SQLQueryNodeVisitor visitor, final IDataSourceCapabilities capabilities)
    {
        visitor.visit(this, capabilities);
    }

    @Override
    public int getType()
    {
        return SQLNodeTypeEnum.SQLGROUPBY;
    }

    public SQLValueList getValueList()
    {
        return (SQLValueList)getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
    }

    public SQLGroupByList getGroupByList()
    {
        return (SQLGroupByList)getFirstChildByType(SQLNodeTypeEnum.SQLGROUPBYLIST);
    }

    /**
     * get the having clause node
     *
     * @return the node or null
     */
    public SQLHaving getHavingClause()
    {
        return (SQLHaving)getFirstChildByType(SQLNodeTypeEnum.SQLHAVING);
    }

    @Override
    public int getNumberColumns()
    {
        // Counts projected columns, not grouping columns.
        return getOutputList().getNumberChildren();
    }

    public void setHint(final Hint groupByHint)
    {
        setPropertyValue(PROP_ENUM_HINT, groupByHint);
    }

    /**
     * An unset hint reads as DEFAULT, so callers never see null from this getter.
     */
    public Hint getHint()
    {
        Hint hint = (Hint)getPropertyValue(PROP_ENUM_HINT);
        if (hint == null) {
            hint = Hint.DEFAULT;
        }
        return hint;
    }

    public static boolean isFeatureSupported(final IDataSourceCapabilities capabilities)
    {
        String pattern = capabilities.getStringValue(CAPABILITIES_KEY, null);
        // An empty pattern is normalised to null, so both absence and an empty value mean
        // unsupported.
        if (pattern != null && pattern.length() == 0) {
            pattern = null;
        }
        return (pattern != null);
    }
    
    /**
     * Return true when this group by is a reduction group by, i.e. every item
     * in the projection list matches the group by item at the same position.
     * 
     * @return true for a reduction group by
     */
    public boolean isReductionGroupBy() {
        final SQLValueList projectList = getOutputList();
        
        final SQLGroupByList groupByList = getGroupByList();

        // For SELECT a, b GROUP BY a, b the counts match; SELECT a GROUP BY a, b or a missing
        // grouping list returns false at once.
        if (groupByList == null || projectList.getNumberChildren() != groupByList.getNumberChildren()) {
            return false;
        }
        
        // Check if all items in the projection list
        // match the items in the group by list
        for (int i = 0; i < projectList.getNumberChildren(); i++) {
            // Matching is positional, so SELECT b, a GROUP BY a, b returns false even though the
            // same columns appear.
            if (!projectList.getChild(i).isSameExpression(
                    groupByList.getChild(i), false)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isVectorizable(final List<String> ul) {
        boolean vectorizable = true;
        int i=0;
        // The loop stops at the first non-vectorizable child, so later children add no reasons to
        // ul.
        while (i<getNumberChildren() && vectorizable) {
            vectorizable = ((ISQLQueryNode)getChild(i)).isVectorizable(ul);
            i++;
        }
        return vectorizable;
    }
}
