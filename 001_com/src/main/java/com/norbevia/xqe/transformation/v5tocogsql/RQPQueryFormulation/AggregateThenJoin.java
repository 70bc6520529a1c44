package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteAvgInTermsOfLowestScope;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteCountInTermsOfLowestScope;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteStdevVarInTermsOfLowestScope;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.itemNormalization.ItemNormalization;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.FactFinder;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqemoser.MoserEmbeddedFilter;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModule;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqemoser.MoserQuerySubject;
import com.norbevia.xqemoser.MoserQuerySubjectWrapper;
import com.norbevia.xqemoser.MoserRelationship;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 *
 * Push projected data items, filters and data items used in join expressions up to the target fact
 */
public class AggregateThenJoin extends RQPTransformation 
{
    private static final String JOINKEYSTR = "joinKey";
    
	private static final String DYNAMIC_SQS_JOIN = "dynamicSQSJoin_";
	
	
	public AggregateThenJoin ()
	{
		mName = "AggregateThenJoin.";
		mPassNumbers = new int[]{98};
		mTypes = new int[]{RQPNodeTypeEnum.RQPJOINPATH};
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}
	
	/**
	 * Maps a querysubject's metadata ID to the dynamic querysubject that replaces it; several keys
	 * (the fact, a wrapper and its wrapped subject, other join ends from the same source) may
	 * share one value, and a later put for the same ID replaces the earlier value.
	 */
	private class DynamicQuerySubjectInfo
	{
		private MoserMetadataConnection metadataConnection;

		DynamicQuerySubjectInfo(MoserMetadataConnection mdConn)
		{
			metadataConnection = mdConn;
		}

		Map<String, MoserQuerySubject> qsToDSQSMap = new TreeMap<String, MoserQuerySubject>();
		public void put(IMetadata qs, MoserQuerySubject dynamicSQS)
		{
			// Keys are metadata IDs, not objects, so lookups work for any object that gets the
			// same ID from the connection.
			qsToDSQSMap.put(metadataConnection.getID(qs), dynamicSQS);
                        // we may wrap a querysubject. The wrapping should be hidden in the fact finding path
                        // but we may need access to the wrapped level here.
                        if (qs instanceof MoserQuerySubjectWrapper) 
                        {
                            MoserQuerySubjectWrapper qsWrapper = (MoserQuerySubjectWrapper) qs;
                            qsToDSQSMap.put(metadataConnection.getID(qsWrapper.getWrapped()), dynamicSQS);
                        }
		}
		public boolean containsKey(IMetadata qs)
		{
			return qsToDSQSMap.containsKey(metadataConnection.getID(qs));
		}

		public MoserQuerySubject get(IMetadata qs)
		{
			return qsToDSQSMap.get(metadataConnection.getID(qs));
		}
	}

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
    {
    	// general super conditions
        if (!super.passesNodeCondition(node, environment)) 
        {
            return false;
        }

    	// special request, don't do this transformation
    	V5Query v5Query = RQPNode.getV5Query(node);
    	if (v5Query == null) 
        {
    		return false;
    	}
        
        Boolean testingJoins = v5Query.getBooleanPropertyValue("queryForTestJoin");
        if ((testingJoins != null) && testingJoins)
        {
            // We're testing how the join expressions of the query would be trimmed
            return false;
        }
    	
    	MetadataConnection md = environment.getMetadataConnection();
    	// condition for non-Moser stuff (e.g. Dino)
    	if (!(md instanceof MoserMetadataConnection))
        {
    		return false;
    	}

    	// don't apply this transformation if we are already in a level query
        RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
        RQPQuery llSQ = getLLSQ(rqpQuery);
        if (llSQ == null) 
        {
            return false;
        }
    	
    	// Work on a deep copy so that binding identifiers to the model while testing conditions
    	// does not change the node apply() will later rewrite.
    	RQPJoinPath joinPath = (RQPJoinPath)environment.getNodeFactory().deepCopyNode(node);
    	RQPUtilities.bindV5MultiPartIdentifierToModel(joinPath, environment);

    	// condition: join involves multiple sources
    	if (!exprSpansMultipleSources(environment, joinPath))
        {
    		return false;
    	}

    	// condition: projections or filters from the fact
    	if (!projectionsOrFiltersFromFact((MoserMetadataConnection)md,
                RQPNode.getRQPQuery(node), joinPath))
        {
    		return false;
    	}
    	
    	// A single filter that mixes sources cannot be pushed into one dynamic querysubject, so it
    	// disables the transformation here rather than making pushDetailFiltersToSQS throw later.
    	if (rqpQuery.getDetailFilterList() != null)
        {
    		for (IXQEQueryNode f :rqpQuery.getDetailFilterList().getChildren())
            {
    			// condition: filter spans multiple sources
    			if (exprSpansMultipleSources(environment, f))
                {
    				return false;
    			}
    		}
    	}
    	
    	// Returning false here leaves the join path as it is, so the distinct aggregate is
    	// computed after the join; the warning is added only when local processing is allowed by a
    	// positive row limit.
    	if (distinctAggregateFromFactQS(environment, (MoserMetadataConnection)md, rqpQuery, (RQPJoinPath)node))
        {
            // Distinct aggregates from the fact are processed locally up to a configurable number of records,
            // so the transformation is not applied and no exception is thrown here.
            long maxRowsLocalProcessing = environment.getExecutionEnvironment().getMultiRequestContext().
                    fetchLongConfiguration("queryExecution.maxRowsLocalProcessing[@value]", 100000L);  // default number of rows is 100,000
            // A limit of zero or less skips the warning and the row limit, but the transformation
            // is still not applied.
            if (maxRowsLocalProcessing > 0)
            {
                // We are going to do processing locally, so we give a warning to that effect
                environment.getExecutionEnvironment().setMaxRowsLocalProcessing(maxRowsLocalProcessing);
                String nagMessage = XQEMessages.getMessage(
                    XQEMessageKeys.WRN_DistinctAggregateLocalProcessing, 
                    XQEMessages.getCurrProductLocale(), 
                    Long.toString(maxRowsLocalProcessing));
                environment.getExecutionEnvironment().addNag(nagMessage);
            }
    		return false;		
    	}

    	// Checked last because it builds the dynamic querysubjects and, when it passes, leaves
    	// them on the node.
    	if (hasNestedAggregate(node, environment, rqpQuery))
        {
    		return false;
    	}

    	return true;
    }

