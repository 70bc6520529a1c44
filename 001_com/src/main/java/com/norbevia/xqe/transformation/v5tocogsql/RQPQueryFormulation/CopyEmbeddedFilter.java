/*
 * Turns each comparison of an embedded filter node into its own SQL filter under the query's
 * embedded SQL filter node. Comparisons that contain an aggregate go to a summary filter and the
 * rest to a plain filter. passesNodeCondition decides which nodes are processed: the node must sit
 * under an RMSqlCalcFilter or RMSqlAsView, filter definitions are dropped when a referenced
 * request parameter is missing or ignored, preview filters apply only in design mode, and security
 * filter definitions are left to CopySecurityFilterNodes. apply finds or builds the embedded SQL
 * filter node, copies the comparisons into it, and marks the node so it is not processed again.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * This class implements the transformation that copies embedded filters to SQL filter nodes
 * and marks the embeddedFilterApply property
 * @see {@link RMEmbeddedFilter}
 */
public class CopyEmbeddedFilter extends RQPTransformation {

    /**
     * Property key set on a processed embedded filter. passesNodeCondition rejects any node where
     * it is non-null, and CopySecurityFilterNodes checks the same key by its literal string.
     */
    public static final String ISNODEAPPLY = "embeddedFilterApply";
	/**
	 * Class constructor
	 */
	public CopyEmbeddedFilter() {
		mName = "Copy embedded filters to SQLFilter node"; //$NON-NLS-1$
		mPassNumbers = new int[] {10};
		mTypes = new int[] {RQPNodeTypeEnum.RMEMBEDDEDFILTER};
		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public void apply(IXQEQueryNode n, PlanningEnvironment environment) {
		XQENodeFactory factory = environment.getNodeFactory();
		IXQEQueryNode rmQuery = null;
		IXQEQueryNode rmEmbeddedFilterList = null;
		// The embedded filter is expected two levels below the query: its parent is the embedded
		// filter list, and that list's parent is the RM query.
		rmEmbeddedFilterList = n.getParent();
		rmQuery = rmEmbeddedFilterList.getParent();
		List<IXQEQueryNode> rmEmbeddedSqlFilter = rmQuery.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RMEMBEDDEDSQLFILTER, false);
		// When no embedded SQL filter exists yet, GenerateOuterASTForDBQS is run on the query to
		// build one and the search is repeated. Later embedded filters of the same query then find
		// the existing node instead of building another.
		if (rmEmbeddedSqlFilter.size() == 0) {			
			//create the embedded sql filter node
			Transformation transformation = new GenerateOuterASTForDBQS();
			transformation.apply(rmQuery, environment);
			rmEmbeddedSqlFilter = rmQuery.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RMEMBEDDEDSQLFILTER, false);
		}
		//Need to get rmembedded sqlfilter created for copiying the filter list. 
		IXQEQueryNode rmEmbeddedSqlFilterNode = rmEmbeddedSqlFilter.get(0);
		//independent loop for population of aggregate and simple filter
		for (IXQEQueryNode comparison : n.getChildren()){			
			IXQEQueryNode newSqlFilter = null;
			int filterType ; 
			// Each comparison is classified separately, so one embedded filter can feed both a
			// summary filter and a plain filter.
			if(RQPUtilities.hasAggregateInExpression(comparison)) {
				filterType = SQLNodeTypeEnum.SQLSUMMARYFILTER;
			} else {
				filterType = SQLNodeTypeEnum.SQLFILTER;
			}
			newSqlFilter = factory.createNode(filterType);
			// The comparison is deep-copied, so the embedded filter's own children stay in place.
			newSqlFilter.addChild(factory.deepCopyNode(comparison));
			// If the embedded SQL filter already has a child of the chosen filter type, the new
			// filter is moved relative to that child; otherwise it is moved relative to the node's
			// first child.
			IXQEQueryNode sqlFilter = rmEmbeddedSqlFilterNode.getFirstChildByType(filterType);
			if (sqlFilter == null) {
				//create node and add
				rmEmbeddedSqlFilterNode.getChild(0).move(newSqlFilter, 0);
			} else {
				//no need to create, just get ref and add node.
				sqlFilter.move(newSqlFilter,0);
			}
			// One new filter node is created for each comparison, and insertParent places the
			// embedded SQL filter node above it.
			newSqlFilter.insertParent(rmEmbeddedSqlFilterNode);
		}
		// Marking the node after the copy is what stops passesNodeCondition from accepting it a
		// second time.
		n.setPropertyValue(ISNODEAPPLY, true);
	}
	
	/**
	 * function to check if the embedded filter is based on an optional parameter.
	 *  
	 * @param n the embedded filter node
	 * @param env the planning environment
	 * @return false if a referenced parameter is missing or ignored in the request
	 */
	private Boolean validateOptionalEmbeddedFilter(IXQEQueryNode n, PlanningEnvironment env){
		// Starts true, so a filter that references no parameters counts as applicable. Once it
		// turns false it stays false, but the loop keeps going so that every plain parameter still
		// gets marked.
		Boolean retBool = true;
		String parameterName = null;
		IXQEQueryNode[] boundParameters = n.getDescendantsOfTypes(new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, V5ExpNodeTypeEnum.V5_EXP_PARAMETER}, false);
		for(int i=0;i<boundParameters.length;i++){
			if( boundParameters[i].getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER ) {
				V5Parameter boundParameter = (V5Parameter) boundParameters[i];
				parameterName = boundParameter.getParameterName() ;
				// Only plain parameters get the optionalEmbeddedFilter mark; bound parameters are
				// only looked up.
				boundParameter.setPropertyValue("optionalEmbeddedFilter", "true");
			} else {
				V5BoundParameter boundParameter = (V5BoundParameter) boundParameters[i];
				parameterName = boundParameter.getParameterName() ;			
			}
			RequestEnvironment requestEnv = env.getRequestEnvironment();
			Parameters parameters = requestEnv.getRequestParameters();
			Parameter parameter = parameters.getParameter(parameterName);
			// A name that is not among the request parameters, or one that is found but flagged as
			// ignored, makes the whole filter inapplicable.
			if(parameter==null || parameter.isIgnored()){
				retBool=false;
			}
		}		
		return retBool;	
	}
	
	public boolean passesNodeCondition(IXQEQueryNode n, PlanningEnvironment env) {

		// The base-class checks run first; only nodes that pass them reach the ancestor and
		// filter-type tests.
		if (!super.passesNodeCondition(n, env)) {
			return false;
		}
		XQETrace xqeTrace = env.getTrace();
		
		// The filter must lie somewhere under an RMSqlCalcFilter or RMSqlAsView; anywhere else it
		// is not copied.
		IXQEQueryNode rmSql = n.getAncestorOfTypes(
				new int[] { 
						RQPNodeTypeEnum.RMSQLCALCFILTER,
						RQPNodeTypeEnum.RMSQLASVIEW });
		
		if(rmSql == null){
			traceNodeCondition(false, "The RMEmbeddedFilter are not under RMSqlCalcFilter or RMSqlAsView.", xqeTrace);
			return false;
		}
		
		Boolean addNode = true;
		// The type check guards the cast. Only the filterDefinition and previewFilter types go
		// through the optional and design-mode tests.
		if (n.getType() == RQPNodeTypeEnum.RMEMBEDDEDFILTER) {
			String filterType = ((RMEmbeddedFilter)n).getFilterType();
			if(null!=filterType && ((filterType.equals("filterDefinition"))||(filterType.equals("previewFilter"))))
			{
				if(filterType.equals("filterDefinition"))
				{
					addNode = validateOptionalEmbeddedFilter(n, env);
				}
				// A preview filter is applied only when the governors report design mode, whereas
				// a filterDefinition's result comes from the parameter check.
				if(filterType.equals("previewFilter") && !n.getGovernors().getDesignMode())
				{
					addNode = false;
				}	
				if(!addNode)
				{
					traceNodeCondition(false, "The optional or design embedded filter will not be applied.", xqeTrace);				
					return false;
				}		
			}
			filterType = ((RMEmbeddedFilter)n).getFilterType();
			// Security filter definitions are rejected here because CopySecurityFilterNodes
			// processes the filter lists that contain them.
			if(null!=filterType && (filterType.equals("securityFilterDefinition"))){
				//Security filter definition use another transformation to be processed.
				traceNodeCondition(false, "Avoid apply this transformation on Security Filter node.", xqeTrace);
				return false;
			}
		}
		
		if (n.getPropertyValue(ISNODEAPPLY) != null) {
			traceNodeCondition(false, "This embedded filter have been applied", xqeTrace);
			return false;
		}
		

		traceNodeCondition(true, "Applied the transformation for this embedded node filter", xqeTrace);
		return true;

	}

}
