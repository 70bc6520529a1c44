// Stand-in for org.apache.commons.json.JSONObject (the JSON4J API under the Apache Commons package;
// not served by Maven Central): a map of JSON values with typed getters; parsing and writing hand on
// to Jackson through the com.ibm.json.java stand-in's Parser and Serializer.
// Keys keep their insertion order (a LinkedHashMap, still a HashMap for callers).
package org.apache.commons.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.json.java.internal.JSONNull;
import com.ibm.json.java.internal.Serializer;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JSONObject extends LinkedHashMap implements JSONArtifact {

    private static final long serialVersionUID = 1L;

    /** The value of a key that is present and holds JSON null. */
    public static final Object NULL = new Null();

    public JSONObject() {
    }

    public JSONObject(String str) throws JSONException {
        this(new StringReader(checkNotNull(str)));
    }

    public JSONObject(Reader reader) throws JSONException {
        Object v = JSON.read(reader, this instanceof OrderedJSONObject);
        if (!(v instanceof Map)) {
            throw new JSONException("JSON text is not an object");
        }
        super.putAll((Map) v);
    }

    public JSONObject(InputStream is) throws JSONException {
        this(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    public JSONObject(Map map) {
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            super.put(String.valueOf(e.getKey()), e.getValue());
        }
    }

    private static String checkNotNull(String s) {
        if (s == null) {
            throw new NullPointerException("str");
        }
        return s;
    }

    // ---- put ----

    @Override
    public Object put(Object key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        return super.put(key instanceof String ? key : key.toString(), value == null ? NULL : value);
    }

    public JSONObject put(String key, Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("key must not be null");
        }
        if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
            throw new JSONException("JSON does not allow non-finite numbers: " + key);
        }
        super.put(key, value == null ? NULL : value);
        return this;
    }

    public JSONObject put(String key, boolean value) throws JSONException {
        return put(key, (Object) Boolean.valueOf(value));
    }

    public JSONObject put(String key, int value) throws JSONException {
        return put(key, (Object) Integer.valueOf(value));
    }

    public JSONObject put(String key, long value) throws JSONException {
        return put(key, (Object) Long.valueOf(value));
    }

    public JSONObject put(String key, short value) throws JSONException {
        return put(key, (Object) Short.valueOf(value));
    }

    public JSONObject put(String key, double value) throws JSONException {
        return put(key, (Object) Double.valueOf(value));
    }

    public JSONObject put(String key, Map value) throws JSONException {
        return put(key, (Object) (value == null || value instanceof JSONObject ? value : new JSONObject(value)));
    }

    public JSONObject put(String key, Collection value) throws JSONException {
        return put(key, (Object) (value == null || value instanceof JSONArray ? value : new JSONArray(value)));
    }

    /** Adds the value to the array under key, making the array when the key is absent or single. */
    public JSONObject append(String key, Object value) throws JSONException {
        Object old = opt(key);
        if (old == null) {
            JSONArray a = new JSONArray();
            a.put(value);
            put(key, (Object) a);
        } else if (old instanceof JSONArray) {
            ((JSONArray) old).put(value);
        } else {
            JSONArray a = new JSONArray();
            a.put(old);
            a.put(value);
            put(key, (Object) a);
        }
        return this;
    }

    // ---- get ----

    public Object get(String key) throws JSONException {
        if (!containsKey(key)) {
            throw new JSONException("No such key: " + key);
        }
        return super.get(key);
    }

    public Object opt(String key) {
        return key == null ? null : super.get(key);
    }

    public boolean has(String key) {
        return key != null && containsKey(key);
    }

    public boolean isNull(String key) {
        Object v = opt(key);
        return v == null || v == NULL;
    }

    public String getString(String key) throws JSONException {
        Object v = get(key);
        return v == NULL ? null : String.valueOf(v);
    }

    public boolean getBoolean(String key) throws JSONException {
        return toBoolean(key, get(key));
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        try {
            return has(key) ? toBoolean(key, opt(key)) : defaultValue;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public double getDouble(String key) throws JSONException {
        return toNumber(key, get(key)).doubleValue();
    }

    public int getInt(String key) throws JSONException {
        return toNumber(key, get(key)).intValue();
    }

    public long getLong(String key) throws JSONException {
        return toNumber(key, get(key)).longValue();
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        Object v = get(key);
        if (v instanceof JSONObject) {
            return (JSONObject) v;
        }
        if (v instanceof Map) {
            return new JSONObject((Map) v);
        }
        throw new JSONException("Value of " + key + " is not a JSON object");
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        Object v = get(key);
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        if (v instanceof Collection) {
            return new JSONArray((Collection) v);
        }
        throw new JSONException("Value of " + key + " is not a JSON array");
    }

    public JSONArray optJSONArray(String key) {
        return optJSONArray(key, null);
    }

    public JSONArray optJSONArray(String key, JSONArray defaultValue) {
        Object v = opt(key);
        return v instanceof JSONArray ? (JSONArray) v : defaultValue;
    }

    static boolean toBoolean(Object where, Object v) throws JSONException {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String) {
            if ("true".equalsIgnoreCase((String) v)) {
                return true;
            }
            if ("false".equalsIgnoreCase((String) v)) {
                return false;
            }
        }
        throw new JSONException("Value of " + where + " is not a boolean");
    }

    static Number toNumber(Object where, Object v) throws JSONException {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof String) {
            try {
                return Double.valueOf(((String) v).trim());
            } catch (NumberFormatException e) {
                // falls through
            }
        }
        throw new JSONException("Value of " + where + " is not a number");
    }

    // ---- keys ----

    public int length() {
        return size();
    }

    public Iterator keys() {
        return keySet().iterator();
    }

    // ---- write ----

    public OutputStream write(OutputStream os) throws JSONException {
        return write(os, false);
    }

    public OutputStream write(OutputStream os, boolean verbose) throws JSONException {
        try {
            Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
            write(w, verbose);
            w.flush();
        } catch (IOException e) {
            throw new JSONException(e);
        }
        return os;
    }

    public Writer write(Writer writer) throws JSONException {
        return write(writer, false);
    }

    public Writer write(Writer writer, boolean verbose) throws JSONException {
        try {
            Serializer s = new Serializer(writer, verbose);
            s.writeObject(this).flush();
            s.close();
        } catch (IOException e) {
            throw new JSONException(e);
        }
        return writer;
    }

    public String write(boolean verbose) throws JSONException {
        try {
            return Serializer.toJSONString(this, verbose);
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }

    public String write() throws JSONException {
        return write(false);
    }

    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean verbose) {
        try {
            return write(verbose);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The JSON null marker. */
    private static final class Null implements JSONNull.Marker, java.io.Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean equals(Object o) {
            return o == null || o == this;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    }
}
