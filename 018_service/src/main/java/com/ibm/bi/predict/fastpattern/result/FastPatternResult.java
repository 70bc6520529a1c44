/*
 * Bundles what a pattern detection run returns: a status code, the content, plain error and
 * warning messages, and captioned messages for display. Each field is set once in the constructor
 * and only read afterwards. The lists are stored as given, not copied.
 */
package com.ibm.bi.predict.fastpattern.result;

import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.result.StatusCode;

import java.util.List;

/**
 * The outcome of a pattern detection run: its status, messages and the key drivers found
 * (getContent).
 */
public class FastPatternResult {
    private final StatusCode status;
    /**
     * Typed Object, so callers must cast it; FastPatternService passes an empty list when the run
     * fails.
     */
    private final Object content;
    private final List<Message> errorMessages;
    private final List<Message> warningMessages;
    private final List<CaptionedMessage> messages;

    public FastPatternResult(StatusCode status, Object content, List<Message> errorMessages,
            List<Message> warningMessages, List<CaptionedMessage> messages) {
        this.status = status;
        this.content = content;
        this.errorMessages = errorMessages;
        this.warningMessages = warningMessages;
        this.messages = messages;
    }

    public StatusCode getStatus() {
        return status;
    }

    public Object getContent() {
        return content;
    }

    public List<Message> getErrorMessages() {
        return errorMessages;
    }

    public List<Message> getWarningMessages() {
        return warningMessages;
    }

    public List<CaptionedMessage> getMessages() {
        return messages;
    }
}
