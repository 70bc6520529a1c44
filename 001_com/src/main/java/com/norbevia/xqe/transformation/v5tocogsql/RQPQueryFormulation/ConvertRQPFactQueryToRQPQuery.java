/*
 * Replaces an RQP fact query node with a new RQP query of the same name in pass 42. The new query
 * takes over the fact query's ISFORDETQS flag, its filters on unprojected items, its bridge data
 * stream flag and its joins for the fact stream, and is marked as a fact query. It then takes the
 * fact query's place in the tree and builds its RM query list.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPFactQuery;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.List;

public class ConvertRQPFactQueryToRQPQuery extends RQPTransformation {

    public ConvertRQPFactQueryToRQPQuery() {
        mName = "Convert RQPFactQuery to RQPQuery.";
        mPassNumbers = new int[]{42};
        mTypes = new int[]{RQPNodeTypeEnum.RQPFACTQUERY};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        RQPFactQuery factQuery = (RQPFactQuery) node;
        RQPQuery rqpQuery = (RQPQuery) environment.getNodeFactory().createNode(
                RQPNodeTypeEnum.RQPQUERY);
        rqpQuery.setName(factQuery.getName());

        if (null != factQuery.getPropertyValue("ISFORDETQS"))
            rqpQuery.setPropertyValue("ISFORDETQS", "true");
        List<IXQEQueryNode> filters = factQuery.getFilterOnUnProjectedItem();
        // The property is set only when at least one filter exists, so its absence on the new
        // query means there are none.
        if (!filters.isEmpty())
            rqpQuery.setPropertyValue("filterOnUnProjectedItem", filters);
        if (factQuery.isBridgeDataStream())
            rqpQuery.setIsBridgeDataStream();

        // carry over the joins for the fact stream
        if (null != factQuery.getJoinsForFactStream())
            rqpQuery.setJoinsForFactStream(factQuery.getJoinsForFactStream());

        rqpQuery.setIsFactQuery();
        // The exchange comes before createRMQueryList, so the list is built while the new query
        // already stands in the fact query's position.
        factQuery.exchange(rqpQuery, true);
        rqpQuery.createRMQueryList(environment);
    }
}
