package com.norbevia.xqe.transformation.v5.unwinding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPJoinInfo;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.ast.v5Exp.util.V5ParameterUtil;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5.binding.AddEmbeddedFiltersOfDimensionToV5Query;
import com.norbevia.xqe.transformation.v5.binding.BindV5MultiPartIdentifierToModel;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.SummaryQuerySubjectUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.symboltable.SymbolTableForQS;
import com.norbevia.xqemoser.MoserQuerySubject;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Replaces a V5BoundModelIdentifier with the value expression of the model
 * object it is bound to, then binds that expression and recursively unwinds
 * any V5BoundModelIdentifiers it introduces. A loop detection chain guards
 * against model expressions that refer to themselves.
 */

public class UnwindV5BoundModelId extends Transformation {
	public final static String PROP_QUERY_HAS_RELATIONAL_EXPR_UNWOUND_TO_DMR = "containsRelationalExprUnwoundToDMR";
	public final static String STR_DOT = ".";
	
	public UnwindV5BoundModelId(int[] passNumbers) {
		mName = "UnwindV5BoundModelId";
		mPassNumbers = passNumbers;
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		final LoopDetectionChain ldc = new LoopDetectionChain();
		applyImplementation(node, environment, ldc);
	}
	
	private void applyImplementation(IXQEQueryNode node, PlanningEnvironment environment, LoopDetectionChain ldc){
		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)node;
		
		// For module metadata, a single-part query item identifier is qualified with
		// its query subject so the loop detection chain can tell same-named items apart.
		String idToPush = v5BoundID.getIdentifier();
		// A null result means the identifier could not be parsed, and the name is then pushed as
		// it stands without qualification.
		String[] parts = UniqueNameParser.parseNoThrow(idToPush);
		if (parts !=null && parts.length <= 1 &&
			environment.getMetadataConnection() != null &&
			"module".equals(environment.getMetadataConnection().getModelType()) &&
			v5BoundID.getMetadata().getObjectType() == MetadataType.QUERY_ITEM) {
			
			idToPush = ((IQueryItem)v5BoundID.getMetadata()).getQuerySubject().getUniqueName() 
						+ STR_DOT + v5BoundID.getIdentifier();
		}
		
