/*
 * Turns request parameters into SAP variable entries on the enclosing MDX query, in pass 46 on
 * MDXFromCube nodes. passesNodeCondition requires a query with edges, not yet processed, and at
 * least one datasource parameter in the request. apply first marks the query as processed, then
 * looks up a parameter for each variable of the cube. For each match it adds one SAP variable
 * string per parameter value item. Because the processed flag lives on the MDX query, other
 * from-cube nodes under the same query are rejected once apply has run.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValueItem;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameParser;

import java.util.Iterator;
import java.util.List;

/**
 *  A transformation to add SAP variables from query parameters.
 *
 */
public class SetSAPVariables extends SAPBWTransformation
{
    public SetSAPVariables()
    {
        super();
	mName = "Set a query's SAP variables.";
        mPassNumbers = new int[] { 46 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_FROM_CUBE };
    }


    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
	boolean hasDatasourceParameters = false;
         // hasDatasourceParameters is still false at this point, so this returns false.
         if (super.passesNodeCondition(node, environment) == false) return hasDatasourceParameters;
	 RequestEnvironment requestEnvironment = environment.getRequestEnvironment();
	 Parameters parameters = requestEnvironment.getRequestParameters();
	 XQETrace trace = environment.getTrace();
	 MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
	 // A query with no edges gets no variables.
	 if (mdxQuery.getNumberOfEdges() == 0)
	 {
		traceNodeCondition(false, "The MDX is empty.", trace);
		return false;
	 }
	 if (mdxQuery.getHaveVariableValuesBeenSet())
	 {
		traceNodeCondition(false, "Transformation has already been applied.", trace);
		return false;
	 }
           
	 // Once one datasource parameter is found the flag stays true; an empty parameter collection
	 // leaves it false.
	 for (Parameter parameter:parameters.values())
	 {
	     hasDatasourceParameters = hasDatasourceParameters || parameter.isDataSourceParameter();
	 }
	 if (hasDatasourceParameters)
	 {
	      traceNodeCondition(true, "Has datasource parameters.", trace);
	 }
	 else
	 {
	     traceNodeCondition(false, "Has no datasource parameters.", trace);
	 }
         return hasDatasourceParameters;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        MDXFromCube mdxFromCube = (MDXFromCube)node;
        ICube cube = mdxFromCube.getCube();
        List<IVariable> variables = cube.getVariables();
        MDXQuery mdxQuery = (MDXQuery)mdxFromCube.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
        RequestEnvironment requestEnvironment = environment.getRequestEnvironment();
        Parameters parameters = requestEnvironment.getRequestParameters();
         // Set before the loop, so the query counts as processed even when no variable matches a
         // parameter or an exception is thrown below.
         mdxQuery.setHaveVariableValuesBeenSet(true);
        for (IVariable variable:variables)
	{
	    // The lookup first tries the name disambiguated against all cubes of the metadata
	    // connection, then falls back to the plain unique name; variables matching neither are
	    // skipped.
	    String variableUniqueName = variable.getDisambiguatedUniqueName(environment.getMetadataConnection().getCubes(), cube);
	    Parameter parameter = parameters.getParameter(variableUniqueName);
	    if ( parameter == null)
	    {
	        parameter = parameters.getParameter(variable.getUniqueName());
	    }
	    if (parameter != null )
	    {
	        MDXQuery mdQuerySpec = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
	        // The parameter is bound to the request before its value items are read.
	        parameter.bindToRequest(environment.getRequestEnvironment());
	        for (Iterator<ParameterValueItem> valueIt = parameter.getParameterValueItems().iterator(); valueIt.hasNext(); )
	        {
	            StringBuilder buffer = new StringBuilder();
	            String variableName = null;
	            try
	            {
	               // Only the last identifier of the parameter's name is kept and wrapped in
	               // brackets; a parse failure is rethrown as an XQERuntimeException carrying the
	               // parameter name.
	               variableName = UniqueNameParser.parseLastIdentifier( parameter.getName());
	            }
	            catch(Exception e)
	            {
	               throw new XQERuntimeException(XQEMessageKeys.PVD_InvalidProviderIdentifier, e, parameter.getName());
	            }
	            buffer.append('[');
	            buffer.append(variableName);
	            buffer.append(']');
	            ParameterValueItem parameterValueItem = valueIt.next();
	            // The value item appends its own text after the bracketed name, and each value
	            // item becomes a separate SAP variable on the query.
	            parameterValueItem.asSAPVariablesString(buffer, environment);
	            mdQuerySpec.addSAPVariable(buffer.toString());
	        }
	    }
        }
    } 
}
