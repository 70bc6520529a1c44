package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLFromClause;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites a left outer join whose right side is a range variable so that detail filters tagged
 * for that range variable are applied inside the join rather than to the enclosing query.
 */
public class MoveDetailFilterToInsideOuterJoin extends Transformation
{
    public MoveDetailFilterToInsideOuterJoin()
    {
        mName = "Move a detail filter to inside an outer join.";

        mPassNumbers = new int[]
                        {
                            33
                        };

        mTypes = new int[]
                        {
                            SQLNodeTypeEnum.SQLJOIN
                        };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // step1: replace the right side of the left outer join with a new SQLRangeVar
        SQLRangeVar rightQuery = (SQLRangeVar) node.getChild(1);
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The replacement keeps the old name and a copy of its derived column list, so references
        // above the join still resolve to the same table name and columns.
        SQLRangeVar newRangeVar = (SQLRangeVar) nodeFactory.createNode(SQLNodeTypeEnum.SQLRANGEVAR);
        newRangeVar.setName(rightQuery.getName());
        newRangeVar.setDerivedColumnList(new ArrayList<String>(rightQuery.getDerivedColumnList()));
        newRangeVar.setSubQueryType(SQLRangeVar.PropertySubqueryTypeEnum.RMSQLCALCFILTER_OR_RMMODELQUERYASVIEW);

        // Links the old range variable to its replacement before the exchange, so later passes can
        // find where the moved filters went.
        rightQuery.setPropertyValue("refSQLRangeVarHavingMovedDetailFilter", newRangeVar);
        // After the exchange, rightQuery is off the join but still a usable node; it is added
        // again further down, under the new FROM clause.
        node.exchangeChildNode(rightQuery, newRangeVar);

        // step2: Create a RMQuery node and link the SQLRangeVarAndQuery
        // the RMQuery node holds its own detail filters
        RQPQuery rqpQuery = (RQPQuery) nodeFactory.createNode(RQPNodeTypeEnum.RQPQUERY);
        rqpQuery.setName(rightQuery.getName());
        newRangeVar.addChild(rqpQuery);

        RQPProjectionList projList = (RQPProjectionList) nodeFactory.createNode(RQPNodeTypeEnum.RQPPROJECTIONLIST);
        rqpQuery.addChild(projList);

        // don't forget to create the projection list of the RMQuery node
        List<String> columnNames = rightQuery.getDerivedColumnList();
        // Each derived column becomes an alias over a column qualified by the old range variable's
        // name. The new query therefore projects exactly the columns the join saw before.
        for (String columnName : columnNames)
        {
            SQLAlias sqlAlias = (SQLAlias) nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
            projList.addChild(sqlAlias);
            sqlAlias.setName(columnName);

            SQLColumn sqlColumn = (SQLColumn) nodeFactory.createNode(SQLNodeTypeEnum.SQLCOLUMN);
            sqlAlias.addChild(sqlColumn);
            sqlColumn.setName(columnName);
            sqlColumn.setTableName(rightQuery.getName());
        }

        // don't forget to create the detail filter list of the RMQuery node
        // the detail filter list is an empty list at this point, the code fragment below only create the
        // node for it
        RQPDetailFilterList filterList = (RQPDetailFilterList) rqpQuery.getOrCreateList(environment,
            RQPNodeTypeEnum.RQPDETAILFILTERLIST);

        // step3: move the detail filter to RMQuery node
        RQPQuery outerQuery = (RQPQuery) node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        RQPDetailFilterList outerDetailFilters = outerQuery.getDetailFilterList();
        // Filters are removed from this list as the loop runs. The index is stepped back after
        // each move so the next filter, which shifts into slot i, is not skipped.
        for (int i = 0; i < outerDetailFilters.getNumberChildren(); i ++)
        {
            if (V5NodeTypeEnum.DETAILFILTER != outerDetailFilters.getChild(i).getType())
                continue;
            V5DetailFilter filter = (V5DetailFilter) outerDetailFilters.getChild(i);
            String previousRMQuery = (String) filter.getPropertyValue("RMQueryOperationName");
            // Only filters whose RMQueryOperationName equals the right side's name are moved.
            // Filters with no such property stay in the outer query.
            if (null != previousRMQuery && previousRMQuery.equals(rightQuery.getName()))
            {
                filter.move(filterList);
                // the moved filter is no longer in this list
                i --;
            }
        }

        // delete it if the detailfilterlist is empty.
        if (0 == outerDetailFilters.getNumberChildren())
        {
            outerDetailFilters.detach();
        }

        // Create FROM clause and put the SQLRangeVarAndQuery there
        SQLFromClause sqlFromClause = (SQLFromClause) nodeFactory.createNode(SQLNodeTypeEnum.SQLFROMCLAUSE);
        // The FROM clause is added after the projection and filter lists, and the old range
        // variable goes inside it. The subquery then reads from the original source.
        rqpQuery.addChild(sqlFromClause);
        sqlFromClause.addChild(rightQuery);
    }

    /**
     * The node condition is: node is a left outer join whose right side is a SQLRangeVar
     * referenced by a detail filter of the enclosing RQPQuery.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        boolean status = false;
        // The cast assumes the registered node type is always a SQLJoin.
        if (SQLJoin.SubType.LEFT_OUTER != ((SQLJoin) node).getJoinType())
            return status;
        if (SQLNodeTypeEnum.SQLRANGEVAR != node.getChild(1).getType())
            return status;

        RQPQuery outerQuery = (RQPQuery) node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        if (null == outerQuery)
            return status;
        RQPDetailFilterList detailFilters = outerQuery.getDetailFilterList();
        if (null == detailFilters || 0 == detailFilters.getNumberChildren())
            return status;

        SQLRangeVar rightQuery = (SQLRangeVar) node.getChild(1);

        // Only children of the V5 detail filter type are examined. Any other child types in the
        // list are skipped.
        for (int i = 0; i < detailFilters.getNumberChildren(); i ++)
        {
            if (V5NodeTypeEnum.DETAILFILTER == detailFilters.getChild(i).getType())
            {
                V5DetailFilter filter = (V5DetailFilter) detailFilters.getChild(i);
                String previousRMQuery = (String) filter.getPropertyValue("RMQueryOperationName");
                if (null != previousRMQuery && previousRMQuery.equals(rightQuery.getName()))
                {
                    status = true;
                    break;
                }
            }
        }
        return status;
    }
}
