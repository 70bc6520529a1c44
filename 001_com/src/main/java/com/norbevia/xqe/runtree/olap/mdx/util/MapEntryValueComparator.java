package com.norbevia.xqe.runtree.olap.mdx.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by their long value, largest first, so a profile lists the costliest
 * entries at the top.
 */
public class MapEntryValueComparator implements Comparator<Map.Entry<?, Long>> {

    /**
     * Arguments are reversed for descending order; a null value throws NullPointerException.
     */
    public int compare(Map.Entry<?, Long> e1, Map.Entry<?, Long> e2) {
        return e2.getValue().compareTo(e1.getValue());
    }
}
