/*
 * Resolves a macro parameter's value by name, registering and configuring the parameter in the
 * request along the way and falling back to a default text. executeImpl reads the arguments, maps
 * the type name to a DataTypeEnum, fixes the effective query name and decides whether the
 * parameter is a master-detail link. It then maps the argument name to the request's parameter
 * name and looks that name up locally and then globally. When the lookup fails, it creates a
 * placeholder Parameter. The parameter is then typed, marked optional and single-valued, given
 * replan flags and bound to the request, and its value comes from getPromptValue or the default.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqemoser.MoserParameterUtil;

import java.util.List;

/**
 * Returns the value of a parameter, or a default value when the parameter has no value.
 * 
 * Syntax:
 * 
 *      string ParamValue(param_name [, default_value [, param_type]])
 * 
 * Parameters:
 * 
 *      param_name     name of the parameter; an empty name is replaced by "aParameter".
 *      default_value  optional value returned when the parameter has no value.
 *      param_type     optional data type name of the parameter; "string" when omitted.
 */
public class MFParamValue extends MFAbstractFunction
{
	/**
	 * Serves both as the default data type name and as the expected-type label in argument errors.
	 */
	static final String STRING_TYPE_NAME = "string";
	
	@Override
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode)
	{
		// Only a missing first argument is reported against this limit; arguments past the third
		// are never read.
		int maxArgsAllowed = 3;

		int numArgs = theFunctionNode.getNumberChildren();

		String argParameterName = null;
		boolean variableUsedInName=false;
		if( numArgs >= 1 )
		{
			// The flag is cleared before the name is evaluated, so the value read afterwards
			// reflects only this argument, and it is cleared again so the result does not carry
			// into later evaluations.
			theContext.setVariableUsed(false);
			IValue firstArg = theFunctionNode.getParameter(theContext, 0);
			variableUsedInName=theContext.getVariableUsed();
			theContext.setVariableUsed(false);
			if (firstArg instanceof StringValue)
			{
				// The name is trimmed, so a blank or whitespace-only name becomes "aParameter".
				argParameterName = firstArg.toString().trim();

				if (argParameterName.length() == 0)
				{
					argParameterName = "aParameter";
				}
			}
			else
			{
				throwErrorInvalidArgumentType(1, firstArg, STRING_TYPE_NAME);
			}
		}
		else
		{
			throwErrorNumberOfArguments(numArgs, 1, maxArgsAllowed);
		}
		String defaultText = null;
		if( numArgs >= 2)
		{
			IValue secondArg = theFunctionNode.getParameter(theContext,1);
			// A non-string second argument is not an error; it simply leaves the default null.
			if ( secondArg instanceof StringValue )
			{
				defaultText = secondArg.toString();
			}
		}
		String dataTypeName = STRING_TYPE_NAME;
		int thirdArgIndex = 2;
		if( numArgs >= 3 )
		{
			IValue thirdArg = theFunctionNode.getParameter(theContext, thirdArgIndex);
			// A non-string third argument is ignored and the type stays "string".
			if ( thirdArg instanceof StringValue )
			{
				dataTypeName = thirdArg.toString();
			}
		}
		
		DataTypeEnum dataTypeEnumVal = MacroPromptUtils.getEnumValueFromDataTypeName(dataTypeName);
		IDataType dataType = dataTypeEnumVal.getDataType();

		RequestEnvironment reqEnv = (RequestEnvironment)theContext.getEnvironment().getRequestEnvironment();
		Parameters parameters = reqEnv.getRequestParameters();
		
		String queryName = MFPrompt.getQueryName(theFunctionNode);
		// A missing, empty or "_prePlanV5Query" name is replaced by the context's query name when
		// the context has one.
		if (queryName == null || queryName.isEmpty() || queryName.equals("_prePlanV5Query")) {
			// set query name to the current query
			if (theContext.getQueryName() != null) {
				queryName = theContext.getQueryName();
			}
		}
		
		MasterDetailProvider mdProvider = reqEnv.getMasterDetailProvider();
		// A parameter counts as a link either directly, or, in a detail query, when the master
		// query has the same parameter.
		boolean isMasterDetail = mdProvider.isMasterDetailLinkParameter(argParameterName, queryName);
		if(!isMasterDetail && mdProvider.isDetailQuery(queryName)){
			isMasterDetail = mdProvider.isSameParameterInMasterQuery(argParameterName,queryName); 
		}

		// The request-level name can differ from the argument name; in that case a created
		// placeholder records the argument name as its original name.
		String parameterName = parameters.getParameterName(argParameterName, queryName, isMasterDetail,(PlanningEnvironment)theFunctionNode.getPlanningEnvironment());
		Parameter param = parameters.getParameter(parameterName);
		// A global parameter that is found is copied into the local parameters under its own name,
		// so later lookups succeed locally.
		if (param == null) {
			// If not found in local query check global scope.
			MultiRequestContext mrc = theContext.getEnvironment().getMultiRequestContext();
			param = mrc.getEffectiveGlobalParameter(parameterName, reqEnv);
			if (param != null) {
				parameters.addParameter(param.getName(), param);
			}
		}
		// Recorded before a placeholder is created, so later steps can tell a real parameter from
		// a placeholder.
		boolean foundParameter = (param != null);
		if ( null == param )
		{
			param = new Parameter(parameterName, queryName);
			if(!argParameterName.equals(parameterName)){
				param.setOriginalName(argParameterName);
			}
			String reqType = reqEnv.getOperationName();
			// A placeholder is added to the request parameters here only for the getParameters
			// operation; otherwise it is added only when the module can provide its value.
			if ("getParameters".equals(reqType))
			{
				parameters.addParameter(parameterName, param);
			}
		}
		
		if ( param != null )
		{
			param.setQueryName( queryName);
			MFPrompt.updateModelPathForParameter( theFunctionNode, param);

			param.setMasterDetailLinkParameter(isMasterDetail);
			param.setDataType(dataType);
			// A value is required before planning exactly when the parameter is a master-detail
			// link.
			param.setParameterValueRequiredBeforePlanning(param.isMasterDetailLinkParameter());
			if(param.isMasterDetailLinkParameter())
			{
				// add detail queries linked by master detail to the list of queries which need replanning
				if(!mdProvider.isDetailQuery(queryName))
				{
					// On the master side, each detail query reached through a link for this
					// parameter is queued for replanning, unless the multi-request context already
					// flags it.
					List<String> mdLinkNames = mdProvider.getMasterDetailLinkNamesForParameter(argParameterName, queryName);
					for(String mdLinkName : mdLinkNames)
					{
						if ( mdLinkName != null && mdProvider.getLink(mdLinkName) != null )
						{
							String detailQueryName = mdProvider.getLink(mdLinkName).getDetailQueryName();
							if(!reqEnv.getExecutionEnvironment().getMultiRequestContext().queryRequiresReplan(detailQueryName))
							{
								reqEnv.addQueryRequiresReplan(detailQueryName);								
							}
						}
					}
				}else{
					// prompt is used by itself in detail query, so it requires replanning if already planned.
					reqEnv.addQueryRequiresReplan(queryName);
				}
			}
			// These capabilities are forced whatever the found parameter had before.
			param.getCapabilities().setMultivalued(false);
			param.getCapabilities().setOptional(true);
			if(variableUsedInName){
				param.setNameVariable(true);// mark the parameter name as built with variables
			}
			param.bindToRequest(reqEnv);
		}
		// Formatting applies only to the string type; the default text is formatted the same way
		// as a looked-up value.
		boolean formatTheValue = (dataTypeEnumVal == DataTypeEnum.STRING);
		if(formatTheValue && defaultText != null){				
			defaultText = MacroPromptUtils.genNicePromptValue(defaultText, dataType);
		}
		
		String theValue = null;
		IPlanningEnvironment planEnv = theContext.getMacroContext().getPlanningEnvironment(); 		
		
		boolean bModuleProvide = false;
		if (!foundParameter) {
			// Only a parameter that was not found is checked for a module-provided value.
			bModuleProvide = MoserParameterUtil.moduleCanProvideParameterValue(param, planEnv, true);
			if (bModuleProvide) {
				if (parameters.containsKey(parameterName) == false) {
					// Missing parameter that could be provided by the module; keep it in the request parameters
					parameters.addParameter(parameterName, param);
				}
			}
		}		
		
		// When the parameter is neither found nor module-provided, the default is used without any
		// value lookup.
		if ( !foundParameter && !bModuleProvide )
		{
			theValue = defaultText;
		}
		else
		{
			theValue = getPromptValue(param, parameters, formatTheValue, bModuleProvide, planEnv);
			if (theValue == null) {
				// Use the default only when the parameter has no values at all
				IValue promptValues[] = MacroPromptUtils.getParameterPromptValues(param, parameters, false /*dataModules*/, null /*planEnv*/);
				// For example, a single value in the NULL state makes getPromptValue return null,
				// but the array has length 1, so the result stays null instead of the default.
				if ( promptValues == null || promptValues.length == 0) {
					theValue = defaultText; 
				} 
			}
		}

		StringValue outputVal = DataValueFactory.createStringValue();
		outputVal.set(theValue);
		return outputVal;
	}

	
	/**
	 * Returns the first prompt value as text, or null when there are no values, the first value is
	 * in the NULL state or its text is empty; for example, the values "" and "b" give null because
	 * "b" is never examined.
	 */
	public String getPromptValue(Parameter param, Parameters contextParams, boolean formatTheValue, boolean bModuleProvide, IPlanningEnvironment planEnv )
	{
		IValue promptValues[] = MacroPromptUtils.getParameterPromptValues(param, contextParams,
																		  bModuleProvide, 
																		  planEnv);
		if ( promptValues == null)
		{
			return null;
		}
		if ( promptValues.length == 0 )
		{
			return null;
		}
		Value value = (Value)promptValues[0]; // only the first value is used
		if (value.getState() == ValueState.NULL)
		{
			return null;
		}
		String promptValueStr = value.toString();
		if ( promptValueStr.length() == 0)
		{
			return null;
		}

		if (formatTheValue)
		{
			// Formatting uses the data type stored on the parameter, which was set from the third
			// argument before this call.
			promptValueStr = MacroPromptUtils.genNicePromptValue(promptValueStr, param.getDataType());
		}

		return promptValueStr;
	}
	
	@Override
	public String getFunctionName()
	{
		return "ParamValue";
	}

}