	private boolean hasNestedAggregate(IXQEQueryNode node,
			PlanningEnvironment environment, RQPQuery rqpQuery) 
	{
		// This creates and registers dynamic querysubjects even when the method returns true, so
		// calling it has side effects whatever the outcome.
		DynamicQuerySubjectInfo sqsInfo = createSQS(environment, rqpQuery, (RQPJoinPath)node);
		for (IXQEQueryNode p : rqpQuery.getProjectionList().getChildren())
        {
			RQPDataItem rqpDI = ((RQPDataItem)p);
			IXQEQueryNode[] bmIDs = rqpDI.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
			if(bmIDs == null || bmIDs.length == 0)
				continue;
			// Only the first bound identifier decides which fact the projection belongs to; the
			// same rule is used in pushAggregateAndGroupingColumnsToSQS, and both must stay in
			// step.
			V5BoundModelIdentifier bmID = (V5BoundModelIdentifier)bmIDs[0];
			IMetadata qs = RQPUtilities.getQSOrShortcut(bmID.getMetadata());
			if(!sqsInfo.containsKey(qs))
				continue;
			IXQEQueryNode[] refsToDI = rqpDI.getAllReferencesToMe();
	    	
	    	for(IXQEQueryNode ref : refsToDI)
	    	{
	    		RQPDataItem di = (RQPDataItem)ref.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
	    		if(di == null)
	    			continue;
	    		IXQEQueryNode[] refs = di.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
	    		for(IXQEQueryNode r : refs)
	    		{
	    			IXQEQueryNode exp = ((RQPDataItemRef)r).getReferencedItem().getExpression(); 
	    			// An item that already aggregates and is itself referenced from another
	    			// aggregate would become an aggregate of an aggregate once moved into the
	    			// dynamic querysubject.
	    			if(RQPUtilities.hasAggregateInExpression(exp))
	    				return true;
	    		}
	    	}
		}
		// no nested aggregate, so keep the dynamic query subject info on the node
		node.setPropertyValue("dynamicQSInfo", sqsInfo);
		return false;
	}

    private boolean distinctAggregateFromFactQS(PlanningEnvironment environment, MoserMetadataConnection mdConn, RQPQuery rqpQuery, RQPJoinPath joinPath)
    {
        // get aggregates for rqpQuery's preheader
        IXQEQueryNode[] aggregates = rqpQuery.getRootRQPQuery().getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false, RQPNodeTypeEnum.RQPQUERY);
        if (aggregates != null)
        {
            for (IXQEQueryNode a : aggregates)
            {
                V5ValueSummaryFunction aggr = (V5ValueSummaryFunction)a;
                // A distinct aggregate over fact columns is why this returns true: pre-aggregating
                // the fact in a dynamic querysubject would let it count the same value once per
                // group instead of once overall.
                if (aggr.getDistinct() &&
                    exprReferencesFactQSInJoinPath(mdConn, rqpQuery, joinPath, aggr))
                {
                    return true;
                }
            }
        }

