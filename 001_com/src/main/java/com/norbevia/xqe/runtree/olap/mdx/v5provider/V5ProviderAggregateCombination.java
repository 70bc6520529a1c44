/*
 * Turns each aggregate rule's target members into concrete members at a bottom level, with one
 * resolved list per rule entry. getPerHierarchyMemberList walks the rule/member entries given to
 * the constructor. For each member it calls getResolvedMember with the entry's rule and, when a
 * cube is given, the cube's lowest aggregate level for that hierarchy. getResolvedMember then
 * steps down through children one level at a time. At each step it picks the first child, the last
 * child or the current-period branch, according to the rule's aggregate type.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPAbstractHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPSecurityPaddingMemberProxy;

import java.util.ArrayList;
import java.util.List;

public class V5ProviderAggregateCombination extends V5ProviderCombination
{
	public V5ProviderAggregateCombination(List<AggregateRuleTargetMemberList> ruleTargetMembers)
	{
		super();
		// The list is kept as given, not copied. The inherited selections list stays the empty one
		// created by super().
		membersWithRule = ruleTargetMembers;
	}
	
	/**
	 * Returns one list per entry of membersWithRule, in entry order. Each list holds that entry's
	 * resolved members in the order of its targets. With a null cube, each member descends to its
	 * dimension's last level instead.
	 */
	public List<List<IMember>> getPerHierarchyMemberList(ROLAPMetaAggregateCube aggrCube)
	{
		List<List<IMember>> perHierarchyMemberList = new ArrayList<List<IMember>>();
		for (AggregateRuleTargetMemberList ruleMemberList : membersWithRule)
		{
			List<IMember> resolvedFLMembers = new ArrayList<IMember>();
			// Reset for each entry. It is looked up from the first member's hierarchy and reused
			// for the rest of the entry. If the cube returns null, the lookup is retried for the
			// next member.
			ILevel lowestLevel = null;
			for (IMember member : ruleMemberList.getTargetMembers())
			{
				if(aggrCube != null && lowestLevel == null)
					lowestLevel = aggrCube.getLowestAggregateLevel(member.getHierarchy());
				IMember resolvedMember = getResolvedMember(ruleMemberList.getAggregateRule(), member, lowestLevel);
				resolvedFLMembers.add(resolvedMember);
			}
			perHierarchyMemberList.add(resolvedFLMembers);
		}
		return perHierarchyMemberList;
	}
	
	/**
	 * Steps down at most bottomIdx - currentIdx levels, taking one child per step. Example: a
	 * member at level index 1, bottom at index 3, rule LAST. The first step takes its last child,
	 * the second takes that child's last child, and that grandchild is returned. If a member on
	 * the way has no children, the member reached so far is returned.
	 */
	private static IMember getResolvedMember(
		V5ProviderAggregateCombinationRule rule,
		IMember mem,
		ILevel lowestLevel)
	{
		IDimension dim = mem.getDimension();

		ILevel bottomLevel = null;
		if (lowestLevel != null)
		{
			bottomLevel = lowestLevel;
		}				
		else
		{
			// Without a cube level, the bottom is the dimension's last level, at index
			// getLevelCount()-1. A member already at or below the bottom is returned unchanged,
			// because the loop does not run.
			bottomLevel = dim.getLevel(dim.getLevelCount()-1);
		}
		
		int currentLevelIdx = mem.getLevel().getIndex();
		int bottomLevelIdx = bottomLevel.getIndex();
		
		IMember childMember = mem;
		while (currentLevelIdx < bottomLevelIdx)
		{
			List<IMember> children = childMember.getChildren();
			// A childless member above the bottom level ends the descent early.
			if (children.size() == 0)
			{
				break;
			}
			if (rule.getRuleAggregate() == AggregateTypeEnum.LAST) // last
			{
				childMember = children.get(children.size() - 1);
				// A trailing security padding proxy is skipped for the member before it. With only
				// a padding child, that child is kept.
				if (childMember instanceof ROLAPSecurityPaddingMemberProxy && children.size() > 1)
					childMember = children.get(children.size() - 2);
			}
			else if (rule.getRuleAggregate() == AggregateTypeEnum.CURRENTPERIOD) //currentperiod
			{
				IMember currentPeriodLeafMember = null;
				IHierarchy hierarchy = mem.getHierarchy();
				if (hierarchy instanceof ROLAPAbstractHierarchy)
					currentPeriodLeafMember = ((ROLAPAbstractHierarchy)hierarchy).getLeafLevelCurrentPeriodMember();

				// The current-period leaf is used only when isAncestorOf reports the member
				// reached so far as its ancestor. The leaf is then raised through its parents
				// until its level index is no deeper than the bottom. It is returned at once,
				// ending the descent.
				if (currentPeriodLeafMember!= null && MemberOperations.isAncestorOf(childMember, currentPeriodLeafMember))
				{
					while (currentPeriodLeafMember.getLevel().getIndex() > bottomLevelIdx)
					{
						currentPeriodLeafMember = currentPeriodLeafMember.getParent();						
					}
					return currentPeriodLeafMember;
				}
				else
				{
					//otherwise fall back to the last child, as for LAST
					childMember = children.get(children.size() - 1);
					if (childMember instanceof ROLAPSecurityPaddingMemberProxy && children.size() > 1)
						childMember = children.get(children.size() - 2);
				}					
			}
			else
				childMember = children.get(0);
			
			// The level index is advanced by one per step rather than read from the chosen child.
			currentLevelIdx++;
		}
		
		return childMember;
	}

    /**
     * Pairs one aggregate rule with the members it targets; both are stored as passed in.
     */
    public static class AggregateRuleTargetMemberList
    {
        private List<IMember> targetMembers;
        private V5ProviderAggregateCombinationRule rule;
        
        public AggregateRuleTargetMemberList(
                V5ProviderAggregateCombinationRule aRule,
                List<IMember> members)
        {
           rule = aRule;
           targetMembers = members;
        }
        
        public V5ProviderAggregateCombinationRule getAggregateRule()
        {
            return rule;
        }
        
        public List<IMember> getTargetMembers()
        {
            return targetMembers;
        }
        
    }

    /**
     * Rule/member entries set by the constructor and read by getPerHierarchyMemberList.
     */
    List<AggregateRuleTargetMemberList> membersWithRule;
}
