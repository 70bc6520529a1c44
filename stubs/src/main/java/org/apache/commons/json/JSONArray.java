// Stand-in for org.apache.commons.json.JSONArray (the JSON4J API under the Apache Commons package;
// not served by Maven Central): a list of JSON values with typed getters; parsing and writing hand
// on to Jackson through the com.ibm.json.java stand-in's Parser and Serializer.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.ibm.json.java.internal.Serializer;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JSONArray extends ArrayList implements JSONArtifact {

    private static final long serialVersionUID = 1L;

    public JSONArray() {
    }

    public JSONArray(int initialCapacity) {
        super(initialCapacity);
    }

    public JSONArray(Collection values) throws JSONException {
        for (Object v : values) {
            put(v);
        }
    }

    public JSONArray(Object[] values) throws JSONException {
        for (Object v : values) {
            put(v);
        }
    }

    public JSONArray(String str) throws JSONException {
        this(new StringReader(str));
    }

    public JSONArray(Reader reader) throws JSONException {
        Object v = JSON.read(reader, false);
        if (!(v instanceof List)) {
            throw new JSONException("JSON text is not an array");
        }
        super.addAll((List) v);
    }

    public JSONArray(InputStream is) throws JSONException {
        this(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    // ---- put ----

    public JSONArray put(Object value) throws JSONException {
        if (value instanceof Map && !(value instanceof JSONObject)) {
            value = new JSONObject((Map) value);
        } else if (value instanceof Collection && !(value instanceof JSONArray)) {
            value = new JSONArray((Collection) value);
        }
        super.add(value == null ? JSONObject.NULL : value);
        return this;
    }

    public JSONArray put(int index, Object value) throws JSONException {
        while (size() <= index) {
            super.add(JSONObject.NULL);
        }
        set(index, value == null ? JSONObject.NULL : value);
        return this;
    }

    public JSONArray put(boolean value) {
        super.add(Boolean.valueOf(value));
        return this;
    }

    public JSONArray put(int value) {
        super.add(Integer.valueOf(value));
        return this;
    }

    public JSONArray put(long value) {
        super.add(Long.valueOf(value));
        return this;
    }

    public JSONArray put(double value) {
        super.add(Double.valueOf(value));
        return this;
    }

    // ---- get ----

    public Object getIndex(int index) throws JSONException {
        if (index < 0 || index >= size()) {
            throw new JSONException("Index out of range: " + index);
        }
        return get(index);
    }

    public Object opt(int index) {
        return index < 0 || index >= size() ? null : get(index);
    }

    public boolean isNull(int index) {
        Object v = opt(index);
        return v == null || v == JSONObject.NULL;
    }

    public String getString(int index) throws JSONException {
        Object v = getIndex(index);
        return v == JSONObject.NULL ? null : String.valueOf(v);
    }

    public boolean getBoolean(int index) throws JSONException {
        return JSONObject.toBoolean(index, getIndex(index));
    }

    public int getInt(int index) throws JSONException {
        return JSONObject.toNumber(index, getIndex(index)).intValue();
    }

    public long getLong(int index) throws JSONException {
        return JSONObject.toNumber(index, getIndex(index)).longValue();
    }

    public double getDouble(int index) throws JSONException {
        return JSONObject.toNumber(index, getIndex(index)).doubleValue();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        Object v = getIndex(index);
        if (v instanceof JSONObject) {
            return (JSONObject) v;
        }
        throw new JSONException("Element " + index + " is not a JSON object");
    }

    public JSONArray getJSONArray(int index) throws JSONException {
        Object v = getIndex(index);
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        throw new JSONException("Element " + index + " is not a JSON array");
    }

    public int length() {
        return size();
    }

    public String join(String separator) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                b.append(separator);
            }
            b.append(get(i));
        }
        return b.toString();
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
        try {
            return write(false);
        } catch (JSONException e) {
            return null;
        }
    }
}
