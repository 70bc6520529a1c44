/*
 * Lists the ten JSON function classes, covering both the scalar ones and the two SetFunction
 * aggregates.
 */
package com.norbevia.xqe.function.json;

public abstract class JSONFunctions {

  public static final Class<?>[] CLASSES = new Class<?>[] { JSONArray.class, JSONArrayAgg.class, JSONDocument.class,
      JSONExists.class, JSONObject.class, JSONObjectAgg.class, JSONQuery.class, JSONTable.class, JSONValue.class,
      ToJSON.class };
}