        // if any project list items in the join path are RowNumberForDistinct expressions which reference fact columns, 
        // then we need to force the join to the fact.
        RQPQuery tabQuery = RQPNode.getRQPQuery(joinPath);
        for (IXQEQueryNode p : tabQuery.getProjectionList().getChildren()) 
        {
            RQPDataItem proj = (RQPDataItem)p;
            if (proj.getIsRowNumberForDistinct() && 
                exprReferencesFactQSInJoinPath(mdConn, rqpQuery, joinPath, proj))
            {
                return true;
            }
        }
        return false; 
    }

    private boolean exprReferencesFactQSInJoinPath(MoserMetadataConnection mdConn,
            RQPQuery rqpQuery, RQPJoinPath joinPath, IXQEQueryNode expr) {
        // Fact querysubjects are computed fresh for each expression tested, so the cost grows with
        // the number of aggregates and projections checked.
        TreeSet<IMetadata> factQuerySubjects = getFactQuerySubjects(rqpQuery, joinPath);
        for (IMetadata factQS : factQuerySubjects)
        {
            if (inJoinPath(mdConn, factQS, joinPath))
        	{
                String factSource = getMDSource(mdConn, factQS);
                for (IXQEQueryNode b : RQPUtilities.getAllV5BoundReferences(expr))
                {
                    V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)b;
                    IMetadata md = v5BoundID.getMetadata();
                    IMetadata qs = null;
                    if (md instanceof IQueryItem)
                    {
                        qs = ((IQueryItem)md).getQuerySubject();
                        // if the qs is accessed from a shortcut, use the shortcut, not the real subject.
                        if (qs instanceof IAccessedViaShortcut)
                        {
                            IAccessedViaShortcut sc = (IAccessedViaShortcut)qs;
                            if (sc.isAccessedViaShortcut())
                            {
                                qs = sc.getShortcut();
                            }
                        }
                        // The match is by source, not by querysubject: any item from the same
                        // source as a fact in the join path counts as a fact reference.
                        if (factSource.equals(getMDSource(mdConn, qs)))
                        {
                            return true;
                        }
                    }
                }
            
            }
        }
        return false;
    }
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
	{
		// Set first so later passes see the join as spanning sources even though the join path
		// itself is detached below.
		node.setPropertyValue("joinSpansMultipleSources", true);
		RQPJoinPath joinPath = (RQPJoinPath)node;
		RQPQuery rqpQuery = RQPNode.getRQPQuery(joinPath);
		// The steps run in a fixed order: projections are pushed before filters and joins, so join
		// keys are added to querysubjects that already hold the pushed items, and the old join
		// path is detached only after the new joins are registered.
		DynamicQuerySubjectInfo sqsInfo = createSQS(environment, rqpQuery, joinPath);
		pushAggregateAndGroupingColumnsToSQS(environment, sqsInfo, rqpQuery);
		pushDetailFiltersToSQS(environment, sqsInfo, rqpQuery);
		// The node is not yet detached here, so its join list is still readable.
		joinSQS(environment, sqsInfo, joinPath.getJoinPath(), rqpQuery);
		// trim the original join path
		joinPath.detach();
		// rebuild the join plan to pick up on the new join
		rqpQuery.setPropertyValue("rebuildForDynamicSQS", Boolean.TRUE);
        BuildJoinPlan rebuildJoinPlan = new BuildJoinPlan();
        rebuildJoinPlan.apply(rqpQuery, environment);
        
        // The decomposition which took place in pushAggregateAndGroupingColumnsToSQS may have
        // resulted in aggregates that aren't accepted by SQE, so apply a few of the aggregate rewrites to them now.
        // Note that we don't check whether these functions were rewritten into these other aggregates
        // and whether they're accepted by SQE; re-applying the rewriters to these things shouldn't do any harm anyway.
        rewriteAggregatesInLLSQ(rqpQuery, environment);
	}


    private void rewriteAggregatesInLLSQ(RQPQuery rqpQuery, PlanningEnvironment environment)
    {
        RQPQuery llSQ = getLLSQ(rqpQuery);
        
        // Run a few existing rewrites on the aggregates in the LLSQ. This duplicates the main optimizer except it's here
        // to solve a problem when the transformation is called AFTER the main optimizer.
        IXQEQueryNode[] stdAggregates = llSQ.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false);
        RewriteCountInTermsOfLowestScope rewriteCount = new RewriteCountInTermsOfLowestScope();
        // The variable names are swapped against their types: rewriteAvg holds the stdev/var
        // rewrite and rewriteStdevVar holds the avg rewrite. At most one rewrite is applied per
        // aggregate, the first whose condition passes.
        RewriteStdevVarInTermsOfLowestScope rewriteAvg = new RewriteStdevVarInTermsOfLowestScope();
        RewriteAvgInTermsOfLowestScope rewriteStdevVar = new RewriteAvgInTermsOfLowestScope();
        
        for (IXQEQueryNode aggregate : stdAggregates)
        {
            if (rewriteCount.passesNodeCondition(aggregate, environment))
            {
                rewriteCount.apply(aggregate, environment);
            }
            else
            if (rewriteAvg.passesNodeCondition(aggregate, environment))
            {
                rewriteAvg.apply(aggregate, environment);
            }
            else
            if (rewriteStdevVar.passesNodeCondition(aggregate, environment))
            {
                rewriteStdevVar.apply(aggregate, environment);
            }
        }
    }

    private RQPQuery getLLSQ(RQPQuery rqpQuery)
    {
        // Assumes a parent query exists; a null parent throws here, and passesNodeCondition
        // depends on this call.
        RQPQuery parentRQPQuery = rqpQuery.getParentRQPQuery();
        return parentRQPQuery.getLowestLevelSummaryQuery();
    }

	private void pushDetailFiltersToSQS(PlanningEnvironment environment,
			DynamicQuerySubjectInfo sqsInfo, RQPQuery rqpQuery)
    {
		if (rqpQuery.getDetailFilterList() == null)
		{
			return;
		}
		
		MoserMetadataConnection mdMoser = (MoserMetadataConnection)environment.getMetadataConnection();
		for (IXQEQueryNode f : rqpQuery.getDetailFilterList().getChildren())
        {
			// passesNodeCondition already rejected mixed-source filters, so reaching this throw
			// means the query changed between the check and apply.
			if (exprSpansMultipleSources(environment, f)) throw new XQERuntimeException(XQEMessageKeys.PLN_FiltersSpanMDSources);
			IXQEQueryNode bmID = f.getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
			V5DetailFilter detailFilter = (V5DetailFilter)f;
			// The counter restarts for each filter, so every embedded filter is named
			// "embeddedFilter1"; it never increases across loop iterations.
			int filterID = 1;
			if (bmID != null)
			{
                // ignore filters applied to items created by aggregates in SQS
                if (!detailFilter.getPostAutoAggregation())
                {
    				V5BoundModelIdentifier boundID = (V5BoundModelIdentifier)bmID;
    				IMetadata qs = RQPUtilities.getQSOrShortcut(boundID.getMetadata());
    				if(!sqsInfo.containsKey(qs))
    					continue;
    				MoserQuerySubject targetQS = sqsInfo.get(qs);
                    IXQEQueryNode filterExpr = f.getChild(0);
    				MoserEmbeddedFilter embeddedFilter = new MoserEmbeddedFilter(mdMoser.getNextId(),
                        "embeddedFilter" + filterID);
                    embeddedFilter.setQuerySubject(targetQS);
    				// A copy is stored because the original filter is detached from the query just
    				// after.
    				embeddedFilter.setFilterExpression( environment.getNodeFactory().deepCopyNode(filterExpr) );
                    targetQS.addEmbeddedFilter(embeddedFilter);
    				f.detach();
    				filterID++;
                }
			}
		}
		// An empty filter list is removed rather than kept empty.
		if (rqpQuery.getDetailFilterList().getNumberChildren() == 0) 
        {
			rqpQuery.getDetailFilterList().detach();
		}
	}

	private void joinSQS(PlanningEnvironment environment,
			DynamicQuerySubjectInfo sqsInfo, List<IMetadata> joinPath, RQPQuery rqpQuery)
    {
		for (IMetadata j : joinPath)
        {
			addSQSJoin(environment, j, sqsInfo, rqpQuery);
		}
	}

	private void addSQSJoin(PlanningEnvironment environment, IMetadata inJoin, DynamicQuerySubjectInfo sqsInfo, RQPQuery rqpQuery)
    {
		MoserMetadataConnection mdMoser = (MoserMetadataConnection)environment.getMetadataConnection();
		IRelationship inRelationship = (IRelationship)inJoin;
		boolean isMultiFact = RQPUtilities.getRQPFactManager(rqpQuery).isMultiFact();
		// With several facts, a join is rebuilt when either end was replaced; with one fact, it is
		// rebuilt only when it crosses sources, because joins inside the fact's source are
		// absorbed into the dynamic querysubject.
		if(isMultiFact) {
			if(!sqsInfo.containsKey(inRelationship.getLeftRefObject()) && !sqsInfo.containsKey(inRelationship.getRightRefObject()))
				return;
        }
		else if (!joinSpansMultipleSources(mdMoser, inRelationship)) return;

		long joinID = mdMoser.getNextId();
		String joinName = DYNAMIC_SQS_JOIN + joinID;
		MoserRelationship dynamicJoinForDSQS = new MoserRelationship(joinID, joinName);
		
		
		// construct the ref objects
		IMetadata[] leftRight = ItemNormalization.getLeftRightObjFromSourceRelationship(mdMoser, inRelationship);
		IMetadata leftQS = leftRight[0];
		IMetadata rightQS = leftRight[1];

		if(sqsInfo.containsKey(leftQS))
			dynamicJoinForDSQS.setLeftRefObject(sqsInfo.get(leftQS));
		else
			dynamicJoinForDSQS.setLeftRefObject(leftQS);
		dynamicJoinForDSQS.setLeftRefObjectId(mdMoser.getID(dynamicJoinForDSQS.getLeftRefObject()));

		if(sqsInfo.containsKey(rightQS))
			dynamicJoinForDSQS.setRightRefObject(sqsInfo.get(rightQS));
		else
			dynamicJoinForDSQS.setRightRefObject(rightQS);
		dynamicJoinForDSQS.setRightRefObjectId(mdMoser.getID(dynamicJoinForDSQS.getRightRefObject()));

		dynamicJoinForDSQS.setLeftCardinality(inRelationship.getLeftCardinality());
		dynamicJoinForDSQS.setRightCardinality(inRelationship.getRightCardinality());
		
		// update the links -- need to change the refids to new names after the exchange
		List<MoserRelationship.MoserLink> links = null;
		if(inRelationship instanceof MoserRelationship &&
		   ((MoserRelationship)inRelationship).getLinks() != null)
        {
			// The links are copied so the ref IDs can be renamed without changing the model's
			// relationship.
			links = new ArrayList<MoserRelationship.MoserLink>();
			for (MoserRelationship.MoserLink link : ((MoserRelationship)inRelationship).getLinks())
            {
				MoserRelationship.MoserLink newLink = new MoserRelationship.MoserLink(link.getLeftRefId(), link.getRightRefId(), link.getComparisonOperator());
				links.add(newLink);
			}
			dynamicJoinForDSQS.setLinks(links);
		}
		
		// substitute the bound ids 
		IXQEQueryNode joinExpr = RQPUtilities.createV5ValueExpression(inRelationship, environment, null);
		RQPUtilities.unwindAndBindModelIdentifiers(environment, joinExpr, RQPNode.getV5Query(rqpQuery));
		
		for (IXQEQueryNode b : joinExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false)) 
        {
			V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)b;
			IMetadata md = v5BoundID.getMetadata();
			IMetadata qs = null;
			if (md instanceof IQueryItem)
            {
				qs = ((IQueryItem)md).getQuerySubject();
                // if the qs is accessed from a shortcut, use the shortcut, not the real subject.
                if (qs instanceof IAccessedViaShortcut)
                {
                    IAccessedViaShortcut sc = (IAccessedViaShortcut)qs;
                    if (sc.isAccessedViaShortcut())
                    {
                        qs = sc.getShortcut();
                    }
                }
				if (!sqsInfo.containsKey(qs))
                {
					continue;
                }
				MoserQuerySubject dsqs = sqsInfo.get(qs);
				// The suggested name uses the current item count, e.g. a querysubject with 3 items
				// gives "joinKey3"; getOrCreate may return an existing item for the same
				// identifier.
				MoserQueryItem qi = (MoserQueryItem)dsqs.getOrCreateQueryItem("none", "identifier", v5BoundID.getIdentifier(), 
					null, JOINKEYSTR + dsqs.getQueryItemsAndMeasures().size());
				qi.setIsUsedAsJoinKey(true);

				V5BoundModelIdentifier idInDSQS = (V5BoundModelIdentifier)environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
				idInDSQS.setMetadata(qi);
				idInDSQS.setIdentifier(qi.getV5UniqueName());
				
				// After the exchange, v5BoundID is detached but still holds the old name parts
				// that updateLinks compares against.
				v5BoundID.exchange(idInDSQS);
				
				// keep the links correct: update them if they need it
				updateLinks(inRelationship, dynamicJoinForDSQS, links, v5BoundID, dsqs, idInDSQS);
			}
		}
				
		String expression = RQPUtilities.getExpressionString(joinExpr);
		dynamicJoinForDSQS.setExpression(expression);
		
        dynamicJoinForDSQS.setJoinFilterType(inRelationship.getJoinFilterType());
        
		// add the relationship to the module to it can be found at runtime if needed
		MoserModule module = mdMoser.getModule();
		// The unique ID combines the module name and the join name, and the join name includes an
		// ID from getNextId, so each dynamic join gets a different unique ID.
		dynamicJoinForDSQS.setUniqueID(module.getUniqueName() + "." + dynamicJoinForDSQS.getName());
		dynamicJoinForDSQS.setParentModule(module);
		mdMoser.getModule().addRelationship(dynamicJoinForDSQS);
        
        // for building join plan later on we need to add the join to the JoinsForFactStream
        // this normally happens during original construction from metadata
        List<IMetadata> joinsForFactStream =  rqpQuery.getParentRQPQuery().getJoinsForFactStream();
        // A missing list is left missing; the join is then known only through the module and the
        // registered resource.
        if (joinsForFactStream != null)
        {
            joinsForFactStream.add(dynamicJoinForDSQS);
        }
		
		// register the join -- will be persisted to XQM and put onto the ExecutionPlan
		environment.getExecutionEnvironment().registerResource(dynamicJoinForDSQS);
	}

	private void updateLinks(IRelationship inRelationship,
			MoserRelationship dynamicJoinForDSQS, List<MoserRelationship.MoserLink> links,
			V5BoundModelIdentifier v5BoundID, IMetadata dsQS, 
			V5BoundModelIdentifier idInDSQS) 
    {
		if (links == null || links.isEmpty()) 
		{
			return;
        }

		String[] nameParts = v5BoundID.getNameParts();
		if(nameParts == null || nameParts.length == 0)
			return;

	
		// The last name part of the new identifier becomes the link ref ID, e.g. a name ending in
		// "joinKey3" gives "joinKey3".
		String newRefId = idInDSQS.getNameParts()[idInDSQS.getNameParts().length - 1];
		// The side to rename is decided by checking whether the dynamic querysubject is the left
		// end; otherwise only right ref IDs are changed.
		boolean updateLeft = dynamicJoinForDSQS.getLeftRefObject().equals(dsQS);
		
		String lastNamePart = nameParts[nameParts.length - 1];
		for (MoserRelationship.MoserLink link : links)
		{
			if(updateLeft)
			{
				// Link IDs may be stored raw or as a quoted single name part, so both forms are
				// compared.
				if(lastNamePart.equals(link.getLeftRefId()) || lastNamePart.equals(UniqueNameGenerator.createSingleNamePart(link.getLeftRefId())))
					link.setLeftRefId(newRefId);
			}
			else
			{
				if(lastNamePart.equals(link.getRightRefId()) || lastNamePart.equals(UniqueNameGenerator.createSingleNamePart(link.getRightRefId())))
					link.setRightRefId(newRefId);
			}
		}
	}


	private boolean joinSpansMultipleSources(MoserMetadataConnection mdMoser,
			IRelationship r) 
    {
		String leftSource = getMDSource(mdMoser, r.getLeftRefObject());
		String rightSource = getMDSource(mdMoser, r.getRightRefObject());
		// Assumes getMDSource is non-null for both ends; a null left source throws.
		return !leftSource.equals(rightSource);
	}

	private void pushAggregateAndGroupingColumnsToSQS(
			PlanningEnvironment environment, DynamicQuerySubjectInfo sqsInfo,
			RQPQuery srcQuery) 
    {
		for (IXQEQueryNode p : srcQuery.getProjectionList().getChildren())
        {
			RQPDataItem rqpDI = ((RQPDataItem)p);
			IXQEQueryNode[] bmIDs = rqpDI.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
			if(bmIDs == null || bmIDs.length == 0)
				continue;
			V5BoundModelIdentifier bmID = (V5BoundModelIdentifier)bmIDs[0];
			IMetadata qs = RQPUtilities.getQSOrShortcut(bmID.getMetadata());
			if(!sqsInfo.containsKey(qs))
				continue;
            // found a data item projection that is from our fact
            // validate: MUST make sure it does not span more than one model source!
			if (exprSpansMultipleSources(environment, p))
            {
				throw new XQERuntimeException(XQEMessageKeys.PLN_CalcsSpanMDSources);
			}
            MoserQuerySubject dsQS = sqsInfo.get(qs);
            createQueryItemInDSQSFromAllReferences(environment, dsQS, rqpDI);
		}
	}

	private void createQueryItemInDSQSFromAllReferences(PlanningEnvironment environment, MoserQuerySubject dsQS, RQPDataItem rqpDI)
    {
    	RQPQuery rqpDIQuery = RQPNode.getRQPQuery(rqpDI);
    	IXQEQueryNode[] refsToDI = rqpDI.getAllReferencesToMe();
    	
    	for(IXQEQueryNode ref : refsToDI)
    	{
    		RQPDataItem di = (RQPDataItem)ref.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
    		if(di == null)
    			continue;
    		IXQEQueryNode expr = null;
    		
			// case 1: grouping item
			if(di.isGroupingItem())
            {
    			boolean hasAggregate = RQPUtilities.hasAggregateInExpression(di.getExpression());
    			// If the grouping expression already aggregates, the source item's own expression
    			// is pushed and only this reference is replaced; otherwise the whole expression,
    			// with references expanded, moves and is replaced.
    			if(hasAggregate)
    			    expr = environment.getNodeFactory().deepCopyNode(rqpDI.getExpression());
    			else
                {
    				// decompose any references in this data item's expression
    				replaceDataItemRefsWithExpression(environment, di);
    				expr = environment.getNodeFactory().deepCopyNode(di.getExpression());
                }
				

				// create the grouping item in the dynamic querysubject
				V5BoundModelIdentifier idInDSQS = createQueryItemInDSQS(environment, dsQS, expr, "none", "identifier", rqpDI.getName());

                // Add the new Query Item to the Query.
				RQPDataItem diWithExprToDSQS = rqpDIQuery.getRQPDataItem(environment, idInDSQS, rqpDI);
				RQPDataItemRef newRef = RQPDataItemRef.create(environment, diWithExprToDSQS);
    			if(hasAggregate)
    				ref.exchange(newRef);
    			else
    				di.getExpression().exchange(newRef);

			}
            // case 2: from the fact: get the aggregate and replace its argument with a reference to the item in the dynamic querysubject
            else
            {
            	V5ValueSummaryFunction aggregate = (V5ValueSummaryFunction)ref.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
            	// A reference outside any aggregate in a non-grouping item is left untouched, yet
            	// rqpDI is still detached at the end.
            	if(aggregate == null)
            		continue;
            	
                // break any references down to the lowest level
                replaceDataItemRefsWithExpression(environment, aggregate);

                expr = aggregate.getChild(0);
    
                V5BoundModelIdentifier idInDSQS = createQueryItemInDSQS(environment, dsQS, expr, 
                    getV5Name(aggregate.getNativeName()), "fact", rqpDI.getName());

                // Add the new Query Item to the Query.
                RQPDataItem diWithExprToDSQS = rqpDIQuery.getRQPDataItem(environment, idInDSQS, rqpDI);
                RQPDataItemRef newRef = RQPDataItemRef.create(environment, diWithExprToDSQS);
    
                // Now exchange the old expression for a reference to the new data item
                expr.exchange(newRef);
            }
    	}
    	// now get rid of RQPDataItem for the checked item.  Has been replaced everywhere it needs to be
    	rqpDI.detach();
	}

    /**
     * Expands only one level: copied expressions may themselves contain references, because the
     * array is taken before the exchanges.
     */
    private void replaceDataItemRefsWithExpression(PlanningEnvironment environment, IXQEQueryNode child) {
        IXQEQueryNode[] refs = child.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
        for (IXQEQueryNode ref : refs)
        {
        	ref.exchange(environment.getNodeFactory().deepCopyNode(((RQPDataItemRef)ref).getReferencedItem().getExpression()));
        }
    }

	
	private String getV5Name(String nativeName) 
    {
		// The aggregate's native name is "standard-deviation", but the querysubject item uses
		// "standardDeviation"; other names pass through unchanged.
		return "standard-deviation".equals(nativeName) ? "standardDeviation" : nativeName;
	}

	private V5BoundModelIdentifier createQueryItemInDSQS(
			PlanningEnvironment environment, MoserQuerySubject dsQS,
			IXQEQueryNode expr, String aggName, String usage, String suggestedName) 
    {
		MoserQueryItem qi = null;
        String expression = null;
        // try to avoid writing expression out (time-consuming) if we can help it by just appending qs and name of QI.
        if (expr.getNodeType() ==  V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
        {
            V5BoundModelIdentifier bmID = (V5BoundModelIdentifier)expr;
            IMetadata md = bmID.getMetadata();
            // note this function is safe and returns md from the DSQS or shortcut or original querySubject
            // as needed
            IMetadata qs = RQPUtilities.getQSOrShortcut(md);
            expression = UniqueNameGenerator.appendUniqueName(qs.getV5UniqueName(), md.getName());    
        }
        if (expression == null)
        {
            StringBuilder sb = new StringBuilder();
            expr.writeFormattedText(sb);
            expression = sb.toString();
        }
		qi = (MoserQueryItem)dsQS.getOrCreateQueryItem(aggName, usage, expression, expr, suggestedName);
		V5BoundModelIdentifier idInDSQS = (V5BoundModelIdentifier)environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
		idInDSQS.setMetadata(qi);
		idInDSQS.setIdentifier(qi.getV5UniqueName());
		return idInDSQS;
	}

	private DynamicQuerySubjectInfo createSQS(PlanningEnvironment environment,
			RQPQuery rqpQuery, RQPJoinPath joinPath) 
	{
		MoserMetadataConnection mdMoser = (MoserMetadataConnection)environment.getMetadataConnection();
		DynamicQuerySubjectInfo dynSQSInfo = new DynamicQuerySubjectInfo(mdMoser);
		// note the right query is where we pick up the columns from
		RQPQuery srcQuery = RQPNode.getRQPQuery(joinPath).getRootRQPQuery();

		TreeSet<IMetadata> factQuerySubjects = getFactQuerySubjects(srcQuery, joinPath);

		boolean isMultiFact = srcQuery.getFactManager().isMultiFact();
		// create a dynamic querysubject for each fact query subject in the join path
		for (IMetadata factQS : factQuerySubjects)
        {
			if (inJoinPath(mdMoser, factQS, joinPath)) 
            {		

				MoserQuerySubject dynamicSQS = 
					mdMoser.createDynamicSQS(factQS.getName());
				environment.getExecutionEnvironment().registerResource(dynamicSQS);
				dynamicSQS.setSelectControlList(((IQuerySubject)RQPUtilities.getTarget(factQS)).getSelectListControl());

				// need to keep the original fact query subject as the key
				dynSQSInfo.put(factQS, dynamicSQS);
				// For regular star queries we also map the join ends from the fact's source to the dynamic querysubject
				if (!isMultiFact)
                {
					String factSource = getMDSource(mdMoser, factQS);
					for (IMetadata j : joinPath.getJoinPath())
                    {
						IRelationship r = (IRelationship)j;
						if (factSource.equals(getMDSource(mdMoser, r.getLeftRefObject()))) dynSQSInfo.put(r.getLeftRefObject(), dynamicSQS);
						if (factSource.equals(getMDSource(mdMoser, r.getRightRefObject()))) dynSQSInfo.put(r.getRightRefObject(), dynamicSQS);
					}
				}

			}
		}
		return dynSQSInfo;
	}

    private String getMDSource(MoserMetadataConnection moserMDConnection,
            IMetadata md)
    {
        MetadataConnection metadataConnection = md.getConnection();
        if (metadataConnection != null && !(metadataConnection instanceof MoserMetadataConnection)) 
            return md.getConnection().getModelPath();
        else
        {
            IQuerySubject qs;
            if (md instanceof IQuerySubject) 
                qs = (IQuerySubject)md;
            else
                qs = ((IQueryItem)md).getQuerySubject();
            return getQuerySubjectSource(moserMDConnection, qs);
        }
    }

	private static boolean inJoinPath(MoserMetadataConnection mdConn,
			IMetadata qs, RQPJoinPath joinPath)
    {
		List<IMetadata> joinPathJoins = joinPath.getJoinPath();
		for (IMetadata j : joinPathJoins)
        {
			IRelationship r = (IRelationship)j;
			// Matching is by metadata ID, so a wrapper and the querysubject it wraps only match if
			// they give the same ID.
			if (mdConn.getID(r.getLeftRefObject()).equals(mdConn.getID(qs)) 
                    || mdConn.getID(r.getRightRefObject()).equals(mdConn.getID(qs)))
				return true;
		}
		return false;
	}

    /**
     * @param environment 
     * @param node 
     * @return true if the bound identifiers below node come from more than one source
     */
    private boolean exprSpansMultipleSources(PlanningEnvironment environment, IXQEQueryNode node)
    {
        
        Set<String> sources = getSources(environment, node);
        return sources.size() > 1;
    }

    private Set<String> getSources(PlanningEnvironment environment,
            IXQEQueryNode node)
    {
        List<IXQEQueryNode> allBoundID = node.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        MoserMetadataConnection md = (MoserMetadataConnection)environment.getMetadataConnection();
        Set<String> sources = new TreeSet<String>();
        
        for (IXQEQueryNode b : allBoundID) 
        {
            V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)b;
            String source = getQuerySubjectSource(md, v5BoundID.getQuerySubject());
            // Identifiers with no resolvable source are ignored, so an expression of only such
            // identifiers counts as single-source.
            if (source != null) sources.add(source);
        }
        return sources;
    }

    
    private String getQuerySubjectSource(
            MoserMetadataConnection moserMDConn, IQuerySubject querySubject)
    {
        MetadataConnection md = querySubject.getConnection();
        if (md instanceof MoserMetadataConnection)
        {
            MoserQuerySubject moserQS;
            if (querySubject instanceof MoserQuerySubjectWrapper)
            {
                moserQS = ((MoserQuerySubjectWrapper)querySubject).getWrapped();
            }
            else
            {
                moserQS = (MoserQuerySubject)querySubject;
            }
            // for dynamic subjects (DynamicSQS or DynamicMini), we return the subject ID as unique name for
            // lookup during runtime.
            if (moserQS.getIsDynamicMini())
                 return moserMDConn.getID(moserQS);
            else            
                return moserMDConn.tryToGetPhysicalSource(moserQS);
        }
        else
        {
            return md.getModelPath();
        }
    }


	private boolean projectionsOrFiltersFromFact(MoserMetadataConnection md, RQPQuery rqpQuery, RQPJoinPath joinPath) 
    {
		TreeSet<IMetadata> factQuerySubjects = getFactQuerySubjects(rqpQuery, joinPath);
		
		for(IMetadata factQS : factQuerySubjects)
		{
		    // we also need to make sure the fact is in the join path we are trimming
		    if (inJoinPath(md, factQS, joinPath))
                if (projectionsOrFiltersFromQS(rqpQuery, factQS))
                    return true;
		}
		return false;
	}

    private TreeSet<IMetadata> getFactQuerySubjects(RQPQuery rqpQuery,
            RQPJoinPath joinPath)
    {
        TreeSet<IMetadata> factQuerySubjects = new TreeSet<IMetadata>();
		FactFinder ff = RQPUtilities.getRQPFactManager(rqpQuery).getFactFinder();
		if(ff != null)
        {
			ff.getFactQuerySubjects(factQuerySubjects);
			// drop the first fact that is on the one side of a join in the join path
			TreeSet<IMetadata> retFactQS = new TreeSet<IMetadata>(factQuerySubjects);
			for(IMetadata factQS : factQuerySubjects)
            {
				if(factIsOnOneSide(factQS, joinPath))
                {
					retFactQS.remove(factQS);
					break;
				}
			}
			return retFactQS;
		}
        return factQuerySubjects;
    }

	private boolean factIsOnOneSide(IMetadata factQS, RQPJoinPath joinPath)
    {
		for(IMetadata md : joinPath.getJoinPath())
		{		    
		    IRelationship r = (IRelationship)md;
		    // Zero-one and one-one cardinality on a fact's end mark it as the one side.
		    if(r.getLeftRefObject().equals(factQS)
		            && (r.getLeftCardinality() == IRelationship.Cardinality.ONE_ONE || r.getLeftCardinality() == IRelationship.Cardinality.ZERO_ONE))
		        return true;
		    if(r.getRightRefObject().equals(factQS)
		            && (r.getRightCardinality() == IRelationship.Cardinality.ONE_ONE || r.getRightCardinality() == IRelationship.Cardinality.ZERO_ONE))
		        return true;
		}
		return false;
	}
	
	private boolean projectionsOrFiltersFromQS(RQPQuery rqpQuery, IMetadata qs)
    {
		return subtreeReferencesQS(qs, rqpQuery.getProjectionList()) 
		    || subtreeReferencesQS(qs, rqpQuery.getDetailFilterList()); 
	}
	

    public boolean subtreeReferencesQS(IMetadata theQS, IXQEQueryNode node)
    {
        if(node == null)
            return false;
    	// Unlike the other searches this passes true, so the search flag differs from the other
    	// getDescendantsOfType calls.
    	IXQEQueryNode[] bmIDs = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
    	if(bmIDs == null || bmIDs.length == 0) return false;
        for (IXQEQueryNode b : bmIDs)
        {
            V5BoundModelIdentifier bmID = (V5BoundModelIdentifier)b;
            IMetadata qs = RQPUtilities.getQSOrShortcut(bmID.getMetadata());
            // Compared by equals on the querysubject or its shortcut, not by ID as
            // DynamicQuerySubjectInfo does.
            if(theQS.equals(qs))
            	return true;
        }
        return false;
    }
	
}
