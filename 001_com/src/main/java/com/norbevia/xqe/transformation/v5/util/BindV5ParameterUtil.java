package com.norbevia.xqe.transformation.v5.util;

import com.norbevia.developer.schemas.bibus._3.ParameterCapabilityEnum;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5GenericFunction;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.HierarchyType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.VariablePromptTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterCapabilities;
import com.norbevia.xqe.query.parameters.Parameters;

import java.util.List;

// TODO: This class needs to be cleaned up. There is a lot of common code in it that is duplicated between the two methods passBaseCondition and setDataType.
public class BindV5ParameterUtil
{
    /**
     * Function that determines if the parameter can be bound without regard to the specific parameter expression that it appears in.
     * @param v5node
     * @param environment
     * @return returns true if it is possible to bind, false otherwise.
     */
    public static boolean passBaseCondition(IXQEQueryNode v5node, PlanningEnvironment environment, StringBuilder msg)
    {
        // Without an enclosing query set the parameter cannot be bound, so the reason goes into
        // msg and the check stops before anything else runs.
        V5QuerySet querySet = (V5QuerySet)v5node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        if (querySet == null)
        {
            msg.append("There is no QuerySet for this node.");
            return false;
        }
        // Don't do anything if the embedded DesignMode Filter filter has not been set.
        IXQEQueryNode embeddedFilter = ((V5Parameter)v5node).getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER);
        if (embeddedFilter != null)
        {
            // A preview filter with the designMode governor off keeps the parameter unbound; any
            // other filter type, or designMode on, falls through to the normal checks.
            if (!embeddedFilter.getGovernors().getDesignMode())
            {
                String prop = (String)embeddedFilter.getPropertyValue("filterType");
                if (prop != null && prop.equals("previewFilter"))
                {
                    msg.append("designMode Governor is set to False for embedded DesignMode (Preview) filter.");
                    return false;
                }
            }
        }
        
        // Callers must pass a V5Parameter; the cast throws ClassCastException for any other node
        // type.
        V5Parameter v5Parameter = (V5Parameter)v5node;
        IXQEQueryNode parameterParentNode = v5Parameter.getParent();
        
