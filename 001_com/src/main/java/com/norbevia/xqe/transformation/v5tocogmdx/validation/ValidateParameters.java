package com.norbevia.xqe.transformation.v5tocogmdx.validation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEAbortGetParametersQueryException;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * A transformation that validates that all parameters have been resolved for this query.
 */
public final class ValidateParameters extends AbstractV5ToCogMDXTransformation {

    /**
     * Set only when apply returns normally; both exception paths leave it unset.
     */
    private static final String VALIDATE_PARAMETERS_APPLIED = "ValidateParameters_Applied";

	/**
	 * Constructor.
	 */
	public ValidateParameters()
	{
		mName = "Validate parameters to see if they have been resolved.";
		mPassNumbers = new int[] { 4 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
	}

	/**
	 * Applies the transformation.
	 * 
	 * @param node
	 *            The node to transform.
	 * @param environment
	 *            The current planning environment.
	 * @throws XQEOlapUnsupportedQueryException
	 *             This exception will never be thrown for this transformation class.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) throws XQEOlapUnsupportedQueryException
	{

		RequestEnvironment requestEnvironment = environment.getRequestEnvironment();
		Parameters parameters = requestEnvironment.getRequestParameters();

		MDXQuery mdxQuery = (MDXQuery) node;
		V5QuerySet v5QuerySet = (V5QuerySet) mdxQuery.getAncestorOfType(V5NodeTypeEnum.QUERYSET);	 

		boolean relationalOrDMRNotFound = true;			
		IXQEQueryNode[] v5Queries = v5QuerySet.getChildrenOfType(V5NodeTypeEnum.QUERY);
		if (environment.isMultiModelForQueryEnabled())
		{  
			// query types may be mixed in one query set.		
			for (IXQEQueryNode v5Query: v5Queries) {	
				V5Query currV5Query =  (V5Query)v5Query;
				if (currV5Query.isRelStyle() || currV5Query.isDMR()) {	
					relationalOrDMRNotFound = false;			
					break;						
				}
			}
		}
		// With multi-model query sets disabled the flag stays true, so any unresolved parameter
		// aborts the request.
		if(relationalOrDMRNotFound && parameters.hasUnresolvedParameters())
		{ 	
			// This exception is thrown before the query set is made non-reusable.
			throw new XQERuntimeException();				
		}
		IXQEQueryNode rootNode = environment.getRoot();
		( (V5QuerySet) rootNode ).setNonReusable( true );
		if (relationalOrDMRNotFound)
		{
			// When neither a relational-style nor a DMR query is present, planning always stops
			// here with the parameter abort exception.
			throw new XQEAbortGetParametersQueryException();
		} 
		node.setPropertyValue( VALIDATE_PARAMETERS_APPLIED, Boolean.TRUE );

	}

	/**
	 * Given a node, determine whether the established pre-conditions for this transformation passes or fails.
	 * 
	 * @param node
	 *            The node to test.
	 * @param environment
	 *            The current planning environment.
	 * @return True if the conditions for this transformation pass, otherwise false.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// We should only retrieve the parameters for a query set.
		XQETrace trace = environment.getTrace();

		// Transformation has been applied.
		if (node.getPropertyValue(VALIDATE_PARAMETERS_APPLIED) == Boolean.TRUE)
		{
			traceNodeCondition(false, "Thetransformation was applied already.", trace);
			return false;
		}

		IXQEQueryNode rootNode = environment.getRoot();
		MDXQuery mdxQuery = (MDXQuery) node;

		// DMR and relational style queries wait until after the prePlan
		boolean dmrQueryMustCreateThePrePlan = false;
		// These query kinds report parameters after prePlan, so this check is skipped for them.
		if(mdxQuery.isDMR() || mdxQuery.isRelationalStyleQuery() || mdxQuery.isRelationaCrosstab()) { 
			dmrQueryMustCreateThePrePlan = true;
		}

		//Is this the cube name for a rolap Model? 
		ICube cube = mdxQuery.getMDXFrom().getCube();	
		boolean isRolapModel = false;
		if(cube != null) {
			IModelDataSource modelDataSource = cube.getModelDataSource();
			// The cube's model data source is assumed non-null once a cube exists.
			isRolapModel = DataSourceTypeEnum.isROLAP(modelDataSource.getInterface());
		}	
		

		// Check whether the query set contains a DMR, tabular or relational style query.
		boolean querySetContainsRelationalQuery = false;
		if (rootNode.getType() == V5NodeTypeEnum.QUERYSET){ 
			IXQEQueryNode[] v5Queries = rootNode.getChildrenOfType(V5NodeTypeEnum.QUERY);
			for (IXQEQueryNode q: v5Queries) {
				V5Query v5Query = (V5Query)q;
				if (v5Query.isDMR() || v5Query.isTabular() || v5Query.isRelStyle()) {
					querySetContainsRelationalQuery = true;
				}
			}				
		}

	
		// Only a query set root outside no-data mode can pass this check.
		boolean result = rootNode.getType() == V5NodeTypeEnum.QUERYSET && !((V5QuerySet) rootNode).isNoDataMode();
		if (result)  {
			if(dmrQueryMustCreateThePrePlan) {
				result = false;
				traceNodeCondition(result, "DMR query will wait until after the prePlan to throw.", trace);
			} else { 
				RequestEnvironment requestEnvironment = environment.getRequestEnvironment();
				Parameters parameters = requestEnvironment.getRequestParameters();

				// Cube-load ROLAP models must keep their parameters unresolved, so this check does
				// not fire for them.
				if (parameters.hasUnresolvedParameters()) {
					if (isRolapModel) {
						result = false;
						traceNodeCondition(result, "Rolap embedded cube model parameters should not be resolved at cube load time.", trace);
					} else {
						/* even if there are unresolved parameters, skip validation when every query
						 * in this query set has the skipParametersValidation flag set
						 * */
						if (skipParametersValidation(rootNode)) { 
							traceNodeCondition(false, "Skip parameters validation requested.", trace);
							return false;
						}
						// this is a parameterized query..
						result = true;
						traceNodeCondition(result, "There are unresolved parameters.", trace);
					}
				} else {
					// With everything resolved, the check runs only for a get-parameters request
					// on a purely OLAP query set, which throws the abort exception to return the
					// parameter list.
					if(!requestEnvironment.isGetParametersRequest() || querySetContainsRelationalQuery) {
						result = false;
					} else
						result = true;  //just need to throw the getPalceHolders exception
					traceNodeCondition(result, "All parameters have been resolved.", trace);
				}

			}
		} else {
			traceNodeCondition(result, "The QuerySet is in nodata mode.", trace);
		}

		return result;
	}

	/**
	 * True only when the root is a query set and every query sets skipParametersValidation to
	 * true; a missing flag counts as false. An empty query set returns true.
	 */
	private boolean skipParametersValidation(IXQEQueryNode rootNode) {
		if (rootNode.getType() == V5NodeTypeEnum.QUERYSET) {
			IXQEQueryNode[] v5QueryNodes = rootNode.getChildrenOfType(V5NodeTypeEnum.QUERY);
			for (IXQEQueryNode v5QueryNode: v5QueryNodes) {
				V5Query v5Query = (V5Query)v5QueryNode;
				Boolean skipParametersValidation = v5Query.getBooleanPropertyValue("skipParametersValidation");
	
				if ( skipParametersValidation == null || !skipParametersValidation)
					return false;
			}
			return true;
		}
		return false;
	}
}
