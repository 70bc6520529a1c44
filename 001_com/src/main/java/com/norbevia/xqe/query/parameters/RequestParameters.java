package com.norbevia.xqe.query.parameters;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

//The class keeps track of prompts and their values, so that the queries
//of a request see the same values for the same prompt.
public class RequestParameters implements IXQEPersist
{
	//Persist/Restore variables
	private static final String ELEMENT_PARAMETERS							= "parameters";
	private static final String ELEMENT_DEFAULT_VALUES_MAP					= "defaultValuesMap";
	private static final String ELEMENT_PARAMETER_VALUES_MAP				= "parameterValuesMap";
	private static final String ELEMENT_MASTER_DETAIL_PARAMETER_VALUES_MAP	= "masterDetailParameterValuesMap";
	
	/**
	 * All four fields are replaced wholesale on restore, so they may be null afterwards;
	 * persistElementProperties skips null fields rather than writing empty ones.
	 */
	private Parameters										parameters						= new Parameters();
	private Map<String, ParameterValues>					defaultValuesMap				= new HashMap<String, ParameterValues>();
	private Map<String, ParameterValues>					parameterValuesMap				= new HashMap<String, ParameterValues>();
	private Map<String, ParameterValues>					masterdetailParameterValuesMap	= new HashMap<String, ParameterValues>();
	
    public RequestParameters ()
    {

    }
    
    /**
     * Copies the prompt state so a second request can change values without touching the source. A
     * null source leaves every field at its empty default.
     */
    public RequestParameters(RequestParameters source)
    {
    	if (source == null)
    		return;
    	
    	// The master-detail map is not copied and stays empty in the new object.
    	setParameters((Parameters)source.getParameters().clone());

		Map<String, ParameterValues> clonedDefaultValuesMap = new HashMap<String, ParameterValues>();
		Map<String, ParameterValues> clonedParametersValuesMap = new HashMap<String, ParameterValues>();
		
		for (Map.Entry<String, ParameterValues> entry : source.defaultValuesMap.entrySet())
		{
			String parameterName = entry.getKey();
			ParameterValues listOfDefaultValues = entry.getValue();
			ParameterValues clonedListOfDefaultValues = (ParameterValues)listOfDefaultValues.clone();
			// The associated parameter is set back to the source's own Parameter object, so both
			// copies share it rather than holding a cloned one.
			clonedListOfDefaultValues.setAssociatedParameter(listOfDefaultValues.getAssociatedParameter());
			
			clonedDefaultValuesMap.put(parameterName, clonedListOfDefaultValues);
		}
		setDefaultParameterValueList(clonedDefaultValuesMap);
		
		for (Map.Entry<String, ParameterValues> entry : source.parameterValuesMap.entrySet())
		{
			String parameterName = entry.getKey();
			ParameterValues listOfValues = entry.getValue();
			ParameterValues clonedListOfValues = (ParameterValues)listOfValues.clone();
			clonedListOfValues.setAssociatedParameter(listOfValues.getAssociatedParameter());
			
			clonedParametersValuesMap.put(parameterName, clonedListOfValues);
		}
		setParametersValueList(clonedParametersValuesMap);
    }
    
    public Parameters getParameters()
    {
        return parameters;
    }
    
    public void setParameters(Parameters theParameters)
    {
        this.parameters = theParameters;
    }

    public boolean hasParameters()
    {
    	boolean hasParameter=false;
    	
        if (!this.parameters.isEmpty())
        {
        	hasParameter=true;
        }
        
        return hasParameter;
    }
    
    private void setDefaultParameterValueList(Map<String, ParameterValues> defaultValueList)
    {
    	// called from the copy constructor above to set the created default Value List
    	// on the new requestParamater object.  
    	this.defaultValuesMap = defaultValueList;
    }
    
    private void setParametersValueList(Map<String, ParameterValues> valueList)
    {
    	// called from the copy constructor above to set the created New Parameter Value List
    	// on the new requestParamater object.  
    	this.parameterValuesMap = valueList;
    }
    
