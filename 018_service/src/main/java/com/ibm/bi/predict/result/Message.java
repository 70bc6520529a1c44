package com.ibm.bi.predict.result;

import java.util.ArrayList;
import java.util.List;

/**
 * A warning or error of an analysis: its code, its text and the columns it is about.
 */
public class Message {

    /** The codes of the analysis messages. */
    public enum Code {
        TOO_FEW_ROWS,
        TOO_FEW_FIELDS,
        UNKNOWN_FIELD,
        CONSTANT_FIELD,
        NOT_AVAILABLE
    }

    private final Code messageCode;
    private final String caption;
    private final List<String> columnIds;

    public Message(Code messageCode, String caption, List<String> columnIds) {
        this.messageCode = messageCode;
        this.caption = caption;
        // Null becomes an empty list, so getColumnIds never returns null. A list that is given is
        // kept, not copied.
        this.columnIds = null == columnIds ? new ArrayList<String>() : columnIds;
    }

    public Code getMessageCode() {
        return messageCode;
    }

    public String getCaption() {
        return caption;
    }

    public List<String> getColumnIds() {
        return columnIds;
    }
}
