package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MemberLevelInfo;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.util.primitive.IteratorInt;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps the query set's hierarchies to the members an aggregate must be filtered on, given the
 * aggregation level chosen for each hierarchy.
 */
public class AggregateMemberCalculator
{
  private Map<IHierarchy,ILevel> hierToAggrLevelMap = null;
      
  public AggregateMemberCalculator(Map<IHierarchy,ILevel> aHierToAggrLevelMap)
  {
    hierToAggrLevelMap = aHierToAggrLevelMap;
  }
  
  /**
   * Obtains the members used to filter the aggregate for each hierarchy.
   * <ul>
   * <li>Direct match hierarchies and the measures dimension keep the query members.</li>
   * <li>For hierarchies where any queried level is complete, all members of the aggregation level are used.</li>
   * <li>Otherwise the query members are mapped to their members at the aggregation level.</li> 
   * </ul> 
   * @param hiers
   * @param members
   * @param aggregate
   * @param aggregateDirectMatchHierarchies
   * @param levelInfo
   * @return
   */
  public IMember[][] getMembers(IHierarchy[] hiers, IMember[][] members, AggregateDefinition aggregate, Set<IHierarchy> aggregateDirectMatchHierarchies, MemberLevelInfo levelInfo)
  {    
    IMember[][] aggregateMembers = new IMember[hiers.length][];
    for (int i = 0 ; i < hiers.length ; i++)
    {
      // Direct match hierarchies need no roll-up, and measures are not levelled, so both keep the
      // query members unchanged.
      if (!aggregateDirectMatchHierarchies.contains(hiers[i]) && !hiers[i].getDimension().isMeasuresDimension())
      {
        ILevel aggregateLevel = hierToAggrLevelMap.get(hiers[i]);
        // One complete level is enough: every aggregate-level member is then covered, so the
        // member-by-member mapping is skipped.
        boolean anyCompleteLevel = isAnyLevelComplete(hiers[i], levelInfo);
        if (anyCompleteLevel)
        {
          List<IMember> memberList = null;
          // The Level form is asked with explicit flags, while other ILevel types use the plain
          // accessor; both must give the full member list.
          if (aggregateLevel instanceof Level)
          {
            memberList = ((Level) aggregateLevel).getMembers(true, false);
          }
          else
          {
            memberList = aggregateLevel.getMembers();
          }
          IMember[] memberArray = new IMember[memberList.size()];
          memberList.toArray(memberArray);
          aggregateMembers[i] = memberArray;
          // If the level is complete, we don't need to calculate the queried members because slicing will not be necessary.
        }
        else
        {
          // Assumes members[i] lines up with hiers[i]; a hierarchy missing from hierToAggrLevelMap
          // gives a null level here.
          aggregateMembers[i] = calcMembersForHierarchy(hiers[i], members[i], aggregateLevel);
        }
      }
      else
      {
        aggregateMembers[i] = members[i];
      }
    }
    return aggregateMembers;
  }
  
  private boolean isAnyLevelComplete(IHierarchy hier, MemberLevelInfo queryLevelInfo)
  {    
    boolean anyCompleteLevel = false;
    
    // Stops at the first complete level found; a hierarchy with no queried levels yields false.
    IteratorInt iter = queryLevelInfo.getLevelIndexes(hier).iterator();
    while (iter.hasNext())
    {
      int levelNumber = iter.next();
      if (queryLevelInfo.isLevelComplete(hier, levelNumber))
      {
        anyCompleteLevel = true;
        break;
      }
    }
    return anyCompleteLevel;
  }
  
  /**
   * Calculate the aggregate level members covering the query members.  Members at the aggregate level are kept,
   * members above it are expanded to their descendants at the aggregate level, and an error is reported for
   * members below it.
   * @param  iHierarchy The hierarchy.
   * @param  queryMembers The query members.
   * @param  aggregationLevel The aggregate level.
   * @return The members at the aggregate level.
   */
  private static IMember[] calcMembersForHierarchy(
    IHierarchy iHierarchy,
    IMember[]  queryMembers,
    ILevel     aggregationLevel)
  {
    // A set drops duplicates, so two query members sharing a descendant, or a member queried
    // together with its parent, add it once.
    Set<IMember> levelMembers = new HashSet<IMember>();
    // Level indexes grow downward, so a lower index is a level nearer the top.
    int aggregateLevelNumber = aggregationLevel.getIndex();
    
    for (IMember queryMember : queryMembers)
    {
      populateSetWithChildrenAtLevel(queryMember, aggregateLevelNumber, levelMembers);
    }
    // The result order is the set's iteration order, not the query order; an empty query array
    // gives an empty result.
    IMember[] aggregateMembers = new IMember[levelMembers.size()];
    levelMembers.toArray(aggregateMembers);
    
    return aggregateMembers;
  }
  
  /**
   * Given the query member and the aggregate level number, this method will populate the set with the members at the aggregate level that this query member covers.
   * This is a recursive call descending through the child members of a member above the aggregate level.
   * @param queryMember
   * @param levelNumber
   * @param levelMembers
   */
  private static void populateSetWithChildrenAtLevel(IMember queryMember, int levelNumber, Set<IMember> levelMembers)
  {
    int memberLevelIndex = queryMember.getLevel().getIndex();
    if (memberLevelIndex == levelNumber)
    {
      levelMembers.add(queryMember);
    }
    else
    {
      // Above the aggregate level: recurse through children until the aggregate level is reached,
      // e.g. a year over a month level expands through its quarters.
      if (memberLevelIndex < levelNumber)
      {
        IMember[] queryChildren = queryMember.getChildMembers();
        for (IMember child : queryChildren)
        {
          populateSetWithChildrenAtLevel(child, levelNumber, levelMembers);
        }
      }
      else
      {
        // Should never happen
        ROLAPLog.logError("ROLAPCubes.AggregateCache", "Should never happen: Found member "+queryMember+" below aggregate level index "+levelNumber,new Exception());
      }
    }
  }

}
