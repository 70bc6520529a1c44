package com.norbevia.pogo.pdk.common;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A typed view on the bus:biBusHeader element of a bus message. The parts it hands out read and
 * change the same element, so a change made through them travels with the message.
 */
public class BiBusHeader extends HeaderPart {

    public BiBusHeader(Element biBusHeader) {
        super(biBusHeader);
    }

    /** The CAM (security) part, or null when the header has none. */
    public CAM getCam() {
        Element cam = child("CAM");
        return cam == null ? null : new CAM(cam);
    }

    /** The user capability cache; an empty one (holding no capability) when the header has none. */
    public UserCapabilityCache getUserCapabilityCache() {
        Element cache = child("userCapabilityCache");
        // The empty cache is detached: it isn't added to the header, so nothing stored through it
        // reaches the message.
        return new UserCapabilityCache(cache == null ? DocumentHelper.createElement("userCapabilityCache") : cache);
    }

    /** The tracking part, or null when the header has none. */
    public Tracking getTracking() {
        Element tracking = child("tracking");
        return tracking == null ? null : new Tracking(tracking);
    }

    /** The dispatcher transport variables, created empty when the header has none. */
    public DispatcherTransportVars getDispatcherTransportVars() {
        Element vars = child("dispatcherTransportVars");
        if (vars == null) {
            // Unlike the other parts, a missing element is added to the header here, so this
            // getter changes the message.
            vars = mElement.addElement("dispatcherTransportVars");
        }
        return new DispatcherTransportVars(vars);
    }
}
