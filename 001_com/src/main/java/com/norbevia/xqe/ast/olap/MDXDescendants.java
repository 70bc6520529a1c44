package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Node for the DESCENDANTS set function. Child 0 is the starting member, child 1 is a level or an
 * integer offset. The range flag, from 0 to 6, picks which levels relative to the target level are
 * projected.
 */
public final class MDXDescendants extends AbstractMDXSetOperator {

    // Custom properties
    protected static final String NODE_CUSTOM_PROPERTY_RANGE_ID = "rangeId";
    
    // Custom properties related to syntax.
    protected static final String PROP_INCLUDE_MEMBER_WITH_BEFORE = "includeMemberWithBefore";

    
	/**
	 * Standard constructor for Descendants Node class
	 * Records the type information
	 */
    public MDXDescendants() {
        // Range 0 is the default, so the flag is always present and getRangeFlag never fails on a
        // freshly built node.
        setRangeFlag(DescendantsRangeFlagEnum.SELF);
    	
    }
    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType() {
        // 1052 is both the type id here and the category accepted by isOfCategory, so the two must
        // be changed together.
        return OLAPNodeTypeEnum.MDX_DESCENDANTS;
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory(int)
     */
    public boolean isOfCategory(int category)
    {
        if (category == OLAPNodeTypeEnum.MDX_DESCENDANTS)
            return true;
        return super.isOfCategory(category);
    }

    /**
     * Sets the range flag that will determine which elements are included
     * in the set.
     * 
     * @param range
     * 
     * @see DescendantsRangeFlagEnum
     */
    public void setRangeFlag(int range)
    {
        setPropertyValue(NODE_CUSTOM_PROPERTY_RANGE_ID, XQEIntegerPool.getInteger(range));
    }
    
    /**
     * Obtains the range flag. Only valid after end element.
     * 
     * @return range information.
     */
    public int getRangeFlag()
    {
        Integer range = getIntegerPropertyValue(NODE_CUSTOM_PROPERTY_RANGE_ID);
        if (range == null)
        {
            // The constructor always sets the flag, so this can only be reached if the property
            // was cleared later. Execution does not stop at this call if throwInternalError
            // returns, and the following unboxing would then fail.
            throwInternalError("Range flag not set.");
        }
        return range.intValue();
    }

    /**
     * Used in conjunction with the beforeRange flag to indicate whether
     * the member in the first parameter is included. This option is only
     * present in the syntax if the range flag includes before.
     * 
     * @param includeMember true to include the member.
     */
    public void setIncludeMemberWithBefore(boolean includeMember)
    {
        setPropertyValue(PROP_INCLUDE_MEMBER_WITH_BEFORE, includeMember);
    }
 
    /**
     * Obtains whether the before range flag includes the member in the first
     * parameter. This flag is only present in the syntax if the range flag
     * includes before.
     * 
     * @return true if the member is included in the range.
     */
    public boolean getIncludeMemberWithBefore()
    {
        Boolean value = getBooleanPropertyValue(PROP_INCLUDE_MEMBER_WITH_BEFORE);
        if (value == null)
        {
            // An absent property means the starting member is included. This matches the syntax,
            // where the option only appears with a before range.
            return true;
        }
        return value;
        
    }
    /* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.AbstractXQENode#dumpExtraInfo(com.norbevia.xqe.trace.XQETrace, boolean)
	 */
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("rangeString", DescendantsRangeFlagEnum.getStringFlag(getRangeFlag()));
	}
	
