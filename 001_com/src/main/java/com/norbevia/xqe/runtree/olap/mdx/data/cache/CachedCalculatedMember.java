/*
 * Copies a calculated member and reports it as childless. The constructor takes the target's
 * identity, captions, types, parent links, filler flag and its two extended flags, passing null as
 * the third superclass argument. The two extended flags go into named properties, which the
 * matching overrides read back. Child fetch and lookup return an empty map and null, and measure
 * status comes from the member's dimension.
 */
package com.norbevia.xqe.runtree.olap.mdx.data.cache;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.util.OrderedMap;

public class CachedCalculatedMember extends CalculatedMember
{
	private static final String PROP_ISEXTENDEDCALCULATEDMEMBER = "isExtendedCalculatedMember";
	private static final String PROP_ISEXTENDEDCALCULATEDMEMBERWITHFORMULA = "isExtendedCalculatedMemberWithFormula";

	/**
	 * Each field is copied from the target one setter at a time, so a field of the target that is
	 * added later is not carried over unless a setter call is added here.
	 */
	public CachedCalculatedMember(CalculatedMember target)
	{
		super(target.getName(), target.getLevel(), null);

		setUniqueID(target.getUniqueID());
		setUniqueName(target.getUniqueName());
		setV5UniqueName(target.getV5UniqueName());
		setCaption(target.getCaption());
		setDescription(target.getDescription());
		setDataType(target.getDataType());
		setParentLevelNumber(target.getParentLevelNumber());
		setParentMember(target.getParent());
		setRollupType(target.getRollupType());
		setType(target.getType());
		setOriginalV5Name(target.getOriginalV5Name());
		setOriginalUniqueName(target.getOriginalUniqueName());
        setOriginalCalculatedMember(target.getOriginalCalculatedMember());
        setLocalizedCaption(target.getLocalizedCaption());
        setFillerMember(target.isFillerMember());
        setProperty(PROP_ISEXTENDEDCALCULATEDMEMBER, target.isExtendedCalculatedMember());
        setProperty(PROP_ISEXTENDEDCALCULATEDMEMBERWITHFORMULA, target.isExtendedCalculatedMemberWithFormula());
    }
	
	@Override
	public OrderedMap<IMember> fetchChildMembers() throws MetadataException, ProviderException
	{
		// A fresh empty map on every call, so callers see no children.
		return new OrderedMap<IMember>();
	}
	
	@Override
	public MetadataType getObjectType()
	{
		return MetadataType.MEMBER;
	}
	
	@Override
	public boolean isMeasure() 
	{
		return getDimension().isMeasuresDimension();
	}
	
	@Override
	public boolean isCalculatedMember()
	{
		return true;
	}
	
    @Override
	public IMember getChildMember(String memberName) throws MetadataException
    {
		return null;
	}
	
	@Override
	public boolean isExtendedCalculatedMember() 
	{
		// A missing property reads as false, as does Boolean.FALSE; only a stored Boolean.TRUE
		// yields true.
		Boolean value = (Boolean)this.getProperty(PROP_ISEXTENDEDCALCULATEDMEMBER);
		if (value != null && value)
			return true;			
		else
			return false;
	}
	
	@Override
	public boolean isExtendedCalculatedMemberWithFormula() 
	{
		// The same null-means-false reading as above, applied to the with-formula flag stored by
		// the constructor.
		Boolean value = (Boolean)this.getProperty(PROP_ISEXTENDEDCALCULATEDMEMBERWITHFORMULA);
		if (value != null && value)
			return true;			
		else
			return false;
	}

}
