package com.ibm.bi.predict.fastpattern.result;

import java.util.List;

/**
 * A message of a pattern detection run: an id, a caption and its entries.
 */
public class CaptionedMessage {
    private final String id;
    private final String caption;
    private final List<MessageEntry> entries;

    /**
     * The entries list is kept as given, not copied. Nothing here checks it for null.
     */
    public CaptionedMessage(String id, String caption, List<MessageEntry> entries) {
        this.id = id;
        this.caption = caption;
        this.entries = entries;
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public List<MessageEntry> getEntries() {
        return entries;
    }
}
