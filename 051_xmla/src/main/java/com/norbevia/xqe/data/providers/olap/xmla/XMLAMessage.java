/*
 * Immutable holder of one error or warning message: its type, code, description, source and help
 * file, all fixed at construction.
 */
package com.norbevia.xqe.data.providers.olap.xmla;

public class XMLAMessage {
    public enum MessageTypeEnum {
        ERROR,
        WARNING
    }

    /**
     * No argument is checked, so any field may be null.
     */
    public XMLAMessage(MessageTypeEnum theType, String theCode, String theDescription, String theSource, String theHelpFile) {
        type = theType;
        code = theCode;
        description = theDescription;
        source = theSource;
        helpFile = theHelpFile;
    }

    public MessageTypeEnum getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getSource() {
        return source;
    }

    public String getHelpFile() {
        return helpFile;
    }

    /**
     * Renders every field except the type; a null field appears as null, for example Code=E1,
     * Description=Bad, Source=null, HelpFile=null.
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Code=").append(code).append(", Description=").append(description);
        buffer.append(", Source=").append(source).append(", HelpFile=").append(helpFile);
        return buffer.toString();
    }

    private final MessageTypeEnum type;
    private final String code;
    private final String description;
    private final String source;
    private final String helpFile;
}
