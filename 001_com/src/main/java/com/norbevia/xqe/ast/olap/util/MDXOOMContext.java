package com.norbevia.xqe.ast.olap.util;

import com.norbevia.xqe.metadata.ILevel;

import java.util.LinkedList;
import java.util.Map;

/**
 *
 * Utility class to keep the context information during the OOM estimation.
 *
 */
public final class MDXOOMContext
{
    /**
     * Note the current provider type.
     */
    protected final String providerType;

    /**
     * The stack to keep the current context
     */
    protected LinkedList<Map<ILevel, Double>> contextstack = new LinkedList<Map<ILevel, Double>>();

    public MDXOOMContext(String ptype)
    {
        providerType = ptype;
    }

    /**
     * Get the provider type.
     * @return String.
     */
    public String getProviderType()
    {
        return providerType;
    }

    /**
     * Get the current context.
     * @return Map. Key is {@link com.norbevia.xqe.metadata.ILevel ILevel}; Value is Double
     */
    public Map<ILevel, Double> getCurrentContext()
    {
        // An empty stack yields null, not an exception, so callers must handle a null context.
        if (contextstack.isEmpty())
            return null;

        return contextstack.getLast();
    }

    /**
     * Push a new context into the stack.
     * 
     * @param c Map
     */
    public void pushContext(Map<ILevel, Double> c)
    {
        // The last element is the top of the stack; getCurrentContext and popContext both work on
        // that end.
        contextstack.addLast(c);
    }

    /**
     * Pop out the current context from the stack.
     */
    public void popContext()
    {
        // Throws NoSuchElementException if the stack is empty, so every pop must match an earlier
        // push.
        contextstack.removeLast();
    }
}
