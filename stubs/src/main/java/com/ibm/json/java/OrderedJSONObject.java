// Stand-in for IBM JSON4J's com.ibm.json.java.OrderedJSONObject (not served by Maven Central): a
// JSONObject that keeps its keys in insertion order when iterated and serialized.
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

@SuppressWarnings("rawtypes")
public class OrderedJSONObject extends JSONObject {

    private static final long serialVersionUID = 1L;

    public OrderedJSONObject() {
    }

    public static OrderedJSONObject parse(Reader reader) throws IOException {
        Object v = JSON.ORDERED.parse(reader);
        if (!(v instanceof OrderedJSONObject)) {
            throw new IOException("JSON text is not an object");
        }
        return (OrderedJSONObject) v;
    }

    public static OrderedJSONObject parse(String str) throws IOException {
        if (str == null) {
            throw new NullPointerException("str");
        }
        return parse(new StringReader(str));
    }

    public static OrderedJSONObject parse(InputStream is) throws IOException {
        return parse(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    /** The keys in the order they were put. */
    public Iterator getOrder() {
        return keySet().iterator();
    }
}
