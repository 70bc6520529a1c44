package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilterList;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryItemList;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.dynamic.DMQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.Iterator;
import java.util.List;

/**
 * Detail filters and calculations whose columns all come from the same query subject
 * of an RQPQuery are pushed to the DB query of that query subject.
 * No pushing is done in the presence of aggregations.
 */
public class PushExpressionsToDBQuery extends PushFilterToSubQuery {

    public PushExpressionsToDBQuery() {
        mName = "PushExpressionsToDBQuery";
        mPassNumbers = new int[] { 2 };
        // Handles two node types: 101008 for detail filters and 801008 for calculations, which
        // take separate paths in apply.
        mTypes = new int[] { V5NodeTypeEnum.DETAILFILTER, RQPNodeTypeEnum.RQPDATAITEM };
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        RMQuery rmQuery = getRMQuery(node, environment);
        if (node.getType() == RQPNodeTypeEnum.RQPDATAITEM) {
            moveProjectionToRMQuery(environment, node, rmQuery);
            return;
        } else {
            IXQEQueryNode[] rmEmbeddedFilters =
                rmQuery.getRMEmbeddedFilterList(environment).getChildren();
            for (IXQEQueryNode filter : rmEmbeddedFilters) {
                // If the target already holds an embedded filter with the same expression, the
                // duplicate is only removed, and its parent too once it becomes empty.
                if (filter.getChild(0).isSameExpression(node.getChild(0), false)) {
                    IXQEQueryNode parent = node.getParent();
                    node.detach();
                    if (parent.getChildren().length == 0)
                        parent.detach();
                    return;
                }
            }
        }
        moveFilterToRMQuery(environment, node, rmQuery);
    }

    /**
     * Return the RMQuery if the expression is only referencing one non-filtered table.
     * @param node                 The v5 filter.
     * @param environment          The planning environment.
     * @return RMQuery             The owning RMQuery.
     */
    private RMQuery getRMQuery(IXQEQueryNode node, PlanningEnvironment environment) {

        IXQEQueryNode v5QuerySet = environment.getRoot();

        if (node.getType() == RQPNodeTypeEnum.RQPDATAITEM) {
            // A calculation that is just a bound identifier has nothing to push.
            if (node.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) return null;
            // For aggregate calculation either scalar or regular no pushing.
            if (RQPUtilities.hasAggregateInExpression(node)) return null;
        }
        // Find the RMQueryList.
        RMQueryList rmQueryList = RQPUtilities.getRMQueryList(node);
        if (rmQueryList == null)
            return null;

        // we only support creation of RMDBQuery from RQPQuery. The RMDBQuery is only responsible
        // for joining the tables not already joined in the RQPQuery.  Thus if this filter is not
        // childed from the RQPQuery then we do not support filter expression pushing.
        if (node.getParent().getParent().getType() != RQPNodeTypeEnum.RQPQUERY &&
            node.getParent().getParent().getType() != RQPNodeTypeEnum.RQPSUMMARYQUERY &&
            node.getParent().getParent().getType() != RQPNodeTypeEnum.RQPTABULARQUERY)
            return null;

        // Push down filter to RMDBQuery.
        RQPQuery rqpQuery = (RQPQuery)node.getParent().getParent();
        RQPJoinPath joinPath = rqpQuery.getJoinPath();
        if (joinPath == null) return null;
        List<IMetadata> joins = joinPath.getJoinPath();
        // we are restricting ourselves here to relationships where the cardinality is 1.
        // Also, we can't push down filter expression if the join has a join expression.
        for (IMetadata join : joins) {
            IRelationship relationship = (IRelationship)join;
            // no optional cardinality on either side of the relationship
            if (relationship.getLeftCardinality() == IRelationship.Cardinality.ZERO_ONE
                || relationship.getLeftCardinality() == IRelationship.Cardinality.ZERO_MANY
                || relationship.getRightCardinality() == IRelationship.Cardinality.ZERO_ONE
                || relationship.getRightCardinality() == IRelationship.Cardinality.ZERO_MANY) return null;
            // don't push down if the join has a join filter
            IRelationship.JoinFilterType joinFilterType = relationship.getJoinFilterType();
            if (joinFilterType != IRelationship.JoinFilterType.FILTER_TYPE_NONE) {
                return null;
            }
            // don't push down if the join relationship has join expression expanded from FJO
            String fjoAdvanced = relationship.getFJOAdvancedProperty();
            if (fjoAdvanced != null) {
                return null;
            }
        }

        // don't push down to DmQuery if the node is Inside RMLayer
        IXQEQueryNode rmLayer =  node.getAncestorOfTypes(new int[]{RQPNodeTypeEnum.RMQUERYLIST});
        if (rmLayer != null)
            return null;
        // Expressions containing any 201060 node are never pushed.
        if (!node.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false).isEmpty()) {
            return null;
        }
        List<IXQEQueryNode> v5Identifiers = node.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        // Verify that the expression doesn't reference more than one querysubject and that a
        // detail filter doesn't reference a fact.
        String oneQSName = null;
        RMQuery rmQuery = null;
        for (IXQEQueryNode v5Identifier : v5Identifiers) {
            V5BoundModelIdentifier boundIdentifier = (V5BoundModelIdentifier)v5Identifier;
            IQueryItem queryItem = (IQueryItem)boundIdentifier.getMetadata();
            String qsName = boundIdentifier.getResolvedQSName();
            IQuerySubject theQS = boundIdentifier.getQuerySubject();
            // A Summary query shouldn't be in the cogsql rqp
            if (theQS==null || theQS.getQuerySubjectUsage()==IQuerySubject.QuerySubjectUsageEnum.SUMMARY_QUERY) {
                return null;
            }
            // If this qs has select list control set to query items don't push because we need
            // to apply the select control semantics at the RMQuery level.
            if (theQS!=null &&
                theQS.getSelectListControl()==IQuerySubject.SelectListControl.USEDQUERYITEMS) {
                return null;
            }
            // Identifiers with no resolved name are skipped; all named ones must share the first
            // name seen.
            if (qsName != null) {
                // Every named identifier of a detail filter is checked for isFact.
                if (node.getType() == V5NodeTypeEnum.DETAILFILTER) {
                    if (queryItem.isFact()) {
                        return null;
                    }
                }
                if (oneQSName == null) {
                    oneQSName = qsName;
                    rmQuery = rmQueryList.getRMQuery(qsName);
                } else { // qsName != null, oneQsName != null
                    if (!oneQSName.equals(qsName)) {
                        return null;
                    }
                }
            }
        } // for each v5Identifiers

