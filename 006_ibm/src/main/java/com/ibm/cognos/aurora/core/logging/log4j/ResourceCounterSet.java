package com.ibm.cognos.aurora.core.logging.log4j;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;

/**
 * The elapsed-time and CPU counters of a log4j performance event.
 */
public class ResourceCounterSet extends CCLResourceCounterSet
{
    public ResourceCounterSet(String name, ResourceCounterSet parent)
    {
        // Name and parent are passed unchanged to CCLResourceCounterSet.
        super(name, parent);
    }
}