    public Map<String, ParameterValues> getParametersValueList()
    {
    	return this.parameterValuesMap;
    }
    /**
     * Returns the value list for a prompt, creating an empty one on first use. The list lives in
     * the master-detail map or the ordinary map, depending on the parameter.
     */
    public ParameterValues getParameterValueItems(Parameter parameter)
    {		
		ParameterValues values = getParameterValues(parameter);
		if (null == values) {
			// Parameter without any value item: create an empty value list
			// associated to the current parameter object.
			values = new ParameterValues(parameter);	
			setParameterValues(parameter, values);
		}
		else{
			// if the current parameter being passed in has a type, but the existing/associated
			// parameter does not, then copy the type information onto the associated parameter
			Parameter associatedParameter = values.getAssociatedParameter();
			// Type, provider and literal flag are copied only when the stored parameter has no
			// type and the incoming one does. They are never overwritten once set.
			if (associatedParameter.getDataType() == null && parameter.getDataType() != null)
			{
				associatedParameter.setDataType(parameter.getDataType());
				associatedParameter.setProviderName(parameter.getProviderName());
				associatedParameter.setIsLiteral(parameter.isLiteral());
			}	
			
			// If the parameter modelItem has a different name from the associated parameter's modelItem,
			// then the same prompt name is used for different prompts in several queries
			if (!parameter.isLiteral() && parameter != associatedParameter && parameter.getDataType() != null && parameter.getDataType().equals(associatedParameter.getDataType()) && 
				    !parameter.getModelItem().isEmpty() && !parameter.getModelItem().equals(associatedParameter.getModelItem()))
			{
				// Same prompt names, different prompts ... so replace the previous associated
				// parameter with the new parameter
				//
				// warning about same prompt name, different model item
				int aSeverity = 1;
				// An empty context list is passed, so the warning is not tied to any query node.
				List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
				RequestEnvironment reqEnv = (RequestEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment();							

				XQEMessage message = new XQEMessage(XQEMessageKeys.WRN_MultipleQueriesPromptsWithSameName,
						parameter.getName(),associatedParameter.getQueryName(),associatedParameter.getModelItem(), 
						parameter.getQueryName(), parameter.getModelItem(), messageContext);					
				reqEnv.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(aSeverity,
						ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, message));
				
				// now replace associated parameter
				values.replaceAssociatedParameter(parameter);
			}
			
			// if a global prompt, swap over to the new parameter
			if (associatedParameter.isGlobalParameter() && associatedParameter != parameter) {
				// This runs after the check above, so a global prompt is rebound to the newest
				// parameter object even when its model item matches.
				values.replaceAssociatedParameter(parameter);
			}
		}
				
		return values;
    }
    
	/**
	 * Lookup uses getParameterName(), while set and remove use getName(). Values are only found
	 * again if the two names agree.
	 */
	private ParameterValues getParameterValues(Parameter parameter) 
	{
		ParameterValues values;
		if (parameter.isMasterDetailLinkParameter()) {
			values = masterdetailParameterValuesMap.get(parameter
					.getParameterName());
		} else {
			values = parameterValuesMap.get(parameter.getParameterName());
		}
		return values;
	}
	

    public void removeParameterValues(Parameter parameter)
    {
    	
		if (parameter.isMasterDetailLinkParameter()) {
			masterdetailParameterValuesMap.remove(parameter.getName());
		} else {
			parameterValuesMap.remove(parameter.getName());
		}
    }

	private void setParameterValues(Parameter parameter, ParameterValues values) 
	{
		if (parameter.isMasterDetailLinkParameter()) {
			masterdetailParameterValuesMap.put(parameter.getName(), values);
		} else {
			parameterValuesMap.put(parameter.getName(), values);
		}
	}
 
    /**
     * Default values are kept in a single map by name; master-detail link parameters are not kept
     * apart here as they are for prompt values.
     */
    public ParameterValues getParameterDefaultValues(Parameter parameter)
    {
        ParameterValues defaultValues = defaultValuesMap.get(parameter.getName());
        if (null == defaultValues) {
            defaultValues = new ParameterValues(parameter);
            defaultValuesMap.put(parameter.getName(), defaultValues);
        }

        return defaultValues;    
    }
    
