package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.util.FastLongBigArray;

public class EdgeOrdinalMapping
{
    /** The mapping from coordinate ordinals in the result,
     * to the original result coordinate ordinal */
    private FastLongBigArray ordinalMap = null;
    /** Result edge ordinal mapping of the child operator */
    private EdgeOrdinalMapping childMap = null;
    private boolean hasMapping = false;
    
    
    EdgeOrdinalMapping()
    {
        ordinalMap = new FastLongBigArray();  
    }
    
    /** Constructor chaining the mapping of a child.
     * @param child result edge ordinal mapping from child
     */
    EdgeOrdinalMapping(EdgeOrdinalMapping child)
    {
        this();
        childMap = child;
    }

    public void map(long ordinal, long childEdgeOrdinal)
    {
        // Child ordinals are resolved through the child map before they are stored, so this map
        // always points straight at the original ordinals.
        if (childMap != null)
        {
            Long oldValue = childMap.lookup(childEdgeOrdinal);
            if (oldValue != null)
            {
                childEdgeOrdinal = oldValue.longValue();
            }
        }
        // hasMapping stays false while every stored pair is identity; callers can then skip
        // remapping.
        if (ordinal != childEdgeOrdinal)
        {
            hasMapping = true;
        }
        ordinalMap.put( ordinal, childEdgeOrdinal );
    }

    /** Lookup mapping from the left coordinate to the right
     *  ordinal for this edge */
    public long lookup(long ordinal)
    {
        long value = ordinalMap.get(ordinal);
        // -1 marks an unset slot, so an ordinal can never be mapped to -1; unset ordinals resolve
        // to themselves.
        if (value == -1L)
        {
            // No mapping found for the coordinate, assume identity mapping
            return ordinal;
        }
        return value;
    }

    public boolean isEmpty()
    {
        return ordinalMap.size() == 0L;
    }

    public boolean hasMapping()
    {
        return hasMapping;
    }
    
    /** Creates the reverse of this mapping, from the mapped ordinals
     *  back to the original ordinals.
     */
    public EdgeOrdinalMapping createReverseMapping()
    {
        // The reversed map has no child, so its values are taken as they are. If several ordinals
        // map to the same target, the last one wins.
        EdgeOrdinalMapping reversedMapping = new EdgeOrdinalMapping();
        for (long fromOrdinal = 0L; fromOrdinal < ordinalMap.size(); fromOrdinal++)
        {
            long toOrdinal = ordinalMap.get(fromOrdinal);
            if (toOrdinal != -1L)
            {
                // Only valid mappings are kept
                reversedMapping.map(toOrdinal, fromOrdinal);
            }
        }
        return reversedMapping;
    }
}