	/**
	 * Writes out the formatted text for this node. This text will be written
	 * in pseudo MDX (enough information to identfier the objects).
	 * 
	 * @param buffer the buffer that the formatted text should be written to
	 */
	@Override
	public void writeFormattedText(StringBuilder buffer)
	{
	    boolean includeMember = true;
        int range = getRangeFlag();
	    // Ranges 1, 3, 5 and 6 are the only ones that include before in dumpFormattedXMLQuery, so
	    // only they honour the include-member option.
	    if (range == DescendantsRangeFlagEnum.BEFORE || 
	            range == DescendantsRangeFlagEnum.BEFORE_AND_AFTER || 
	            range == DescendantsRangeFlagEnum.SELF_AND_BEFORE || 
	            range == DescendantsRangeFlagEnum.SELF_BEFORE_AFTER)
	    {
	        includeMember = getIncludeMemberWithBefore();
	    }
	    if (!includeMember)
	    {
	        // When the member is excluded, the text is wrapped as EXCEPT(DESCENDANTS(...),
	        // {member}). Child 0 is written a second time inside the braces at the end.
	        buffer.append("EXCEPT");
	        buffer.append("(");
	    }

		buffer.append("DESCENDANTS"); //$NON-NLS-1$
	    buffer.append("("); //$NON-NLS-1$
	    
		boolean isFirst = true;
		Iterator<IXQEQueryNode> childIter = getChildrenIterator();
		while (childIter.hasNext()) {
			if (isFirst) {
				isFirst = false;
			} else {
				buffer.append(", ");
			}
			IXQEQueryNode child = childIter.next();
			child.writeFormattedText(buffer);
		}
		
		// Range 0 is left out of the text, so the default prints as a two-argument DESCENDANTS.
		if (getRangeFlag() != DescendantsRangeFlagEnum.SELF) {
			buffer.append(", "); //$NON-NLS-1$
			buffer.append(DescendantsRangeFlagEnum.getStringFlag(getRangeFlag()));
		}
        buffer.append(")"); //$NON-NLS-1$
        
        if (!includeMember)
        {
            buffer.append(", ");
            buffer.append("{");
            getChild(0).writeFormattedText(buffer);
            buffer.append("}");
            
            buffer.append(")");
        }
	}
	
	/**
	 * Writes out the formatted text for this node to the provided <code>XQETrace</code>.
	 * This text will be written in pseudo MDX (enough information to identifier
	 * the objects) formatted as XML to be send to MDQ.
	 * 
	 * @param trace the trace to write to
	 */
	public void dumpFormattedXMLQuery(XQETrace trace)
	{
		trace.beginElement("apply", -1);
		if (this.getCachingId() != 0) 
			trace.attribute("id", this.getCachingId());	
		trace.beginElement("descendantSet", -1);
	    trace.endElement();
		
		for (Iterator<IXQEQueryNode> iter = getChildrenIterator(); iter.hasNext();) {
			iter.next().dumpFormattedXMLQuery(trace);
		}
		
		String beforeFlag = "before";
		// beforeFlag is only emitted for ranges that include before, so computing it
		// unconditionally is harmless for the other ranges.
		if (getIncludeMemberWithBefore()) {
			beforeFlag = "beforeWithMember";
		}
		// Each range maps to a fixed, ordered list of option strings in the order self, before,
		// after. Range 0 adds nothing. Values outside 0 to 6 also add nothing.
		switch (getRangeFlag()) {
		case DescendantsRangeFlagEnum.SELF:
			break;
		case DescendantsRangeFlagEnum.AFTER:
			addMDQueryRangeFlag(trace, "after");
			break;
		case DescendantsRangeFlagEnum.BEFORE:
			addMDQueryRangeFlag(trace, beforeFlag);
			break;
		case DescendantsRangeFlagEnum.BEFORE_AND_AFTER:
			addMDQueryRangeFlag(trace, beforeFlag);
			addMDQueryRangeFlag(trace, "after");
			break;
		case DescendantsRangeFlagEnum.SELF_AND_AFTER:
			addMDQueryRangeFlag(trace, "self");
			addMDQueryRangeFlag(trace, "after");
			break;
		case DescendantsRangeFlagEnum.SELF_AND_BEFORE:
			addMDQueryRangeFlag(trace, "self");
			addMDQueryRangeFlag(trace, beforeFlag);
			break;
		case DescendantsRangeFlagEnum.SELF_BEFORE_AFTER:
			addMDQueryRangeFlag(trace, "self");
			addMDQueryRangeFlag(trace, beforeFlag);
			addMDQueryRangeFlag(trace, "after");
			break;
		}		

		trace.endElement();
	}
	
	private void addMDQueryRangeFlag(XQETrace trace, String option) {
		trace.beginElement("cn", -1);
		trace.attribute("type", "xsd:string");
		trace.data(option);
		trace.endElement();
	}
	
