package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.GenerateSubqueriesForSelfReferencingCalcs;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Flattens a query block into its single source subquery when none of the conditions below rule it
 * out. Each surviving reference is replaced by the subquery's projection expression, and filters,
 * summary filters, group by and join path are carried up into the parent.
 */
public class RemoveRedundantRQPSubqueries extends RQPTransformation
{
    public RemoveRedundantRQPSubqueries()
    {
        mName = "Remove redundant RQP sub-Query blocks";
        // Runs in both passes, and with unlimited iterations it can flatten a chain of nested
        // blocks one level at a time.
        mPassNumbers = new int[] { 118, 122 };

        mTypes = new int[] {RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY, RQPNodeTypeEnum.RQPQUERY};
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    /** 
     * Can remove redundant stand alone query blocks or query blocks that are not referencing 
     * any joins and only reference a single source subquery. Before removing the query block we 
     * check to ensure that there will not be a data item that references another summary query 
     * (which would then generate a nested aggregate).
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if (!super.passesNodeCondition(node, environment)) return false;
        
        XQETrace xqeTrace = environment.getTrace();
        
        RQPQuery query = (RQPQuery) node;
        
        // if query (parent) contains joins - then can't flatten
        if (query.containsJoins()) {
            traceNodeCondition(false,"RQP Query will NOT be flattened because parent query contains joins.",xqeTrace);                
            return false;
        }

        // if query (parent)'s data source is not only the source query, then can't flatten
        RQPQuery subquery = query.getOnlySubquerySourceOfParentQuery();
        if(subquery == null) {
            traceNodeCondition(false,"RQP Query will NOT be flattened because its data comes from multiple sources.",xqeTrace);  
            return false;
        }
        
        // if a subquery has a property collapse then can't collapse it, there are other optimizations to handle it.
        if (null != subquery.getPropertyValue("canNotBeCollapsed")) {
            return false;
        }
        
        // if both parent and child are summarized then parent and child can't collpase.
        if(query.isSummarizedQuery() && subquery.isSummarizedQuery()) {
            traceNodeCondition(false,"RQP Query will NOT be flattened because both parent and this query are summarized.",xqeTrace);  
            return false;  
        }
        
        
        // For a query that may be rewritten as windowed aggregates, an aggregate in a projection,
        // filter or summary filter list over a summarized subquery would become an aggregate over
        // aggregated rows.
        if(query.getType() == RQPNodeTypeEnum.RQPQUERY && query.getCanRewriteAsWindowedAggregates()) {
            if(parentContainsFooterAggregateOverSummaryQuery(query, subquery)) {
                traceNodeCondition(false,"RQP Query contains footer aggregates computed over summary query.",xqeTrace);  
                return false;
            }
        }
        
        // do not collapse re-calc. analytic. with summarized query. they should  be handled with distinct analytic optimization
        if(query.getType() == RQPNodeTypeEnum.RQPQUERY && hasAnalyticFunction(query) && subquery.isSummarizedQuery()) {
            return false;
        }
        
        

        // A subquery that another summarized sibling uses as its only source for a summary filter
        // must stay, or that summary filter loses its input.
        if(subquery.getType()!=RQPNodeTypeEnum.RQPTABULARQUERY && hasSubqueryForSummaryFilterOnly(subquery)) {
            return false;
        }
        

        // Type 801017 subqueries are never flattened here, and neither are 801025 subqueries with
        // moving or running analytic functions or with a 801023 list.
        if(subquery.getType() == RQPNodeTypeEnum.RQPQUERY) {
            return false;
        }
        if(subquery.getType()==RQPNodeTypeEnum.RQPTABULARQUERY && ExpressionAnalyzer.hasAnalyticMovingRunningFunctions(subquery)) {
            return false;
        }
        if(subquery.getType()==RQPNodeTypeEnum.RQPTABULARQUERY && subquery.getChildrenOfType(RQPNodeTypeEnum.RQPSUMMARYFILTERLIST).length>0) {
            return false;
        }
        // if a parent contains any aggregate and the sub-query block (which is a base class) which will be removed contains an aggregate, then can't collapse
        IXQEQueryNode[] projectionLists = query.getChildrenOfType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
        // Only the first projection list is checked, since getFirstChildByType elsewhere assumes
        // one list per type.
        if(projectionLists.length > 0 && hasNestedAggregates(subquery, projectionLists[0])) {
            traceNodeCondition(false,"RQP Query will NOT be flattened because it will have nested aggregates.",xqeTrace);  
            return false;
        }
        
        
        // A projection list that references its own data items would lose those references once
        // the subquery's expressions are substituted in.
        if( ! GenerateSubqueriesForSelfReferencingCalcs.getDataItemReferences(query.getProjectionList()).isEmpty()) {
            return false;
        }
        // distinct aggregates that need to be recomputed can't be flattened into the outer query
        if(query.getPropertyValue("needDistinctRecompute") != null) {
        	traceNodeCondition(false,"RQP Query will NOT be flattened because there are distinct aggregates and summary filters.",xqeTrace);
        	return false;
        }
        
        traceNodeCondition(true,"RQP Query will be flattened.",xqeTrace);
        return true;
    }
    
    // return true if an aggregate in the projection list is applied to a subquery projection that itself contains an aggregate
    private boolean hasNestedAggregates(RQPQuery rqpQuery, IXQEQueryNode projectionList) {
        // Collects data item refs in the parent projection list, and a ref counts only when its
        // direct parent is the aggregate node 201031.
        IXQEQueryNode[] projections = projectionList.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
        for(IXQEQueryNode projection: projections) {
            RQPDataItemRef dataItemRef = (RQPDataItemRef) projection;
            IXQEQueryNode dataItemRefParent = dataItemRef.getParent();
            if(dataItemRefParent.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) {
                RQPDataItem referredDataItem = rqpQuery.findProjection(dataItemRef.getName());
                if(referredDataItem != null) {
                    IXQEQueryNode[] summaryFunctions = referredDataItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false);
                    if(summaryFunctions.length > 0  ) {
                        return true;
                    }
                }
            }
        }
        // all aggregate projections are over non-aggregate expressions
        return false;
    }
    
    private boolean hasSubqueryForSummaryFilterOnly(RQPQuery query) {
        // if another Summary Query exists, then QOE shouldn't flatten the summary query otherwise summary filter can't be captured.
        IXQEQueryNode[] queries = query.getParent().getChildren();
        for(IXQEQueryNode q:queries) {
            if ( (q == query) )
                continue;
            if((((RQPQuery)q).isSummarizedQuery() && query == ((RQPQuery)q).getOnlySubquerySourceOfParentQuery()) 
                && (null != q.getFirstChildByType(RQPNodeTypeEnum.RQPSUMMARYFILTERLIST))) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasAnalyticFunction(RQPQuery query){
        IXQEQueryNode[] analycticFnc =  query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, false);
        if(analycticFnc.length > 0) {
            return true;
        }
        return false;
    }
    
    private boolean parentContainsFooterAggregateOverSummaryQuery(RQPQuery query, RQPQuery subquery)
    {
        if(! subquery.isSummarizedQuery()) {
            return false;
        }
        
        // Only the projection, filter and summary filter lists are inspected for aggregates.
        int[] listsToCheck = {RQPNodeTypeEnum.RQPPROJECTIONLIST,RQPNodeTypeEnum.RQPDETAILFILTERLIST,RQPNodeTypeEnum.RQPSUMMARYFILTERLIST};
        for(int i=0; i<listsToCheck.length; i++) {
            IXQEQueryNode listChild = query.getFirstChildByType(listsToCheck[i]);
            if(listChild != null && RQPUtilities.hasAggregateInExpression(listChild)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Move sub-query block's sources and corresponding references to parent.  Then remove sub-query block.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RQPQuery parentQuery = (RQPQuery) node;
        RQPQuery subquery = parentQuery.getOnlySubquerySourceOfParentQuery();

        // When refs from outside the parent also point at the subquery, it must survive, so its
        // contents are deep-copied instead of moved.
        if (subqueryOnlyReferencedByParentQuery(subquery, parentQuery))
        {
            moveSubqueryContentsToParentQuery(subquery, parentQuery, environment);
        }
        else
        {
            copySubqueryContentsToParentQuery(subquery, parentQuery, environment);
        }

    }

    private void copySubqueryContentsToParentQuery(RQPQuery subquery, RQPQuery parentQuery, PlanningEnvironment environment)
    {
        moveOrCopySubqueryContentsToParentQuery(subquery, parentQuery, environment, true);
    }

    /**
     * Refs are replaced first, while the subquery's projections are still attached; the lists are
     * then moved and the subquery is detached only in move mode.
     */
    private void moveOrCopySubqueryContentsToParentQuery(RQPQuery subquery, RQPQuery parentQuery, PlanningEnvironment environment, boolean copyNodes)
    {
        // replace dataItemRef to edited projection list as dataItemSelfRef
        replaceRQPDataItemRefsToSubquery(subquery, parentQuery, environment, copyNodes);

        // move various lists
        moveOrCopyFilters(subquery, parentQuery, copyNodes, environment);
        moveOrCopyGroupByList(subquery, parentQuery, copyNodes, environment);
        moveOrCopyJoinPaths(subquery, parentQuery, copyNodes, environment);

        if (!copyNodes) subquery.detach();
    }

    private boolean subqueryOnlyReferencedByParentQuery(RQPQuery subquery, RQPQuery parentQuery)
    {
        RQPQuery rootQuery = subquery.getParentRQPQuery();
        // With no refs found, the subquery counts as shared, which selects the copy path.
        List<IXQEQueryNode> dataItemRefs = rootQuery.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, subquery);
        if (dataItemRefs.size() == 0) return false;
        String subqueryName = subquery.getName();
        String parentQueryName = parentQuery.getName();
        for (IXQEQueryNode dataItemRef : dataItemRefs)
        {
            RQPDataItemRef rqpDataItemRef = (RQPDataItemRef) dataItemRef;
            // A ref that names the subquery but belongs to another parent query means the subquery
            // is shared.
            if (subqueryName.equals(rqpDataItemRef.getQueryName()) && // references the subquery
                !parentQueryName.equals(rqpDataItemRef.getParentQueryName())) // from outside the parent query
            return false;
        }
        return true;
    }

