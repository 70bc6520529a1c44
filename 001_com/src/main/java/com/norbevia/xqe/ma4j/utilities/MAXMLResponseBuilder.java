/*
 * Builds XML text by appending fragments to one StringBuilder in call order, without tracking open
 * elements, so callers must pair start and end tags and close attribute lists themselves. A start
 * tag with attributes takes three steps: addElement with E_START_ATTRIB writes '<name', each
 * addAttribute appends ' name="value"', and endElement writes '>' or '/>'. Attribute values are
 * transformed and escaped, while addText appends text exactly as given.
 */
package com.norbevia.xqe.ma4j.utilities;

import com.norbevia.xqe.ma4j.framework.IMAAttributeTransformer;

public class MAXMLResponseBuilder {

    public IMAAttributeTransformer getAttributeTransformer() {
        return mAttributeTransformer;
    }

    public void setAttributeTransformer(IMAAttributeTransformer attributeTransformer) {
        mAttributeTransformer = attributeTransformer;
    }

    public String getXML() {
        // Returns everything appended since the last initialize without clearing it, so it can be
        // called again.
        return mXmlString.toString();
    }

    public void initialize() {
        // Discards accumulated text; the constructor calls it, so the buffer is never null.
        mXmlString = new StringBuilder();
    }

    public void addElement(String name, int type) {

        // An element named exactly namespace is written as folder in both start and end tags, so
        // pairs still match.
        if (name.compareTo("namespace") == 0)
            name = "folder";
        // E_END and E_END_NO_LEADING_LF produce identical output, and an unknown type writes
        // nothing.
        switch (type) {
        case E_START_ATTRIB:
            mXmlString.append(LESS).append(name);
            break;
        case E_START_NO_ATTRIB:
            mXmlString.append(LESS).append(name).append(MORE);
            break;
        case E_END:
            mXmlString.append(LESS_SLASH).append(name).append(MORE);
            break;
        case E_END_NO_LEADING_LF:
            mXmlString.append(LESS_SLASH).append(name).append(MORE);
            break;
        }
    }

    public void addEmptyElement(String name) {

        // Writes '<name/>' in one step, with no room for attributes; for an empty element with
        // attributes use E_START_ATTRIB and then endElement(true).
        mXmlString.append(LESS).append(name).append("/>");
    }

    public void addAttribute(String name, String value) {

        // Appends directly after whatever was written last, so it belongs between an
        // E_START_ATTRIB start and endElement. A null transformer result drops the whole
        // attribute, name included.
        value = transformAttributeValue(name, value);
        if (null == value)
            return;

        mXmlString.append(" ").append(name).append("=\"").append(escapeAttributeValue(value)).append("\"");
    }

    /**
     * Also escapes the double quote, because values are written inside double quotes. For example,
     * a"b becomes a&quot;b.
     */
    private static String escapeAttributeValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void addAttribute(String name, int value) {

        // The int is formatted in decimal and takes the same transform path, so the transformer
        // sees it as a string.
        addAttribute(name, Integer.toString(value));
    }

    public void endElement(boolean bAddSlash) {

        // true closes an empty element with '/>'; false ends the start tag with '>' so content and
        // an E_END tag can follow.
        if (bAddSlash)
            mXmlString.append("/");

        mXmlString.append(MORE);
    }

    public void addCData(String name, String value) {

        // The value goes inside a CDATA section without escaping; a null value is appended as the
        // text null.
        addElement(name, E_START_NO_ATTRIB);
        mXmlString.append("<![CDATA[").append(value).append("]]>");
        addElement(name, E_END);
    }

    public void addText(String text) {

        // Appended as is; callers escape content themselves, as MADOMResponseBuilder does for text
        // nodes.
        mXmlString.append(text);
    }

    public void addInt(int value) {

        mXmlString.append(value);
    }

    public void buildResponseHeader() {

        // Opens the fixed wrapper that buildResponseFooter closes, mirroring the skeleton
        // MADOMResponseBuilder builds in its DOM. The declaration is included here, so
        // buildEncodingElement would repeat it if both were called.
        final String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<response><connectionID value=\"***\"/><ResponseRoot>";
        addText(header);
    }

    public void buildResponseFooter() {

        final String footer = "</ResponseRoot></response>";
        addText(footer);
    }

    public void buildEncodingElement() {

        addText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    private String transformAttributeValue(String attributeName, String attributeValue) {

        if (null != mAttributeTransformer)
            return mAttributeTransformer.transform(attributeName, attributeValue);
        return attributeValue;
    }

    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String LESS = "<";
    private static final String MORE = ">";
    private static final String LESS_SLASH = "</";

    /**
     * Type codes accepted by addElement.
     */
    public static final int E_START_ATTRIB = 0;
    public static final int E_START_NO_ATTRIB = 1;
    public static final int E_END = 2;
    public static final int E_END_NO_LEADING_LF = 3;

    private StringBuilder mXmlString;
    private IMAAttributeTransformer mAttributeTransformer = null;

    public MAXMLResponseBuilder() {
        super();
        initialize();
    }
}
