package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.util.OrderedMap;

import java.util.List;

/**
 * A member whose children are all the members of the level directly below its own level.
 */
public class AllMember extends Member {

	public AllMember(String name, ILevel level)
	{
		super(name, level);
	}

    /**
     * Builds the child map from the next level's member list, adding members in that list's order,
     * so an empty next level gives an empty map.
     */
    public OrderedMap<IMember> fetchChildMembers() throws MetadataException, ProviderException
    {
        // The cast needs the member's level to be a Level, or a ClassCastException is thrown.
        List<IMember> memsList = ((Level)getLevel()).getNextLevel().getMembers();
        IMember mems[] = memsList.toArray(new IMember[memsList.size()]);
        OrderedMap<IMember> result = new OrderedMap<IMember>();
        for(int i = 0; i < mems.length; i++) {
            IMember mem = mems[i];
            result.put(mem);
        }
        return result;
    }
}
