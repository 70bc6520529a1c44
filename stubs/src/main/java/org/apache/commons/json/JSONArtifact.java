// Stand-in for org.apache.commons.json.JSONArtifact (not served by Maven Central): the common type
// of JSONObject and JSONArray; writing hands on to Jackson through the com.ibm.json.java stand-in's
// Serializer.
package org.apache.commons.json;

import java.io.OutputStream;
import java.io.Writer;

public interface JSONArtifact {

    OutputStream write(OutputStream os) throws JSONException;

    OutputStream write(OutputStream os, boolean verbose) throws JSONException;

    Writer write(Writer writer) throws JSONException;

    Writer write(Writer writer, boolean verbose) throws JSONException;

    String write(boolean verbose) throws JSONException;

    String write() throws JSONException;
}