        if (parameterParentNode instanceof V5GenericFunction)
        {
            V5GenericFunction function = (V5GenericFunction)parameterParentNode;
            // A value supplied with the request takes priority over any type inferred from the
            // expression tree.
            IDataType dt = getDataTypeFromResolvedParameter(v5Parameter.getParameterName(), environment);
            
            if (dt != null)
            {
                // If the rs is resolved, then return true
                return true;
            }
            
            // See what kind of data type this parameter is expecting
            List<IDataType> dataTypes = V5GenericFunction.getPossibleDataTypesForArgument(function, v5Parameter);
            
            // if more than one expected dataType, and at least one of the other parameters is unknown at transformation time then do nothing
            if (dataTypes.size() == 1)
            {
                // A VARIANT argument may still be bound unless another occurrence of the same
                // parameter name could fix a concrete type first.
                if (dataTypes.get(0) == VariantType.VARIANT)
                {
                    //
                    // The argument for this parameter can be any data type, check the other arguments for the parameter
                    // and if there is one whose expected data type is not VariantType then get it's data type
                    // because that is what this parameter's data type must be because they must be the same.
                    //
                    List<V5Parameter> v5Parameters = v5Parameter.getV5ParametersWithName();
                    if ( null != v5Parameters )
                    {
                        for (V5Parameter p : v5Parameters)
                        {
                            if ( p != v5Parameter ) // skip this parameter
                            {
                                IXQEQueryNode n = p.getParent();

                                if ( n instanceof V5GenericFunction )
                                {
                                    V5GenericFunction func = (V5GenericFunction)n;
                                    List<IDataType> funcDTs = V5GenericFunction.getPossibleDataTypesForArgument(func,p);
                                    // Another occurrence has exactly one non-VARIANT type, so
                                    // binding waits for that occurrence to set the type.
                                    if ( funcDTs.size() == 1 && !(funcDTs.get(0)==VariantType.VARIANT) )
                                    {
                                        // At least one of the other parameters has a single data type other than VARIANT.  Therefore,
                                        // we can't transition it to a function type now.  We must wait for that one to become
                                        // bound.
                                        return false;
                                    }
                                }
                                else if ( n instanceof V5SimpleNode )
                                {
                                    // An occurrence under a simple node that is not a generic
                                    // function also blocks binding, because its type is not known
                                    // yet.
                                    return false;
                                }
                            }
                        }
                    }
                }

                // Reached when the single expected type is concrete, or when it is VARIANT and no
                // other occurrence constrains it.
                return true;
            }
            else if (dataTypes.size() > 1)
            {
                // more than 1 expected datatypes, if not all expect more than one datatype (i.e. 1 is unknown) then do nothing 
                
                boolean ok=true;
                List<V5Parameter> v5Parameters = v5Parameter.getV5ParametersWithName();
                if (null != v5Parameters)
                {
                    for (V5Parameter p : v5Parameters)
                    {
                        
                        // if the parent is not a generic function then ignore this parameter
                        // if the parent is a generic function but the parameter supports more than one dataTypes then ignore this parameter 
                        if ( p != v5Parameter && ((p.getParent() instanceof V5SimpleNode && !(p.getParent() instanceof V5GenericFunction)) || (p.getParent() instanceof V5GenericFunction && 1 == V5GenericFunction.getPossibleDataTypesForArgument((V5GenericFunction)p.getParent(), p).size())))
                        {
                            // if another parameter supports only one datatype but none of the others support them then do nothing  
                            ok = false;
                            break;
                        }
                    }
                }
                // With an empty list of possible types this branch is skipped and the result
                // depends on whether a data type is already set.
                return ok;
                
            }
        }
        else if (parameterParentNode instanceof V5DataItem)
        {
            // If the rs is resolved, then return true
            IDataType dt = getDataTypeFromResolvedParameter(v5Parameter.getParameterName(), environment);            
            if (dt != null)
            {
                return true;
            }

            boolean ok=true;
            List<V5Parameter> v5Parameters = v5Parameter.getV5ParametersWithName();
            if (null != v5Parameters)
            {
                for (V5Parameter p : v5Parameters)
                {
                    // Any other occurrence under a simple node means this data-item parameter
                    // cannot be bound yet.
                    if ( p != v5Parameter && p.getParent() instanceof V5SimpleNode )
                    {
                        ok = false;
                        break;
                    }
                }
            }
            
            if (!ok)
            {
                return false;
            }
            //TODO: what about possible List:Simple condition above?? will enter this case
            // EX:  ... = ? and ... = ?
        }
        