    public void moveSubqueryContentsToParentQuery(RQPQuery subquery, RQPQuery parentQuery, PlanningEnvironment environment)
    {
        moveOrCopySubqueryContentsToParentQuery(subquery, parentQuery, environment, false);
    }

    /**
     * Replace all DataItemRefs that contain a name of a RQPDataItem in 
     * the sub-query's projection list
     * @param subquery
     * @param parentQuery
     */
    private void replaceRQPDataItemRefsToSubquery(RQPQuery subquery, RQPQuery parentQuery,PlanningEnvironment environment, boolean copyNodes)
    {
        IXQEQueryNode[][] dataItemRefs;
        // if the child is being copied, then row count may have changed in one of the other lists, so don't move any dataItem refs otherwise
        //   there is the potential that there will only be references from the parent list for the child list (where the child list
        //   is empty). Instead only move the child list (from the child lists section below) and the parent lists have their refs
        //   replaced rather than moved
        int[] listsToCheck = {RQPNodeTypeEnum.RQPPROJECTIONLIST,RQPNodeTypeEnum.RQPDETAILFILTERLIST,RQPNodeTypeEnum.RQPSUMMARYFILTERLIST};
        dataItemRefs = new IXQEQueryNode[listsToCheck.length][];
        for(int i=0; i<listsToCheck.length; i++) {
            IXQEQueryNode list = parentQuery.getFirstChildByType(listsToCheck[i]);
            if(list != null) {
                dataItemRefs[i] = list.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
            }
        }

        // A null entry means the parent has no list of that type.
        for (int i = 0; i < dataItemRefs.length; i++)
          if (dataItemRefs[i]!=null)
          for (int j = 0; j < dataItemRefs[i].length; j++)
          {
              
              RQPDataItemRef dataItemRef = (RQPDataItemRef) dataItemRefs[i][j];
              RQPDataItem childProjection = subquery.findProjection(dataItemRef.getName());
              if (null != childProjection) {
                  IXQEQueryNode childExpression = childProjection.getExpression();
                  // exchange original refs with a copy if there are other refs to the sub-query's child list that will be removed, 
                  //   otherwise the dataItemRef will be broken (and the child list removed)
                  if (!copyNodes && !this.dataItemReferencedMoreThanOnce(dataItemRef.getName(), dataItemRefs)) {
                      childExpression.detach();
                      // The expression is detached first so that exchange inserts it at one place
                      // only.
                      dataItemRef.exchange(childExpression, true);                  
                  }
                  else {
                      dataItemRef.exchange(environment.getNodeFactory().deepCopyNode(childExpression), true);
                  }
              }
          }
    }
    /**
     * move filters from subquery to the parent query block
     * @param subquery
     * @param parentQuery
     */
    private void moveOrCopyFilters(RQPQuery subquery, RQPQuery parentQuery, boolean copyNodes, PlanningEnvironment environment)
    {
        // move the filters
        moveOrCopyListItemsOfType(subquery, parentQuery, RQPNodeTypeEnum.RQPDETAILFILTERLIST, copyNodes, environment);
        // move the summary filters
        moveOrCopyListItemsOfType(subquery, parentQuery, RQPNodeTypeEnum.RQPSUMMARYFILTERLIST, copyNodes, environment);
    }
    private void moveOrCopyListItemsOfType(RQPQuery sourceQuery, RQPQuery targetQuery, int sourceListType, boolean copyNodes, PlanningEnvironment environment)
    {
        // With no source list there is nothing to do. If the target lacks the list in move mode,
        // the whole list is moved as is; otherwise its children are appended.
        IXQEQueryNode sourceList = sourceQuery.getFirstChildByType(sourceListType);
        // if a list exists in the subquery and not the parent then move the subquery filter list
        // This will leave an empty filter list in the subquery which is normally removed later on
        // This is why the list is moved only if it does not exist in the parent.
        if (sourceList == null) return;
        IXQEQueryNode targetList;
        if (copyNodes) {
            // Copy mode always gets a target list, so the source list is never moved away from a
            // query that stays in use.
            targetList = targetQuery.getOrCreateList(environment, sourceListType);
        }
        else {
            targetList = targetQuery.getFirstChildByType(sourceListType);
        }
        // make sure that any selfRefs being copied to the parent's projection list are present
        moveOrCopySelfRefsToProjectionList(environment, sourceList, sourceQuery, targetQuery, copyNodes);
        if (targetList == null) {
            sourceList.move(targetQuery);
        } else if (copyNodes) {
            // A copy leaves the source untouched, so indexing by position is stable.
            for (int i=0;i<sourceList.getNumberChildren();i++) {
                IXQEQueryNode newNode = environment.getNodeFactory().deepCopyNode(sourceList.getChild(i));
                targetList.addChild(newNode);
            }
        } else {
            // move removes child 0 from the source each time, so the loop ends when the source
            // list is empty.
            while (sourceList.getNumberChildren() > 0) {
                sourceList.getChild(0).move(targetList);
            }
        }
    }