    //Re-bind the cached parameters to this request.
    public void mergeCachedParameters(Parameters cachedParameters, RequestEnvironment reqEnv)
    {	 
 		// every cached parameter is added as the parameter for this query, and the
 		// associated parameter of its current value items is set to it
 		//
		// the end result is that values from a previous query are mapped to the exact parameter for this query
 		for (Parameter cachedParameter : cachedParameters.values()) {
 			
 			String name = cachedParameter.getName();
 			
 			// A cached parameter with the same name replaces the current entry, so this request's
 			// later lookups see the cached object.
 			parameters.addParameter(name, cachedParameter);
 			
			// replace the associatedParameter in the value items as well
 			ParameterValues currentValues = getParameterValues(cachedParameter);
 			
 			// a parameter may not have a value yet, e.g. when it only exists in a query
 			// whose prompt group is hidden
			if (currentValues != null) 
					currentValues.replaceAssociatedParameter(cachedParameter);

 			// re-bind it to this request
			cachedParameter.bindToRequest(reqEnv); 			
 		}
    }

	@Override
	public void persist(XQEPersistContext ctx, String optionalName)
	{
        // Properties are written only when the context opens an element for this object.
        if (ctx.beginElement(this, optionalName, -1))
        {
        	persistElementProperties (ctx);
            ctx.endElement();
        }	
	}

	public void persistElementProperties(XQEPersistContext ctx) {
		if (parameters != null) {
			ctx.elementProperty(ELEMENT_PARAMETERS, parameters);
		}
		if (defaultValuesMap != null) {
			ctx.elementProperty(ELEMENT_DEFAULT_VALUES_MAP, defaultValuesMap);
		}
		if (parameterValuesMap != null) {
			ctx.elementProperty(ELEMENT_PARAMETER_VALUES_MAP, parameterValuesMap);
		}
		if (masterdetailParameterValuesMap != null) {
			ctx.elementProperty(ELEMENT_MASTER_DETAIL_PARAMETER_VALUES_MAP, masterdetailParameterValuesMap);
		}
	}

	@Override
	public void restore(XQERestoreContext ctx, Element node) {
		restoreChildren(ctx, node);		
	}
	
	protected void restoreChildren(XQERestoreContext ctx, Element node) {
		// Only children in a non-empty namespace are treated as properties; children without a
		// namespace are skipped.
		List<Element> childList = node.elements();
		int nChildren = childList.size();

		for (int i = 0; i < nChildren; i++)
		{
			Element child = childList.get(i);
			if (!child.getNamespace().getURI().isEmpty())
			{
				restoreElementProperty(ctx, child);
			}
		}
	}
	
	/**
	 * Called by restoreChildren - restores the property of this class that
	 * the given child node holds.
	 * 
	 * @param ctx
	 * @param node
	 */

	protected void restoreElementProperty(XQERestoreContext ctx, Element node)
	{
		// A child without a "pname" attribute makes attributeValue return null, and the equals
		// call then throws.
		String pname = node.attributeValue ("pname");
		
		if (pname.equals(ELEMENT_PARAMETERS)) {
			Object val = ctx.elementValue(node);
			this.parameters = (Parameters) val;
		} else if (pname.equals(ELEMENT_DEFAULT_VALUES_MAP)) {
			Object val = ctx.elementValue(node);
			this.defaultValuesMap = (Map) val;
		} else if (pname.equals(ELEMENT_PARAMETER_VALUES_MAP)) {
			Object val = ctx.elementValue(node);
			this.parameterValuesMap = (Map) val;
		} else if (pname.equals(ELEMENT_MASTER_DETAIL_PARAMETER_VALUES_MAP)) {
			Object val = ctx.elementValue(node);
			this.masterdetailParameterValuesMap = (Map) val;
		}
	}	
}
