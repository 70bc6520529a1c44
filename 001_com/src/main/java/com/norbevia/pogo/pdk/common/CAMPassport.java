package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

/**
 * The passport of a bus header's CAM part: the id of the signed-on session.
 */
public class CAMPassport extends HeaderPart {

    public CAMPassport(Element passport) {
        super(passport);
    }

    public String getId() {
        // Trimmed; null when the passport has no id element.
        return childText("id");
    }
}