        // Every other path ends here, so a type assigned earlier is enough to bind.
        if (v5Parameter.getDataType() != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Mirrors the decisions in passBaseCondition; where passBaseCondition returns false this
     * method returns or leaves the type unset, so the two must be changed together.
     */
    public static void setDataType(IXQEQueryNode v5node, PlanningEnvironment environment)
    {
        V5Parameter v5Parameter = (V5Parameter)v5node;
        IXQEQueryNode parameterParentNode = v5Parameter.getParent();

        if (parameterParentNode instanceof V5GenericFunction)
        {
            V5GenericFunction function = (V5GenericFunction)parameterParentNode;

            IDataType dt = getDataTypeFromResolvedParameter(v5Parameter.getParameterName(), environment);
            if (dt != null)
            {
                // If the rs is resolved, then get most restrictive type
                dt = getBestDataType(dt, v5Parameter, function);
                v5Parameter.setDataType(dt);
            }
            else
            {
                // No resolved Parameters exist.                
            
                // See what kind of data type are expected by this parameter
                List<IDataType> dataTypes = V5GenericFunction.getPossibleDataTypesForArgument(function, v5Parameter);
                
                // if more than one expected dataType, and at least one of the other parameters is unknown at transformation time then do nothing
                if (dataTypes.size() == 1) 
                {
                    if (dataTypes.get(0) == VariantType.VARIANT)
                    {
                        //
                        // The argument for this parameter can be any data type, check the other arguments for the parameter
                        // and if there is one whose expected data type is not VariantType then get it's data type
                        // because that is what this parameter's data type must be because they must be the same.
                        //
                        List<V5Parameter> v5Parameters = v5Parameter.getV5ParametersWithName(); 
                        if ( null != v5Parameters )
                        {
                            for (V5Parameter p : v5Parameters)
                            {
                                if ( p != v5Parameter ) // skip this parameter
                                {
                                    IXQEQueryNode n = p.getParent();
                                    if ( n instanceof V5GenericFunction )
                                    {
                                        V5GenericFunction func = (V5GenericFunction)n;
                                        List<IDataType> funcDTs = V5GenericFunction.getPossibleDataTypesForArgument(func,p);
                                        if ( funcDTs.size() == 1 && !(funcDTs.get(0)==VariantType.VARIANT) )
                                        {
                                            // Leaves the type unset so that the constraining
                                            // occurrence decides it.
                                            return;
                                        }
                                    }
                                    else if ( n instanceof V5SimpleNode )
                                    {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // Also assigns VARIANT itself when no other occurrence constrains the
                    // parameter.
                    v5Parameter.setDataType(dataTypes.get(0));
                }
                else if (dataTypes.size() > 1)
                {
                    // more than 1 expected dataTypes, if not all expect more than one dataType (i.e. 1 is unknown) then do nothing 
                
                    boolean ok=true;
                    List<V5Parameter> v5Parameters = v5Parameter.getV5ParametersWithName();
                    if (null != v5Parameters)
                    {
                        for (V5Parameter p : v5Parameters)
                        {
                            // if the parent is not a generic function then ignore this parameter
                            // if the parent is a generic function but the parameter supports more than one dataTypes then ignore this parameter 
                            if ( p != v5Parameter && ((p.getParent() instanceof V5SimpleNode && !(p.getParent() instanceof V5GenericFunction)) || (p.getParent() instanceof V5GenericFunction && 1 == V5GenericFunction.getPossibleDataTypesForArgument((V5GenericFunction)p.getParent(), p).size())))
                            {
                                // if another parameter supports only one datatype but none of the others support them then do nothing  
                                ok = false;
                                break;
                            }
                        }
                    }
                    if (ok)
                    {
                        // The first listed type is taken as the default when no occurrence fixes a
                        // single type.
                        v5Parameter.setDataType(dataTypes.get(0));
                    }
                }
            }
        }
        else if (!v5Parameter.isMemberParameter() && parameterParentNode instanceof V5DataItem)
        {
            // Check for environment parameters
            IDataType dt = getDataTypeFromResolvedParameter(v5Parameter.getParameterName(), environment);            
            if (dt != null)
            {
                v5Parameter.setDataType(dt);
            }
            else
            {
                //
                // No environment parameters were found, see if any other parameter has a data type.
                //
                List<V5Parameter> v5Parameters = v5Parameter.getV5ParametersWithName();
                if (null != v5Parameters)
                {
                    for (V5Parameter p : v5Parameters)
                    {
                        if ( p != v5Parameter && p.getParent() instanceof V5SimpleNode)
                        {
                            // Return has the same effect as falling through; neither path sets a
                            // type when no request value exists.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the request has no parameter with that name; otherwise it returns that
     * parameter's type, which may itself be null.
     */
    public static IDataType getDataTypeFromResolvedParameter(String parameterName,PlanningEnvironment environment)
    {
        RequestEnvironment requestEnv = environment.getRequestEnvironment();
        Parameters parameters = requestEnv.getRequestParameters();
        Parameter parameter = parameters.getParameter(parameterName);
        if (null == parameter)
        {
            return null;
        }
        return parameter.getDataType();
    }
    
    /**
     * Tries the accepted types in order and returns the first non-null comparator result.
     * Incompatible entries are skipped, but if the last one throws, that exception propagates.
     * With an empty list the result is null.
     */
    public static IDataType getBestDataType(IDataType dataType, V5Parameter v5Parameter, V5GenericFunction function)   
    {
        List<IDataType> validDataTypes = V5GenericFunction.getPossibleDataTypesForArgument(function, v5Parameter);
        IDataType dt = null;

        for(int i = 0; i < validDataTypes.size(); i++)
        {
            try
            {
                dt = DataTypeComparator.getMoreRestrictiveDataType(v5Parameter.getParameterName(), dataType, validDataTypes.get(i));
            }
            catch (XQERuntimeException e)
            {
                // Only the failure on the final candidate is rethrown; earlier failures fall
                // through so the next type is tried.
                if(i == validDataTypes.size() - 1)
                {
                    // this is the last entry and the DT is still not compatible; needs to throw an exception
                    throw e;
                }
            }
            
            if(dt != null)
            {
                // found the DT
                break;
            }
        }
        
        return dt;
    }


    /**
     * Set the properties of the binding parameter
     * @param v5Parameter - V5Parameter
     * @param parameter - Parameter from request environment
     * @param env - PlanningEnvironment
     */
    public static void setParameterProperties(V5Parameter v5Parameter, 
            Parameter parameter, PlanningEnvironment env)
    {
        //
        // DataType and Optional property
        //
        
        // BLOB type cannot create prompt
        if (v5Parameter.getDataType().isBlob())
        {
            // The data type must already be set; a null type fails with NullPointerException
            // before this check.
            throw new XQERuntimeException(
                 XQEMessageKeys.PLN_InvalidPromptDataType,
                 v5Parameter.getParameterName(),
                 v5Parameter.getModelIdentifier(),
                 v5Parameter.getModelIdentifier());
        }

        parameter.setDataType(v5Parameter.getDataType());
        
        IQueryItem mfwQueryItem = null;
        if ( v5Parameter.getMetadata() != null && v5Parameter.getMetadata() instanceof IQueryItem )
        {
            mfwQueryItem = (IQueryItem)v5Parameter.getMetadata();
            // The size is copied only when the metadata is a query item; otherwise the parameter
            // keeps its existing model size.
            parameter.setModelSize(mfwQueryItem.getDatatypeSize());
        }
       
        boolean isLiteral = v5Parameter.isLiteral();
        boolean isMasterDetailParameter = v5Parameter.isMasterDetail();
        //
        // isLiteral property
        //
        parameter.setIsLiteral(isLiteral);
        

        //
        // MasterDetail property
        //
        parameter.setMasterDetailLinkParameter(isMasterDetailParameter);

        //
        // ModelPath property (providerName)
        //
        parameter.setProviderName(v5Parameter.getPlanningEnvironment(),
           v5Parameter.getMetadata());

        //
        // QueryName property
        //
        parameter.setQueryName(v5Parameter.getQueryName());
        
        //
        // isDMRParameter property
        //
        // Instead of keep calling isDMR(), the property should be cached here.
        if ( v5Parameter.getMetadata() != null  && v5Parameter.getMetadata().isDMR() )
        {
            parameter.setIsDMRParameter(true);
        }
        
        //
        // Required prompt check
        //
        boolean isRequiredPrompt = v5Parameter.isRequired();
        // A required prompt that was ignored loses its values and is flagged as a missing required
        // value, but master-detail link parameters are exempt.
        if(isRequiredPrompt && !isMasterDetailParameter && parameter.isIgnored())
        {
            parameter.clearParameterValueItems();
            parameter.setErrorCode(UnresolvedParameterException.ParameterErrorCodeEnum.NIL_VALUE_REQ_PROMPT);
        }

        //
        // ModelItem property for String V5Parameter
        //
        String modelFilterItem = v5Parameter.getModelFilterItem();
        String modelIdentifier = v5Parameter.getModelIdentifier();
        String valueExpression = v5Parameter.getValueExpression();
        // Precedence is filter item, then model identifier, then value expression; only one of
        // them is set on the parameter.
        if(modelFilterItem != null)
        {
            parameter.setModelItem(modelFilterItem);
        }
        else if (modelIdentifier != null)
        {
            parameter.setModelItem(modelIdentifier);
        }
        else
        {
            parameter.setValueExpression(valueExpression);
        }

        if(!isLiteral && v5Parameter.getDataType() == HierarchyType.HIERARCHYTYPE)
        {
            parameter.setPromptType(VariablePromptTypeEnum.HIERARCHY_PICKLIST.getFaultPromptType());
        }
        
        //
        // Data Item Reference property
        //
        parameter.setDataItemRef(v5Parameter.getDataItemReference());

        // Publish Multivalued, rangeSupport, optional capabilities.
        //
        ParameterCapabilities capabilities = parameter.getCapabilities();
        capabilities.setMultivalued(v5Parameter.isMultivalued());
        // A parameter used in both single- and multi-value contexts still plans, but a warning is
        // added to the planning messages.
        if ( capabilities.isUsedInSingleAndMultiValueContext() )
        {
            ResponseMessage responseMsg = new ResponseMessage(
                1,
                ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                XQEMessageKeys.WRN_PromptMultiAndSingleSelect,
                parameter.getName());
            env.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
        }
        boolean isUnderSelectionNode = v5Parameter.getAncestorOfType(V5NodeTypeEnum.SELECTION)!=null;
        boolean isProjected = false;
        // In a selection node if at least one projected item exists, optionality will be set by other projected items
        if ( isUnderSelectionNode )
        {
            // Collects the data items between this parameter and the selection node, and the loop
            // stops at the first projected one.
            IXQEQueryNode[] diList = v5Parameter.getAncestorsOfTypeWithAnchor(V5NodeTypeEnum.DATAITEM,V5NodeTypeEnum.SELECTION);
            for (IXQEQueryNode dataItem : diList)
            {
                if ( ((V5DataItem)dataItem).getIsProjected() )
                {
                    isProjected = true;
                    break;
                }
            }
        }
        // Under a selection node without a projected item, optionality is left unchanged here.
        if ( isUnderSelectionNode )
        {
            if ( isProjected )
            {
                // In a selection node with a projected data item, the parameter has to be non-optional.
                capabilities.setOptional(false);
            }
        }
        else
        {
            capabilities.setOptional(v5Parameter.isOptional());
        }
        // A bound range takes precedence over the in-range right-hand-operand case; otherwise the
        // parameter is discrete.
        if ( v5Parameter.isBoundRange() )
        {
            capabilities.setRangeSupport(ParameterCapabilityEnum.boundRange);
        }
        else if ( v5Parameter.isRightHandOperandOfInRange() )
        {
            capabilities.setRangeSupport(ParameterCapabilityEnum.unboundedRange);
        }
        else
        {
            capabilities.setRangeSupport(ParameterCapabilityEnum.discreteValue);
        }
    }    
    
    /**
     * Does nothing unless df is a V5DetailFilter. A rolled-up parameter marks the filter;
     * otherwise a filter tagged with qrdName may be detached.
     */
    public static void updateDetailFilter (Parameter parameter, IXQEQueryNode df, boolean parameterHasRolledUp)
    {
        if ( df != null && df instanceof V5DetailFilter )
        {
            if ( parameterHasRolledUp )
            {
                // Mark this detailFilter as masterDetailDFilter. This will be needed when generating the SQL for this query
                df.setPropertyValue("masterDetailDFilter", Boolean.TRUE);
            }
            else
            {
                String qrdName = (String)df.getPropertyValue("qrdName");
                if ( qrdName != null )
                {
                    // Remove the detailFilter as it's a dormant one.
                    
                    V5QuerySet querySet = (V5QuerySet)df.getAncestorOfType(V5NodeTypeEnum.QUERYSET);                    
                    // Assumes the filter lies under a query set; without one, querySet is null and
                    // this throws.
                    V5QueryResultDefinition detailQrd = querySet.getQRD(qrdName);
                    
                    if(detailQrd == null)
                    {
                        // Falls back to the result definitions that are children of the enclosing
                        // query.
                        V5Query qy = (V5Query)df.getAncestorOfType(V5NodeTypeEnum.QUERY);
                        for(IXQEQueryNode qrdNode : qy.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION))
                        {
                            if (( (V5QueryResultDefinition) qrdNode).getName().equals(qrdName))
                            {
                                detailQrd = (V5QueryResultDefinition) qrdNode;
                                break;
                            }
                        }
                    }                    
                    // The detailFilter is removed when no result definition is found for it, or when it is
                    // linked to an already rolled up query.
                    if(detailQrd == null
                            || df.getPropertyValue("masterDetailDFilter") == Boolean.TRUE &&
                                detailQrd.getPropertyValue("mdQueryTransformed") != null)
                    {
                        df.getParent().detachChild(df);
                    }
                }
            }
        }    
    }

}
