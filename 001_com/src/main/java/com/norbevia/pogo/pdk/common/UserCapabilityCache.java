package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

/**
 * The user capability cache of a bus header: the capabilities (by name) the signed-on user holds.
 */
public class UserCapabilityCache extends HeaderPart {

    public UserCapabilityCache(Element cache) {
        super(cache);
    }

    /** True when the named capability is one of the cached items. */
    public boolean hasItem(String capability) {
        // A null capability is never held. The search goes to every depth below the cache.
        return capability != null && hasItem(mElement, capability);
    }

    private static boolean hasItem(Element parent, String capability) {
        for (Object o : parent.elements()) {
            Element e = (Element) o;
            // Only leaf elements are compared; an element with children is searched in turn, so
            // nested arrays count.
            if (e.elements().isEmpty()) {
                // a SOAP-encoded array's members count whatever their name (Axis names them after the array)
                if (("item".equals(e.getName()) || "userCapabilities".equals(parent.getName()))
                        && capability.equals(e.getTextTrim())) {
                    return true;
                }
            } else if (hasItem(e, capability)) {
                return true;
            }
        }
        return false;
    }
}
