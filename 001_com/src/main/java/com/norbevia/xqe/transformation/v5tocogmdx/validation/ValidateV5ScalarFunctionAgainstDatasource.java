/*
 * Rejects scalar functions that the MDX query's data source cannot run. passesNodeCondition makes
 * the decision: WIDTH-BUCKET in a DMR query always fails, relational sources are skipped, and CEIL
 * always passes. Any other function passes if a definition found under its lowercased name
 * supports the source type. A true result leads to apply, which always throws an unsupported-query
 * exception naming the function and the data source.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.validation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ScalarFunction;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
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

/**
 * This transformation makes sure that scalar functions are compatible with the data source selected.
 *
 */
final public class ValidateV5ScalarFunctionAgainstDatasource extends AbstractV5ToCogMDXTransformation
{
    /**
     * Shared trace text for the two accepting outcomes of passesNodeCondition.
     */
    private static final String VALID_FUNCTION = "The scalar function is valid for the datasource.";

    /**
     * Constructor.
     */
    public ValidateV5ScalarFunctionAgainstDatasource()
    {
        mName = "Validate V5ScalarFunction against datasource.";
        mPassNumbers = new int[] {4};
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN};
    }

    /**
     * Apply.
     *
     * @param node The node.
     * @param environment The environment.
     *
     * @throws XQEOlapUnsupportedQueryException Thrown if scalar function not supported.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
        throws XQEOlapUnsupportedQueryException
    {
    	MDXQuery mdxquery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    	StringBuilder dataSource = new StringBuilder(mdxquery.getDataSourceType());
		String scalarFunction = ((V5ScalarFunction)node).getNodeSubTypeName();
		// Appends " - DMR" to the reported source type, matching the first rejection case in
		// passesNodeCondition.
		if ("WIDTH-BUCKET".equals(scalarFunction) && mdxquery.isDMR()) {
			dataSource.append(" - DMR");
		}
		// Always throws; reaching apply means passesNodeCondition judged the function unsupported.
		throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_ScalarFunctionUnsupportedByDatasource, scalarFunction, dataSource.toString());
    }

    /**
     * Test to see if this transformation can be applied to the current node.
     *
     * @param node The node.
     *
     * @param environment The environment.
     *
     * @return Return bool.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	XQETrace trace = environment.getTrace();
        MDXQuery mdxquery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		String dataSourceType = mdxquery.getDataSourceType();
		String scalarFunction = ((V5ScalarFunction)node).getNodeSubTypeName();
		// Checked before the relational exemption and the definition lookup, so DMR queries reject
		// WIDTH-BUCKET whatever their source type.
		if ("WIDTH-BUCKET".equals(scalarFunction) && mdxquery.isDMR()) {
			traceNodeCondition(true, "WIDTH-BUCKET is not supported by DMR.", trace);
			return true;
		}
    	if (DataSourceTypeEnum.isRelational(dataSourceType)) {
    		traceNodeCondition(false, "Relational dataSource will validate scalar function separately.", trace);
    		return false;
    	}
		ArrayList<IFunctionNode> functionList;
		try {
			// The lookup runs for every function, CEIL included, so a runtime failure here is
			// rethrown as XQERuntimeException before the CEIL exemption is reached.
			IFunctionDefinition functionDefinition = IFunctionDefinition.Factory.createFDAllLocales();
			functionList = functionDefinition.findFuncListByName(scalarFunction.toLowerCase());
		} catch (RuntimeException e) {
			throw new XQERuntimeException(e);
		}
		
		// CEIL always passes validation
    	if (scalarFunction.equals("CEIL")) {
    		traceNodeCondition(false, VALID_FUNCTION, trace);    
    		return false;
		}
        
		// A null result lets the function through, while an empty list skips the loop and ends in
		// rejection below.
		if (functionList == null) {
			traceNodeCondition(false, "Unable to find the function definition.", trace);
			return false;
		} else { 
			// A function name may have several definitions; one supporting the data source is enough.
			Object[] functionsArray = functionList.toArray();
			for (Object funcNode: functionsArray) {
				
				if (((FunctionNode)funcNode).isSupportedByModelDatasourceInterfaceID(dataSourceType)) {
					traceNodeCondition(false, VALID_FUNCTION, trace);    
					return false;
				}
			}
		}
		// Reached with an empty list or when no definition supports the source, which routes the
		// node to apply.
		traceNodeCondition(true, "The scalar function is not valid for the datasource.", trace);    
		return true;
    }

}