        // Also null when no identifier has a resolved query subject name.
        if (rmQuery == null)
            return null;

        // Only these two RMQuery types can be pushed to.
        if (rmQuery.getType() != RQPNodeTypeEnum.RMSQLCALCFILTER &&
            rmQuery.getType() != RQPNodeTypeEnum.RMSQLASVIEW) {
            return null;
        }

        // If any Aggregation property is set the filter shouldn't be pushed down.
        IXQEQueryNode[] rmQueryItems = rmQuery.getRMQueryItemList(environment).getChildren();
        for (IXQEQueryNode item : rmQueryItems) {
            RMQueryItem rmQueryItem = (RMQueryItem)item;
            // Only items already projected (count above zero) are checked for aggregates.
            if (rmQueryItem.getCount() > 0) {
                if (RQPUtilities.hasAggregateInExpression(item)) {
                    return null;
                }
            }
        }

        // Do not push down if a V5 query has a mixed filter in its source or an outer join.
        Iterator<IXQEQueryNode> childIterator = v5QuerySet.getChildrenIterator();
        while (childIterator.hasNext()) {
            IXQEQueryNode child = childIterator.next();
            if (child.getType() == V5NodeTypeEnum.QUERY) {
                V5Query v5Query = (V5Query) child;
                V5Source source = v5Query.getV5Source();
                if (source.getFirstChildByType(V5NodeTypeEnum.QUERYOPERATION) != null) {
                    return null;
                }
                List<IXQEQueryNode> joinNodes = source.getDescendantsOfTypeOrdered(V5NodeTypeEnum.JOINOPERATION, false);
                for (IXQEQueryNode j: joinNodes) {
                    V5JoinOperation joinOperation = (V5JoinOperation)j;
                    SQLJoin.SubType joinType = joinOperation.getJoinType();
                    if (joinType == SQLJoin.SubType.LEFT_OUTER || joinType == SQLJoin.SubType.RIGHT_OUTER
                            || joinType == SQLJoin.SubType.FULL_OUTER) {
                        return null;
                    }
                }
            }
        }
        return rmQuery;
    }

    /**
     * Move the expression to the RMQuery as an embeded filter expression.
     * @param environment                 The planning environment.
     * @param v5DetailFilter              The filter we want to move.
     */
    private void moveFilterToRMQuery(PlanningEnvironment environment, IXQEQueryNode v5DetailFilter, RMQuery rmQuery) {

        IXQEQueryNode parentNode = v5DetailFilter.getParent();

        // Detach the filter from its parent.
        v5DetailFilter.detach();

        // Attach the filter to child level RMQuery.
        RMEmbeddedFilterList rmFilterList = rmQuery.getRMEmbeddedFilterList(environment);

        RMEmbeddedFilter rmEmbeddedFilter = RMEmbeddedFilterList.createRMEmbeddedFilter(
                environment, v5DetailFilter, "filterDefinition", "always");
        rmFilterList.addChild(rmEmbeddedFilter);
        v5DetailFilter.extract();

        // An emptied filter container is removed so no empty list is left behind.
        if (parentNode.getNumberChildren() == 0) {
            parentNode.extract();
        }

        // If the rmquery is an rmhiddendquery then replace it with an rmquery
        if (rmQuery.getType() == RQPNodeTypeEnum.RMSQLASVIEW) {
            RMQuery newRmQuery = (RMQuery)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RMSQLCALCFILTER);
            newRmQuery.setName(rmQuery.getName());
            newRmQuery.setQuerySubject(rmQuery.getQuerySubject(), environment);
            newRmQuery.setNameParts(rmQuery.getNameParts());
            rmQuery.exchange(newRmQuery, true);
        }
    }

    /**
     * Move the expression to the RMQuery as an detail expression
     * @param environment                 The planning environment.
     * @param dataItem                    The calculation we want to move.
     */
    private void moveProjectionToRMQuery(PlanningEnvironment environment, IXQEQueryNode dataItem, RMQuery rmQuery) {

        RMQueryItemList rmQueryItemList = rmQuery.getRMQueryItemList(environment);
        String calculationName = ((RQPDataItem)dataItem).getName();
        IQuerySubject qs = rmQuery.getQuerySubject();
        // For example, a subject ID of X and a calculation named C give the unique name X.[C].
        String uniqueName = qs.getID() + ".[" + calculationName + "]";
        IQueryItem dynamicQueryItem = new DMQueryItem(uniqueName, calculationName, qs);
        V5BoundModelIdentifier calculationBoundId = (V5BoundModelIdentifier)environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        calculationBoundId.setMetadata(dynamicQueryItem);
        calculationBoundId.setIdentifier(uniqueName);
        IXQEQueryNode childExpression = dataItem.getChild(0);
        // The original expression moves into the new RMQueryItem, and the data item now points at
        // it through the new bound identifier.
        childExpression.detach();
        dataItem.addChild(calculationBoundId);


       // Attach the new calculation node to the project list
        RMQueryItem rmQueryItem = (RMQueryItem)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RMQUERYITEM);
        rmQueryItemList.addChild(rmQueryItem);
        rmQueryItem.setQueryItem(dynamicQueryItem);
        rmQueryItem.addChild(childExpression);
        // The count is set to 1 so the item counts as projected and the aggregate check in
        // getRMQuery covers it.
        rmQueryItem.incrementCount();

            // If the rmquery is an rmhiddendquery then replace it with an rmquery
        if (rmQuery.getType() == RQPNodeTypeEnum.RMSQLASVIEW) {
            RMQuery newRmQuery = (RMQuery)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RMSQLCALCFILTER);
            newRmQuery.setName(rmQuery.getName());
            newRmQuery.setQuerySubject(rmQuery.getQuerySubject(), environment);
            newRmQuery.setNameParts(rmQuery.getNameParts());
            // Creates the embedded filter list on the new query before exchange; the filter path
            // does not do this.
            newRmQuery.getRMEmbeddedFilterList(environment);
            rmQuery.exchange(newRmQuery, true);
        }
    }

    /**
     * This condition checks whether the expression can be pushed down. Conditions must be met:
     * 1. Pushing of this kind of expression is enabled in the configuration.
     * 2. There is an RMQuery the expression can be pushed to.
     * @param node                 The detail filter.
     * @param environment          The PlanningEnvironment
     * @return boolean             Indicates if there are conditions for this transformation
     *                             to be performed at this node.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace xqeTrace = environment.getTrace();
        
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // Both settings default to false, so pushing is off unless enabled in the configuration.
        boolean pushCalculationsToInnerQuery = config.getBooleanProperty("queryPlanning.qsPushCalculationsToInnerQuery[@enabled]", false);
        boolean pushFiltersToInnerQuery = config.getBooleanProperty("queryPlanning.qsPushFiltersToInnerQuery[@enabled]", false);

        if (node.getType() == RQPNodeTypeEnum.RQPDATAITEM && pushCalculationsToInnerQuery == false) {
            traceNodeCondition(false, "pushCalculationsToInnerQuery is not enabled.", xqeTrace);
            return false; 
        }
        
        if (node.getType() == V5NodeTypeEnum.DETAILFILTER && pushFiltersToInnerQuery == false) {
            traceNodeCondition(false, "pushFiltersToInnerQuery is not enabled.", xqeTrace);
            return false; 
        }

        // Don't attempt pushing if we are in a sub query
        if (!node.isWithinScope(RQPNodeTypeEnum.RQPQUERY, OLAPNodeTypeEnum.MDX_QUERY)) {
            traceNodeCondition(false, "The node is a child of RQPQuery.", xqeTrace);
            return false;
        }

        if (getRMQuery(node, environment) == null) {
            traceNodeCondition(false, "This expression cannot be moved under a RMDBQuery.", xqeTrace);
            return false;
        }

        traceNodeCondition(true, "This expression can be pushed to a RMDBQuery", xqeTrace);
        return true;
    }
}
