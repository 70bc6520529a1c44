/*
 * Supplies the single top member of a hierarchy or dimension as this level's only member.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.util.OrderedMap;

/**
 * Root level of the dimension.
 * Has only one member. 
 */
public class AllLevel extends Level 
{

	private static final long serialVersionUID = 1L;
	
	public AllLevel(String n, Dimension d)
    {
        super(n,d);   
    }
	
	public AllLevel(String n, Hierarchy h)
	{
		super(n,h);
	}
    
    protected OrderedMap<IMember> fetchMembers() throws MetadataException, ProviderException
    {
    	
    	// The name is the fixed prefix "(All) " followed by the dimension name, for example "(All)
    	// Time". Each call to this method builds a new member.
    	AllMember am = new AllMember ("(All) "+getDimension().getName(), this);
    	OrderedMap<IMember> result = new OrderedMap<IMember>();
    	result.put(am);
    	return result;
    }

	public boolean isAllLevel()
	{
		return true;		
	}
}
