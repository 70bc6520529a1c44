package com.ibm.bi.qs.xqe.util;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.query.parameters.BoundedRangeParameterValueItem;
import com.norbevia.xqe.query.parameters.HierarchicalParmValueItem;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValueItem;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.parameters.UnboundedEndRangeParameterValueItem;
import com.norbevia.xqe.query.parameters.UnboundedStartRangeParameterValueItem;
import com.norbevia.xqe.query.parameters.V5ParameterValueItem;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterCapabilities;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterDataType;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterFeedbackInfo;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterLocationType;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterValueType;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterValueV2;
import com.ibm.bi.qs.model.api.data.common.generated.ValueOperatorType;
import com.ibm.bi.qs.model.marshal.ModelFactory;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.json.JSONArray;

/**
 * Collection of utility functions for working with calculation parameters.
 */
public class ParameterUtil {

	
	/**
	 * Method to pre-process parameters information passed from query service request. This method instantiates parameters
	 * information provided by the client and returns a {@link Parameters} object to be used in query service processing.
	 * 
	 * @param qspecParameters
	 * @return the converted parameters, empty if none are given
	 */
	public static Parameters convertToParameters(final List<ParameterValueV2> qspecParameters) {
		// Parameters whose query spec gives no data type are skipped rather than added.
		Parameters parameters = new Parameters();
		if (qspecParameters == null)
			return parameters;

		for (ParameterValueV2 qspecParam : qspecParameters) {
			Parameter parameter = convertQuerySpecParamToParameter(qspecParam);
			if (parameter != null)
				parameters.addParameter(qspecParam.getParameterName(), parameter);
		}

		return parameters;
	}

	
	/**
	 * This method takes runtime parameters used during this request and converts them to {@link ParameterFeedbackInfo}
	 * object. This method is used to provide feedback to the client.
	 * 
	 * @param requestParameters
	 * @return the feedback for each non-null parameter, empty if none are given
	 */
	public static List<ParameterFeedbackInfo> convertToParameterFeedbackInfo(
			Parameters requestParameters) {
		List<ParameterFeedbackInfo> feedbackInfo = new java.util.ArrayList<ParameterFeedbackInfo>();
		if (requestParameters == null)
			return feedbackInfo;

		// Parameters with a null value are skipped, so the result can hold fewer entries than the
		// input.
		for (java.util.Map.Entry<String, Parameter> entry : requestParameters
				.entrySet()) {
			Parameter param = entry.getValue();
			if (param != null)
				feedbackInfo.add(convertToParameterFeedbackInfo(param));
		}

		return feedbackInfo;
	}

	/**
	 * Method to load the parameter values from QuerySpecification that was provided by the client.
	 * @param qspecParam
	 * @param parameter
	 */
	public static void loadParameterFromParamSpecV2(
			ParameterValueV2 qspecParam, Parameter parameter) {
		// Do not use parameter.getValue() since we want to return back only the
		// parameter values actually set by the client.
		ParameterValues paramValueItems = parameter.getParameterValueItems();
		if (paramValueItems == null)
			return;

		// get the parameter values from request parametersSpec
		Iterator<ParameterValueType> it = qspecParam.getValues().iterator();
		while (it.hasNext()) {
			ParameterValueType paramValue = it.next();

			// IS_NULL adds a null value and skips every range or discrete handling below.
			if(ValueOperatorType.IS_NULL == paramValue.getOperator()){
				parameter.addValue((String)null);
				continue;
			}	
			
			if (ValueOperatorType.BETWEEN == paramValue.getOperator()) {
				// BETWEEN is a bounded range. It uses use and display for the start and use2 and
				// display2 for the end.
				paramValueItems.addValue(true, paramValue.getUse(),
						paramValue.getDisplay(), paramValue.getUse2(),
						paramValue.getDisplay2());
			} else if (ValueOperatorType.LESS_THAN == paramValue.getOperator()
					|| ValueOperatorType.LESS_EQUAL == paramValue.getOperator()) {
				// LESS_EQUAL gives an inclusive end bound and LESS_THAN an exclusive one. The
				// start of the range is left open.
				boolean inclusive = paramValue.getOperator() == ValueOperatorType.LESS_EQUAL;
				UnboundedStartRangeParameterValueItem newRangeValue = new UnboundedStartRangeParameterValueItem(
						parameter);
				newRangeValue.getEndValue().setAll(inclusive,
						paramValue.getDisplay(), paramValue.getUse());
				paramValueItems.add(newRangeValue);
			} else if (ValueOperatorType.GREATER_THAN == paramValue
					.getOperator()
					|| ValueOperatorType.GREATER_EQUAL == paramValue
							.getOperator()) {
				// GREATER_EQUAL gives an inclusive start bound and GREATER_THAN an exclusive one.
				// The end of the range is left open.
				boolean inclusive = paramValue.getOperator() == ValueOperatorType.GREATER_EQUAL;
				UnboundedEndRangeParameterValueItem newRangeValue = new UnboundedEndRangeParameterValueItem(
						parameter);
				newRangeValue.getStartValue().setAll(inclusive,
						paramValue.getDisplay(), paramValue.getUse());
				paramValueItems.add(newRangeValue);
			} else { // add discrete values
						// should work for any data type
				String use = paramValue.getUse();
				String display = paramValue.getDisplay();
				// Member unique names become hierarchical items. The display value is set only
				// when it is given; every other type is added as a plain inclusive discrete value.
				if (ParameterDataType.MEMBER_UNIQUE_NAME == qspecParam
						.getDataType()) {
					HierarchicalParmValueItem hierItem = new HierarchicalParmValueItem(
							parameter);
					V5ParameterValueItem v = hierItem.getValue();
					v.setInternalValue(use);
					if (display != null)
						v.setDisplayValue(display);
					paramValueItems.add(hierItem);
				} else
					parameter.addValue(true, display, use);
			}
		}

		// process invert
		if (qspecParam.getInvert() != null && qspecParam.getInvert()) {
			// Inverting also marks range items not inclusive, not only discrete ones.
			for (ParameterValueItem pValueItem : paramValueItems) {
				// an inverted parameter marks every value as not inclusive
				pValueItem.setInclusive(false);
			}
		}

		// When no values were loaded, the parameter is set to nil rather than left empty.
		if (paramValueItems.isEmpty())
			parameter.setValueToNil();
	}
	
