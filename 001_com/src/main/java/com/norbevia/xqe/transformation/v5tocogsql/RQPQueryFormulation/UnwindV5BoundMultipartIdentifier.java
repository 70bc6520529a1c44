/*
 * Replaces each bound model identifier with the value expression from its model definition, when
 * its query subject permits, and then binds and unwinds every identifier inside that expression
 * recursively. apply sets the context-sensitive join selection flag on the enclosing RQP query and
 * pushes a metadata connection context for multi-model queries. It then calls applyImplementation
 * and may afterwards record the original folder of the identifier's shortcut or query subject.
 * applyImplementation shares one LoopDetectionChain across the recursion to stop self-referencing
 * definitions, and adds embedded filters and pre-plan bookkeeping. When unwinding is refused, it
 * checks for circular references between database query subjects and marks the node unwound.
 * Calling setUsedByJoinGraph first turns off the filter, parameter, alias and circular-reference
 * steps.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilterList;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RMSqlCalcFilter;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPJoinInfo;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5GenericFunction;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.util.V5ParameterUtil;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5.binding.BindV5MultiPartIdentifierToModel;
import com.norbevia.xqe.transformation.v5.unwinding.UnwindV5BoundModelId;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.GenerateFilterSubQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.SummaryQuerySubjectUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.symboltable.SymbolTableForQS;
import com.norbevia.xqemoser.MoserBaseMetadata;
import com.norbevia.xqemoser.MoserCalculation;
import com.norbevia.xqemoser.MoserQuerySubject;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

public class UnwindV5BoundMultipartIdentifier extends RQPTransformation
{
	/**
	 * Set only by setUsedByJoinGraph and never reset. When true, canBeUnwound skips the root-query
	 * lookups and refuses any query subject that has determinants.
	 */
	protected boolean bJoinGraph = false;
	
    /**
     * Fires on bound model identifiers bottom-up in the given passes, with no iteration limit.
     * Repeat firing on the same node is stopped only by the isUnwound check in
     * passesNodeCondition.
     */
    public UnwindV5BoundMultipartIdentifier(int[] passNumbers)    	
    {    	
        mName = "UnwindV5BoundModelIdentifier";
        mPassNumbers = passNumbers;
        int[] types = { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
        mTypes = types;
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;    
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)node;
        final RQPQuery rqpQuery = (RQPQuery)node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        IXQEQueryNode parentNode = node.getParent();
        // Saved before unwinding so the code below can tell whether the node was exchanged:
        // afterwards the child at this position is the replacement expression and no longer node.
        int positionOfChild = parentNode.getPositionOfChild(node); 

        Governors.ContextSensitiveJoinSelection csjs = Governors.ContextSensitiveJoinSelection.DISABLED;
        
    	// When the query has no joinSelectionIsContextSensitive property yet, the governor decides
    	// the flag: AUTOMATIC or EXPLICIT give true, and any other value, including DISABLED,
    	// gives false.
    	if (rqpQuery != null)
    	{
    		csjs = rqpQuery.getGovernors().getContextSensitiveJoinSelection(); 
    		Boolean joinSelectionIsContextSensitive = (Boolean)rqpQuery.getPropertyValue("joinSelectionIsContextSensitive");
    		if (joinSelectionIsContextSensitive == null)
    		{
        		if (csjs == Governors.ContextSensitiveJoinSelection.AUTOMATIC || csjs == Governors.ContextSensitiveJoinSelection.EXPLICIT)
        		{
        			rqpQuery.setJoinSelectionIsContextSensitive(true);
        		}
        		else
        		{
        			rqpQuery.setJoinSelectionIsContextSensitive(false);
        		}
    		}
    	}
    	
		boolean captureOriginalFolder = false;
		IMetadata parentFolder = null;
		
		// A folder is captured only for query items: the parent of the shortcut the query subject
		// is reached through wins, and the query subject's own parent is the fallback.
		// captureOriginalFolder is true only when one of them is non-null, so it also implies
		// rqpQuery is non-null below.
		if (rqpQuery != null && rqpQuery.getJoinSelectionIsContextSensitive())
		{
			final IMetadata md = v5BoundID.getMetadata();    			
      		MetadataType mt = md.getObjectType();
      		
      		if (mt == MetadataType.QUERY_ITEM)
    		{
      			final IQueryItem qi = (IQueryItem)md;
      			final IQuerySubject qs = qi.getQuerySubject();
      			if (qs instanceof IAccessedViaShortcut)
      			{
      				IAccessedViaShortcut asc = (IAccessedViaShortcut)qs;
      				if (asc.isAccessedViaShortcut())
      				{
      					parentFolder = asc.getShortcut().getParentObject();
      					captureOriginalFolder = (parentFolder != null);
      				}
      			}
      			
      			if (parentFolder == null)
      			{
					final IQuerySubject querySubject = v5BoundID.getQuerySubject();
					if (querySubject != null)
					{
						parentFolder = querySubject.getParentObject();
						captureOriginalFolder = (parentFolder != null);
					}
      			}
    		}
		}

		// One chain per top-level apply call; bindAndUnwindExpression hands it down to nested
		// applyImplementation calls, so a definition that reaches itself again is caught.
		final LoopDetectionChain ldc = new LoopDetectionChain();
		
		MetadataConnectionContext metadataConnectionContext = null;
		try
		{
			// The context is pushed around the whole unwinding so that binding resolves names
			// against the V5 query's metadata path. The finally block closes it even when a loop
			// exception is thrown.
			if (environment.isMultiModelForQueryEnabled())
			{
				final V5Query v5query = RQPNode.getV5Query(node);
				if (v5query != null)
					metadataConnectionContext = environment.pushMetadataConnectionContext(v5query.getMetadataPath());
			}
			applyImplementation(node, environment, ldc);
		}
		finally
		{
			if (metadataConnectionContext != null)
				metadataConnectionContext.close();
		}		
		
		// With EXPLICIT the folder is always recorded. Otherwise it is recorded only when the node
		// was replaced, or when the identifier's query subject lives in a different folder than
		// the captured one. In that case every bound identifier under the position that carries a
		// query subject must be a DBQSASVIEW or DBQSWITHCALCULATIONFILTER subject; one other kind
		// switches context-sensitive join selection off for the whole query.
		if (captureOriginalFolder)
		{
			if (csjs == Governors.ContextSensitiveJoinSelection.EXPLICIT)
			{
				rqpQuery.addToOriginalFolders(parentFolder);
			}
			else if ((node != parentNode.getChild(positionOfChild)) ||
					(!parentFolder.equals(v5BoundID.getQuerySubject().getParentObject())))
			{
				boolean supportContextSensitive = true;
				IXQEQueryNode[] allV5BoundNodes = parentNode.getChild(positionOfChild).getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);

				for (IXQEQueryNode v5Node : allV5BoundNodes)
				{
					if (((V5BoundModelIdentifier)v5Node).getQuerySubject() != null)
					{
						IQuerySubject.QuerySubjectTypeEnum qsType = ((V5BoundModelIdentifier)v5Node).getQuerySubject().getQuerySubjectType();
						if ((qsType != IQuerySubject.QuerySubjectTypeEnum.DBQSASVIEW) && (qsType != IQuerySubject.QuerySubjectTypeEnum.DBQSWITHCALCULATIONFILTER))
						{
							supportContextSensitive = false;
							break;
						}
					}
				}

				if (supportContextSensitive)
				{
					rqpQuery.addToOriginalFolders(parentFolder);
				}
				else
				{
					rqpQuery.setJoinSelectionIsContextSensitive(false);
				}
			}
		}
    }

    /**
     * Unwinds one identifier and, through bindAndUnwindExpression, every identifier inside its
     * expression. Moser metadata is keyed by its unique ID and anything else by the identifier
     * text. A key already on the chain means the definition reaches itself, so the serialized
     * chain is reported in the exception.
     */
    public void applyImplementation(IXQEQueryNode node, PlanningEnvironment environment, final LoopDetectionChain ldc) 
    {
        final V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)node;

        String idToPush = v5BoundID.getIdentifier();
        IMetadata md = v5BoundID.getMetadata();
        if(md instanceof MoserBaseMetadata)
        {
            idToPush = md.getUniqueID();
        }

        // Throw an exception if unwinding is already getting performed on this
        // expression.
        if (!ldc.push(idToPush))
            throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, "Model Expression", ldc.serialize());

       
        // If unwinding is refused, the else branch only checks for circular references and marks
        // the node so it is not offered again.
        if (canBeUnwound(environment, v5BoundID)) 
        {
        	if (!bJoinGraph)
        	{
	            // Give a sibling parameter without a model identifier the identifier
	            // of the node being unwound.
	        	
	            V5Parameter param = V5ParameterUtil.getSiblingV5ParameterOfModelIdentifier(v5BoundID);
	            // An existing model identifier on the sibling parameter is never overwritten.
	            if ((param != null) && (param.getModelIdentifier() == null))
	            {
	                param.setModelIdentifier(v5BoundID.getIdentifier());
	            }
        	}

            // With a minimized query subject, the model expression is rewritten as a query item of
            // that subject before use.
            IXQEQueryNode v5BoundIDExpr = v5BoundID.getV5ValueExpression(environment);
            MoserQuerySubject miniQS = RQPUtilities.getMinimizedQS(environment, v5BoundID);
            if (miniQS != null)
            {
                v5BoundIDExpr = RQPUtilities.createQueryItemInMiniQS(environment, v5BoundIDExpr, v5BoundID, miniQS);
            }
            
            if (!bJoinGraph)
            	DMRUtilities.isDMRExpressionHasSummaryFunction(environment, v5BoundID, v5BoundIDExpr);
            
            // True when the metadata, after following shortcuts, is a calculation or filter. Such
            // items are always unwound and get no query subject filters here.
            final boolean unwindingStandaloneCalcOrFilter = isStandaloneCalcOrFilter(v5BoundID);
            // Add the embedded filters and query subject names for the query subject
            // when the model identifier is not a standalone calculation or filter.

            if (!bJoinGraph && !unwindingStandaloneCalcOrFilter)
            {
            	final IQuerySubject qs = v5BoundID.getQuerySubject();

	            // Filters attach to the nearest enclosing model-query-as-view or RQP query, or
	            // else to the parent of the enclosing RQP query. They are skipped when a detail
	            // filter or embedded filter list already belongs to this query subject, so the
	            // same filters are not added twice, and also in the preferred-QS unwind context.
	            int queryTypes[] = {RQPNodeTypeEnum.RMMODELQUERYASVIEW, RQPNodeTypeEnum.RQPQUERY};
	            RQPNode queryNode = (RQPNode)node.getAncestorOfTypes(queryTypes);
	            if(queryNode == null)
	            {
	            	 queryNode = RQPNode.getRQPQuery(node).getParentRQPQuery();               
	            }
	            
	            if(!existsFilterWithSameOwner(queryNode , qs) && !unwindContextIsGetPreferredQS(queryNode))
	            {
	                queryNode.addEmbeddedFiltersForQS(environment, qs, node);
	            }
	            
	            addQuerySubjectNameForQuerySubjectWithFilter(v5BoundID, qs);
            }
            
            if (!bJoinGraph)
            {
	            // In footer and header items, every summary function in the unwound expression
	            // that has no explicit break clause is marked as a rollup aggregate.
	            final RQPDataItem rqpDI = (RQPDataItem)node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
	            if (rqpDI != null && rqpDI.isFooterHeaderItem())
				{
					final IXQEQueryNode[] aggregates = v5BoundIDExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false);
					for (final IXQEQueryNode aggregate : aggregates)
					{
						if (!aggregate.hasChildOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE))
							((V5ValueSummaryFunction) aggregate).setRollupAggregateNode(true);
					}
				}
            }
            
            // setMetadataContextOnV5MultiPartIdentifier handles a query that owns more than one metadata context.
            IQuerySubject qs = v5BoundID.getQuerySubject();
           
            if (!bJoinGraph)
            {
	            MetadataContext context = null;
	            if (qs != null)
				{
					// Only query subjects that carry a metadataContext property pass it to the
					// multipart identifiers in the expression. This lets one query own several
					// metadata contexts.
					context = (MetadataContext) qs.getProperty("metadataContext");
					if (context != null)
					{
						context.setMetadataContextOnV5MultiPartIdentifier(v5BoundIDExpr);
					}
				}
            }
            
            IMetadata mdContext = null;
            // For a calculation, its metadata becomes contextMetadata on each identifier the
            // binder handles, so names inside the calculation resolve relative to it.
            if (v5BoundID.getMetadata() instanceof MoserCalculation )
            {
                mdContext = v5BoundID.getMetadata();
            }
            
    		// Indicate to the binder that the recently unwound calculation is being used in a column context
    		// so that the correct dataitem-list will be retrieved for any expressions contained in or referenced inside the calculation
    		if(v5BoundIDExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN ) {
    			v5BoundIDExpr.setPropertyValue("isColumn", true);
      			((V5GenericFunction)v5BoundIDExpr).setDataType(v5BoundID.getDataType());
            }

      		// Exchange the expression.
      		node.exchange(v5BoundIDExpr);

      		// If we unwind the modelIdentifier for a calculation or a filter we must apply the alias that
    		// is applied on the entire expression, to the modelIdentifiers within the expression.
			if (!bJoinGraph && unwindingStandaloneCalcOrFilter)
    		{
        		// Searched from the expression's new position, so this finds the calc/filter query
        		// that now holds it.
        		RMQuery rmQuery = (RMQuery)v5BoundIDExpr.getAncestorOfType(RQPNodeTypeEnum.RMSQLCALCFILTER);
        		if (rmQuery != null)
        		{
        			RQPUtilities.updateModelIDsToReferenceCurrentAlias(rmQuery, v5BoundIDExpr);
        		}
    		}
            
            try
            {
            	// The query subject symbol table and the self entry are pushed only when there is
            	// a query subject. The finally block pops both under the same condition, so the
            	// stacks stay balanced even if binding throws.
            	if (qs != null)
            	{
                	final IMetadata mdObj = v5BoundID.getMetadata();
                	environment.pushSymbolTable(new SymbolTableForQS(qs, mdObj,false));	
                	environment.getSymbolTableStack().pushSelf(mdObj);
            	}
            	bindAndUnwindExpression(v5BoundIDExpr, environment, ldc, mdContext);
            }
            finally
            {
            	if (qs != null)
            	{
            		environment.popSymbolTable();	
            		environment.getSymbolTableStack().popSelf();
            	}
            }
      		
		} 
		else 
		{
			if (!bJoinGraph)
			{
		        // Detect a circular reference from a DBQS.
		        final RMSqlCalcFilter rmQuery = (RMSqlCalcFilter)v5BoundID.getAncestorOfType(RQPNodeTypeEnum.RMSQLCALCFILTER);		        
		        if (rmQuery != null) 
		        {
		            final boolean bSameQuerySubject = rmQuery.getQuerySubject().equals(v5BoundID.getQuerySubject());
		            final LoopDetectionChain ldc2 = new LoopDetectionChain();
		            ldc2.push(rmQuery.getQuerySubject().getV5UniqueName());
		            
		            if(!bSameQuerySubject)
		            {
		                RMQueryList rmQueryList =(RMQueryList)v5BoundID.getAncestorOfType(RQPNodeTypeEnum.RMQUERYLIST);
		                detectCircularReferenceFromDBQS(v5BoundID, rmQueryList, ldc2, environment);
		            }
		            else
		            {
		                detectCircularReferenceEmbeddedCalcFilterFromDBQS(v5BoundID, rmQuery, ldc2, environment);
		            }
		        }
	        
				// Without this mark, passesNodeCondition would keep offering the node on every
				// iteration, because iterations are unlimited.
				v5BoundID.setIsUnwound();
			}
		}

        // Reached only on normal exit, so after an exception the chain is left as it was.
        ldc.pop();
    }
    
    /**
     * True only for an RQP query node whose unwind context is the preferred query subject; any
     * other node type gives false.
     */
    private boolean unwindContextIsGetPreferredQS(RQPNode queryNode)
    {
        if(queryNode == null)
        {
            return false;
        }
        if(queryNode.getType() == RQPNodeTypeEnum.RQPQUERY)
        {
            return RQPNode.UNWINDCONTEXT_PREFERREDQS.equals(queryNode.getUnwindContext());
        }
        return false;
    }


	/**
	 * Throws when the calc/filter query's own enclosing calc/filter query is over the same
	 * subject. In this branch the identifier, rmQuery and the parent all share that subject, and
	 * ldc already holds its name, so the push fails. Example: calculation C1 of subject S inside a
	 * filter query of S throws.
	 */
	private void detectCircularReferenceEmbeddedCalcFilterFromDBQS(final V5BoundModelIdentifier v5BoundID, RMSqlCalcFilter rmQuery, final LoopDetectionChain ldc, PlanningEnvironment env)
    {
        // Detect calculations of the same query subject that reference each other
        // through an enclosing calculation/filter query.
        
        final RMSqlCalcFilter parentRMQuery = (RMSqlCalcFilter)rmQuery.getAncestorOfType(RQPNodeTypeEnum.RMSQLCALCFILTER);
        if(null != parentRMQuery &&
                parentRMQuery.getQuerySubject().equals(v5BoundID.getQuerySubject()) && !ldc.push(parentRMQuery.getQuerySubject().getV5UniqueName()))
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, "Model Expression", ldc.serialize());
        }
    }
	
    /**
     * Looks for filters of the query subject on the nearest RQP query, which is the node itself or
     * its ancestor. A detail filter owned by the subject, or a first embedded filter list for it,
     * counts as a match. The comparison is by identity, not equals. Returns false when there is no
     * RQP query.
     */
    private boolean existsFilterWithSameOwner(IXQEQueryNode query, IQuerySubject qs)
    {
        RQPQuery rqpQuery = null;
        if(query.getType() !=  RQPNodeTypeEnum.RQPQUERY)
        {
            rqpQuery = (RQPQuery) query.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        }
        else
        {
            rqpQuery = (RQPQuery) query;
        }
        
        if(rqpQuery == null)
        {
            return false;
        }

        RQPDetailFilterList dfl = rqpQuery.getDetailFilterList();
        if(dfl != null)
        {
            for(IXQEQueryNode df : dfl.getChildren())
            {
                if(df.getType() == V5NodeTypeEnum.DETAILFILTER)
                {
                    if(qs == ((V5DetailFilter)df).getFilterOwner())
                        return true;
                }
            }
        }
        IXQEQueryNode rmEmbeddedFilterList = rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST);
        if(rmEmbeddedFilterList != null)
        {
            if(qs == ((RMEmbeddedFilterList)rmEmbeddedFilterList).getQuerySubject())
                return true;
        }            
        return false;
    }

	// Do additional checking here if the V5 query needs to be unwound.      
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        if (!super.passesNodeCondition(node, environment))
            return false;

        final XQETrace xqeTrace = environment.getTrace();         
        final V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)node;

        // If already unwound, ignore.
        if (v5BoundID.isUnwound()) 
        {
			traceNodeCondition(false, "The identifier is already unwound.", xqeTrace);
            return false;
        }

        // If the v5BoundID is going to be a subquery don't unwind it.
        int[] t = { V5ExpNodeTypeEnum.V5_EXP_IN_EXP, V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP };
        IXQEQueryNode ancestor = v5BoundID.getAncestorOfType(t);
        if (ancestor != null) 
        {
            IXQEQueryNode child = ancestor.getChild(0);
            if (child != v5BoundID) 
            {
                if (! v5BoundID.isAncestor(child)) 
                {
                    if (GenerateFilterSubQuery.becomesSubquery(ancestor)) 
                    {
                        // v5BoundId becomes subquery.
                        return false;
                    }
                }
            }
        }

		traceNodeCondition(true, "An attempt to unwind the identifier will be made.", xqeTrace);
        return true;
    }

    /**
     * During pre-planning, records the query subject's unique name in the prePlanUnwoundDSQS set
     * on the parent data item. This happens only when the subject has an embedded, preview or
     * security filter, is not a dynamic summary subject, and the identifier's parent is a data
     * item.
     */
    private void addQuerySubjectNameForQuerySubjectWithFilter(V5BoundModelIdentifier v5BoundID, IQuerySubject qs)
    {
    	if (qs == null)
    		return;
    	
        List<IEmbeddedFilter> embeddedFilters = qs.getFilters();        
        
        // Preview filters are only taken into account in design mode,
        // or when there are no governors.
        List<IEmbeddedFilter> previewFilters = null;
        // Preview filters count only in design mode, or when the identifier has no governors at
        // all.
        if (v5BoundID.getGovernors() != null)
        {
        	if (v5BoundID.getGovernors().getDesignMode())
        		previewFilters = qs.getPreviewFilters();
        }
        else
        	previewFilters = qs.getPreviewFilters();
        
        List<IEmbeddedFilter> securityFilters = qs.getSecurityFilters();

        if( (embeddedFilters == null || embeddedFilters.size()==0) &&
            (previewFilters == null || previewFilters.size()==0) && 
            (securityFilters == null || securityFilters.size()==0))
            return;        
        
        if (SummaryQuerySubjectUtilities.isDynamicSQS(qs))
        	return;

        IXQEQueryNode queryNode = v5BoundID.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN);
        
        if (queryNode == null)
        	return;
        
        IXQEQueryNode parent = v5BoundID.getParent();
        
        if (parent.getType() != RQPNodeTypeEnum.RQPDATAITEM)
        	return;
        	        
        // The sorted set is created on first use and shared by every identifier under the same
        // data item, so a name already there is not added twice.
        TreeSet<String> unwoundDSQS = (TreeSet<String>)parent.getPropertyValue("prePlanUnwoundDSQS");
        if (unwoundDSQS == null)
        {
        	unwoundDSQS = new TreeSet<String>();
        	parent.setPropertyValue("prePlanUnwoundDSQS", unwoundDSQS);
        }
        unwoundDSQS.add(qs.getV5UniqueName());
    }

    /**
     * Checks run in order, and the first decisive one wins. Standalone calculations and filters,
     * minimized subjects, and dynamic summary subjects in pre-plan are always unwound. No subject,
     * or a summary subject, means no unwinding. Otherwise the subject must pass the determinant
     * test, be minimized, be a model query, not take part in preferred joins, and not take part in
     * joins.
     */
    private boolean canBeUnwound(PlanningEnvironment environment, V5BoundModelIdentifier v5BoundID) 
    {
         if (isStandaloneCalcOrFilter(v5BoundID))
            return true;

	    IQuerySubject querySubject = v5BoundID.getQuerySubject();

    	if (querySubject == null) 
	        return false;
    	
    	RQPQuery rootQuery = null;
    	V5Query query = null;
    	if (!bJoinGraph)
    	{
	        // Outside join-graph use, the identifier is assumed to sit under an RQP query.
	        rootQuery = RQPNode.getRQPQuery(v5BoundID).getRootRQPQuery();
	        query = rootQuery.getRefV5Query();
    	}
    	MoserQuerySubject miniQS = RQPUtilities.getMinimizedQS(environment, v5BoundID);
        if (miniQS != null)
        {
            return true;
        }

        // A dynamic summary subject in pre-plan is recorded in the data item's prePlanUnwoundDSQS
        // set, like filtered subjects in addQuerySubjectNameForQuerySubjectWithFilter, and is then
        // always unwound.
        if (!bJoinGraph && SummaryQuerySubjectUtilities.isDynamicSQS(querySubject)
                && v5BoundID.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN) != null)
        {
	        IXQEQueryNode parent = v5BoundID.getParent();
	        
	        if (parent.getType() == RQPNodeTypeEnum.RQPDATAITEM)
	        {
		        TreeSet<String> unwoundDSQS = (TreeSet<String>)parent.getPropertyValue("prePlanUnwoundDSQS");
		        if (unwoundDSQS == null)
		        {
		        	unwoundDSQS = new TreeSet<String>();
		        	parent.setPropertyValue("prePlanUnwoundDSQS", unwoundDSQS);
		        }
		        unwoundDSQS.add(querySubject.getV5UniqueName());
	        }
	        return true;
        }	
                
    	if (SummaryQuerySubjectUtilities.isSummaryQuerySubject(querySubject))
	        return false;

		// The presence of the extra property indicates that this is a relational subquery from DMR engine and it must be unwound.
		boolean relationalSubqueryFromDMREngine = false;
		// The relationalSubquery property on the root V5 query skips the determinant test below.
		if (query != null && query.getPropertyValue("relationalSubquery") != null)
			relationalSubqueryFromDMREngine = true;

		if (!relationalSubqueryFromDMREngine)
		{
	        // A subject with determinants is kept whole in join-graph use, or when it is the only
	        // query subject input of the root query.
	        final List<IDeterminant> determinants = querySubject.getDeterminants();	            
	        if (determinants != null && determinants.size() > 0)
	        {
	        	if (bJoinGraph || onlyOneQuerySubjectInputInV5Query(rootQuery, v5BoundID))
	            	return false;
	        }
		}
		
        // Only query subjects with the minimized SQL option and a modelQuery definition can be
        // unwound. equals is called on the returned strings, so both must be non-null.
        if (!querySubject.getGeneratedSQLOption().equals("minimized"))
            return false;
            
        if (!querySubject.getDefinitionType().equals("modelQuery"))
            return false;
		
		if (!bJoinGraph && UnwindV5BoundModelId.querySubjectInvolvedInPreferredJoins(query, querySubject))
        	return false;
		
		// Determine whether the query subject is involved in joins when this is not known yet.
		MetadataConnectionContext mc = null;
		// Join involvement is computed lazily and stored on the query subject, so later calls skip
		// this block. With no join info on the root query the answer is false. The finally block
		// still closes the context pushed for the V5 query.
		try
        {
			if (querySubject.getInvolvedInJoins() == null)
			{
				if (query != null)
					mc = environment.pushMetadataConnectionContext(query);
				RQPJoinInfo joinInfo = (RQPJoinInfo) RQPNode.getRQPQuery(v5BoundID).getRootRQPQuery().getFirstChildByType(RQPNodeTypeEnum.RQPJOININFO);
				if (joinInfo == null)
					return false;
				RQPUtilities.setQuerySubjectInvolvedInJoins(joinInfo, querySubject);
	        }
        }
        finally
		{
			if (mc != null)
				mc.close();
		}
		
        if (querySubject.getInvolvedInJoins())
			return false;
    	
        	return true;
    }
    
    /**
     * Reads the querySubjects set on the root query. It is true only when the set has exactly one
     * entry and that entry is this identifier's query subject; a missing set gives false.
     */
    private boolean onlyOneQuerySubjectInputInV5Query(RQPQuery rootQuery, V5BoundModelIdentifier v5BoundID)
    {       	
		@SuppressWarnings("unchecked")
    	HashSet<IQuerySubject> querySubjects = (HashSet<IQuerySubject>)rootQuery.getPropertyValue("querySubjects");
		return (querySubjects != null && querySubjects.size() == 1 && querySubjects.contains(v5BoundID.getQuerySubject()));
    }

    private boolean isStandaloneCalcOrFilter(V5BoundModelIdentifier v5BoundID) 
    {            
        if (((RQPUtilities.getShortcutTarget(v5BoundID.getMetadata()) instanceof ICalculation) ||
            (RQPUtilities.getShortcutTarget(v5BoundID.getMetadata()) instanceof IFilter)))
            return true;                
        else
            return false;
    }

    /*
     * Constructs a transformation which binds, unwinds this expression and any descendant expressions
     *   that correspond to model items.
     */ 
    private void bindAndUnwindExpression(IXQEQueryNode expression, PlanningEnvironment environment, final LoopDetectionChain ldc, IMetadata mdContext) 
    {
        // Parent and position are captured first because binding can exchange nodes, including the
        // expression itself, so the second pass rereads the child at that position. Identifiers
        // are bound in document order, and the newly bound ones are then unwound recursively with
        // the same loop chain and the same passesNodeCondition checks.
        IXQEQueryNode parent = expression.getParent();
        int positionOfChild = parent.getPositionOfChild(expression); 
        int[] pn = { 1 };
        Transformation transformation = new BindV5MultiPartIdentifierToModel(pn);  
        List<IXQEQueryNode> allV5NodesToBind = expression.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);

        for (IXQEQueryNode v5Node : allV5NodesToBind) 
        {
            if (transformation.passesQueryCondition(v5Node, environment)) 
            {
                // we need to bind, taking into consideration the
                // metadata of the item who owns the V5 expression

                if ( mdContext !=null )
                    v5Node.setPropertyValue("contextMetadata", mdContext);

                transformation.apply(v5Node, environment);
            }
        }

        List<IXQEQueryNode> allV5BoundNodes = parent.getChild(positionOfChild).getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
        for (IXQEQueryNode v5Node : allV5BoundNodes) 
        {
            if (passesNodeCondition(v5Node, environment)) 
            {
                applyImplementation(v5Node, environment, ldc);
            }
        }
    }
	
	/**
	 * Depth-first walk over the query subjects reachable through the model identifiers of their RM
	 * queries. Each subject name is pushed on entry and popped on exit, so only a repeat along one
	 * path fails. Example: A refers to B and B refers to A gives the chain A, B, and pushing A
	 * again throws PLN_LoopInModel.
	 */
	private void detectCircularReferenceFromDBQS(V5BoundModelIdentifier v5BoundID, final RMQueryList rmQueryList, final LoopDetectionChain ldc,PlanningEnvironment env) 
    {
        // Check if the modelId's QuerySubject references any DBQS and if so programatically
        // add a query object for this DBQS
        
	    final IQuerySubject querySubject = v5BoundID.getQuerySubject();
	    if (!ldc.push(querySubject.getV5UniqueName()))
	    {
	        throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInModel, ldc.serialize());
	    }
	    
        RMQuery referencedRMQuery = rmQueryList.getRMQuery(querySubject);
        // A missing RM query is built with BuildRQPMetadataInstances and looked up once more. If
        // it is still absent, the walk stops here for this subject.
        if(referencedRMQuery == null)
        {
            // if the RMQuery is null, build the metadata instances so it gets created.
            Transformation transformation = new BuildRQPMetadataInstances();
            transformation.apply(v5BoundID,env);
            referencedRMQuery  = rmQueryList.getRMQuery(querySubject);
        }
        if(referencedRMQuery != null)
        {
            IXQEQueryNode[] v5ModelIDList = referencedRMQuery.getDescendantsOfTypes(new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER}, false);
            for(IXQEQueryNode modelIDNode :v5ModelIDList )
            {
                // Unbound multipart identifiers are bound through the metadata connection and
                // exchanged in the tree, so the RM query keeps the bound node. Only identifiers
                // whose query subject differs from the RM query's own subject are followed.
                if(modelIDNode.getNodeType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
                    v5BoundID = (V5BoundModelIdentifier)modelIDNode;
                else if(modelIDNode.getNodeType() == V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER)
                {
                	MetadataConnection mc = env.getMetadataConnection();
                    v5BoundID =(V5BoundModelIdentifier)env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
                    String  identifier =((V5MultiPartIdentifier)modelIDNode).getIdentifier();
        			v5BoundID.setMetadata(mc.bindMetadataReference(identifier));
        			modelIDNode.exchange(v5BoundID);
                }
                if(!(v5BoundID.getQuerySubject().equals(referencedRMQuery.getQuerySubject())))
                {
                    detectCircularReferenceFromDBQS(v5BoundID, rmQueryList, ldc, env);
                }
            }
            
        }
        ldc.pop();
    }
     
	/**
	 * One-way switch, to be called before apply. There is no way to turn join-graph mode off
	 * again.
	 */
	public void setUsedByJoinGraph ()
	{
		bJoinGraph = true;
	}
}
