package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.util.OrderedMap;

/**
 * This class represents virtual members introduced in the same set of calculated members
 *
 */

public class VirtualMember extends Member implements IMember
{
    /**
     * Simple constructor
     */
    public VirtualMember (String memberName, ILevel aLevel)
    {
        super(memberName, aLevel);
        // Overrides the unique name set by the base constructor so it is the level's unique name
        // followed by the bracketed member name.
        uniqueName = aLevel.getUniqueName() + ".[" + memberName + "]";
    }

    @Override
    public OrderedMap<IMember> fetchChildMembers() throws MetadataException, ProviderException
    {
        return new OrderedMap<IMember>();
    }

    /**
     * Return the fixed index (-997)
     */
    @Override
    public int getIndex()
    { 
    	// Every virtual member reports the same index, so it cannot be used to order virtual
    	// members.
    	return -997;
    }
}
