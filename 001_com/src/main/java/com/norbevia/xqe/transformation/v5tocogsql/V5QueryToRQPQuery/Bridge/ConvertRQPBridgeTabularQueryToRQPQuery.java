/*
 * Replaces each bridge tabular query node with a plain query node of the same name, with a
 * computed join plan. It carries over the detailed-query-subject marker, any filters on
 * unprojected items and the fact-stream joins, then flags the new query as a bridge tabular query
 * before swapping it into the tree.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.Bridge;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPBridgeTabularQuery;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/*
 * This transformation converts the RQPBridgeTabularQuery into the RQPQuery
 */
public class ConvertRQPBridgeTabularQueryToRQPQuery extends RQPTransformation {
    
    public ConvertRQPBridgeTabularQueryToRQPQuery() {
        mName = "Convert RQPBridgeTabularQuery to RQPQuery";
        mPassNumbers = new int[] { 42 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPBRIDGETABULARQUERY };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        RQPBridgeTabularQuery tabularQuery = (RQPBridgeTabularQuery) node;

        RQPQuery rqpQuery = (RQPQuery) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPQUERY);       
        rqpQuery.setName(tabularQuery.getName());
        rqpQuery.setComputedJoinPlan(true);
        
        // keep the propertyValue that determines if the bridge tabular query is for a detailed query subject
        if (null != tabularQuery.getPropertyValue("ISFORDETQS")) {
            // The marker is copied only by its presence: whatever value the source held, the new
            // query stores the string "true".
            rqpQuery.setPropertyValue("ISFORDETQS", "true");
        }
        
        // keep any filterOnUnProjectedItems that should be on the bridgeQuery
        List<IXQEQueryNode> filters = tabularQuery.getFilterOnUnProjectedItem();
        // An empty list leaves the property unset on the new query rather than storing an empty
        // list.
        if (!filters.isEmpty()) {
            rqpQuery.setPropertyValue("filterOnUnProjectedItem", filters);
        }

        if (null != tabularQuery.getJoinsForFactStream()) {
            rqpQuery.setJoinsForFactStream(tabularQuery.getJoinsForFactStream());
        }
        
        rqpQuery.setIsBridgeTabularQuery();
        // The exchange comes last, so the replacement is fully configured before it takes the
        // tabular query's place in the tree.
        tabularQuery.exchange(rqpQuery, true);
    }
       
}
