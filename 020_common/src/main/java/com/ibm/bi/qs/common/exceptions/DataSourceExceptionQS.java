package com.ibm.bi.qs.common.exceptions;

import com.ibm.bi.platform.commons.messages.IMessageKey;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

/**
 * This class is thrown when a data source exception occurs.
 */
@SuppressWarnings("unchecked")
public class DataSourceExceptionQS extends QueryServiceException {

  /**
   * Serial Version ID
   */
  private static final long serialVersionUID = 523123518393664818L;

  /**
   * DS Static Strings
   */
  protected static final String DS_DATASOURCE_NAME = "dataSourceName";

  /**
   * The protected keys are used by subclasses; DS_SIGNONS and the JSON field names are public so
   * other code can read the built error.
   */
  protected static final String DS_CONNECTIONS = "connections";

  protected static final String DS_DATASOURCE_CONNECTION_NAME = "dataSourceConnectionName";

  public static final String DS_SIGNONS = "signons";

  public static final String CODE = "code";

  public static final String MESSAGE = "message";

  public static final String ERRORS = "errors";

  public static final String SUBCODE = "subcode";

  public static final String PARAMETERS = "parameters";

  public static final String NAME = "name";

  /**
   * Ordered, so parameters appear in the JSON in the order they were added.
   */
  private final JSONObject mJsonParameters = new OrderedJSONObject();

  /**
   * A hash map, so error-level parameters come out in no fixed order.
   */
  private final Map<String, String> mErrorParameters = new HashMap<String, String>();

  public DataSourceExceptionQS(final Throwable e, final IMessageKey.Param0 messageKey, final int statusCode) {
    super(e, statusCode, messageKey);
  }
  
  /**
   * Adds a parameter (key, value) pair to the parameters, replacing previous
   * values added for "key".
   * 
   * @param key
   *          The key (or "name") of the parameter.
   * @param value
   *          The value of the parameter.
   */
  protected void addParameter(final String key, final String value) {
    // Any failure from the JSON put is returned by ExceptionUtils and ignored here.
    ExceptionUtils.putJSONObjectProperty(mJsonParameters, key, value);
  }
  
  protected void addErrorParameter(final String key, final String value) {
	// These go on the error object itself, next to "code", not inside "parameters".
	mErrorParameters.put(key, value);
  }

  /**
   * Adds the set of values passed in as a single JSON Array (based on the key).
   * 
   * @param key
   *          The key (or "name") of the parameter.
   * @param value
   *          The list of values to be added.
   */
  protected void addArrayParameter(final String key, final List<String> value) {

    // A null or empty list leaves any earlier value under the key untouched.
    if (value != null && !value.isEmpty()) {
      final JSONArray jValues = new JSONArray();
      for (final String val : value) {
        // Each value becomes {"name": value}, so ["a","b"] gives [{"name":"a"},{"name":"b"}].
        final JSONObject jValue = new JSONObject();
        ExceptionUtils.putJSONObjectProperty(jValue, NAME, val);
        jValues.add(jValue);
      }

      ExceptionUtils.putJSONObjectProperty(mJsonParameters, key, jValues);
    }
  }

  /**
   * builds the error.
   * 
   * @param locale
   *          The locale, used to get the localized error message.
   * @return JSONObject representing the error.
   */
  @Override
  public JSONObject buildError(final Locale locale) 
  {
    // The JSON object containing all errors.
    JSONObject jsonErrors = new OrderedJSONObject();
    JSONArray jsonErrorArray = new JSONArray();
    ExceptionUtils.putJSONObjectProperty(jsonErrors, ERRORS, jsonErrorArray);

    // The root error object.
    JSONObject error = new OrderedJSONObject();
    final String errorCode = getMessageKey().getErrorCode();
    ExceptionUtils.putJSONObjectProperty(error, CODE, errorCode);
    final String msg = getLocalizedMessage(locale);
    // The localized message is taken to begin with the error code and one separator character,
    // which are cut off. For example, with a 10-character code and the message "CODE123456 Logon
    // failed", "Logon failed" remains. A message no longer than the code plus one leaves "message"
    // out.
    if (msg != null && msg.length() > (errorCode.length() + 1)) {
      ExceptionUtils.putJSONObjectProperty(error, MESSAGE, msg.substring(errorCode.length() + 1));
    }
    
    // Add error-level parameters such as the subcode
    for(Map.Entry<String, String> eparam : mErrorParameters.entrySet()) {
      // Error-level keys are written after code and message, so one named "code" or "message"
      // would replace those values.
      ExceptionUtils.putJSONObjectProperty(error, eparam.getKey(), eparam.getValue());
    }

    // Add all parameters to "parameters" array.
    JSONArray jsonParametersArray = new JSONArray();
    ExceptionUtils.putJSONObjectProperty(error, PARAMETERS, jsonParametersArray);
    // "parameters" always holds exactly one object carrying every parameter, even when it is
    // empty.
    jsonParametersArray.add(mJsonParameters);

    jsonErrorArray.add(error);
    return jsonErrors;
  }
}
