// Stand-in for IBM JSON4J's com.ibm.json.java.JSON (not served by Maven Central): parses any JSON
// text into a JSONObject (or OrderedJSONObject) or JSONArray; hands on to Jackson (internal.Parser).
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.ibm.json.java.internal.Parser;

public class JSON {

    static final Parser PLAIN = new Parser(JSONObject::new, JSONArray::new, null);
    static final Parser ORDERED = new Parser(OrderedJSONObject::new, JSONArray::new, null);

    public static JSONArtifact parse(Reader reader, boolean order) throws IOException {
        Object v = (order ? ORDERED : PLAIN).parse(reader);
        if (!(v instanceof JSONArtifact)) {
            throw new IOException("JSON text is neither an object nor an array");
        }
        return (JSONArtifact) v;
    }

    public static JSONArtifact parse(Reader reader) throws IOException {
        return parse(reader, false);
    }

    public static JSONArtifact parse(InputStream is, boolean order) throws IOException {
        return parse(new InputStreamReader(is, StandardCharsets.UTF_8), order);
    }

    public static JSONArtifact parse(InputStream is) throws IOException {
        return parse(is, false);
    }

    public static JSONArtifact parse(String str, boolean order) throws IOException {
        if (str == null) {
            throw new NullPointerException("str");
        }
        return parse(new StringReader(str), order);
    }

    public static JSONArtifact parse(String str) throws IOException {
        return parse(str, false);
    }
}
