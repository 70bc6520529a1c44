// Stand-in for org.apache.commons.json.JSON (not served by Maven Central): parses JSON text into a
// JSONObject (OrderedJSONObject when asked) or JSONArray; hands on to Jackson through the
// com.ibm.json.java stand-in's Parser.
package org.apache.commons.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.ibm.json.java.internal.Parser;

public class JSON {

    /** What a JSON null is read as (a marker, so that has() still sees the key). */
    public static final Object NULL = JSONObject.NULL;

    static final Parser PLAIN = new Parser(JSONObject::new, JSONArray::new, JSONObject.NULL);
    static final Parser ORDERED = new Parser(OrderedJSONObject::new, JSONArray::new, JSONObject.NULL);

    static Object read(Reader reader, boolean order) throws JSONException {
        try {
            return (order ? ORDERED : PLAIN).parse(reader);
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }

    public static JSONArtifact parse(Reader reader, boolean order) throws JSONException {
        Object v = read(reader, order);
        if (!(v instanceof JSONArtifact)) {
            throw new JSONException("JSON text is neither an object nor an array");
        }
        return (JSONArtifact) v;
    }

    public static JSONArtifact parse(Reader reader) throws JSONException {
        return parse(reader, false);
    }

    public static JSONArtifact parse(InputStream is, boolean order) throws JSONException {
        return parse(new InputStreamReader(is, StandardCharsets.UTF_8), order);
    }

    public static JSONArtifact parse(InputStream is) throws JSONException {
        return parse(is, false);
    }

    public static JSONArtifact parse(String str, boolean order) throws JSONException {
        if (str == null) {
            throw new NullPointerException("str");
        }
        return parse(new StringReader(str), order);
    }

    public static JSONArtifact parse(String str) throws JSONException {
        return parse(str, false);
    }
}
