package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

/**
 * The dispatcher transport variables of a bus header: name/value items the dispatcher carries
 * along with a message.
 */
public class DispatcherTransportVars extends HeaderPart {

    public DispatcherTransportVars(Element vars) {
        super(vars);
    }

    private Element item(String name) {
        // A null name matches no item.
        if (name == null) {
            return null;
        }
        for (Object o : mElement.elements()) {
            Element item = (Element) o;
            // Names are compared after trimming, exactly and case-sensitively; the first matching
            // item wins.
            if (name.equals(item.elementTextTrim("name"))) {
                return item;
            }
        }
        return null;
    }

    /** The value of the named variable, or null. */
    public String getValue(String name) {
        Element item = item(name);
        // The value is returned untrimmed, and is null when the item has no value element.
        return item == null ? null : item.elementText("value");
    }

    /** Removes the named variable; nothing happens when there is none. */
    public void removeValue(String name) {
        Element item = item(name);
        if (item != null) {
            // Only the first item with that name is removed; any duplicates remain.
            mElement.remove(item);
        }
    }
}
