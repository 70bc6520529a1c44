/*
 * Puts a property into a JSON object, returning any exception the put throws, or null on success.
 */
package com.ibm.bi.qs.common.exceptions;

import org.apache.commons.json.JSONObject;

public class ExceptionUtils {

  public static Exception putJSONObjectProperty(JSONObject jsonObj, Object key, Object value) {
    Exception e = null;
    try {
      jsonObj.put(key, value);
    } catch (Exception ex) {
      e = ex;
    }
    return e;
  }
}