	/**
	 * Converts a list of parameter feedback into a JSON array for the purpose of
	 * serializing to the client.  Each entry is converted by the ModelFactory.
	 * 
	 * @param usedParams The list of parameter feedback, possibly <tt>null</tt>.
	 * 
	 * @return A json array holding the given feedback in JSON form.  Returns
	 * <tt>null</tt> if the provided input is <tt>null</tt>.
	 */
	public static Object parameterFeedbackToJSON( List<ParameterFeedbackInfo> usedParams )
	{
		if( null == usedParams ) return null;
		
		JSONArray usedParamsArray = new JSONArray();
		
		try
		{
			for( ParameterFeedbackInfo pInfo : usedParams )
			{
				// Each entry is converted as an ordered JSON object.
				usedParamsArray.add( ModelFactory.getInstance().createOrdered( pInfo ) );
			}
		}
		catch( Throwable t ) {}
		
		return usedParamsArray;
	}	
	
	/**
	 * Method to convert parameter information received from the query spec into the xqe model Parameter.
	 * @param qspecParam
	 * @return the parameter, or null if the query spec gives no data type
	 */
	private static Parameter convertQuerySpecParamToParameter(
			ParameterValueV2 qspecParam) {

		ParameterDataType pdt = qspecParam.getDataType();
		if (null == pdt) return null;
		
		// The data type's string value is passed through as the xqe data type name.
		Parameter parameter = new Parameter(qspecParam.getParameterName(),
				Parameter.getParameterDataType(qspecParam.getDataType().value()));

		Boolean invert = qspecParam.getInvert();
		// The invert flag is copied onto the parameter before its values are loaded.
		if (invert != null)
			parameter.setInvert(invert);

		loadParameterFromParamSpecV2(qspecParam, parameter);
		

		return parameter;
	}

	
	private static ParameterFeedbackInfo convertToParameterFeedbackInfo(Parameter param){
		ParameterFeedbackInfo pInfo = new ParameterFeedbackInfo();
		pInfo.setParameterName(param.getName());
		pInfo.setDataType(toParamInfoDataType(param));
		pInfo.setModelFilterItem(param.getModelItem());
		pInfo.setCapabilities(toParamInfoCapabilities(param.getCapabilities()));
		pInfo.setInvert(param.getInvert());
		pInfo.setLocation(toLocationType(param.getLocation()));
		pInfo.setValues(toParamInfoValues(param));
		
		return pInfo;
	}
	
	private static ParameterLocationType toLocationType(Parameter.LOCATION location){
		return ParameterLocationType.fromValue(location.getValue());
	}
	
