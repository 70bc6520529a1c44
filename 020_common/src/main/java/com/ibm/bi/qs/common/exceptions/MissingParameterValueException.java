/*
 * Turns a query failure caused by unresolved parameters into a JSON error body sent with status
 * 412. The constructor keeps the report's parameter definitions and the parameters the run used.
 * buildError reads the fault code from the cause, then writes one entry per defined parameter with
 * its model details and capability flags. When used parameters were given, it adds them under a
 * top-level meta object next to errors.
 */
package com.ibm.bi.qs.common.exceptions;

import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterCapabilities;
import com.norbevia.xqe.query.parameters.Parameters;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;

import java.util.Locale;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

/**
 * This class represents a failure in QS because of missing parameter values in the query.
 */
@SuppressWarnings("unchecked")
public class MissingParameterValueException
  extends QueryServiceException
{
  private static final String NAMEKEY_NAME = "name";
  private static final String VALUE_NAME = "value";
  private static final String DATATYPE_NAME = "dataType";
  private static final String MODEL_FILTER_ITEM_NAME = "modelFilterItem";
  private static final String MODEL_FILTER_ITEM_PATH = "modelPath";
  private static final String MODEL_FILTER_ITEM_MODULE_PATH = "modulePath";
  /**
   * Parameter definitions of the report; buildError walks every key and needs each to resolve to a
   * Parameter with non-null capabilities.
   */
  private final Parameters parameters;
  /**
   * Written unchanged as meta.usedParams; when null, the meta object is left out entirely.
   */
  private Object usedParameters;
  private static final long serialVersionUID = 2690004870862053373L;


  /*
   *
   * Constants for XQE Parameter fields.
   */
  private static final String CAPABILITIES_NAME = "capabilities";
  private static final String OPTIONAL_NAME = "optional";
  private static final String DISCRETE_VALUE_NAME = "discreteValue";
  private static final String MULTIVALUED_NAME = "multivalued";
  private static final String CAPTION = "caption";
  private static final String PARAMETER_NAME = "parameterName";
  private static final String PROMPT_TYPE = "promptType";
  private static final String UNBOUNDED_RANGE = "unboundedRange";
  private static final String BOUNDED_RANGE = "boundRange";

  /**
   * @param e The cause
   * @param params the parameters supported by the report
   * @param usedParameters The parameters used in running the report
   * 
   */
  public MissingParameterValueException(final Throwable e, final Parameters params, final Object usedParameters) {
    // Status 412 and the missing-parameters message key go to the superclass.
    super(e, 412, QueryServiceMessageKeys.REST_MISSING_PARAMETERS_IN_QUERY);
    this.parameters = params;
    this.usedParameters = usedParameters;
  }

  /* (non-Javadoc)
   * @see com.ibm.bi.qs.common.exceptions.QueryServiceException#buildError(java.util.Locale)
   */
  @Override
  public JSONObject buildError(Locale locale) {
    // The JSON object containing all errors.
    JSONObject errors = new OrderedJSONObject();

    JSONArray errorsArray = new JSONArray();
    ExceptionUtils.putJSONObjectProperty(errors, "errors", errorsArray);

    // The root error object.
    JSONObject error = new OrderedJSONObject();
    // The cause must be an UnresolvedParameterException: any other type throws ClassCastException
    // here, and a null cause fails on getFaultCode below.
    final UnresolvedParameterException xqeException = (UnresolvedParameterException) (Object) getCause();
    final String errorCode = xqeException.getFaultCode();
    ExceptionUtils.putJSONObjectProperty(error, "code", errorCode);
    final String msg = getLocalizedMessage(locale);
    // The localized message is taken to begin with the error code and one separator character,
    // which are cut off; for a 4-character code and the message "ABCD:text", substring(5) leaves
    // "text". A message no longer than the code plus one gets no message property.
    if (msg != null && msg.length() > (errorCode.length() + 1)) {
      ExceptionUtils.putJSONObjectProperty(error, "message", msg.substring(errorCode.length() + 1));
    }

    // Add failed report parameters.
    JSONArray parametersArray = new JSONArray();
    // The array is attached before it is filled; each parameter entry is added to it in the loop
    // below.
    ExceptionUtils.putJSONObjectProperty(error, "parameters", parametersArray);
    
    // Keys only drive the lookup; the written name comes from the Parameter itself. Each entry has
    // the shape {name, value: {dataType, modelFilterItem, modelPath, modulePath, caption,
    // parameterName, promptType, capabilities}}.
    for (String paramName : parameters.keySet()) {
      JSONObject parameterJson = new OrderedJSONObject();
      Parameter paramObject = parameters.getParameter(paramName);
      ExceptionUtils.putJSONObjectProperty(parameterJson, NAMEKEY_NAME, paramObject.getName());
      JSONObject parameterJsonDef = new OrderedJSONObject();
      ExceptionUtils.putJSONObjectProperty(parameterJsonDef, DATATYPE_NAME, paramObject.getDataTypeName());
      ExceptionUtils.putJSONObjectProperty(parameterJsonDef, MODEL_FILTER_ITEM_NAME, paramObject.getModelItem());
      ExceptionUtils.putJSONObjectProperty(parameterJsonDef, MODEL_FILTER_ITEM_PATH, paramObject.getModelPath());
      ExceptionUtils.putJSONObjectProperty(parameterJsonDef, MODEL_FILTER_ITEM_MODULE_PATH, paramObject.getModulePath());
      ExceptionUtils.putJSONObjectProperty(parameterJsonDef, CAPTION  , paramObject.getCaption());
      ExceptionUtils.putJSONObjectProperty(parameterJsonDef, PARAMETER_NAME, paramObject.getParameterName());
      ExceptionUtils.putJSONObjectProperty(parameterJsonDef, PROMPT_TYPE, paramObject.getPromptType());
      // Capability flags sit one level deeper under value.capabilities, with the keys
      // unboundedRange and boundRange for the two range flags.
      JSONObject capabilitiesJson = new OrderedJSONObject();
      ParameterCapabilities capabilities = paramObject.getCapabilities();
      ExceptionUtils.putJSONObjectProperty(capabilitiesJson, OPTIONAL_NAME, capabilities.isOptional());
      ExceptionUtils.putJSONObjectProperty(capabilitiesJson, DISCRETE_VALUE_NAME, capabilities.isDiscreteValue());
      ExceptionUtils.putJSONObjectProperty(capabilitiesJson, MULTIVALUED_NAME, capabilities.isMultivalued());
      ExceptionUtils.putJSONObjectProperty(capabilitiesJson, UNBOUNDED_RANGE, capabilities.isUnboundRange());
      ExceptionUtils.putJSONObjectProperty(capabilitiesJson, BOUNDED_RANGE, capabilities.isBoundRange());
      ExceptionUtils.putJSONObjectProperty(parameterJsonDef, CAPABILITIES_NAME, capabilitiesJson);
      ExceptionUtils.putJSONObjectProperty(parameterJson, VALUE_NAME, parameterJsonDef);
      parametersArray.add(parameterJson);
    }

    errorsArray.add(error);

    // meta goes at the top level beside errors, not inside the error entry.
    if ( usedParameters != null) {
      JSONObject meta = new OrderedJSONObject();
      ExceptionUtils.putJSONObjectProperty(meta, "usedParams", usedParameters);
      ExceptionUtils.putJSONObjectProperty(errors, "meta", meta);
    }
        
    return errors;
  }
}
