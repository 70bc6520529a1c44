/*
 * Builds restrictions for SAP variable constraints: the node passes when the base checks hold and
 * the MAConstraint is a variable constraint. buildRestriction adds the common entries, then the
 * variable's unique name and dimension unique name. For a hierarchy variable query it skips the
 * hierarchy restriction and instead looks up the request parameter named by the variable's unique
 * name. It writes the hierarchy part of that parameter's first value onto the metadata query as
 * "hierMUN", so this path changes the query object as well as the restriction.
 */
package com.norbevia.xqe.transformation.ma.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MAConstraint;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValueItem;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.query.parameters.V5ParameterValueItem;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;

public class SetSAPBapiRestrictionsForGetVariable extends SetRestrictionsForMAQuery
{
    /**
     * Marks the boundary between the hierarchy part and the member part of a unique name.
     */
    private static final String UNIQUENAME_SEPARATOR = "].[";

    public SetSAPBapiRestrictionsForGetVariable()
    {
        mName = "Set Bapi constrains for SAP GetVariables.";
        mPassNumbers = new int[] {2};
        // Only constraint nodes are handled, which the cast in passesNodeCondition depends on.
        mTypes = new int[] {MANodeTypeEnum.MA_CONSTRAINT};
    }

    /**
     * This transformation only works on query nodes which are 1)MAConstraint.
     * 2)their MAMetadataQuery object is a SAP variable query.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if (!(super.passesNodeCondition(node, environment)))
        {
            return false;
        }

        XQETrace trace = environment.getTrace();

        // Nodes that are not variable constraints are rejected with a trace message, even after
        // passing the base checks.
        if (((MAConstraint) node).isVariableConstraint())
        {
            this.traceNodeCondition(true,
                "The MAConstraint is SAP variable constraint. Need to generate variable restriction.",
                trace);
            return true;
        }
        else
        {
            this.traceNodeCondition(false, "The Constraint is NOT SAP variable query.", trace);
            return false;
        }
    }

    @Override
    public void buildRestriction(IXQEQueryNode node, PlanningEnvironment environment,
        MetadataRestriction restriction)
    {
        // set the generic restrictions
        super.buildRestriction(node, environment, restriction);

        // set the variable, dum & hum
        MAMetadataQuery maMetadataQuery = ((MASimpleNode) node).getMAMetadataQuery();
        MAMetadataItem metadataItem = maMetadataQuery.getReferencedMetaItem();
        // The variable comes from the referenced metadata item, and a missing variable is an
        // internal error.
        IVariable variable = metadataItem.getVariable();
        if (variable == null)
        {
            node.throwInternalError("SAP variable not found. ");
        }

        String varUniqueName = variable.getUniqueName();
        // VARIABLE and DIMENSION_UNIQUE_NAME are added for every variable query, whatever its
        // kind.
        restriction.add(RestrictionType.VARIABLE, varUniqueName);
        
        String dum = variable.getDimensionUniqueName();
        String hum = variable.getHierarchyUniqueName();
        restriction.add(RestrictionType.DIMENSION_UNIQUE_NAME, dum);
        if(maMetadataQuery.isSAPHierarchyVariableMAQuery()) 
        {
            // For a hierarchy variable query, store the hierarchy of the requested variable value
            // on the query instead of restricting by the variable's hierarchy.
            String savedHierMUN = getSavedHierMun(environment, variable);
            // The value is stored on the metadata query, not on the restriction, and only when a
            // saved hierarchy was found.
            if(savedHierMUN != null) maMetadataQuery.setPropertyValue("hierMUN", savedHierMUN);
        }
        else
        {
            // Non-hierarchy variables are restricted to the variable's own hierarchy.
            restriction.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hum);
        }
    }

    private String getSavedHierMun(PlanningEnvironment environment, IVariable variable) 
    {
        // Request parameters are reached through the execution environment's multi-request
        // context.
        RequestParameters requestedParameters = environment.getExecutionEnvironment().getMultiRequestContext().getRequestParameters();
        Parameters parameters = requestedParameters.getParameters();
        // Null or empty parameters yield null, so no hierMUN is set.
        if (parameters != null && !parameters.isEmpty())
        {
            // The parameter is looked up under the variable's unique name; when none is present
            // there is no saved hierarchy.
            Parameter parameter = parameters.getParameter(variable.getUniqueName());
            if (parameter == null)
            {
                return null;
            }
            // Variable information is attached to the parameter before its value items are read.
            parameter.setVariableInfo(environment, variable);
            ParameterValues variableValues = requestedParameters.getParameterValueItems(parameter);
            if (variableValues != null && !variableValues.isEmpty())
            {
                // Only the first value item is used, and a value item that is not a
                // V5ParameterValueItem yields null.
                ParameterValueItem valueItem = variableValues.get(0);
                if (valueItem instanceof V5ParameterValueItem)
                {
                    String memberMun = ((V5ParameterValueItem) valueItem).getExternalValue();
                    // Keep the part of the member unique name up to the first "].["
                    int index = memberMun.indexOf(UNIQUENAME_SEPARATOR);
                    if (index != -1)
                    {
                        // The result keeps everything up to and including the closing bracket
                        // before the first "].[". For example, "[Year].[2020]" finds the separator
                        // at 5 and returns "[Year]"; a value without the separator is returned
                        // whole.
                        return memberMun.substring(0, index + 1);
                    }
                    return memberMun;
                }
            }
        }
        return null;
    }

}
