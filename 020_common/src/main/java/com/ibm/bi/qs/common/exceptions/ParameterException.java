package com.ibm.bi.qs.common.exceptions;

import com.ibm.bi.common.exceptions.cqe.catalogs.CQEError;
import com.ibm.bi.platform.commons.messages.IMessageKey;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

/**
 * This class represents a parameter-related failure in QS.
 */
public class ParameterException
  extends QueryServiceException
{

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = -8182027726975230490L;

  /**
   * Stored as passed in; a null map makes getParameter and buildError throw NullPointerException.
   */
  private final Map<String, Object> parameters;

  /**
   * @param e the cause
   * @param statusCode the status code of the error
   * @param messageKey the key for the error message
   * @param parameters the parameters of the error
   */
  public ParameterException(final Throwable e,
                            final int statusCode,
                            final IMessageKey.Param0 messageKey,
                            final Map<String, Object> parameters) {
    super(e, statusCode, messageKey);
    this.parameters = parameters;
  }

  /**
   * Gets the value of a parameter by name
   * 
   * @param key the name of the parameter
   * @return the value of the parameter
   */
  public Object getParameter(final String key) {
    return this.parameters.get(key);
  }

  /**
   * Builds the error - JSON representation.
   */
  @Override
  public JSONObject buildError(Locale locale) {
    JSONObject errors = new OrderedJSONObject();
    // Set up an (empty) array for all errors.
    JSONArray errorsArray = new JSONArray();
    ExceptionUtils.putJSONObjectProperty(errors, "errors", errorsArray);

    // Now, create the root error object, set it up and add it to errors.
    JSONObject error = new OrderedJSONObject();
    // Always reports the logon-failure code, whatever message key was passed to the constructor.
    String errorCode = CQEError.DS_DataSourceLogonFailure.getErrorCode();
    ExceptionUtils.putJSONObjectProperty(error, "code", errorCode);
    String msg = getLocalizedMessage(locale);
    // Drops the code and one separator character from the front of the message; a message no
    // longer than that is left out.
    if (null != msg && msg.length() > (errorCode.length() + 1)) {
      ExceptionUtils.putJSONObjectProperty(error, "message", msg.substring(errorCode.length() + 1));
    }

    JSONArray parametersArray = new JSONArray();
    ExceptionUtils.putJSONObjectProperty(error, "parameters", parametersArray);
    JSONObject parameter = new OrderedJSONObject();
    // Only these two keys are reported. Missing entries give null values, and other map entries
    // are never written.
    ExceptionUtils.putJSONObjectProperty(parameter, "dataSourceName", getParameter("dataSourceName"));
    ExceptionUtils.putJSONObjectProperty(parameter, "dataSourceConnectionName", getParameter("dataSourceConnectionName"));
    parametersArray.add(parameter);
    errorsArray.add(error);
    return errors;
  }
}
