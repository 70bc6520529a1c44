// Stand-in for IBM XCI's com.ibm.xml.xci.serializer.SerializeParamValue (not served by Maven
// Central): values of the serialization parameters passed to Cursor.serialize.
package com.ibm.xml.xci.serializer;

public final class SerializeParamValue {

    public static final String METHOD_XML = "xml";
    public static final String METHOD_HTML = "html";
    public static final String METHOD_TEXT = "text";

    private SerializeParamValue() {
    }
}
