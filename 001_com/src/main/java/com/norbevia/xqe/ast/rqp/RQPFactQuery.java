package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;

public class RQPFactQuery extends RQPQuery {

    RQPFactQuery() {}

    @Override
    public int getType() {
        return RQPNodeTypeEnum.RQPFACTQUERY;
    }
    
    /**
     * Helper method to add a projection to the RQP Fact Query with an expression that is simply a reference to another query.
     * @param environment The execution context
     * @param projectionName The name of the projection being added to the fact query
     * @param queryName The name of the query that contains the item this projection will reference
     * @param itemName The name of the data item that this projection will reference
     */
    public void addProjectionFrom(PlanningEnvironment environment, String projectionName, String queryName, String itemName) {
        // The new projection's expression is just the ref, so it resolves through the named query
        // at planning time.
        RQPProjectionList projectionList = getProjectionList();
        RQPDataItem rqpDataItem = RQPDataItem.create(environment, projectionName);
        RQPDataItemRef rqpDataItemRef = RQPDataItemRef.create(environment, queryName, itemName);
        rqpDataItem.addChild(rqpDataItemRef);
        projectionList.addChild(rqpDataItem);
    }

    /**
     * Helper method to add a copy of a data item to a subquery, creating the subquery if it does not exist.
     * 
     * @param environment The PlanningEnvironment
     * @param subQueryName The name of the subquery to add the data item to
     * @param rootItem The data item that is used to generate an independent data item within the given subquery
     * @param groupingItem An optional grouping item that is copied into the group by list of the subquery
     */
    public void addItemInSubQuery(PlanningEnvironment environment, String subQueryName, RQPDataItem rootItem, RQPDataItemSelfRef groupingItem) {
        RQPQuery parentQuery = getRQPQuery(rootItem);
        // The new subquery has the same kind as the query that owns rootItem. Summary-query
        // parents get a summary subquery and all others a footer subquery.
        boolean isSummaryQuery = parentQuery.getType() == RQPNodeTypeEnum.RQPSUMMARYQUERY;
        
        RQPQuery subQuery = getSubquery(subQueryName);
        if (subQuery == null) {
            if (isSummaryQuery) {
                subQuery = (RQPSummaryQuery)createQueryAndAddToSubqueryList(environment, RQPNodeTypeEnum.RQPSUMMARYQUERY, false);
            } else {
                subQuery = (RQPFooterQuery)createQueryAndAddToSubqueryList(environment, RQPNodeTypeEnum.RQPFOOTERQUERY, false);
            }
            subQuery.setName(subQueryName);
        }
        
        // A deep copy is made so that rootItem stays in its own query unchanged.
        RQPDataItem clonedItem = (RQPDataItem) environment.getNodeFactory().deepCopyNode(rootItem);
        // The copy is renamed to a name unique within the subquery, because an existing subquery
        // may already have a projection with that name.
        String dataItemName = RQPNameGenerator.generateUniqueRQPDataItemName(subQuery, rootItem.getName());
        clonedItem.setName(dataItemName);
        subQuery.addToProjectionList(environment, clonedItem);
        
        if (groupingItem != null) {
            // The grouping item is copied as well, so the original stays attached where it was.
            RQPDataItemSelfRef clonedGroupingItem = (RQPDataItemSelfRef) environment.getNodeFactory().deepCopyNode(groupingItem);
            subQuery.addToGroupByList(environment, clonedGroupingItem);
        }
    }
}
