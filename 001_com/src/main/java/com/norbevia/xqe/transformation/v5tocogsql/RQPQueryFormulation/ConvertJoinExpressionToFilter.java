/*
 * Moves the join filter expression of a V5 join operation into the detail filter list of the RQP
 * query that belongs to the operation's V5 query, in pass 95. getRQPQueryOfJoinOperation locates
 * that RQP query. passesNodeCondition uses it, together with the presence of bound model
 * identifiers, to decide whether a join operation qualifies. When the join type is not inner,
 * apply appends a planning warning naming the V5 query, because only the filter expression is
 * kept.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSql;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class ConvertJoinExpressionToFilter extends RQPTransformation {

    public ConvertJoinExpressionToFilter() {
        mName = "Convert join op";
        mPassNumbers = new int[] {95};
        mTypes = new int[] { V5NodeTypeEnum.JOINOPERATION };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        V5JoinOperation v5JOP = (V5JoinOperation) node;
        RQPQuery rqpQueryOfJoinOperation = (RQPQuery) getRQPQueryOfJoinOperation(node);
        // detach returns the expression, now free of the join operation, so it can be re-parented
        // into the filter list.
        IXQEQueryNode joinExp = v5JOP.getJoinFilterExpressionNode().detach();
        rqpQueryOfJoinOperation.addToDetailFilterList(environment, joinExp);
        // After the add, the expression's parent is the detail filter list it landed in, and that
        // list is tagged with the moved expression under convertedFromJoinExpr.
        RQPDetailFilterList fList = (RQPDetailFilterList) joinExp.getParent();
        fList.setPropertyValue("convertedFromJoinExpr", joinExp);

        // warn that the outer join of the join operation is ignored
        if (v5JOP.getJoinType() != SQLJoin.SubType.INNER) {
            V5Query v5Query = rqpQueryOfJoinOperation.getRefV5Query();

            // The warning carries the V5 query name so the ignored outer join can be traced to its
            // query.
            ResponseMessage responseMsg =
                new ResponseMessage(1, ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT,
                                    XQEMessageKeys.WRN_OuterJoinOfJoinOperationIgnored,
                                        v5Query.getV5QueryName());
                
            environment.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
        }
    }

    // get the rqpQuery of the given join operation
    public static IXQEQueryNode getRQPQueryOfJoinOperation(IXQEQueryNode node) {
        // The calls assume the join operation lies under a V5 QUERY node. Without the
        // referencedByRootQRD property, the RQP query is taken as a direct child of that V5 query.
        // With the property, the RQPSql nodes under the V5 query's parent are searched for one
        // named like the V5 query, and the first RQP query below that RQPSql is returned.
        IXQEQueryNode v5Query = node.getAncestorOfType(V5NodeTypeEnum.QUERY);

        if (v5Query.getPropertyValue("referencedByRootQRD") == null)
            return v5Query.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
        // otherwise look for the RQPSql named after the v5 query
        IXQEQueryNode[] rqpSQLNodes = v5Query.getParent().getDescendantsOfType(
                RQPNodeTypeEnum.RQPSQL, false);
        for (IXQEQueryNode rqpSQL : rqpSQLNodes)            
            if (((RQPSql) rqpSQL).getName().equals(((V5Query) v5Query).getV5QueryName()))
                return rqpSQL.getFirstDescendantOfTypeOrdered(RQPNodeTypeEnum.RQPQUERY, false);

        // Null when no RQPSql name matches; passesNodeCondition turns this into a rejection, so
        // apply never sees a null query.
        return null;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        // this is to check if the V5_JOIN_OPERATION is for a query subject
        IXQEQueryNode boundIDs[] = node
                .getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);

        // A join operation with no bound model identifier below it is not for a query subject and
        // is skipped.
        if (boundIDs.length == 0)
            return false;

        IXQEQueryNode rqpQueryOfJoinOperation = getRQPQueryOfJoinOperation(node);
        if (rqpQueryOfJoinOperation == null)
            return false;

        return true;
    }
}
