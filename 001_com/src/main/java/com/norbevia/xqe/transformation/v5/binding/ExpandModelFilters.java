/*
 * Replaces each bound model identifier whose metadata resolves, through any shortcuts, to a filter
 * with that filter's value expression. A Moser filter may be owned by a query subject, or by a
 * query item or folder of one. For such a filter, a symbol table for that query subject is pushed
 * and the expression is bound against the model. The table is popped in a finally block, so the
 * stack stays balanced even if binding throws.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.symboltable.SymbolTableForQS;
import com.norbevia.xqemoser.MoserFilter;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqemoser.MoserQueryItemFolder;
import com.norbevia.xqemoser.MoserQuerySubject;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class ExpandModelFilters extends Transformation
{
	/**
	 * Runs in pass 26 with unlimited applicable iterations.
	 */
	public ExpandModelFilters()
	{
		this.mName = "Expand standalone model filters";
		this.mPassNumbers = new int[] { 26 };

		this.mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };

		this.mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;
		IFilter filter = (IFilter) getModelFilter(v5BoundID);
		IXQEQueryNode itemExpr = RQPUtilities
		    .getV5ValueExpression(filter, environment);

		boolean bPush = false;
		// bPush is true only when a table was pushed, so the pop matches that push exactly.
		try {
		    bPush = pushMoserQuerySubject(filter, environment);
		    if (bPush) {
		        itemExpr = RefineAutomaticXtab.bindV5MultiPartIdentifierToModel(
		                environment, itemExpr);
		    }
		} finally {
		    if (bPush) {
		        environment.popSymbolTable();
		    }
		}
		
		node.exchange(itemExpr);
	}
	
	/**
	 * Returns true only after pushing a symbol table; it returns false and pushes nothing for a
	 * non-Moser filter or any other owner type.
	 */
	private boolean pushMoserQuerySubject(IFilter filter, PlanningEnvironment environment) {
	    if (!(filter instanceof MoserFilter)) {
	        return false;
	    }
	    
	    MoserFilter moserFilter = (MoserFilter)filter;
	    IMetadata parent = moserFilter.getParentObject();
	    if (!(parent instanceof MoserQuerySubject)
	            && !(parent instanceof MoserQueryItem)
	            && !(parent instanceof MoserQueryItemFolder)) {
	        return false;
	    }
	    
	    // An owning query item or folder is replaced by its query subject, so the cast below
	    // always receives a query subject.
	    if (parent instanceof MoserQueryItem) {
	        parent = ((MoserQueryItem)parent).getQuerySubject();
	    } else if (parent instanceof MoserQueryItemFolder) {
	        parent = ((MoserQueryItemFolder)parent).getQuerySubject();
	    }
	    
        environment.pushSymbolTable(new SymbolTableForQS((MoserQuerySubject)parent, moserFilter, true));

	    return true;
	}

	/**
	 * Follows the shortcut chain and returns the target only when its object type is FILTER;
	 * otherwise it returns null.
	 */
	private IMetadata getModelFilter(V5BoundModelIdentifier id) {
		IMetadata metaData = id.getMetadata();

		if(metaData == null){
			return null;
		}

		// Follow shortcuts to their target.
		while (MetadataType.SHORTCUT == metaData.getObjectType()) {
			metaData = ((IShortcut) metaData).getTarget();
		}

		if (MetadataType.FILTER == metaData.getObjectType()) {
			return metaData;
		}

		return null;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace xqeTrace = environment.getTrace();

		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;

		if (null != getModelFilter(v5BoundID)) {
			traceNodeCondition(true, "Standalone filter will be replaced by its expression.", xqeTrace); //$NON-NLS-1$
			return true;
		}

		traceNodeCondition(false, "Not a standalone filter.", xqeTrace); //$NON-NLS-1$
		return false;
	}
}
