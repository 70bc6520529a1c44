package com.ibm.bi.predict.fastpattern.result;

/**
 * One entry of a {@link CaptionedMessage}: its short and its long text.
 */
public class MessageEntry {
    private final String shortMsg;
    private final String longMsg;

    /**
     * Either text may be null. Neither is checked or trimmed here.
     */
    public MessageEntry(String shortMsg, String longMsg) {
        this.shortMsg = shortMsg;
        this.longMsg = longMsg;
    }

    public String getShortMsg() {
        return shortMsg;
    }

    public String getLongMsg() {
        return longMsg;
    }
}
