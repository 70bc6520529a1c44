package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

/**
 * The conversation context of a bus header's tracking part.
 */
public class ConversationContext extends HeaderPart {

    public ConversationContext(Element context) {
        super(context);
    }

    /**
     * Both getters trim, and return null when the child element is missing.
     */
    public String getId() {
        return childText("id");
    }

    public String getNodeID() {
        return childText("nodeID");
    }
}
