// Stand-in for IBM JSON4J's com.ibm.json.java.JSONObject (not served by Maven Central): a map of
// JSON values; parsing and serialization hand on to Jackson (internal.Parser, internal.Serializer).
// Keys keep their insertion order (a LinkedHashMap, still a HashMap for callers).
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.json.java.internal.Serializer;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JSONObject extends LinkedHashMap implements JSONArtifact {

    private static final long serialVersionUID = 1L;

    public JSONObject() {
    }

    public static JSONObject parse(Reader reader) throws IOException {
        Object v = JSON.PLAIN.parse(reader);
        if (!(v instanceof JSONObject)) {
            throw new IOException("JSON text is not an object");
        }
        return (JSONObject) v;
    }

    public static JSONObject parse(String str) throws IOException {
        if (str == null) {
            throw new NullPointerException("str");
        }
        return parse(new StringReader(str));
    }

    public static JSONObject parse(InputStream is) throws IOException {
        return parse(new java.io.InputStreamReader(is, StandardCharsets.UTF_8));
    }

    // Only a null key is refused here, and any value is taken. JSON4J's JSONObject also refuses a
    // key that is not a String.
    @Override
    public Object put(Object key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        return super.put(key, value);
    }

    @Override
    public void putAll(Map m) {
        for (Object o : m.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            put(e.getKey(), e.getValue());
        }
    }

    public void serialize(OutputStream os) throws IOException {
        serialize(os, false);
    }

    public void serialize(OutputStream os, boolean verbose) throws IOException {
        Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        serialize(w, verbose);
        w.flush();
    }

    public void serialize(Writer writer) throws IOException {
        serialize(writer, false);
    }

    public void serialize(Writer writer, boolean verbose) throws IOException {
        Serializer s = new Serializer(writer, verbose);
        s.writeObject(this).flush();
        s.close();
    }

    public String serialize(boolean verbose) throws IOException {
        return Serializer.toJSONString(this, verbose);
    }

    public String serialize() throws IOException {
        return serialize(false);
    }

    @Override
    public String toString() {
        try {
            return serialize(false);
        } catch (IOException e) {
            return null;
        }
    }
}