	/**
	 * Obtains the minimum number of children this node is allowed
	 * to have. This information is used during error checking.
	 * 
	 * @return 2.
	 */
	@Override
	public int getMinimumNumberChildren()
	{
		// A member and a level or offset are both required. Child 1 is read without a bounds check
		// in several methods.
		return 2;
	}
	
	/**
	 * Obtains the required categories for the child at the
	 * specified 0-based index. This information is used during
	 * error checking and optimization.
	 * 
	 * @param index the zero-based index of the child
	 * @return array of required categories
	 */
	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index)
	{
		int[] categories = null;
		if (index == 0)
		{
			// Child 0 must be a member (category 1022). Child 1 must be a level (1023) or a
			// category 1062 value. getLevelInfo handles a numeric constant of type 1064 that holds
			// an Integer.
			categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
		}
		else if (index == 1)
		{
			categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL, OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION};
		}
		else
		{
			categories = new int[0];
		}
		return categories;	
	}

	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		throwOnInvalidChildCategories();
		return ((AbstractMDXMember)getChild(0)).getHierarchyInfo();
	}

	@Override
	public MDXLevelInfo getLevelInfo(IHierarchy forHierarchy)
	{
		throwOnInvalidChildCategories();
		
		// This assumes child 0 is an AbstractMDXMember. The preceding category check enforces
		// this.
		MDXLevelInfo memberInfo = ((AbstractMDXMember)getChild(0)).getLevelInfo(forHierarchy);
		
		// If the member child has an empty dimension set then we can is this operator returns an empty dimension set as well
		// as it has only one parameter whihc requires non empty dimension set 
		if (memberInfo.isEmpty())
		{
			return memberInfo;
		}
		
		// Descendants works inside a single hierarchy. A member projecting zero or several
		// hierarchies cannot be planned.
		if (memberInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1) {
			throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
		}

		IHierarchy hierarchy = memberInfo.getHierarchyInfo().getProjectedHierarchy(0);
		List<ILevel> projectedLevels = new LinkedList<ILevel>();
		if (getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL))
		{
			ILevel targetLevel = ((AbstractMDXLevel)getChild(1)).getLevel();
			// A target level from another hierarchy cannot be a descendant level of the member, so
			// planning fails.
			if (!targetLevel.getHierarchy().equals(hierarchy))
			{
				throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
			}

			for (int i = 0; i < memberInfo.getNumProjectedLevels(hierarchy); i++)
			{
				ILevel memberLevel = memberInfo.getProjectedLevel(hierarchy, i);

				//skip over a wrapped LevelInfo that has only calculations
                //and does not match the target level
                MDXLevelInfo.LevelInfo wrappedInfo;

				if(memberLevel instanceof MDXLevelInfo.LevelInfo)
				{
                    wrappedInfo = (MDXLevelInfo.LevelInfo)memberLevel;
                    // A wrapped level that holds only calculated members contributes nothing
                    // unless it is the target level itself. Skipping it keeps calculated-only
                    // levels from widening the projection.
                    if(!wrappedInfo.hasNonCalculation() && !wrappedInfo.equals(targetLevel))
                    {
                        continue;
                    }
				}
				
				int memberLevelIndex = memberLevel.getIndex();
				int targetLevelIndex = targetLevel.getIndex();
				adjustLevelInfoByLevelObject(getRangeFlag(), getIncludeMemberWithBefore(), targetLevel, hierarchy, 
						targetLevelIndex, memberLevelIndex, projectedLevels);					
			}
		}
		else if (getChild(1).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT && ((MDXNumericConstant)getChild(1)).getConstantValue() instanceof Integer)
		{
			int targetLevelOffset = ((Integer) ((MDXNumericConstant)getChild(1)).getConstantValue()).intValue();
			
			for (int i = 0; i < memberInfo.getNumProjectedLevels(hierarchy); i++)
			{
				ILevel memberLevel = memberInfo.getProjectedLevel(hierarchy, i);

				//skip over a wrapped LevelInfo that has only calculations
                //and whose index does not match the offset
				MDXLevelInfo.LevelInfo wrappedInfo;

				if(memberLevel instanceof MDXLevelInfo.LevelInfo)
				{
				    wrappedInfo = (MDXLevelInfo.LevelInfo)memberLevel;
				    // Here the offset is compared with the wrapped level's own index, not with
				    // memberIndex + offset.
				    if(!wrappedInfo.hasNonCalculation() && wrappedInfo.getIndex() != targetLevelOffset)
				    {
				    	continue;
				    }
				}
				
				int memberLevelIndex = memberLevel.getIndex();				
				// For example, a member at level 1 with offset 2 gives target level 3. A negative
				// result is skipped, so an offset above the root adds nothing.
				int targetLevelIndex = memberLevelIndex + targetLevelOffset;
				
				if (targetLevelIndex >= 0)
				{
					adjustLevelInfoByLevelIndex(getRangeFlag(), getIncludeMemberWithBefore(),
							hierarchy, targetLevelIndex, memberLevelIndex, projectedLevels);								
				}
			}
		}
		else
		{
			// Any other second argument gives no static target, so every level of the hierarchy is
			// assumed to be projected.
			projectedLevels = hierarchy.getLevels();
		}
		
		MDXLevelInfo levelInfo = new MDXLevelInfo();
		// An empty list still records the hierarchy, so callers see one projected hierarchy with
		// no levels rather than an empty result.
		if (projectedLevels.size() == 0)
			levelInfo.addProjectedHierarchyNoLevels(hierarchy);
		else
			levelInfo.addProjectedLevels(projectedLevels);
		
		return levelInfo;
	}

	// Utility method to add levels if we already have a level object
	public static void adjustLevelInfoByLevelObject(int rangeFlag, boolean bIncludeMemberWithBefore, ILevel targetLevel, IHierarchy hierarchy, 
			int targetLevelIndex, int memberLevelIndex, List<ILevel> projectedLevels)
	{
		switch(rangeFlag)
		{
		case DescendantsRangeFlagEnum.SELF:
			if (targetLevelIndex >= memberLevelIndex)
			{
				// SELF only. A target level above the member projects nothing.
				projectedLevels.add(targetLevel);
			}
			break;
		case DescendantsRangeFlagEnum.BEFORE:
			// Excluding the member moves the start of the before-range one level down, so the
			// member's own level is dropped.
			if (!bIncludeMemberWithBefore)
				memberLevelIndex++;
			if (targetLevelIndex > memberLevelIndex)
			{
				for (int index = memberLevelIndex; index < targetLevelIndex; index++)
				{
					projectedLevels.add(hierarchy.getLevels().get(index));
				}
			}
			break;
		case DescendantsRangeFlagEnum.AFTER:
			for (int index = targetLevelIndex+1; index < hierarchy.getLevelCount(); index++)
			{
				if (index >= memberLevelIndex)
				{
					projectedLevels.add(hierarchy.getLevels().get(index));
				}
			}
			break;
		case DescendantsRangeFlagEnum.BEFORE_AND_AFTER:
			if (!bIncludeMemberWithBefore)
				memberLevelIndex++;
			// Every level from the member down, except the target level itself.
			for (int index = memberLevelIndex; index < hierarchy.getLevelCount(); index++)
			{
				if (index != targetLevelIndex)
				{
					projectedLevels.add(hierarchy.getLevels().get(index));
				}
			}
			break;
		case DescendantsRangeFlagEnum.SELF_AND_AFTER:
			for (int index = targetLevelIndex; index < hierarchy.getLevelCount(); index++)
			{
				if (index >= memberLevelIndex)
				{
					projectedLevels.add(hierarchy.getLevels().get(index));
				}
			}
			break;
		case DescendantsRangeFlagEnum.SELF_AND_BEFORE:
			if (!bIncludeMemberWithBefore)
				memberLevelIndex++;
			for (int index = memberLevelIndex; index <= targetLevelIndex; index++)
			{
				projectedLevels.add(hierarchy.getLevels().get(index));
			}
			break;
		case DescendantsRangeFlagEnum.SELF_BEFORE_AFTER:
			if (!bIncludeMemberWithBefore)
				memberLevelIndex++;
			for (int index = memberLevelIndex; index < hierarchy.getLevelCount(); index++)
			{
				projectedLevels.add(hierarchy.getLevels().get(index));
			}
			break;
		}
				
	}
	
	// Utility method to add levels if we have to use a level index to get the level objects
	public static void adjustLevelInfoByLevelIndex(int rangeFlag, boolean bIncludeMemberWithBefore, IHierarchy hierarchy, 
			int targetLevelIndex, int memberLevelIndex, List<ILevel> projectedLevels)
	{
		switch(rangeFlag)
		{
		case DescendantsRangeFlagEnum.SELF:
			if (targetLevelIndex >= memberLevelIndex && targetLevelIndex < hierarchy.getLevelCount())
			{
				// In a ragged hierarchy, all levels from the target level down
				// are projected.
				if (hierarchy.isRagged() && targetLevelIndex != memberLevelIndex)
				{
					for (int index = targetLevelIndex; index < hierarchy.getLevelCount(); index++)
					{
						projectedLevels.add(hierarchy.getLevels().get(index));
					}
				}
				else
				{
					projectedLevels.add(hierarchy.getLevels().get(targetLevelIndex));
				}
			}
			break;
		case DescendantsRangeFlagEnum.BEFORE:
			if (targetLevelIndex > memberLevelIndex)
			{
				// This caps the loop at the level count. In ragged hierarchies the before-range
				// may extend to every deeper level.
				if (hierarchy.isRagged() || targetLevelIndex > hierarchy.getLevelCount())
					targetLevelIndex = hierarchy.getLevelCount();
				
				if (!bIncludeMemberWithBefore)
					memberLevelIndex++;
				
				for (int index = memberLevelIndex; index < targetLevelIndex; index++)
				{
					projectedLevels.add(hierarchy.getLevels().get(index));
				}
			}
			break;
		case DescendantsRangeFlagEnum.AFTER:
			// In a ragged hierarchy with a target above the member, the start is reset to 0, so
			// after-levels begin at index 1. The index >= member check still bounds them.
			if (targetLevelIndex < memberLevelIndex && hierarchy.isRagged())
			{
				targetLevelIndex = 0;
			}
				
			for (int index = targetLevelIndex+1; index < hierarchy.getLevelCount(); index++)
			{
				if (index >= memberLevelIndex)
				{
					projectedLevels.add(hierarchy.getLevels().get(index));
				}
			}
			break;
		case DescendantsRangeFlagEnum.BEFORE_AND_AFTER:
			if (!bIncludeMemberWithBefore)
				memberLevelIndex++;
			
			for (int index = memberLevelIndex; index < hierarchy.getLevelCount(); index++)
			{
				// In ragged hierarchies the target level is kept, since the members in the before
				// and after parts may fall on it.
				if (index != targetLevelIndex || hierarchy.isRagged())
				{
					projectedLevels.add(hierarchy.getLevels().get(index));
				}
			}
			break;
		case DescendantsRangeFlagEnum.SELF_AND_AFTER:
			for (int index = targetLevelIndex; index < hierarchy.getLevelCount(); index++)
			{
				if (index >= memberLevelIndex)
				{
					projectedLevels.add(hierarchy.getLevels().get(index));
				}
			}
			break;
		case DescendantsRangeFlagEnum.SELF_AND_BEFORE:
			// Clamped to the deepest level, so the inclusive loop below stays in range.
			if (targetLevelIndex >= hierarchy.getLevelCount())
				targetLevelIndex = hierarchy.getLevelCount() - 1;
			if (!bIncludeMemberWithBefore)
				memberLevelIndex++;
			
			for (int index = memberLevelIndex; index <= targetLevelIndex; index++)
			{
				projectedLevels.add(hierarchy.getLevels().get(index));
			}
			break;
		case DescendantsRangeFlagEnum.SELF_BEFORE_AFTER:
			if (!bIncludeMemberWithBefore)
				memberLevelIndex++;
			
			for (int index = memberLevelIndex; index < hierarchy.getLevelCount(); index++)
			{
				projectedLevels.add(hierarchy.getLevels().get(index));
			}
			break;
		}
	}
	
	/**
	 * Determines whether this set only projects ascendants or descendants. Filters do not affect this logic.
	 * @param ignoreCalculatedMembers true if this method should not consider calculated members in its return value
	 * calculation, false otherwise.
	 * @return true if this set only projects ascendants or descendants, false otherwise.
	 */
	@Override
	public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers)
	{
		throwOnInvalidChildCategories();
		
		// Type 1076 as child 0 is the only case reported as true.
		if (((AbstractMDXMember)getChild(0)).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
		{
			return true;
		}
				
		return false;			
	}
	
	/**
	 * Checks to see if this operator projects a calculated member.
	 * @return true if this operator projects a calculated member.
	 */
	public boolean projectsCalculatedMember()
	{
		throwOnInvalidChildCategories();
		
		if (((AbstractMDXMember)getChild(0)).isCalculatedMember())
			return true;
		
		return false;
	}
	/**
	 * Checks to see if this operator projects a non calculated member.
	 * @return true if this operator projects a non calculated member.
	 */
	public boolean projectsNonCalculatedMember()
	{
		return !projectsCalculatedMember();
	}
	
	/**
	 * Determines whether this set contains duplicates/
	 * @return true if this set contains duplicates, false otherwise.
	 */
	public boolean projectsDuplicates()
	{
		return false;
	}
	
	/**
	 * This method determines if the node is hierarchized.
	 * @return boolean, true if hierarchized.
	 */
	@Override
	public boolean isHierarchized()
	{
		return true;
	}
	
	/**
	 * Returns the lowest level referenced by this function
	 * @param the hierarchy for which we are requesting the level info.
	 * @return lowest hierarchy's level referenced by this function
	 */
	public ILevel getLowestReferencedLevel(IHierarchy hierarchy)
	{
		// do not retrieve the lowest referenced level directly, but 
		// retrieve the level infor for the given hierarchy and return 
		// its its lowest level.
		MDXLevelInfo levelInfo = getLevelInfo(hierarchy);
		return levelInfo.getLowestProjectedLevel(hierarchy);
	}
	
	/**
	 * Returns the highest level referenced by this function
	 * @param the hierarchy for which we are requesting the level info.
	 * @return highest hierarchy's level referenced by this function
	 */
	public ILevel getHighestReferencedLevel(IHierarchy hierarchy)
	{
		// do not retrieve the highest referenced level directly, but 
		// retrieve the level infor for the given hierarchy and return 
		// its its highest level.
		MDXLevelInfo levelInfo = getLevelInfo(hierarchy);		
		return levelInfo.getHighestProjectedLevel(hierarchy);
	}		
	
	/**
	 * @see com.norbevia.xqe.ast.AbstractMDXFunction#getSyntaxProperties()
	 */
	public String[] getSyntaxProperties()
	{
		return new String[] { NODE_CUSTOM_PROPERTY_RANGE_ID, PROP_INCLUDE_MEMBER_WITH_BEFORE };
	}
	
	/**
	 * This method determines at runtime if the function could resolve to an empty
	 * set.
	 * @param ignoreTags true to ignore properties tags that do not exist or cannot be determine for members.
	 * @param ignoreRaggedUnbalanced true to ignore information about the unbalanced/ragged state of hierarchies.
	 * @param ignoreNonEmpty Whether or not to ignore information about NONEMPTY(), NONEMPTYCROSSJOIN(), and native cell properties.
	 * @return boolean, true if set can resolve to empty set  
	 */
	@Override
	public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty)
	{
		throwOnInvalidChildCategories();
		// if the root member could be empty, so could the set
		if ( ((AbstractMDXMember)getChild(0)).couldResolveToEmptyMember()){
			return true;
		}
		MDXLevelInfo memberLevelInfo = ((AbstractMDXMember)getChild(0)).getLevelInfo();
		if (memberLevelInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1)
		{
			throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
		}	
		
		IHierarchy hierarchy = memberLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
		if (getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL))
		{
			MDXLevelInfo targetLevelInfo = ((AbstractMDXLevel)getChild(1)).getLevelInfo(hierarchy);

			if (!targetLevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
			{
				throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
			}	
			
			// A level argument that projects no levels cannot yield members.
			if (targetLevelInfo.getProjectedLevels(hierarchy).size() == 0)
				return true;
			
			for (int i = 0; i < memberLevelInfo.getNumProjectedLevels(hierarchy); i++)
			{
				ILevel memberLevel = memberLevelInfo.getProjectedLevel(hierarchy, i);
				for ( int j = 0; j < targetLevelInfo.getNumProjectedLevels(hierarchy);++j){
					ILevel targetLevel = targetLevelInfo.getProjectedLevel(hierarchy, j);
					int memberLevelIndex = memberLevel.getIndex();
					int targetLevelIndex = targetLevel.getIndex();
					// Each case returns true when the member level and target level allow no
					// result, or when ragged or unbalanced structure may leave gaps. Range 6 and
					// unknown ranges never return early here.
					switch(getRangeFlag())
					{
					case DescendantsRangeFlagEnum.SELF:
						if (targetLevelIndex < memberLevelIndex)
						{
							return true;
						}
						else
						{
							if (targetLevelIndex > memberLevelIndex && !ignoreRaggedUnbalanced)
							{
								if (hierarchy.isUnbalanced() || hierarchy.isRagged()){
									return true;
								}
								
							}
						}
						break;
					case DescendantsRangeFlagEnum.BEFORE:
						if (targetLevelIndex <= memberLevelIndex){
							return true;
						}
						break;
					case DescendantsRangeFlagEnum.AFTER:
						// Nothing lies after the deepest level.
						if (targetLevelIndex == hierarchy.getLevelCount()-1){
							return true;
						}
						else 
						{
							if (!ignoreRaggedUnbalanced )
							{
								if (hierarchy.isUnbalanced() || hierarchy.isRagged()){
									return true;
								}
							}
						}
						break;
					case DescendantsRangeFlagEnum.BEFORE_AND_AFTER:
						// In a balanced hierarchy, SELF_AND_BEFORE (range 3) with the target at
						// the member's level still returns descendants. Skipped levels may remove
						// them.
						if (!ignoreRaggedUnbalanced && targetLevelIndex == memberLevelIndex){
							if (hierarchy.isUnbalanced() || hierarchy.isRagged()){
								return true;
							}
						}
						break;
					case DescendantsRangeFlagEnum.SELF_AND_AFTER:
						if (!ignoreRaggedUnbalanced &&  targetLevelIndex > memberLevelIndex){
							if (hierarchy.isUnbalanced() || hierarchy.isRagged()){
								return true;
							}
						}
						break;
					case DescendantsRangeFlagEnum.SELF_AND_BEFORE:
						if (targetLevelIndex < memberLevelIndex){
							return true;
						}
						break;
					}
				}
			}
		}
		else // We have a numeric constant
			if (getChild(1).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT && ((MDXNumericConstant)getChild(1)).getConstantValue() instanceof Integer)
			{
				int targetLevelOffset = ((Integer) ((MDXNumericConstant)getChild(1)).getConstantValue()).intValue();
				for (int i = 0; i < memberLevelInfo.getNumProjectedLevels(hierarchy); i++)
				{
					ILevel memberLevel = memberLevelInfo.getProjectedLevel(hierarchy, i);
					int memberLevelIndex = memberLevel.getIndex();
					int targetLevelIndex = memberLevelIndex + targetLevelOffset;
					// An offset that climbs above the root has no target level.
					if (targetLevelIndex < 0 )
					{
						return true;
					}
					switch(getRangeFlag())
					{
					case DescendantsRangeFlagEnum.SELF:
						if (targetLevelIndex >= hierarchy.getLevelCount() || targetLevelIndex < memberLevelIndex){
							return true;
						}
						if (!ignoreRaggedUnbalanced &&  targetLevelIndex > memberLevelIndex){
							if (hierarchy.isUnbalanced() || hierarchy.isRagged()){
								return true;
							}
						}
						break;
					case DescendantsRangeFlagEnum.BEFORE:
						if (targetLevelIndex <= memberLevelIndex){
							return true;
						}
						break;
					case DescendantsRangeFlagEnum.AFTER:
						// This uses >= rather than ==, because an offset may point past the
						// deepest level.
						if (targetLevelIndex >= hierarchy.getLevelCount()-1){
							return true;
						}
						if (!ignoreRaggedUnbalanced ){
							if (hierarchy.isUnbalanced() || hierarchy.isRagged()){
								return true;
							}
						}
						break;
					case DescendantsRangeFlagEnum.BEFORE_AND_AFTER:
						if (!ignoreRaggedUnbalanced && targetLevelIndex == memberLevelIndex){
							if (hierarchy.isUnbalanced() || hierarchy.isRagged()){
								return true;
							}
						}
						break;
					case DescendantsRangeFlagEnum.SELF_AND_AFTER:
						if (targetLevelIndex > memberLevelIndex){
							if (targetLevelIndex >= hierarchy.getLevelCount() ){
								return true;
							}
							if (!ignoreRaggedUnbalanced ){
								if (hierarchy.isUnbalanced() || hierarchy.isRagged()){
									return true;
								}
							}
						}
						break;
					case DescendantsRangeFlagEnum.SELF_AND_BEFORE:
						if (targetLevelIndex < memberLevelIndex){
							return true;
						}
						break;
					}
				}
			}
		// Structural checks found no reason to be empty, so the decision goes to the
		// provider-specific check.
		return couldResolveToEmptySetForProvider(ignoreNonEmpty);
	}	
	
	/**
	 * Whether this operator will always exclusively project members on the hierarchy specified. 
	 * Note that this projection is independent of the values of parameter, i.e. this method
	 * returns true <b>even if</b> the values of parameters would make this pure projection
	 * include a point based `override.  This is so that optimizer can treat the result of this
	 * projection in a consistent way. 
	 * 
	 * Also note that this parameter tree traversal is independent of levels 
	 * i.e. this operator can project same members with difference levels so long as the members remain on the same hierarchy.
	 * This method is used by the optimizers.
	 * 
	 * @param hierarchy The hierarchy you want to check for. 
	 * @return True of this operator has children that will project exclusivley the specified hierarchy (not counting point based overrides).
	 */
	@Override
	public boolean projectsOnlyExplicitMembers(com.norbevia.xqe.metadata.IHierarchy hierarchy)
	{
		throwOnInvalidChildCategories();
		// simply recurse on parameter
		return ((AbstractMDXMember)getChild(0)).projectsOnlyExplicitMembers(hierarchy);
	}	
	
	/**
	 * Whether this operator will always exclusively project calculated members on the hierarchy specified. 
	 * 
	 * Note that this projection is independent of the values of parameter.
	 * This method is used by the optimizers.
	 * 
	 * @param hierarchy The hierarchy you want to check for. 
	 * @return always false.
	 */
	@Override
	public boolean projectsOnlyCalculatedMembers(com.norbevia.xqe.metadata.IHierarchy hierarchy)
	{
		throwOnInvalidChildCategories();
		return false;
	}		
	
	/**
	 * Whether there is a need to do any compensation for a ragged/unbalanced hierarchy.
	 * This method is used by the optimizers.
	 * 
	 * @return True if compensation of a ragged/unbalanced hierarchy applies to this operator.
	 */
	@Override
	public boolean isRaggedUnbalancedCompensationApplicable()
	{
		/*
		 * Top-level compensation is not applied if
		 *   the second argument to MDXDescendants is an integer
		 */
		boolean isRaggedCompensationRequired = false;
		
		// Only a second argument that is not an integer constant (type 1064) calls for ragged or
		// unbalanced compensation.
		if(getChild(1).getType() != OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT)
		{
			isRaggedCompensationRequired = true;
		}
		return isRaggedCompensationRequired;
	}

	@Override	        
    public boolean isProjectedDescendant(AbstractMDXNode node)
    {
        // Only this node itself counts as a projected descendant. Children are not searched.
        return node == this;
    }
    
	@Override	        	
    public void isProjectedDescendant(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes)
    {
        // Moves this node from nodes to returnNodes, so each match is reported once.
        if (nodes.contains(this))
        {
            returnNodes.add(this);
            nodes.remove(this);
        }
    }	
	
	@Override
	public boolean isNotReplaceableWithHierarchize() 
	{
		AbstractMDXNode mdxNode = (AbstractMDXNode)getChild(0);
		// Category 1076 as child 0 is the only case where this can be replaced with a hierarchize.
		return !mdxNode.isOfCategory( OLAPNodeTypeEnum.MDX_CURRENTMEMBER ); 
	}

    /**
     * Does OOM computation on the function.
     *
     * @param context OOM computation context.
     * @return the OOM info of the function.
     */
    public MDXOOMInfo computeOOM(MDXOOMContext context)
    {
        // The child's OOM is computed first. getLevelInfo() here is the inherited no-argument
        // form, not the hierarchy-specific override.
        return MDXOOMInfo.createOOMInfoDescendants(context, getLevelInfo(), ((AbstractMDXNode)getChild(0)).computeOOM(context));
    }
}
