package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPGroupByList;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5.ExpandDataItemReferences;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GenerateSubqueriesForSelfReferencingCalcs extends RQPTransformation {
    private static final int MAX_SUBQUERIES = 99;
    int[] aggregateCategories={V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION,SQLNodeTypeEnum.SQLAGGREGATE};

    public GenerateSubqueriesForSelfReferencingCalcs() {
        mName = "GenerateSubqueriesForSelfReferencingCalcs.";
        mPassNumbers = new int[] { 21 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPTABULARQUERY, RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }
    
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {
        if ( !ExpandDataItemReferences.generateSubqueryForCalc(node, environment) ) {
            return false;
        }
        return allDataItemReferencesToThisQuery(node);
    }

    /**
     * Check if the query node contains a data item reference that is not a query ref item
     * 
     * @param node the query node
     * @return true if such a reference exists
     */
    private boolean allDataItemReferencesToThisQuery(final IXQEQueryNode node) {
        for ( IXQEQueryNode ref : getDataItemReferences(node) ) {
            V5BoundDataItemReference dataItemReference = (V5BoundDataItemReference) ref;
            // Despite its name, this returns true as soon as one reference is not a query ref
            // item, and false for an empty list. It therefore gives the same result as checking
            // that getDataItemReferences is not empty.
            if ( !dataItemReference.isQueryRefItem() ) {
                return true;
            }
        }
        return false;
    }

    public static List<IXQEQueryNode> getDataItemReferences(final IXQEQueryNode node) {
        List<IXQEQueryNode> refsList = new ArrayList<IXQEQueryNode>();
        // Collects references of type 201060 without descending into nodes of type 801022 or
        // 801032. Query ref items are dropped, so only references to items of this query count as
        // self-references.
        IXQEQueryNode[] refs = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false, new int[] { RQPNodeTypeEnum.RQPSUBQUERYLIST, RQPNodeTypeEnum.RMQUERYLIST });
        for ( IXQEQueryNode r : refs ) {
            V5BoundDataItemReference ref = (V5BoundDataItemReference) r;
            if ( !ref.isQueryRefItem() ) {
                refsList.add(ref);
            }
        }
        return refsList;
    }
    

    /**
     * Generate named subqueries for calculations which depend on items of the same query.
     * (1) For each projection item, if its expression doesn't depend on other items in this query,
     * push the item expression to the subquery.
     * (2) For each projection item, if its expression depends on other items in this query,
     * push its model items and query references down.
     * (3) Push the query's detail filters and joins to the new subquery.
     * (4) Add column names to the new subquery.
     * 
     * @param node input node
     * @param environment planning environment
     * {@inheritDoc}
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        RQPQuery currentSubquery = null;
        RQPQuery mainQuery = (RQPQuery) node;
        // Subqueries are named by this base plus a running index starting at 0, for example
        // "Q1_subqueryBC0" and then "Q1_subqueryBC1" for a query named "Q1".
        String baseName = mainQuery.getName() + "_subqueryBC";
        List<RQPQuery> newRQPQueries = new ArrayList<RQPQuery>();
        int iQueryCount = 0;
        boolean isRQPQueryForQS = mainQuery.getPropertyValue("QSNAME") != null;
        mainQuery.setSubqueryForCalcsInQS(isRQPQueryForQS);

        // if there are data item references to a data item in this query that is not projected
        // add it to the projection list temporarily so that the detail context is transferred properly
        List<IXQEQueryNode> newProjectionsAdded = addUnprojectedDataItemReferences(environment, mainQuery);
        // references to aggregated items get their own projection so their detail context is kept
        useDetailContextOfV5DataItemReferenceInRMQuery(environment, mainQuery, newProjectionsAdded);

        // The outer loop ends only when every non-query-ref data item reference in mainQuery is
        // gone. Each pass moves one layer of items into a new subquery and rewrites references to
        // point at it, so chains of calculations referring to calculations take one subquery per
        // level.
        while ( !getDataItemReferences(mainQuery).isEmpty() ) {
            currentSubquery =  (RQPQuery)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPQUERY);
            currentSubquery.setIsSubqueryForCalcs(true);
            currentSubquery.setSubqueryForCalcsInQS(isRQPQueryForQS);
            newRQPQueries.add(currentSubquery);
            currentSubquery.setName(baseName + iQueryCount);
            iQueryCount++;

            List<Pair> pushedDataItems = new ArrayList<Pair>();
            for ( IXQEQueryNode di : getProjectionsOrderedByGroupingColumns(mainQuery) ) {
                // choose the path in the expression that contains refs to items
                // in mainQuery and has the maximum reference to defer calc.
                // when handling an item, an upper item in the tree could already
                // include a data item reference to mainQuery.
                RQPDataItem rqpDataItem;
                // A projection of type 301028 wraps its data item as child 0. The same unwrapping
                // appears wherever the projection list is walked.
                if ( di.getType() == SQLNodeTypeEnum.SQLALIAS ) {
                    rqpDataItem = (RQPDataItem) di.getChild(0);
                } else {
                    rqpDataItem = (RQPDataItem) di;
                }
                // iQueryCount is already incremented for the current subquery, so this throws once
                // a 100th subquery would be filled. It guards the outer loop against running
                // forever when a pass fails to remove any remaining self-references.
                if ( iQueryCount > MAX_SUBQUERIES ) {
                    throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                   "GenerateSubqueriesForSelfReferencingCalcs: Max subqueries exceeded" );
                }
                if ( getDataItemReferences(rqpDataItem).isEmpty() ) {
                	//If node contains aggregate function and mainquery is grouped by, then decide whether do push partial expression to subquery 
                	//or do it on main query                	
                	if (RQPUtilities.hasAggregateInExpression(rqpDataItem.getExpression()) && mainQuery.getGroupByList()!=null){
                		List<IXQEQueryNode> modelItemsOrRefs = getItemsToPushToSubquery(rqpDataItem);
                		if (modelItemsOrRefs.isEmpty())
                			continue;
                		IXQEQueryNode expressionToPush=null;
                		List<IXQEQueryNode> pushedExpressions = new ArrayList<IXQEQueryNode>();
                		
                		for (IXQEQueryNode modelItemOrRef: modelItemsOrRefs){
                			// Skips items that lie inside an expression already pushed during this
                			// loop, since exchanging that expression already moved them.
                			if (alreadyPushed(pushedExpressions, modelItemOrRef))
                				continue;
                			// No aggregate above the item: push all.
                			boolean wholeExpressionPushed=false;
                			// With no aggregate above this item, grouping does not affect it, so
                			// the whole expression can be computed in the subquery. Breaking after
                			// a whole push stops the rest of the items from being pushed a second
                			// time.
                			if (modelItemOrRef.getAncestorOfCategories(aggregateCategories)==null)  
                			{ 	expressionToPush = rqpDataItem.getExpression(); 
                				wholeExpressionPushed = true;
                			}
                			//All grouping columns, aggregates and detail filters are already pushed, then whole expression will be pushed into a subquery, while group by
                			//list should be pushed to the new subquery.
                			else if (allGroupingColumnsPushed(mainQuery) && allAggregatedColumnsPushed(mainQuery) && detailFiltersPushed(mainQuery)){                    				
                    				RQPGroupByList groupByList = mainQuery.getGroupByList();
                    				if (groupByList != null){
                    					groupByList.detach();
                    					currentSubquery.addChild(groupByList);  
                    					// Group-by self-refs carry the names the items had in
                    					// mainQuery. Items pushed earlier in this pass may have
                    					// been renamed in the subquery, so the self-refs are
                    					// renamed to match.
                    					fixSelfRefs(pushedDataItems, currentSubquery);
                    				}  
                    				expressionToPush = rqpDataItem.getExpression(); 
                    				wholeExpressionPushed = true;
                			}
                			else{
	                			// The grouping has to happen on the main query, so only the part of the expression
	                			// below the item is pushed down.
	                			expressionToPush = modelItemOrRef.getAncestorChildOfTypes(new int[] {SQLNodeTypeEnum.SQLSORTKEY, V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, SQLNodeTypeEnum.SQLPARTITION, V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP});
	                			if (expressionToPush==null)  expressionToPush = modelItemOrRef.getAncestorChildOfTypes(new int[] {V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE});
	                			if (expressionToPush==null)  expressionToPush = modelItemOrRef.getAncestorChildOfCategories(aggregateCategories);		
	                        	if (expressionToPush==null)	expressionToPush = modelItemOrRef;
                			}
                			pushedExpressions.add(expressionToPush);
                			
                            RQPDataItemRef refToNewDataItem = pushExpressionToSubquery(environment, currentSubquery, rqpDataItem, expressionToPush);
                            
                            // If the whole expression is pushed down, we'll need to reference it in other nodes and hence update them. 
                            if (wholeExpressionPushed) {
                            	updatePushedDataItems(pushedDataItems, rqpDataItem, refToNewDataItem);
                            	break;
                            }
                		}
                        
                	} else{                		
                		IXQEQueryNode expressionToPush = rqpDataItem.getExpression();                        
                		RQPDataItemRef refToNewDataItem = pushExpressionToSubquery(environment, currentSubquery, rqpDataItem, expressionToPush);
                        
                        updatePushedDataItems(pushedDataItems, rqpDataItem, refToNewDataItem);
                	}                	
                } else {
                    List<IXQEQueryNode> childModelItems = getItemsToPushToSubquery(rqpDataItem);
                    if (childModelItems.isEmpty())
                    	continue;
                    for ( IXQEQueryNode modelItem : childModelItems ) {
                        // For an expression that still refers to items of this query, only its
                        // model items and query refs are moved down. The self-referencing part
                        // stays until a later pass, by which time its operands have become
                        // references to this subquery.
                        RQPDataItem newDataItem = currentSubquery.getRQPDataItem(environment,
                                                                                 modelItem,
                                                                                 rqpDataItem.getName());
                        RQPDataItemRef refToNewDataItem = RQPDataItemRef.create(environment,
                                                                                newDataItem);
                        modelItem.exchange(refToNewDataItem);
                    }
                }
            }
            // push the detail filter and join to the last pushed query, otherwise they get
            // lost after the subquery is flattened

            pushDetailFilters(environment, currentSubquery, mainQuery);
            RQPJoinPath joinPath = (RQPJoinPath) mainQuery.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
            if ( joinPath != null ) {
                joinPath.detach();
                currentSubquery.addChild(joinPath);
            }
            GenerateColumnAlias.generateAliases(currentSubquery.getProjectionList(), environment);

            // Runs after all of the pass's pushes, so bound references to items pushed whole now
            // point at a copy of the subquery reference. Each match gets its own deep copy because
            // a node can have only one parent.
            replaceBoundDataItemReferenceWithRefToSubquery(environment, mainQuery, pushedDataItems);
            // Only on the first pass, and only for query types 801017 and 801025, the existing
            // subquery list moves into the first subquery. That first subquery ends up innermost
            // after nesting, so the snapshots stay below everything that uses them.
            if ( iQueryCount == 1
                 && (mainQuery.getType() == RQPNodeTypeEnum.RQPQUERY || mainQuery.getType() == RQPNodeTypeEnum.RQPTABULARQUERY) ) {
                IXQEQueryNode subqueryList = mainQuery.getSubqueryList();

                // move the subquery list snapshots to be in the last query
                if ( subqueryList != null ) {
                    subqueryList.detach();
                    currentSubquery.addChild(subqueryList);
                }
            }

        }
        // The temporary projections added at the start are removed only after all passes, because
        // the pushes used them as the source of detail context.
        removeUnprojectedDataItemReferences(mainQuery, newProjectionsAdded);
        //Add the last query as a subquery of the current query
        if(currentSubquery != null){
        	// Only the newest subquery is attached directly. A non-default query type hangs it on
        	// the parent query's subquery list, and the default type 801017 hangs it on its own.
        	if ( mainQuery.getType() != RQPNodeTypeEnum.RQPQUERY ) {
        		// For non default query type currentSubquery should be set as subquery of Parent query
        		RQPQuery parentRQPQuery = mainQuery.getParentRQPQuery();
        		parentRQPQuery.addToSubqueryList(environment, currentSubquery, false, currentSubquery.getName());
        	}else{
        		mainQuery.addToSubqueryList(environment, currentSubquery, false, currentSubquery.getName());
        	}

        }
        // Nest each new query in the subquery list of the query created after it
        while ( newRQPQueries.size()>1 ){
        	// Put the previous query into the last one.
        	int lastQueryIndex = newRQPQueries.size()-1; 
        	newRQPQueries.get(lastQueryIndex).addToSubqueryList(environment, newRQPQueries.get(lastQueryIndex-1), false, newRQPQueries.get(lastQueryIndex-1).getName());
        	newRQPQueries.remove(lastQueryIndex);
        }
    }


    private void pushDetailFilters(PlanningEnvironment environment, RQPQuery subquery, RQPQuery mainQuery) {
        RQPDetailFilterList detailFilters = mainQuery.getDetailFilterList();
        if ( detailFilters == null ) {
            return;
        }

        for ( IXQEQueryNode df : detailFilters.getChildren() ) {
            // A filter free of self-references moves whole. Otherwise only its model items and
            // query refs are replaced by references to new subquery items, and the filter stays
            // for a later pass. The list is detached only once it is empty, which is how
            // detailFiltersPushed detects completion.
            if ( getDataItemReferences(df).isEmpty() ) {
                // Detached it and add it directly
                df.detach();
                subquery.getOrCreateDetailFilters(environment).addChild(df);

            } else {
                List<IXQEQueryNode> childModelItems = getItemsToPushToSubquery(df);
                for ( IXQEQueryNode modelItem : childModelItems ) {
                    RQPDataItem newDataItem = subquery.getRQPDataItem(environment, modelItem, (String)null);
                    RQPDataItemRef refToNewDataItem = RQPDataItemRef.create(environment, newDataItem);
                    modelItem.exchange(refToNewDataItem);
                }
            }
        }

        // remove the filter list once all its filters are moved
        if (detailFilters.getNumberChildren() == 0)
        	detailFilters.detach();
    }

    private boolean detailFiltersPushed(RQPQuery mainQuery){
    	return mainQuery.getDetailFilterList() == null;
    }
    
    private void fixSelfRefs(List<Pair> pushedDataItems, RQPQuery subquery){
        List<IXQEQueryNode> gbItems =  Arrays.asList(subquery.getGroupByList().getChildren());
        for (IXQEQueryNode gbItem : gbItems){
        	// Assumes every group-by child is an RQPDataItemSelfRef. Any other node type throws
        	// ClassCastException.
        	RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef) gbItem;
        	String origName = selfRef.getName();
        	for (Pair pushedItem : pushedDataItems){
        		String pushedItemOrigName = (String) pushedItem.getFirst();
        		if (origName.equals(pushedItemOrigName)) {
        			RQPDataItemRef itemInSubquery = (RQPDataItemRef) pushedItem.getSecond();
        			String newName = itemInSubquery.getName();
        			if (!origName.equals(newName)) {
        				selfRef.setName(newName);
        			}
        		}
        	}
        }
		
	}


	private boolean allAggregatedColumnsPushed(final RQPQuery mainQuery) {
		List<IXQEQueryNode> items = Arrays.asList(mainQuery.getProjectionList().getChildren());
		for (IXQEQueryNode proj : items) {
			if (RQPUtilities.hasAggregateInExpression(proj)){
				if (!getDataItemReferences(proj).isEmpty())
					return false;
			}	
		}
		
		return true;
	}
	
    private void replaceBoundDataItemReferenceWithRefToSubquery(PlanningEnvironment environment, RQPQuery mainQuery,
                                                                List<Pair> pushedDataItems) {
        for ( Pair pushedDataItem : pushedDataItems ) {
            String dataItemName = (String) pushedDataItem.getFirst();
            RQPDataItemRef ref = (RQPDataItemRef) pushedDataItem.getSecond();
            for ( IXQEQueryNode boundRef : getDataItemReferences(mainQuery) ) {
                String name = getDataItemReferenceName(boundRef);
                if ( name.equals(dataItemName) ) {
                    boundRef.exchange( environment.getNodeFactory().deepCopyNode(ref));
                }
            }
        }
    }

    private List<IXQEQueryNode> getItemsToPushToSubquery(final IXQEQueryNode expr) {
        int[] searchTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, RQPNodeTypeEnum.RQPDATAITEMREF, V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE };
        List<IXQEQueryNode> toPush = new ArrayList<IXQEQueryNode>();
        for ( IXQEQueryNode r : expr.getDescendantsOfTypes(searchTypes, false) ) {
            // Keeps nodes of types 201116 and 801009, plus 201060 references that are query ref
            // items. Self-references are excluded because they must wait until their target has
            // been pushed.
            if ( r.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE || (((V5BoundDataItemReference) r).isQueryRefItem()) ) {
                toPush.add(r);
            }
        }
        return toPush;
    }

    private RQPDataItemRef pushExpressionToSubquery(PlanningEnvironment environment, RQPQuery subquery,
                                                    final RQPDataItem rqpDataItem, final IXQEQueryNode expressionToPush) {
        RQPDataItem newDataItem = subquery.getRQPDataItem(environment, expressionToPush, rqpDataItem.getName());
        
        RQPDataItemRef refToNewDataItem = RQPDataItemRef.create(environment, newDataItem);
        // The pushed expression is replaced in place by a reference to the new subquery item, so
        // the caller's data item now reads through the subquery.
        expressionToPush.exchange(refToNewDataItem);
        
        return refToNewDataItem;
    }

    private void updatePushedDataItems(List<Pair> pushedDataItems, RQPDataItem rqpDataItem,
                                       RQPDataItemRef refToNewDataItem) {
        Pair p= new Pair();
        p.setFirst(rqpDataItem.getName());
        p.setSecond(refToNewDataItem);
        pushedDataItems.add(p);
    }

    private List<IXQEQueryNode> getProjectionsOrderedByGroupingColumns(final RQPQuery mainQuery) {
    	//First add groupBy list because V5DataitemReference could be contained inside them
        // all the data items referenced in the grouping columns should be pushed
        List<IXQEQueryNode> orderedProjections = new ArrayList<IXQEQueryNode>();
        if ( mainQuery.getGroupByList()!= null ) {
            for ( IXQEQueryNode gbItem : mainQuery.getGroupByList().getChildren() ) {
                orderedProjections.add( ((RQPDataItemSelfRef)gbItem).getRefProjection());
            }
        }

        for ( IXQEQueryNode dataItemReference : getDataItemReferences(mainQuery) ) {
            String name = getDataItemReferenceName(dataItemReference);
            // sometimes a data item reference is not in any projection list
            // because the reference was incorrect and it was removed from reporting when it was created.
            RQPDataItem rqpDataItem = mainQuery.getRQPDataItemByName(name);
            if(rqpDataItem!= null && !orderedProjections.contains(rqpDataItem))
            	orderedProjections.add(rqpDataItem);
        }

        for ( IXQEQueryNode projection : mainQuery.getProjectionList().getChildren() ) {
            RQPDataItem rqpDataItem;
            if ( projection.getType() == SQLNodeTypeEnum.SQLALIAS ) {
                rqpDataItem = (RQPDataItem) projection.getChild(0);
            }
            else
            {
                rqpDataItem = (RQPDataItem) projection;
            }
            if(!orderedProjections.contains(rqpDataItem))
            	orderedProjections.add(rqpDataItem);
        }
        return orderedProjections;
    }

    private boolean allGroupingColumnsPushed(final RQPQuery mainQuery) {
        RQPGroupByList groupByList = mainQuery.getGroupByList();
        if ( groupByList == null ) {
            return true;
        }
        for ( IXQEQueryNode child : groupByList.getChildren() ) {
            RQPDataItemSelfRef gbRef = (RQPDataItemSelfRef) child;
            RQPDataItem gbDataItem = gbRef.getRefProjection();
            if ( !getDataItemReferences(gbDataItem).isEmpty() ) {
                return false;
            }
        }
        return true;
    }

    private void removeUnprojectedDataItemReferences(RQPQuery mainQuery, List<IXQEQueryNode> toDelete) {
        if ( toDelete.isEmpty() ){
        	return;
        }
        for ( IXQEQueryNode di : mainQuery.getProjectionList().getChildren() ) {
            RQPDataItem rqpDataItem;
            if ( di.getType() == SQLNodeTypeEnum.SQLALIAS ) {
                rqpDataItem = (RQPDataItem) di.getChild(0);
            }
            else
            {
                rqpDataItem = (RQPDataItem) di;
            }
            if ( toDelete.contains(rqpDataItem) ) {
                rqpDataItem.detach();
            }
        }
    }

    private String getDataItemReferenceName(final IXQEQueryNode boundRef) {
        String[] nameParts = ((V5BoundDataItemReference) boundRef).getNameParts();
        // Only the last name part is used for matching. Two references whose earlier parts differ
        // but share a final part are treated as the same item.
        String name = nameParts[nameParts.length-1];
        return name;
    }





    private void useDetailContextOfV5DataItemReferenceInRMQuery(PlanningEnvironment environment, RQPQuery mainQuery,
                                                                List<IXQEQueryNode> newProjections) {
        List<IXQEQueryNode> refs = getDataItemReferences(mainQuery.getProjectionList());
        HashSet<String> processedRefs = new HashSet<String>();

        for ( IXQEQueryNode diR : refs ) {
            V5BoundDataItemReference dataItemReference = (V5BoundDataItemReference) diR;
            String refName = getDataItemReferenceName(dataItemReference);
            RMQueryItem rmQueryItem = (RMQueryItem) dataItemReference.getPropertyValue("rmRefCalc");
            // Each reference name is handled once. When an aggregated target gets a new
            // projection, that projection's name is also marked, so it is not split again.
            if ( rmQueryItem != null && !processedRefs.contains(refName) ) {

                IXQEQueryNode refExpr = rmQueryItem.getChild(0);
                RQPDataItem proj = mainQuery.getRQPDataItemByName(refName);
                if ( proj == null ) {
                    proj = mainQuery.getRQPDataItemWithSameExpression(refExpr);
                    if ( proj != null ) {
                        // we should change the reference to refer to the new item
                        updateDataItemReferenceName(dataItemReference, proj);
                        refName = getDataItemReferenceName(dataItemReference);
                    }
                }
                // proj may still be null here, so hasAggregateInExpression must accept null.
                if(RQPUtilities.hasAggregateInExpression(proj)){
                  
    				String newProj = addNewProjectionAndUpdateReferences(environment, mainQuery, newProjections, refs, dataItemReference, refExpr);
                    if (newProj != null ){
                        processedRefs.add(newProj);
                    }
                   
                }
                processedRefs.add(refName);
            	
            }
        }
    }

    private List<IXQEQueryNode> addUnprojectedDataItemReferences(PlanningEnvironment environment, RQPQuery mainQuery) {
        List<IXQEQueryNode> newProjections = new ArrayList<IXQEQueryNode>();
        List<IXQEQueryNode> refs = getDataItemReferences(mainQuery.getProjectionList());

        for ( IXQEQueryNode diR : refs ) {
            V5BoundDataItemReference dataItemReference = (V5BoundDataItemReference) diR;
            if ( dataItemReference.isQueryRefItem() ) {
                continue;
            }

            // sometimes, a bound reference might not be to an item referenced
            // in the query it is in - but to an item referenced in a tabular
            // query that is further down the RQP tree. For example, this
            // could occur in the relational case.
            // If that's the case, fetch the expression from the deeper query
            IXQEQueryNode refExpr = null;
            RMQueryItem rmQueryItem = (RMQueryItem) dataItemReference.getPropertyValue("rmRefCalc");
            if ( rmQueryItem != null ) {
                // The expression comes from the rmRefCalc item when one exists. Otherwise, for a
                // name not projected here, it comes from the parent's default tabular query. This
                // branch assumes getParentRQPQuery does not return null.
                refExpr = rmQueryItem.getChild(0);
            } else if ( mainQuery.getRQPDataItemByName(getDataItemReferenceName(dataItemReference)) == null ) {
                RQPQuery tabQuery = mainQuery.getParentRQPQuery().getDefaultTabularQuery();
                RQPDataItem rqpDataItem = tabQuery.getRQPDataItemByName(getDataItemReferenceName(dataItemReference));
                if ( rqpDataItem != null ) {
                    refExpr = rqpDataItem.getExpression();
                }

            }
            String refName = getDataItemReferenceName(dataItemReference);
            RQPDataItem proj = mainQuery.getRQPDataItemByName(refName);
            
            
            if ( proj == null ) {
                proj = mainQuery.getRQPDataItemWithSameExpression(refExpr);
                if ( proj == null ) {
                	addNewProjectionAndUpdateReferences(environment, mainQuery, newProjections, refs, dataItemReference, refExpr);          	
                	
                }
                
            }
        }
        return newProjections;
    }

	private String addNewProjectionAndUpdateReferences(PlanningEnvironment environment, RQPQuery mainQuery,
			List<IXQEQueryNode> newProjections, List<IXQEQueryNode> refs, V5BoundDataItemReference dataItemReference,
			IXQEQueryNode refExpr) {
		// Returns null, adding nothing, when no expression is known or an identical projection
		// already exists. In either case the reference names stay unchanged.
		if ( refExpr != null && mainQuery.getRQPDataItemWithSameExpression(refExpr) == null ) {
            String refName = getDataItemReferenceName(dataItemReference);
                    RQPDataItem newDataItem = mainQuery.getRQPDataItem(environment, refExpr, refName);
                    for ( IXQEQueryNode r : refs ) {
                        V5BoundDataItemReference diRef = (V5BoundDataItemReference) r;
                        if ( refName.equals(getDataItemReferenceName(diRef)) ) {
                            updateDataItemReferenceName(diRef, newDataItem);
                        }
                    }
                    newProjections.add(newDataItem);
                    return newDataItem.getName();
            
            
        }
        return null;
	}

    private void updateDataItemReferenceName(V5BoundDataItemReference dataItemReference, RQPDataItem projection) {
        String[] nameParts = dataItemReference.getNameParts();
        // Writes into the array returned by getNameParts, so the reference is renamed only if that
        // array is the reference's own storage and not a copy; every later lookup by
        // getDataItemReferenceName depends on that.
        nameParts[nameParts.length-1] = projection.getName();
    }

    private boolean alreadyPushed(List<IXQEQueryNode> pushedExpressions, IXQEQueryNode expr){
    	    	
    	for (IXQEQueryNode pushedExpr : pushedExpressions)
    	{
    		if (expr.isAncestor(pushedExpr))
    			return true;
    	}
    	return false;
    }
}
