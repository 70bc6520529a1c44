package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryItemRef;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPJoinInfo;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSubqueryList;
import com.norbevia.xqe.ast.rqp.RQPSummaryFilterList;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.SummaryQuerySubjectUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.itemNormalization.ItemNormalization;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.FactFinder;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Create an RQPQuery for an V5BoundModelIdentifier. If an V5BoundModelIdentifier points to an RQPQuery, this
 * transformation will create an RQPQuery from the rmQuery node.
 * 
 */
public class CreateRQPQueryFromRMQuery extends RQPTransformation {
    public CreateRQPQueryFromRMQuery() {
        super();
        mName = "Create RQPQuery from RMQuery";
        mPassNumbers = new int[] { 19 };
        mTypes = new int[] { RQPNodeTypeEnum.RMQUERYITEMREF,
                V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER  };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        int[] types = {RQPNodeTypeEnum.RQPQUERY,
                RQPNodeTypeEnum.RQPTABULARQUERY, 
                RQPNodeTypeEnum.RQPSUMMARYQUERY,
                RQPNodeTypeEnum.RQPFOOTERQUERY};
        RQPQuery parentRqpQuery = (RQPQuery)(node.getAncestorOfTypes(types));
        RMQueryList rmQueryList = RQPUtilities.getRMQueryList(node); // This is the first ancestor rmQueryList (if
                                                                     // present).
        RMQuery rmQuery = rmQueryList.getRMQuery(node);
        String rqpQueryName = rmQuery.getCorrelationName();

        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode 
            newNode = null;

        // A reference to the query currently being built is a self reference, but only below the
        // root query; at the root, the same name gets a new subquery instead.
        if (rqpQueryName.equals(parentRqpQuery.getName()) && 
            (parentRqpQuery != parentRqpQuery.getRootRQPQuery()))
        {
            // The identifier is a self-reference ([this].[$field3]),
            // -> replace V5BoundToRmQueryItem by a direct
            // reference to the definition of the queryItem.

            String identifier = null;
            // For type 201116 the key is the metadata unique name; otherwise the node is an
            // RMQueryItemRef and its own identifier is used.
            if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
                identifier = ((V5BoundModelIdentifier) node).getMetadata().getV5UniqueName();
            else
                identifier = ((RMQueryItemRef) node).getIdentifier();

            // The result is a deep copy of the matching item's expression, or null when no item
            // matches.
            newNode = replaceV5BoundSelfRefByDirectReference(nodeFactory, identifier, rmQuery);
        }
        else
        {
            // Create RQPQuery and query
            //

            // if we are referencing a SQS and it doesnot use all used query items
            // then force the creation of all projections
            boolean forceCreationOfAllProjections = false;
            IQuerySubject qs = null;
            if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER && 
                 ((V5BoundMultiPartIdentifier)node).getMetadata() != null ) {
                   IMetadata metadata = ((V5BoundMultiPartIdentifier)node).getMetadata();
                   qs = ((IQueryItem)metadata).getQuerySubject();
            }
            // A summary query subject whose select list is not limited to used items needs every
            // projection, not just the referenced ones.
            if (qs != null && SummaryQuerySubjectUtilities.isSummaryQuerySubject(qs) &&
                qs.getSelectListControl() != IQuerySubject.SelectListControl.USEDQUERYITEMS){
                forceCreationOfAllProjections = true;
            }

            createRQPQuery(environment, parentRqpQuery, rmQuery, rqpQueryName, forceCreationOfAllProjections);

            // Replace the node by a reference to the column of the RQPQuery.
            String columnName = null;
            if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
                // The alias name must match what copyRMQueryItem uses for the data item name so
                // the new reference resolves to that column.
                if (((V5BoundMultiPartIdentifier)node).getMetadata() != null) 
                    columnName = RQPNameGenerator.generateUniqueAliasQueryItem(((V5BoundMultiPartIdentifier) node).getMetadata());
                // Without metadata the last name part is used as the column name.
                if (columnName == null) {
                    String[] parts = ((V5BoundMultiPartIdentifier) node).getNameParts();
                    // Without metadata the last name part is used, e.g. parts {"a","b","c"} give
                    // "c".
                    columnName = parts[parts.length - 1];
                }
            } else {
                columnName = ((RMQueryItemRef) node).getName();
            }
            newNode = replaceV5BoundToMetadataByV5BoundToRqpQuery(nodeFactory, columnName, rqpQueryName);
        }

        node.exchange(newNode);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        if (!super.passesNodeCondition(node, environment)) {
            return false;
        }

        XQETrace xqeTrace = environment.getTrace();

        // Identifiers inside an embedded filter list are left alone here; createRQPQuery copies
        // those filters into the new query.
        IXQEQueryNode rmEmbeddedFilterList = node.getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST);
        if (rmEmbeddedFilterList != null) {
            traceNodeCondition(false, "The V5BMPI node is located under a EmbeddedFilterList node.", xqeTrace);
            return false;
        }

        int[] types = { RQPNodeTypeEnum.RQPQUERY, SQLNodeTypeEnum.SQLSETOPERATOR, RQPNodeTypeEnum.RMQUERYLIST,
                RQPNodeTypeEnum.RMEMBEDDEDFILTER };
        IXQEQueryNode firstAncestor = node.getAncestorOfTypes(types);
        // Only the nearest ancestor of the listed types counts, so an identifier under a nested
        // RQPQuery is judged by that query, not by any set operator further up.
        if (firstAncestor != null && firstAncestor.getType() == RQPNodeTypeEnum.RMQUERYLIST) {
            traceNodeCondition(false, "The V5BMPI node is located under the RM layer.", xqeTrace);
            return false;
        }

        if (firstAncestor != null && firstAncestor.getType() == RQPNodeTypeEnum.RMEMBEDDEDFILTER) {
            traceNodeCondition(false, "The V5BMPI node is located under the RMEMBEDDEDFILTER .", xqeTrace);
            return false;
        }

        // Under a set operator the transformation applies without checking whether the RMQuery is
        // a modelQueryAsView.
        if (firstAncestor != null && firstAncestor.getType() == SQLNodeTypeEnum.SQLSETOPERATOR) {
            traceNodeCondition(true, "The V5BMPI node is located under a setOperator", xqeTrace);
            return true;
        }

        // Apply the transformation only to rmQueries that are modelQueryAsView.
        RMQueryList rmQueryList = RQPUtilities.getRMQueryList(node); // This is the first ancestor rmQueryList (if
                                                                     // present).
        RMQuery rmQuery = rmQueryList.getRMQuery(node);
        if (rmQuery != null && rmQuery.getType() == RQPNodeTypeEnum.RMMODELQUERYASVIEW) 
        {
            traceNodeCondition(true, "The RMQuery will be used to create a new RQPQuery.", xqeTrace);
            return true;
        }

        traceNodeCondition(false, "The RMQuery is not a modelQueryAsView", xqeTrace);
        return false;
    }

    public static void setNocache(IXQEQueryNode foundQuery, RMQuery rmQuery)
    {
        IQuerySubject theQS = rmQuery.getQuerySubject();
        if(theQS != null)
        {
            String datacache = theQS.getQuerySubjectDataCacheExpiry();
            // Only the exact string "0" disables caching; null or any other expiry leaves the
            // query cacheable.
            if("0".equals(datacache))
            {
                foundQuery.setPropertyValue("noCache", Boolean.TRUE);
            }
        }
    }
    /**
     * Create an RQPQuery and a subquery element with the RQPQuery as the subquery. Add items and filters
     * from rmQuery.
     * 
     * 
     * @param environment
     * @param parentRqpQuery
     * @param rmQuery
     * @param rqpQueryName
     * @param forceCreationOfAllProjections
     */
    public static RQPQuery createRQPQuery(PlanningEnvironment environment, RQPQuery parentRqpQuery,
            RMQuery rmQuery,
            String rqpQueryName, boolean forceCreationOfAllProjections) 
    {
        
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // Check if this correlationName already exists as a subquery of the current query. 
        IXQEQueryNode subqList = parentRqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPSUBQUERYLIST);
        if (subqList != null) {
            IXQEQueryNode[] queries = subqList.getChildren();
            for (IXQEQueryNode q : queries) {
                RQPQuery query = (RQPQuery)q;
                if (rqpQueryName.equals(query.getName()))
                    return query; // The RQPQuery already exists. Don't create another one.
            }
        }
        
        // Checked only after the existing-subquery lookup, so reusing a subquery already present
        // never trips the loop check; a name repeated along the ancestor chain throws
        // PLN_LoopInModel.
        detectCircularReference(parentRqpQuery, rqpQueryName);
        RQPQuery foundQuery = (RQPQuery) nodeFactory.createNode(RQPNodeTypeEnum.RQPQUERY);
        foundQuery.setPropertyValue("refQuery", rqpQueryName);
        foundQuery.setName(rqpQueryName);
        foundQuery.setPropertyValue("QSNAME", ItemNormalization.getRMQueryQSName(rmQuery));

        String dbHint = (String)rmQuery.getPropertyValue("dbHint");
        if (dbHint != null) {
            foundQuery.setPropertyValue("dbHint", dbHint);
        }

        IQuerySubject.SelectListControl selectControl = (IQuerySubject.SelectListControl)rmQuery
                .getPropertyValue("selectControl");

        if (selectControl != null) {
            foundQuery.setPropertyValue("selectControl", selectControl);
        }

        // Flag the query as an AsViewSubquery when all of its projections have to be created.
        if (forceCreationOfAllProjections) {
            foundQuery.setAsViewSubqueryGeneration(true);
        }
        
        // if the data cache expiry attribute is set to 0 then we set no cache
        setNocache(foundQuery, rmQuery);

        // If the new query uses an RQPQuery that was a ModelQueryAsView, set the new query as a ModelQueryAsView
        if (rmQuery.getType() == RQPNodeTypeEnum.RMMODELQUERYASVIEW) 
        {
        	foundQuery.setAsViewModelQuery(true);
        }

        IQuerySubject sqsOwner = (IQuerySubject)rmQuery.getPropertyValue("sqsOwner");
        if (sqsOwner != null) {
            foundQuery.setPropertyValue("sqsOwner", sqsOwner);
        }

        IXQEQueryNode groupByList = null;
        // With determinants, the group by list is created here, before any item is copied, because
        // copyRMQueryItem looks it up and adds determinant key self references to it.
        if (rmQuery.getPropertyValue("hasDeterminant") != null) {
            // Determinants in an AsViewModelQuery need a group by list.
            groupByList = nodeFactory.createNode(RQPNodeTypeEnum.RQPGROUPBYLIST);
            foundQuery.addChild(groupByList);
            foundQuery.setPropertyValue("isForAsViewModelQueryWithDeterminants", "true");

            // Pass all joins of the join path on to the new query.
            IXQEQueryNode joinPaths = rmQuery.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
            if (joinPaths != null) {
                RQPJoinPath joinPath = (RQPJoinPath) joinPaths;
                List<IMetadata> allJoins = joinPath.getJoinPath();
                foundQuery.setAllJoinsForOuterMostQuery(allJoins);
            }
        }

        // Add a subquery element to parentRqpQuery and add newly created RQPQuery to it
        RQPSubqueryList subqueryList = (RQPSubqueryList) parentRqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPSUBQUERYLIST);
        if (subqueryList == null) {
            subqueryList = (RQPSubqueryList) nodeFactory.createNode(RQPNodeTypeEnum.RQPSUBQUERYLIST);
            parentRqpQuery.addChild(subqueryList);
        }
        subqueryList.addChild(foundQuery);

        // Add a subquery element to foundQuery before the projections are added.
        subqueryList = (RQPSubqueryList) nodeFactory.createNode(RQPNodeTypeEnum.RQPSUBQUERYLIST);
        foundQuery.addChild(subqueryList);

        // Get the V5BoundModelIdentifiers of the parent's projection list
        //
        IXQEQueryNode projList = parentRqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
        List<IXQEQueryNode> v5IdForProjs = projList.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);

        // Projections
        List<IXQEQueryNode> queryItems = new ArrayList<IXQEQueryNode>();
        queryItems.addAll(Arrays.asList(rmQuery.getRMQueryItemList(environment).getChildrenOfTypeOrdered(RQPNodeTypeEnum.RMQUERYITEM)));

        // We need to do things in a different order in 2 different cases.
        IQuerySubject wrapper = rmQuery.getWrapperQuerySubject();
        if (wrapper != null) {
            // Item Normalization is a requirement.
            copyRMQueryItemsForItemNormalization(environment, rmQuery, queryItems, foundQuery, v5IdForProjs);
        } else {
            // Projected identifiers are handled first so that the new query's projection list
            // follows the parent's projection order; only identifiers whose parent is of type
            // 801008 count.
            for (IXQEQueryNode v5Id : v5IdForProjs) {
                if (v5Id.getParent().getType() != RQPNodeTypeEnum.RQPDATAITEM)
                    continue;
                for (IXQEQueryNode q : queryItems) {
                    RMQueryItem queryItem = (RMQueryItem)q;
                    if (!((V5BoundModelIdentifier) v5Id).getIdentifier().equals(queryItem.getV5UniqueName()))
                        continue;
                    else {
                        copyRMQueryItem(environment, rmQuery, queryItem, foundQuery);
                        // Removing the matched item keeps it out of the trailing loop below, so it
                        // is never copied twice; the break right after is what makes removing from
                        // the list being iterated legal, since the loop never resumes on a
                        // modified list.
                        queryItems.remove(q);
                        break;
                    }
                }
            }
            // Items left over are copied only when something uses them (count above zero) or when
            // all projections are forced; a forced item with count zero has its count bumped to
            // one so it is treated as used from then on.
            for (IXQEQueryNode q: queryItems)
            {
                RMQueryItem queryItem = (RMQueryItem) q;    
                // items with zero count and not needed
                // to force creation of all
                // projections can be skipped
                if ((queryItem.getCount() > 0) || forceCreationOfAllProjections)
                {
                    copyRMQueryItem(environment, rmQuery, queryItem, foundQuery);
                    if (queryItem.getCount() == 0)
                        queryItem.incrementCount();
                }
            }
        }

        // Filters
        // Get the embedded filter lists from rmQuery, get all RMEMBEDDEDFILTERS and bring them down into a
        // SUMMARYFILTERLIST or DETAILFILTERLIST node
        IXQEQueryNode[] rmEmbeddedFilterList = rmQuery.getChildrenOfTypeOrdered(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST);

        for (IXQEQueryNode efl : rmEmbeddedFilterList) {
            IXQEQueryNode[] rmEmbeddedFilters = efl.getChildrenOfTypeOrdered(RQPNodeTypeEnum.RMEMBEDDEDFILTER);
            RQPDetailFilterList detailFilterList = null;
            RQPSummaryFilterList summaryFilterList = null;
            for (IXQEQueryNode embeddedFilter : rmEmbeddedFilters) {
                // Filters containing aggregates normally become summary filters; for a summary
                // query subject every filter becomes a detail filter, and an aggregate one also
                // marks the query as complex.
                if (RQPUtilities.hasAggregateInExpression(embeddedFilter)) {
                    // Get the related summary filter list, and clone the filter into the list
                    if (sqsOwner != null) {
                        // filters on summary query subjects become detail filters
                        foundQuery.setPropertyValue("complexSQS", true);
                        createDetailFilterForSQS(environment, sqsOwner, foundQuery, embeddedFilter);
                    }
                    else {
                        // The list is fetched once per embedded filter list and reused for each
                        // filter in it.
                        if (summaryFilterList == null)
                            summaryFilterList = (RQPSummaryFilterList) foundQuery.getOrCreateList(environment, RQPNodeTypeEnum.RQPSUMMARYFILTERLIST);
                        summaryFilterList.addChild(nodeFactory.deepCopyNode(embeddedFilter.getChild(0)));
                    }
                }
                else {
                        // if querysubjects own the filter convert to a detailFilter.
                        if (sqsOwner != null) {
                            createDetailFilterForSQS(environment, sqsOwner, foundQuery, embeddedFilter);
                        }
                        else
                        {
                            if (detailFilterList == null)
                                detailFilterList = foundQuery.getOrCreateDetailFilters(environment);
                            detailFilterList.addChild(nodeFactory.deepCopyNode(embeddedFilter.getChild(0)));
                        }
                }
            }
        }

        // Join Paths
        if (rmQuery.getPropertyValue("hasDeterminant") == null)
        {
          // Join path
          IXQEQueryNode joinPaths = rmQuery.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
          if (joinPaths != null) {
            FactFinder factFinder = new FactFinder(environment);
            RQPJoinPath joinPath = (RQPJoinPath) joinPaths;
            factFinder.addJoinPath(joinPath.getJoinPathWithDummyJoins());
            // More than one fact in the join path cannot be expressed in one view query, so
            // planning stops with an error naming the RMQuery; the message differs for summary
            // query subjects.
            if (factFinder.getNumberOfFacts()>1) {
              if (rmQuery.getPropertyValue("sqsOwner") != null) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_SummaryQuerySubjectMultiFactNotSupported,
                                              rmQuery.getName());
              }
              else {
                throw new XQERuntimeException(XQEMessageKeys.PLN_QuerySubjectAsViewMultiFactNotSupported,
                                              rmQuery.getName());
              }
            }
            foundQuery.addChild(nodeFactory.deepCopyNode(joinPaths));
          }
        }

        // Add all the required inner models query to the subquery list
        //
        if (mustUnwind(rmQuery))
        {
            // Get all the V5BoundModelIdentifiers that point to other RQPQuery (for example RMQueryAsView)
            List<IXQEQueryNode> allQueryItems = new ArrayList<IXQEQueryNode>();
            allQueryItems.addAll(rmQuery.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, 
                                                                     false, RQPNodeTypeEnum.RQPQUERY));
            // Only identifiers under an RMQueryItem are followed; ones whose nearest such ancestor
            // is an RMQueryItemList are skipped. The descendant search is given 801017 as a third
            // argument.
            for (IXQEQueryNode q : allQueryItems) {
                int[] types = {RQPNodeTypeEnum.RMQUERYLIST, RQPNodeTypeEnum.RMQUERYITEM};
                IXQEQueryNode parent = q.getAncestorOfTypes(types);
                if (parent.getType() == RQPNodeTypeEnum.RMQUERYLIST)
                    continue; // only identifiers under a query item are handled
                RMQueryList rmQueryList = RQPUtilities.getRMQueryList(q);
                RMQuery subRmQuery = rmQueryList.getRMQuery(q);
                if (subRmQuery != null && 
                    subRmQuery.getType() == RQPNodeTypeEnum.RMMODELQUERYASVIEW) {
                    String subRqpQueryName = subRmQuery.getCorrelationName();
                    // Forced projection for nested queries is recomputed from each sub query's
                    // select control, overwriting the parameter; any value other than
                    // USEDQUERYITEMS, null included, forces it.
                    forceCreationOfAllProjections = subRmQuery.getPropertyValue("selectControl") != 
                        IQuerySubject.SelectListControl.USEDQUERYITEMS;
                    // Recursion builds each nested view query under the new query; its own
                    // existing-subquery lookup stops duplicates.
                    createRQPQuery(environment, foundQuery, subRmQuery, subRqpQueryName, 
                                    forceCreationOfAllProjections);
                }
            }
        }
        
        return foundQuery;
    }

    private static void createDetailFilterForSQS(PlanningEnvironment environment, IQuerySubject qs, RQPQuery sqsQuery, IXQEQueryNode embeddedFilter) {
        // Add the filter of the summary query subject as a detail filter.
        RQPDetailFilterList detailFilterList = sqsQuery.getOrCreateDetailFilters(environment);
        V5DetailFilter v5DetailFilter = (V5DetailFilter)environment.getNodeFactory().createNode(V5NodeTypeEnum.DETAILFILTER);
        v5DetailFilter.addChild(environment.getNodeFactory().deepCopyNode(embeddedFilter.getChild(0)));
        // A filter marked SQSFilterPAA is applied after auto aggregation.
        if(embeddedFilter.getPropertyValue("SQSFilterPAA") != null)
            v5DetailFilter.setPostAutoAggregation(true);
        
        detailFilterList.addChild(v5DetailFilter);
    }

    private static RQPDataItem copyRMQueryItem(PlanningEnvironment environment, RMQuery rmQuery, RMQueryItem queryItem,
            RQPQuery newQuery) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        RQPDataItem rqpDataItem = RQPDataItem.create(environment, RQPNameGenerator.generateUniqueAliasQueryItem(queryItem
                .getQueryItem()));
        // Copy preferredAlias to RQPDataItem.
        String preferredAlias = (String)queryItem.getPropertyValue("preferredAlias");
        if (preferredAlias != null) {
            rqpDataItem.setPropertyValue("preferredAlias", preferredAlias);
        }

        if (newQuery.isSQSQuery())
        {
            // summary query subject might have filters
            // so preserve the query item for making complex query
            // decisions
            rqpDataItem.setPropertyValue("queryItem", queryItem.getQueryItem());
        }
        
        IXQEQueryNode rqpDataItemChild = null;
        // Get the effective expression
        if (queryItem.getChildren().length > 0) {
            rqpDataItemChild = nodeFactory.deepCopyNode(queryItem.getChild(0));
        }

        // With determinants, key items become group by columns and every other item is wrapped in
        // MIN, so each row of the group gives one value.
        if (rmQuery.getPropertyValue("hasDeterminant") != null) {
            // Got some determinants, need to deal with group by's and non-aggregates.
            IXQEQueryNode groupByList = newQuery.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);

            if (queryItem.getPropertyValue("isUsedInDeterminantKey") != null) {
                // Add items used in determinants to grouping set. These are the items we want to
                // return.
                // Create an RQPSelfReference to add to the groupByList.
                RQPDataItemSelfRef selfRef = RQPDataItemSelfRef.create(environment, rqpDataItem.getName());
                groupByList.addChild(selfRef);
            } else {
                // Not a determinant key, just select the item, make sure it is an aggregate.
                if (!RQPUtilities.hasAggregateInExpression(rqpDataItemChild)) {

                    SQLAggregate summaryFunction = (SQLAggregate)nodeFactory.createNode(SQLNodeTypeEnum.SQLAGGREGATE);
                    summaryFunction.setSubType(SQLAggregate.SubType.MIN);
                    summaryFunction.addChild(rqpDataItemChild);
                    rqpDataItemChild = summaryFunction;
                }
            }
        } else if (rqpDataItemChild != null && RQPUtilities.hasAggregateInExpression(rqpDataItemChild)) {
            // Make sure that the aggregates have a break clause.
            int[] types = { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN };
            IXQEQueryNode[] aggregateFunctions = rqpDataItemChild.getDescendantsOfTypes(types, true);
            
            if (newQuery.isSQSQuery()) {
                // Flag the summary query subject query as complex.
                newQuery.setPropertyValue("complexSQS", true);
            }
            else {
                for (int i = 0; i < aggregateFunctions.length; i++) {
                    if (!aggregateFunctions[i].hasChildOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE)) {
                        V5AggregateBreakClause emptyBreakClause = (V5AggregateBreakClause) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
                        // The clause added is a deep copy of the freshly created node, not that
                        // node itself.
                        aggregateFunctions[i].addChild(nodeFactory.deepCopyNode(emptyBreakClause));
                    }
                }
            }
        }
        if (rqpDataItemChild != null) {
            rqpDataItem.addChild(rqpDataItemChild);
        }
        newQuery.addToProjectionList(environment, rqpDataItem);
        return rqpDataItem;
    }
    
    /**
     * @return a node containing RQPDataItemRef
     */
    IXQEQueryNode replaceV5BoundToMetadataByV5BoundToRqpQuery(IXQENodeFactory nodeFactory,
            String columnName, String rqpQueryName) {
        RQPDataItemRef newNode = (RQPDataItemRef) nodeFactory.createNode(RQPNodeTypeEnum.RQPDATAITEMREF);
        newNode.setQueryName(rqpQueryName);
        newNode.setName(columnName);
        newNode.setCreatedFromQS();
        return newNode;
    }

    IXQEQueryNode replaceV5BoundSelfRefByDirectReference(IXQENodeFactory nodeFactory, String identifier,
            RMQuery rmQuery) {
        // The search covers every descendant query item, not just direct children; the first match
        // by unique name wins.
        IXQEQueryNode[] queryItems = rmQuery.getDescendantsOfType(RQPNodeTypeEnum.RMQUERYITEM, false);
        for (IXQEQueryNode q: queryItems) {
            RMQueryItem queryItem = (RMQueryItem)q;
            if (identifier.equals(queryItem.getV5UniqueName())) {
                return nodeFactory.deepCopyNode(queryItem.getChild(0));
            }
        }
        return null;
    }

    private static void detectCircularReference(IXQEQueryNode start, String queryName) {
        LoopDetectionChain loopDetectionChain = new LoopDetectionChain();
        loopDetectionChain.push(queryName);

        // Get first RQP ancestor
        RQPQuery rqpQuery = null;
        if (start.getType() == RQPNodeTypeEnum.RQPQUERY)
            rqpQuery = (RQPQuery) start;
        else
            rqpQuery = (RQPQuery) start.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);

        RQPQuery nextRqpQuery;
        // Walks upward one RQPQuery at a time; the root query, the one with no RQPQuery ancestor,
        // is never pushed onto the chain.
        while (rqpQuery != null) {
            // Get next RQP ancestor
            nextRqpQuery = (RQPQuery) rqpQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
            if (nextRqpQuery == null)
                return;

            // push returns false when the name is already in the chain, which means the model
            // refers back to a query it is nested in.
            if (!loopDetectionChain.push(rqpQuery.getName()))
                throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInModel, loopDetectionChain.serialize());

            rqpQuery = nextRqpQuery;
        }
    }
    
    private static boolean mustUnwind(RMQuery rmQuery){
        IQuerySubject querySubject = rmQuery.getQuerySubject();
        // Any generated SQL option other than "minimized" always unwinds. For minimized ones,
        // unwinding depends on repository joins found in the root query's join info.
        if (!querySubject.getGeneratedSQLOption().equals("minimized")) {
                return true; //Not minimized -> might need unwinding
        }

        RQPJoinInfo joinInfo = (RQPJoinInfo) RQPNode.getRQPQuery(rmQuery).getRootRQPQuery().getFirstChildByType(RQPNodeTypeEnum.RQPJOININFO);
        if(RQPUtilities.querySubjectIsPartOfRepositoryJoins(joinInfo.getJoinsForQuerySubject(querySubject))){
            // the query subject is part of repository joins -> unwind
            return true;
        }
        return false;
    }

  
    private static void copyRMQueryItemsForItemNormalization(PlanningEnvironment environment, RMQuery rmQuery,
                                                             List<IXQEQueryNode> queryItems,
                                                             RQPQuery newQuery, List<IXQEQueryNode> v5IdForProjs)
    {
        List<IXQEQueryNode> done = new ArrayList<IXQEQueryNode>();
        IQuerySubject wrapper = rmQuery.getWrapperQuerySubject();
        ArrayList<RQPDataItem> keyItems = new ArrayList<RQPDataItem>();
        HashMap<IMetadata,Integer> qiToPos = new HashMap<IMetadata,Integer>();

        // Pass one copies only the wrapper's group key items and groups by each of them; keyItems
        // and qiToPos must be filled before the later passes, which relate every other item to
        // these keys.
        for (IXQEQueryNode q : queryItems){
            RMQueryItem queryItem = (RMQueryItem)q;
            IMetadata qi = queryItem.getQueryItem();

            if(! ItemNormalization.isGroupKey(wrapper, qi))
                continue;

            RQPDataItem rqpDataItem = copyRMQueryItem(environment, rmQuery, queryItem, newQuery);
            IXQEQueryNode groupByList = newQuery.getOrCreateGroupbyList(environment);
            RQPDataItemSelfRef selfRef = RQPDataItemSelfRef.create(environment, rqpDataItem.getName());
            groupByList.addChild(selfRef);

            if (queryItem.getCount() == 0)
                queryItem.incrementCount();

            done.add(q);
            // The position recorded is the key item's index in keyItems, taken before the add;
            // e.g. the third key found maps to 2. applySQLOperator later looks keys up through
            // this map.
            qiToPos.put(qi, keyItems.size());
            keyItems.add(rqpDataItem);
        }

        // Group key items are removed after the loop, never inside it, because removing from the
        // list being iterated would throw a concurrent modification error.
        queryItems.removeAll(done);
        done.clear();

        // Pass two copies wrapped items in the parent's projection order; items that are neither
        // keys nor wrapped stay in the list for the last pass.
        for (IXQEQueryNode v5Id : v5IdForProjs) {
            if (v5Id.getParent().getType() != RQPNodeTypeEnum.RQPDATAITEM)
                continue;

            for (IXQEQueryNode q : queryItems) {
                RMQueryItem queryItem = (RMQueryItem)q;

                if (!((V5BoundModelIdentifier)v5Id).getIdentifier().
                      equals(queryItem.getV5UniqueName()))
                    continue;

                IMetadata qi = queryItem.getQueryItem();

                // Only wrapped query items are handled here.
                if(! ItemNormalization.isWrappedQueryItem(wrapper,qi))
                    continue;

                // Will need to add this item to the sub-query.
                RQPDataItem rqpDataItem = copyRMQueryItem(environment, rmQuery, queryItem, newQuery);

                // Now add the SQL Operator between rqpDataItem and what is used for groupby of SQS.
                if(! ItemNormalization.applySQLOperator(environment, rqpDataItem, keyItems, qiToPos, wrapper, queryItem.getQueryItem())){
                    // If it can't be turned into an SQL operator, just group by it.
                    IXQEQueryNode groupByList = newQuery.getOrCreateGroupbyList(environment);
                    RQPDataItemSelfRef selfRef = RQPDataItemSelfRef.create(environment, rqpDataItem.getName());
                    groupByList.addChild(selfRef);
                }
                done.add(q);
                break;
            }
        }
        queryItems.removeAll(done);
        done.clear();

        // Pass three copies the remaining used items; unlike the non-normalized path, items with
        // count zero are skipped even when all projections are forced.
        for (IXQEQueryNode q: queryItems)
        {
            RMQueryItem queryItem = (RMQueryItem) q;
            if (queryItem.getCount() > 0){
                RQPDataItem rqpDataItem = copyRMQueryItem(environment, rmQuery, queryItem, newQuery); // needed ones

                // Now add the SQL Operator between rqpDataItem and what is used for groupby of SQS.
                if(! ItemNormalization.applySQLOperator(environment, rqpDataItem, keyItems, qiToPos, wrapper, queryItem.getQueryItem())){
                    // If it can't be turned into an SQL operator, just group by it.
                    IXQEQueryNode groupByList = newQuery.getOrCreateGroupbyList(environment);
                    RQPDataItemSelfRef selfRef = RQPDataItemSelfRef.create(environment, rqpDataItem.getName());
                    groupByList.addChild(selfRef);
                }
            }
        }
    }

}
