package com.ibm.cognos.fpm.common.graph;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Property values a node must have to pass a node filter (before the filter's own evaluate is
 * called, if it asks for that).
 */
public class NodePropertyFilters
{
    private final Map<String, Object> mRequired = new LinkedHashMap<String, Object>();

    public void addFilter(String propertyName, Object value)
    {
        // Adding a name again replaces its value. A null value requires the property to be missing
        // or null.
        mRequired.put(propertyName, value);
    }

    public Map<String, Object> getFilters()
    {
        // This is a read-only view, so later addFilter calls still show through it.
        return Collections.unmodifiableMap(mRequired);
    }
}
