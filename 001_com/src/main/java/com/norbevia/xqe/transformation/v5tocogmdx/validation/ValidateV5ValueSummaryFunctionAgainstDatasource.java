/*
 * Rejects value summary functions whose native name has no definition supporting the MDX query's
 * data source. passesNodeCondition skips user-defined summaries and waits until
 * ValidateV5ValueSummaryFunction has marked the node as applied. It then looks up the definitions
 * across all locales. If definitions exist and none supports the source, it returns true, and
 * apply throws an unsupported-query exception naming the function and the data source.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.validation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.fds.FunctionNode;
import com.norbevia.xqe.util.fds.IFunctionDefinition;
import com.norbevia.xqe.util.fds.IFunctionNode;

import java.util.ArrayList;

public final class ValidateV5ValueSummaryFunctionAgainstDatasource extends AbstractV5ToCogMDXTransformation {

	public ValidateV5ValueSummaryFunctionAgainstDatasource() {
		mName = "Validate V5 value summary function against datasource.";
		mPassNumbers = new int[] {4};
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN};
	}// end ValidateV5ValueSummaryFunctionAgainstDatasource

	/**
	 * Always throws; each node reaching here failed the data source lookup in passesNodeCondition.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
			throws XQEOlapUnsupportedQueryException {    
		MDXQuery mdxquery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_ValueSummaryFunctionUnsupportedByDatasource, 
												((V5ValueSummaryFunction) node).getNativeName(), 
												mdxquery.getDataSourceType());

	}// end apply(IXQEQueryNode node, PlanningEnvironment environment)

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    	XQETrace trace = environment.getTrace();        
    	// User-defined summary functions are never checked here, and this exit writes no trace
    	// entry.
    	if ((((V5ValueSummaryFunction)node).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_UDF))
    		return false;
        // Literal copy of ValidateV5ValueSummaryFunction.PROP_APPLIED; it orders the two
        // transformations within pass 4, and if the strings differ this check never fires.
        if (node.getPropertyValue("ValidateV5ValueSummaryFunctionApplied") != Boolean.TRUE) {	
            traceNodeCondition(false, "The transformation ValidateV5ValueSummaryFunction has not been applied to the target node.", trace);
            return false;
        }
        MDXQuery mdxquery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		String dataSource = mdxquery.getDataSourceType();
		ArrayList<IFunctionNode> functionList;
		try {
			IFunctionDefinition functionDefinition = IFunctionDefinition.Factory.createFDAllLocales();
			// The name is lowercased before lookup; runtime failures while creating or querying
			// the definitions are wrapped in XQERuntimeException.
			functionList = functionDefinition.findFuncListByName(((V5ValueSummaryFunction)node).getNativeName().toLowerCase());
		} catch (RuntimeException e) {
			throw new XQERuntimeException(e);
		}
		// A null result lets the function through, while an empty list skips the loop and ends in
		// rejection.
		if (functionList == null) {
			traceNodeCondition(false, "Unable to find the function definition.", trace);
			return false;
		} else { 
			// A function name may have several definitions; one supporting the data source is enough.
			Object[] functionsArray = functionList.toArray();
			for (Object funcNode: functionsArray) {
				
				if (((FunctionNode)funcNode).isSupportedByModelDatasourceInterfaceID(dataSource)) {
					traceNodeCondition(false, "The value summary function is valid for the datasource.", trace);    
					return false;
				}
			}
		}  
		// Returning true routes the node to apply, which throws.
		traceNodeCondition(true, "The value summary function is not valid for the datasource.", trace);
		return true;		
	}// end passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)

}// end ValidateV5ValueSummaryFunctionAgainstDatasource
