package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

/**
 * The tracking part of a bus header: the conversation a request belongs to.
 */
public class Tracking extends HeaderPart {

    public Tracking(Element tracking) {
        super(tracking);
    }

    /** The conversation context, or null when the tracking part has none. */
    public ConversationContext getConversationContext() {
        // Matched by local name only. A missing context gives null, so callers must check it
        // before reading its ids.
        Element context = child("conversationContext");
        return context == null ? null : new ConversationContext(context);
    }
}
