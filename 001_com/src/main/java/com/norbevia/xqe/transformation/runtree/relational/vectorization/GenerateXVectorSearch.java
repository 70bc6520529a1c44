/*
 * Turns an IN predicate over a subquery into a vectorized search whose first child is a distinct
 * sort of the subquery's rows. apply folds an enclosing NOT into a not-in flag, replaces the
 * subquery with the sort, drops a redundant distinct below it, and then maps each element of the
 * left-hand row to a column number, adding vector expressions as further children and casting
 * where vector types differ. Outside a filter context the search also gets a long-typed output
 * column for its result. passesNodeCondition only requires the second child to be a subquery.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.util.ASTUtil;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultsets.tabular.OrderBy;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatchUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSearch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSort;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * Transformation that generates a vectorized search for an IN predicate
 * over a subquery, backed by a distinct sort of the subquery result.
 */
public class GenerateXVectorSearch extends
        RQEVectorTransformation
{
    /**
     * Constructor for the class GenerateXVectorSearch
     */
    public GenerateXVectorSearch()
    {
        mName  = "Generate XVectorSearchNode node.";
        mTypes = new int[] { SQLNodeTypeEnum.SQLIN };
    }

    /**
     * Apply method for the class GenerateXVectorSearch
     * 
     * @param query
     * @param env
     */
    @Override
    public void apply(
        IXQEQueryNode    query,
        IPlanningEnvironment env)
    {
        IXQENodeFactory factory = env.getNodeFactory();
        boolean notIn = false;
        boolean filter = true;

        // The NOT test must come before anything else changes the tree, since extracting the
        // parent removes the NOT and leaves the IN in its place.
        if (query.getParent().getType() == SQLNodeTypeEnum.SQLLOGICAL)
        {
            if (((SQLLogical)query.getParent()).getSubType() == SQLLogical.SubType.NOT)
            {
                notIn = true;
                query.getParent().extract();
            }
        }

        if (!ASTUtil.isInFilterContext(query))
        {
            filter = false;
        }

        IVectorContext dfNode = (IVectorContext)query.getAncestorOfCategory(SQLNodeTypeEnum.SQLDATAFLOW);
        XVectorContext vContext = dfNode.getVectorizationContext();

        XVectorSearch xSearch = (XVectorSearch)factory.createXNode(XNodeTypeEnum.XVECTORSEARCH);
        // In a filter context no result column is allocated; elsewhere the outcome needs its own
        // long-typed column in the dataflow's context.
        if (!filter)
        {
            int outputCol = vContext.allocateOutputColumn(DataTypeFactory.getLongType());
            xSearch.setOutColumnNumber(outputCol);
        }
        XVectorSort xSort = (XVectorSort)factory.createXNode(XNodeTypeEnum.XVECTORSORT);
        // A distinct sort lets the search treat the subquery result as a set of unique rows.
        xSort.setDistinct(true);
        int numberOfCols = 1;


        // The subquery's row type fixes both the number of sort keys and the target type of each
        // left-hand element.
        RowType dType = (RowType)((SQLSubQuery)query.getChild(1)).getDataType();

        numberOfCols = dType.getNumberColumns();

        OrderBy[] orderByList = new OrderBy[numberOfCols];

        for (int i = 0; i < numberOfCols; i++)
        {
            // One key per subquery column, in column order, each with flag true and nulls last; a
            // two-column subquery gives keys for columns 0 and 1.
            orderByList[i] = new OrderBy(i, true, SQLSortKey.NullOrdering.NULLS_LAST);
        }

        xSort.setSortKeyList(orderByList);
        // The sort takes the subquery's place, and the subquery's existing child becomes the
        // sort's input.
        query.getChild(1).exchange(xSort, true);

        // A distinct directly under the sort would repeat the sort's own de-duplication, so it is
        // extracted and its input moves up.
        if (xSort.getChild(0).getType() == XNodeTypeEnum.XVECTORDISTINCT || (xSort.getChild(0).getType() == SQLNodeTypeEnum.SQLDISTINCT))
        {
            xSort.getChild(0).extract();
        }

        // The context is read after the distinct is removed, so it belongs to the node the sort
        // actually consumes.
        xSort.setVectorizationContext(((IVectorContext)xSort.getChild(0)).getVectorizationContext());

        xSort.detach();

        // The sort is added before any left-hand expressions, so it is always the search's first
        // child.
        xSearch.addChild(xSort);

        IXQEQueryNode expr = query.getChild(0);
        expr.detach();

        // The column numbers that hold the outer query's expressions.
        int[] columnIndices = null;

        // Collect the column numbers of the expressions preceding IN
        if (expr.getType() == SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR || expr.getType() == XNodeTypeEnum.XROWVALUECONSTRUCTOR)
        {
            // For (a, b) IN (SELECT x, y ...) this array gets two slots, one per element of the
            // row, matched by position to the subquery columns.
            columnIndices = new int[expr.getNumberChildren()];
            IXQEQueryNode[] children = expr.getChildren();
            expr.detachChildren();

            for (int i = 0; i < children.length; i++)
            {
                IXQEQueryNode child = children[i];

                // If the child is a reference (F-ID)
                if (child.getType() == SQLNodeTypeEnum.SQLFID)
                {
                    // Get the virtual column
                    columnIndices[i] = ((SQLFid)child).getVirtualColumnNo();
                }
                // Else if the child is a vector expression
                else if (child instanceof XVectorExpression)
                {
                    // Add it to the search as a child
                    xSearch.addChild(child);

                    // Hold the column number as well
                    columnIndices[i] = ((XVectorExpression)child).getColumnNo();
                }
                
                // Cast when the vector type differs from the subquery column's
                if (XVectorRowBatchUtil.getVectorTypeFromDataType(((IValueExpression)child).getDataType())
                        != XVectorRowBatchUtil.getVectorTypeFromDataType(dType.getFieldDataType(i)))
                {
                    // generateCast returns the column holding the converted value, which replaces
                    // the number recorded above; e.g. an integer column compared with a decimal
                    // subquery column is read through the cast column.
                    columnIndices[i] = XVectorContext.generateCast(env, vContext, child,
                                                                   dType.getFieldDataType(i));
                }
            }
        }

        xSearch.setColumnNumbers(columnIndices);
        // The flag records the NOT that was extracted earlier, so the search itself must invert
        // its outcome.
        xSearch.setNotIn(notIn);
        query.exchange(xSearch, true);
    }

    /**
     * passesNodeCondition method for the class GenerateXVectorSearch
     * 
     * @param query
     * @param env
     * @return boolean
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode query, 
                                       IPlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        // Any IN whose right side is a subquery passes; an IN over a literal value list fails and
        // is not converted here.
        boolean status = query.getChild(1).getType() == SQLNodeTypeEnum.SQLSUBQUERY;

        if (status)
        {
            traceQueryCondition(status, "Comparison node is an IN predicate.", trace);
        }
        else
        {
            traceQueryCondition(status, "Comparison node is not an IN predicate.", trace);
        }

        return status;
    }
}
