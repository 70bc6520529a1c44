/*
 * Keeps the aggregate members named under a slice element and tests whether a dimension member
 * falls inside that slice. The member list is gathered from the children once and cached, and
 * captureContents builds it before clearDOMNode runs. containsMember compares unique names within
 * the member's level. On time dimensions it also maps relative time calculated members to their
 * reference members.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPAbstractHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPRelativeTimeMember;

import java.util.ArrayList;
import java.util.List;

/**
 * The Aggregation Slice meta object.  This represents an explicit definition
 * of the slice for the aggregate build of the measure.
 */
public class ROLAPMetaAggregateSlice extends ROLAPMetaObject {
	private ArrayList<ROLAPMetaAggregateMember> aggregateMembers = null;

	@Override
	public void captureContents() {
		super.captureContents();
		getAggregateMembers();
		clearDOMNode();
	}

	@SuppressWarnings("unused")
	public ArrayList<ROLAPMetaAggregateMember> getAggregateMembers() {
		// Built on the first call only, and children that are not aggregate members are skipped.
		if (aggregateMembers == null)
		{
			aggregateMembers = new ArrayList<ROLAPMetaAggregateMember>();
			int ct = getChildCount();
			for (int i = 0; i < ct; i++)
			{
				Object obj = getChild(i);
				if( obj instanceof ROLAPMetaAggregateMember )
				{
					ROLAPMetaAggregateMember aggregateMember = (ROLAPMetaAggregateMember)obj;
					aggregateMembers.add( aggregateMember );
				}
			}
		}
		return aggregateMembers;
	}

	public boolean containsMember(IMember member)
	{
		ILevel level = member.getLevel();
		
		for(ROLAPMetaAggregateMember aggregateMember : getAggregateMembers())
		{
			IMember aggrMember = level.getMember(aggregateMember.getName());
			// A hit needs the stored name to resolve in the level and to match both the found and
			// the tested unique names; a name that resolves to another member moves on to the next
			// entry without the time lookup.
			if (aggrMember != null
						&& aggrMember.getUniqueName().equals(aggregateMember.getName())
						&& aggrMember.getUniqueName().equals(member.getUniqueName()))
			{
				return true;
			}
			else if (aggrMember == null)
			{
				IHierarchy hierarchy = member.getHierarchy();
				if( hierarchy.getDimension().isTimeDimension() )
				{
					String cubeName = hierarchy.getDimension().getCube().getName();
					List<ROLAPCalculatedMember> calcMembers = ((ROLAPAbstractHierarchy)hierarchy).getROLAPCalculatedMembers(cubeName);
					for(IMember calcMem : calcMembers)
					{
						if( calcMem instanceof ROLAPRelativeTimeMember &&
								!calcMem.isExtendedCalculatedMemberWithFormula())
						{
							// Levels are compared by reference. Example: a stored name absent from
							// the level but equal to the unique name of a relative time member on
							// that level matches when that member's reference member has the
							// tested member's unique name.
							if (calcMem.getUniqueName().equals(aggregateMember.getName()) && 
									level == calcMem.getLevel())
							{
								aggrMember = ((ROLAPRelativeTimeMember)calcMem).getReferenceMember();
								if (aggrMember.getUniqueName().equals(member.getUniqueName()))
								{
									return true;
								}
							}
						}
					}
				}
			}
		}
		
		return false;
	}
}
