// Stand-in for IBM JSON4J's com.ibm.json.java.JSONArray (not served by Maven Central): a list of
// JSON values; parsing and serialization hand on to Jackson (internal.Parser, internal.Serializer).
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.ibm.json.java.internal.Serializer;

@SuppressWarnings("rawtypes")
public class JSONArray extends ArrayList implements JSONArtifact {

    private static final long serialVersionUID = 1L;

    public JSONArray() {
    }

    public JSONArray(int initialCapacity) {
        super(initialCapacity);
    }

    public static JSONArray parse(Reader reader) throws IOException {
        Object v = JSON.PLAIN.parse(reader);
        if (!(v instanceof JSONArray)) {
            throw new IOException("JSON text is not an array");
        }
        return (JSONArray) v;
    }

    public static JSONArray parse(String str) throws IOException {
        if (str == null) {
            throw new NullPointerException("str");
        }
        return parse(new StringReader(str));
    }

    public static JSONArray parse(InputStream is) throws IOException {
        return parse(new java.io.InputStreamReader(is, StandardCharsets.UTF_8));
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