	private static List<ParameterValueType> toParamInfoValues(Parameter param) {
		List<ParameterValueType> pInfoValues = new java.util.ArrayList<ParameterValueType>();
		
		// One feedback entry is written per value item, in the same order, so this is the reverse
		// of the mapping in loadParameterFromParamSpecV2.
		for(ParameterValueItem pValItem: param.getParameterValueItems()) {
			ParameterValueType pVal = new ParameterValueType();
			pInfoValues.add(pVal);
			// The null check comes first, so a null item is reported as IS_NULL whatever its item
			// class is.
			if (pValItem.hasNullValue()) {
				pVal.setOperator(ValueOperatorType.IS_NULL);
			}
			else if ( pValItem instanceof BoundedRangeParameterValueItem ) {
				BoundedRangeParameterValueItem boundRangeItem = (BoundedRangeParameterValueItem)pValItem;
				pVal.setOperator(ValueOperatorType.BETWEEN);
				pVal.setUse(boundRangeItem.getStartValue().getInternalValue());
				pVal.setDisplay(boundRangeItem.getStartValue().getDisplayValue());
				pVal.setUse2(boundRangeItem.getEndValue().getInternalValue());
				pVal.setDisplay2(boundRangeItem.getEndValue().getDisplayValue());
			} else if ( pValItem instanceof UnboundedStartRangeParameterValueItem ) {
				UnboundedStartRangeParameterValueItem startRange = (UnboundedStartRangeParameterValueItem)pValItem;
				if (startRange.getInclusive()) {
					pVal.setOperator(ValueOperatorType.LESS_EQUAL);
				}else{
					pVal.setOperator(ValueOperatorType.LESS_THAN);
				}
				pVal.setUse(startRange.getEndValue().getInternalValue());
				pVal.setDisplay(startRange.getEndValue().getDisplayValue());
			} else if ( pValItem instanceof UnboundedEndRangeParameterValueItem ) {
				UnboundedEndRangeParameterValueItem endRange = (UnboundedEndRangeParameterValueItem)pValItem;
				if (endRange.getInclusive()) {
					pVal.setOperator(ValueOperatorType.GREATER_EQUAL);
				}else {
					pVal.setOperator(ValueOperatorType.GREATER_THAN);
				}
				pVal.setUse(endRange.getStartValue().getInternalValue());
				pVal.setDisplay(endRange.getStartValue().getDisplayValue());
			} else if ( pValItem instanceof HierarchicalParmValueItem ) {
				HierarchicalParmValueItem hierItem = (HierarchicalParmValueItem)pValItem;
				pVal.setUse(hierItem.getValue().getInternalValue());
				pVal.setDisplay(hierItem.getValue().getDisplayValue());
				pVal.setOperator(ValueOperatorType.EQUAL);
			} else {
				// Any other item class is cast to V5ParameterValueItem. Its inclusive flag decides
				// between EQUAL and NOT_EQUAL, which matches the effect of invert on loading.
				V5ParameterValueItem valueItem = (V5ParameterValueItem) pValItem;
				if (pValItem.getInclusive()) {
					pVal.setOperator(ValueOperatorType.EQUAL);
				} else {
					pVal.setOperator(ValueOperatorType.NOT_EQUAL);
				}
				pVal.setUse(valueItem.getInternalValue());
				pVal.setDisplay(valueItem.getDisplayValue());
			}
		}
		return pInfoValues;
	}
	
	private static ParameterCapabilities toParamInfoCapabilities(com.norbevia.xqe.query.parameters.ParameterCapabilities capabilities){
		ParameterCapabilities pInfoCapability = new ParameterCapabilities();
		pInfoCapability.setBoundRange(capabilities.isBoundRange());
		pInfoCapability.setDiscreteValue(capabilities.isDiscreteValue());
		pInfoCapability.setMultivalued(capabilities.isMultivalued());
		pInfoCapability.setOptional(capabilities.isOptional());
		pInfoCapability.setUnboundedRange(capabilities.isUnboundRange());
		return pInfoCapability;
	}
	
	private static ParameterDataType toParamInfoDataType(Parameter param){
		// Several source type names map to one data type. For example, xsdLong, xsdInt and
		// xsdShort all become INTEGER.
		switch(param.getDataTypeName()){
		case "xsdLong":
		case "xsdInt":
		case "xsdShort":
			return ParameterDataType.INTEGER;
		case "xsdDate":
			return ParameterDataType.DATE;
		case "xsdTime":
			return ParameterDataType.TIME;
		case "xsdDateTime":
			return ParameterDataType.DATETIME;
		case "xsdInterval":
			return ParameterDataType.INTERVAL;
		case "xsdFloat":
		case "xsdDecimal":
		case "xsdDouble":
			return ParameterDataType.DECIMAL;
		case "memberUniqueName":
			return ParameterDataType.MEMBER_UNIQUE_NAME;
		default:
			// 51 is the CCL type code of a scalar boolean
			if (param.getDataType().getCCLTypeCode() == DataTypeCode.CCLDTYPEBOOLEAN) {
				return ParameterDataType.BOOLEAN;
			}
			if (param.getParameterValueItems().size() > 0 && param.getParameterValueItems().get(0) instanceof HierarchicalParmValueItem) {
				return ParameterDataType.MEMBER_UNIQUE_NAME;
			}
			return ParameterDataType.STRING;
		}
	}
}
