/*
 * Evaluates JSONPath expressions with the Jayway library against an already parsed object, a JSON
 * string or an input stream, all through one shared configuration built on the json-smart
 * provider. The string and stream variants compile the path again on every call.
 */
package com.norbevia.xqe.util.json;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.json.JsonSmartJsonProvider;

import java.io.IOException;
import java.io.InputStream;

import net.minidev.json.JSONValue;

public class JsonPathUtils {
    
    private static Configuration configuration = Configuration.builder().jsonProvider(new JsonSmartJsonProvider(-1, JSONValue.defaultReader.DEFAULT)).build();

    private JsonPathUtils() {
     }

    public static Object read(Object object, JsonPath jsonPath) {
        return jsonPath.read(object, configuration);
    }
    
    public static Object readFromInputStream(InputStream inputStream, String jsonPathString) throws IOException {
        try {
            JsonPath jsonPath = JsonPath.compile(jsonPathString);
            return jsonPath.read(inputStream, configuration);
        } finally {
            inputStream.close();
        }
    }

    public static Object read(String jsonString, String jsonPathString) {
        JsonPath jsonPath = JsonPath.compile(jsonPathString);
        return jsonPath.read(jsonString, configuration);
    }    
}
