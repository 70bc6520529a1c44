package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

/**
 * The CAM (security) part of a bus header.
 */
public class CAM extends HeaderPart {

    public CAM(Element cam) {
        super(cam);
    }

    /** The passport, or null when the request carries none. */
    public CAMPassport getCAMPassport() {
        Element passport = child("CAMPassport");
        return passport == null ? null : new CAMPassport(passport);
    }

    public String getAction() {
        // Trimmed text; null when there is no action element, and empty when it is present but
        // blank.
        return childText("action");
    }
}