		// A false push means this identifier is already on the chain, i.e. a model expression
		// refers back to itself; the exception carries the serialized chain so the cycle can be
		// reported.
		if(!ldc.push(idToPush)){
	    	throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, "Model Expression", ldc.serialize());
	    }
		
		// Push the metadata connection context of the enclosing V5Query for the
		// duration of the unwinding.
	    V5Query v5Query  =(V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
	    MetadataConnectionContext mc = null;
	    try
	    {
	        if (v5Query != null)
	        {
                mc = environment.pushMetadataConnectionContext(v5Query);
	        }
	        
    		if (canBeUnwound(v5BoundID, environment)) {
    			V5Parameter param = V5ParameterUtil.getSiblingV5ParameterOfModelIdentifier(v5BoundID);
    			if (param!=null && param.getModelIdentifier() == null) {
    				param.setModelIdentifier(v5BoundID.getIdentifier());
    			}
    
    			IXQEQueryNode v5BoundIDExpr = v5BoundID.getV5ValueExpression(environment);
    			MoserQuerySubject miniQS = RQPUtilities.getMinimizedQS(environment, v5BoundID);
    			if (miniQS != null)
    			{
                    v5BoundIDExpr = RQPUtilities.createQueryItemInMiniQS(environment, v5BoundIDExpr, v5BoundID, miniQS);
    			}
                // The return value is not used here.
                DMRUtilities.isDMRExpressionHasSummaryFunction(environment, v5BoundID, v5BoundIDExpr);
    
    			IQuerySubject qs = v5BoundID.getQuerySubject();
           		if (v5Query != null){
         			// Embedded, preview and security filters of the query subject are added once
         			// per V5Query; a standalone calculation or filter skips this, and so does a
         			// query carrying the customValuePushDown property.
         			if(v5Query.getPropertyValue("customValuePushDown") == null && !isStandaloneCalcOrFilter(v5BoundID)) {
	        			if (!filtersAlreadyAddedToV5Query(v5Query, qs)) {
	    					// This dereferences qs, so it relies on canBeUnwound having required a
	    					// query subject unless the identifier is a standalone calculation or
	    					// filter.
	    					AddEmbeddedFiltersOfDimensionToV5Query.createV5DetailFiltersForEmbeddedOrPreview(qs, qs.getFilters(), v5Query, node, environment);
	    					//If design mode, also process Preview filters!
	    					if (node.getGovernors().getDesignMode())
	    					{
	    					    AddEmbeddedFiltersOfDimensionToV5Query.createV5DetailFiltersForEmbeddedOrPreview(qs, qs.getPreviewFilters(), v5Query, node, environment);
	    					}
		            		AddEmbeddedFiltersOfDimensionToV5Query.createV5DetailFilterForSecurityFilters(qs, qs.getSecurityFilters(), 
		            		    v5Query, node, environment);
	        			}
         			}
    			}
                if(qs != null)
                {
                    // Set the query subject's metadata context on the substituted
                    // expression that takes the place of the v5boundmodelidentifier.
                    MetadataContext metadataContext = (MetadataContext) qs.getProperty("metadataContext");
                    if(metadataContext != null)
                    {
                        metadataContext.setMetadataContextOnV5MultiPartIdentifier(v5BoundIDExpr);
                    }
                }    			
    			// The exchange must happen before binding, because bindAndUnwindExpression locates
    			// the expression through its parent and position in the tree.
    			node.exchange(v5BoundIDExpr);
    
    			try {
    				// Push a temporary symbol table for the query subject while the
    				// generated expression is bound.
                    if(qs != null)
                    {
        				IMetadata mdObj = v5BoundID.getMetadata();
        				// The symbol table and the self entry are pushed as a pair and popped as a
        				// pair in the finally block, so the stacks stay balanced even if binding
        				// throws.
        				environment.pushSymbolTable(new SymbolTableForQS(qs, mdObj, false));
        				environment.getSymbolTableStack().pushSelf(mdObj);
                    }
       
    				// Bind the expression and unwind any V5BoundModelIdentifiers it introduces.
    				bindAndUnwindExpression(v5BoundIDExpr, environment, ldc);
    
    			} finally {
    				// remove the temporary symbol table again
                    if(qs != null)
                    {
        				environment.popSymbolTable();
        				environment.getSymbolTableStack().popSelf();
                    }
    			}
    
    		}else{
    			//set the node's IS_UNWOUND property to true so I won't attempt 
    			// to process that node again from 'passesNodeCondition'
    			v5BoundID.setIsUnwound();
    			
               	// More than one visited object on the chain means this identifier was reached from
               	// inside another model expression.
               	if (v5BoundID.getQuerySubject() == null && ldc.numberVisitedObjects() > 1 && v5Query != null) {
        			
        			// An identifier reached through another model expression cannot be
        			// unwound further; flag the V5Query if its parent is the V5Unwind node.
        			IXQEQueryNode parent = v5Query.getParent();
        				
        			if(parent != null && parent.getType() == V5NodeTypeEnum.V5UNWIND){
        				v5Query.setPropertyValue(PROP_QUERY_HAS_RELATIONAL_EXPR_UNWOUND_TO_DMR, Boolean.TRUE);
        			}
        		}
    		}
    		// The pop is skipped when an exception is thrown, but the chain belongs to a single
    		// apply call and is discarded with it.
    		ldc.pop();
	    }
	    finally
	    {
            if(mc != null)
                mc.close();
	    }
	}
 
   	
    /**
     * A filter counts as already added when its owner compares equal to the given metadata;
     * filters with a null owner are ignored, and an empty filter array gives false.
     */
    public static boolean filtersAlreadyAddedToV5Query(V5Query v5Query, IMetadata metadata) {
    	IXQEQueryNode [] v5DetailFilters = v5Query.getV5DetailFilters();
		for(IXQEQueryNode df : v5DetailFilters){
			V5DetailFilter v5DetailFilter = (V5DetailFilter) df;
			if(v5DetailFilter.getFilterOwner() != null) {
				if(metadata.compareTo(v5DetailFilter.getFilterOwner()) == 0){
					return true;
				}
			}
		}
    	return false;
    }
    

	/*
	 * Determines if the given identifier can be unwound. Standalone calculations
	 * and filters always can; otherwise the identifier needs a query subject that
	 * is not part of a preferred join, is not a summary query subject, is a
	 * minimized model query and is not involved in joins.
	 * @param v5BoundID - The V5BoundModelIdentifier on which to verify ok to unwind
	 * @return true if the identifier can be unwound
	 */
	private boolean canBeUnwound(V5BoundModelIdentifier v5BoundID, PlanningEnvironment environment) {

		
		// standalone Calcs and filters can be processed, even
		// if there is no V5Query ancestor. 
		if (isStandaloneCalcOrFilter(v5BoundID))
		{
			return true;
		}

		IQuerySubject querySubject = v5BoundID.getQuerySubject();
		if (querySubject == null)
		{
			return false;
		}
		
		// A minimized query subject already found for this identifier is enough; the checks below
		// run only when there is none.
		boolean canUnwind = RQPUtilities.getMinimizedQS(environment, v5BoundID) != null;
		if(!canUnwind)
		{
		    V5Query v5Query  =(V5Query) v5BoundID.getAncestorOfType(V5NodeTypeEnum.QUERY);
		    if (querySubjectInvolvedInPreferredJoins(v5Query, querySubject))
		    {
			    canUnwind = false;
		    }
		    else if (SummaryQuerySubjectUtilities.isDynamicSQS(querySubject))
		    {
		        // Dynamic summary query subject: register it with the V5Query
		        // and don't unwind it yet.
	            SummaryQuerySubjectUtilities.registerDynamicSQS(v5Query, querySubject);
		        canUnwind = false;
		    }
		    else if (SummaryQuerySubjectUtilities.isSummaryQuerySubject(querySubject))
		    {
		        // Summary query subjects are not unwound.
		        canUnwind = false;
		    }
		    else
		    {
                //process all other not blocked Query Subjects.
                canUnwind = querySubject.getGeneratedSQLOption().equals("minimized");

                if (canUnwind) {
    	            canUnwind = querySubject.getDefinitionType().equals("modelQuery");

    	            if (canUnwind) {
    	                MetadataConnectionContext mc = null;
    	                
        	            // A null value means join involvement has not yet been computed; it is
        	            // computed once here and stored on the query subject, so later calls skip
        	            // this block.
        	            if (querySubject.getInvolvedInJoins() == null) {      
        		            // Without a V5Query the join information cannot be determined.
        	            	if (v5Query == null)
        	            	{
        	            		return false;
        	            	}
        	                
        		            try
                            {
                                mc = environment.pushMetadataConnectionContext(v5Query);
                                // The join info node is created on the V5Query when missing and
                                // reused by later calls; its repository info is filled in lazily
                                // as well.
                                RQPJoinInfo joinInfo = (RQPJoinInfo) v5Query.getFirstChildByType(RQPNodeTypeEnum.RQPJOININFO);
                                if (joinInfo == null)
                                {
                                    joinInfo = (RQPJoinInfo) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPJOININFO);
                                    v5Query.addChild(joinInfo);
                                    joinInfo.createRepositoryInfo(environment.getMetadataConnection());
                                }
                                else if (!joinInfo.hasRepositoryInfo())
                                {
                                    joinInfo.createRepositoryInfo(environment.getMetadataConnection());
                                }
                                RQPUtilities.setQuerySubjectInvolvedInJoins(joinInfo, querySubject);
                            }
                            finally
                            {
                                if (mc != null)
                                    mc.close();
                            }
        	            }
        	            
        	            // By this point the value is expected to be set by
        	            // setQuerySubjectInvolvedInJoins; if it were still null, unboxing would
        	            // throw a NullPointerException.
        	            if(querySubject.getInvolvedInJoins() == true){
        	            	canUnwind = false;
        	            }
    	            }
                }
		    }
		}
		return canUnwind;
	}

	/**
	 * Checks whether the query subject, or the shortcut it is accessed through,
	 * is the left or right object of one of the preferred joins of the V5Query.
 	 * @param v5Query - node whose preferred joins are searched; may be null
	 * @param querySubject - the query subject to look for
	 * @return true if the query subject is mentioned in the joins.
	 */
	public static boolean querySubjectInvolvedInPreferredJoins(V5Query v5Query, IQuerySubject querySubject)
	{
		if (v5Query == null)
		{
			return false;
		}

		List<IMetadata> joins = v5Query.getPreferredJoins();
		if (joins == null || joins.isEmpty())
		{
			return false;
		}
		
		// the shortcut the query subject is accessed through, if any
		IShortcut sc = null;
		// A query subject reached through a shortcut can appear in a preferred join under the
		// shortcut rather than under itself, so both are compared.
		if (querySubject instanceof IAccessedViaShortcut && 
			((IAccessedViaShortcut)querySubject).isAccessedViaShortcut())
		{
			sc = ((IAccessedViaShortcut)querySubject).getShortcut();
		}
		
		for (IMetadata j : joins)
		{
			if (j instanceof IRelationship)
			{
				IRelationship join = (IRelationship)j;
                
                // The preferred join contains the query subject we expect to unwind
                // do not unwind 
                if (join.getLeftRefObject().equals(querySubject) || join.getRightRefObject().equals(querySubject))
                {
                	return true;
                }
                // If shortcuts are involved, we need to check that the 
                // shortcut left/right object matches for preferred join.
                if (sc != null && (sc.equals(join.getLeftRefObject()) || sc.equals(join.getRightRefObject())))
                {
                	//Preferred join with this shortcut found
                	return true;
                }
			}
		}
		return false;
	}


	private boolean isStandaloneCalcOrFilter(V5BoundModelIdentifier v5BoundID) {
	
		IMetadata metadata = v5BoundID.getMetadata();

		// Named set calculations are left out, so they go through the query subject checks like
		// ordinary query items.
		if	((metadata instanceof ICalculation && !((ICalculation)metadata).getCalcType().equals("namedSet")) ||
			  metadata instanceof IFilter){
			return true;
		}
		
		return false;
	}


	/*
	 * @param expression - Expression to be bound to the model. Any V5BoundModelIdentifiers
	 *                     introduced by binding are unwound recursively.
	 */
	private void bindAndUnwindExpression(IXQEQueryNode expression, PlanningEnvironment environment, LoopDetectionChain ldc) {

		// get the parent of the expression for later
		IXQEQueryNode parent = expression.getParent();
		// The position is recorded now because binding may replace the expression node itself; the
		// second step therefore rereads the child at this position instead of reusing the
		// expression reference.
		int positionOfChild = parent.getPositionOfChild(expression);

		//	First, do binding
		int[] pn = {1};									
		// Binding runs as a one-off with pass number 1, outside the normal pass schedule, on every
		// matching descendant of the new expression.
		Transformation transformation = new BindV5MultiPartIdentifierToModel(pn);
		
		IXQEQueryNode[] allV5NodesToBind = expression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);
		for(IXQEQueryNode v5Node :allV5NodesToBind){
			if(transformation.passesQueryCondition(v5Node, environment)){
				transformation.apply(v5Node, environment);
			}
		}
		
		
		// Second, unwind any introduced V5BoundModelIdentifiers
		IXQEQueryNode[] allV5BoundNodes = parent.getChild(positionOfChild).getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		for(IXQEQueryNode v5Node : allV5BoundNodes){
			if(passesNodeCondition(v5Node, environment)){
				// The same loop detection chain is passed down, so a cycle through nested model
				// expressions is detected over the whole recursion.
				applyImplementation(v5Node, environment, ldc);
			}
		}
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment){

		final XQETrace xqeTrace = environment.getTrace();
		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)node;
		
		// don't mess with the expression if the identifier is already unwound
		if (v5BoundID.isUnwound() ) {
			traceNodeCondition(false, "The identifier is already unwound.", xqeTrace);
			return false;
		} else {
			traceNodeCondition(true, "An attempt to unwind the identifier will be made.", xqeTrace);
			return true;
		}
	
	}  
}
