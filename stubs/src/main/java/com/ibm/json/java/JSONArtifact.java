// Stand-in for IBM JSON4J's com.ibm.json.java.JSONArtifact (not served by Maven Central): the
// common type of JSONObject and JSONArray; serialization hands on to Jackson (internal.Serializer).
package com.ibm.json.java;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public interface JSONArtifact {

    void serialize(OutputStream os) throws IOException;

    void serialize(OutputStream os, boolean verbose) throws IOException;

    void serialize(Writer writer) throws IOException;

    void serialize(Writer writer, boolean verbose) throws IOException;

    String serialize(boolean verbose) throws IOException;

    String serialize() throws IOException;
}