    /* Moves or copies the projections referenced by self refs in this list to the projection list
     * of the target query, unless it already has a projection with the same name and expression.
     * @param environment
     * @param sourceList
     * @param sourceQuery
     * @param targetQuery
     */
    private void moveOrCopySelfRefsToProjectionList(PlanningEnvironment environment, IXQEQueryNode sourceList, RQPQuery sourceQuery, RQPQuery targetQuery, boolean copyNodes)
    {
        IXQEQueryNode[] selfRefs = sourceList.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMSELFREF, false);
        for (int i=0; i<selfRefs.length; i++) {
            RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef) selfRefs[i];
            RQPDataItem sourceProjection = selfRef.getRefProjection();
            // Skips self refs with no projection or with an empty projection, since there is no
            // expression to carry over.
            if (sourceProjection == null || sourceProjection.getNumberChildren() == 0) continue;
            IXQEQueryNode refExpression =  sourceProjection.getExpression();
            RQPDataItem existingRQPDataItem = targetQuery.findProjection(selfRef.getName());
            // A projection with the same name and an equal expression is reused; otherwise the
            // target gets another one.
            if (existingRQPDataItem == null || !existingRQPDataItem.getExpression().isSameExpression(refExpression, false)) {
                if (copyNodes) {
                    RQPDataItem newProjection = targetQuery.createRQPDataItem(environment, selfRef.getName()); // may add a new item to the projection list
                    newProjection.addChild(environment.getNodeFactory().deepCopyNode(refExpression));
                }
                else {
                    // Moves items from the sub-query into the parent's projection list
                    RQPProjectionList targetProjList = targetQuery.getOrCreateProjectionList(environment);
                    sourceProjection.move(targetProjList);
                }
            }
        }
    }
    /**
     * move the group by list from the sub-query to the parent query block
     * @param subquery
     * @param parentQuery
     */
    private void moveOrCopyGroupByList(RQPQuery subquery, RQPQuery parentQuery, boolean copyNodes, PlanningEnvironment environment)
    {
        moveOrCopyListItemsOfType(subquery, parentQuery, RQPNodeTypeEnum.RQPGROUPBYLIST, copyNodes, environment);
    }
    /**
     * move the join paths from a subquery to the parent query block
     * @param subquery
     * @param parentQuery
     */
    private void moveOrCopyJoinPaths(RQPQuery subquery, RQPQuery parentQuery, boolean copyNodes, PlanningEnvironment environment)
    {
        // Only the first join path found among all descendants is carried up, and it may come from
        // a nested node.
        IXQEQueryNode[] joinPaths = subquery.getDescendantsOfType(RQPNodeTypeEnum.RQPJOINPATH, false);
        if (joinPaths.length > 0) {
            if (copyNodes) {
                // deep copy join path (along with all its descendants)
                IXQEQueryNode newNode = environment.getNodeFactory().deepCopyNode(joinPaths[0]);
                parentQuery.addChild(newNode);                
            }
            else {
                RQPJoinPath rqpJoinPath = (RQPJoinPath)(joinPaths[0]);
                // move join path (along with all its descendants)
                rqpJoinPath.move(parentQuery);
            }
        }
    }

    /**
     * Counts across all three lists and stops at the second match. For example, two refs named "x"
     * make it true; a single one keeps it false.
     */
    private boolean dataItemReferencedMoreThanOnce(String name, IXQEQueryNode[][] allDataItemRefs) {
        int numRefs = 0;
        for (int i=0;i<allDataItemRefs.length;i++) {
            if (allDataItemRefs[i]!=null) 
                for (int j=0;j<allDataItemRefs[i].length;j++) {
                     if ( ((RQPDataItemRef) allDataItemRefs[i][j]).getName().equals(name)) {
                         numRefs ++;
                     }
                     if (numRefs > 1) return true;
                }
        }
        return false;
    }

}
