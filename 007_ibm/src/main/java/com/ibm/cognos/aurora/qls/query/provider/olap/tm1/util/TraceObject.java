/*
 * Builds a tree of named trace nodes and renders it as one line. Each node prints its name, then
 * its attributes as key=value pairs inside square brackets, then its children in braces,
 * recursively. For example, node A with x=1 and child B renders as A[x=1]{B[]}.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The trace view of a TM1 metadata object: a name, attributes in the order they were set and
 * child objects, rendered as one line "Name[attr=value, ...]{child, ...}".
 */
public class TraceObject
{
    private final String mName;
    /**
     * LinkedHashMap keeps the order in which attributes were first set. Setting a name again
     * replaces the value but keeps its original position.
     */
    private final Map<String, Object> mAttributes = new LinkedHashMap<String, Object>();
    private final List<TraceObject> mChildren = new ArrayList<TraceObject>();

    public TraceObject(String name)
    {
        mName = name;
    }

    public void setAttribute(String name, Object value)
    {
        mAttributes.put(name, value);
    }

    public void addChild(TraceObject child)
    {
        mChildren.add(child);
    }

    public String render()
    {
        StringBuilder sb = new StringBuilder();
        render(sb);
        return sb.toString();
    }

    private void render(StringBuilder sb)
    {
        sb.append(mName).append('[');
        String sep = "";
        for (Map.Entry<String, Object> e : mAttributes.entrySet())
        {
            sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
            sep = ", ";
        }
        sb.append(']');
        // Braces appear only when there are children, while the brackets are always written, so a
        // node with no attributes still shows "[]".
        if (!mChildren.isEmpty())
        {
            sb.append('{');
            sep = "";
            for (TraceObject child : mChildren)
            {
                sb.append(sep);
                child.render(sb);
                sep = ", ";
            }
            sb.append('}');
        }
    }

    @Override
    public String toString()
    {
        return render();
    }
}
