/*
 * Builds the list of member combinations for a query from a cross-joined set and an ordered list
 * of dimensions. The constructor copies each dimension's selected members, records the level of
 * the first member of each non-measure dimension, and notes whether the measures dimension has
 * members. getCombinationList groups each dimension's members under a merge key, then walks the
 * cross product of those groups like an odometer and emits one list per combination. Each entry in
 * a combination is either a lone member or the list of members that share a key.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination;

import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.util.ArrayCast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class BasicBuilder extends CrossJoinedSetDecomposer 
{
  /**
   * Set only when a measures dimension in the list has members of its own, checked on the
   * dimension and not on the selection; when false, getCombinationList returns an empty list.
   */
  private boolean hasMeasure = false;

  private List<IDimension> dimensions;
  /**
   * Indexed in parallel with dimensions, so entry i holds the selected members of
   * dimensions.get(i).
   */
  private List<IMember>[] selectionsByDimension;
  /**
   * Maps each non-measure dimension to the level of its first selected member; passed to
   * DMRQueryStrategy to resolve FIRST/LAST rules.
   */
  Map<IDimension, ILevel> levelInfo;
  private Set<IDimension> firstLastAggregatesDimensions;
  Map<IMeasure, AggregateCombinationRule> rules = new HashMap<IMeasure, AggregateCombinationRule>();

  public BasicBuilder(CrossJoinedSet crossJointSet, List<IDimension> dims) 
  {
    this.dimensions = dims;
    // Java cannot create a generic array directly, so a raw List array is made and cast unchecked.
    this.selectionsByDimension = ArrayCast.uncheckedCast(new List[dimensions.size()]);
    this.levelInfo = new HashMap<IDimension, ILevel>();

    for (int i = 0; i < dimensions.size(); i++) 
    {
      IDimension dimension = dimensions.get(i);
      IMember[] mems = crossJointSet.getMembers(dimension);
      selectionsByDimension[i] = new ArrayList<IMember>(Arrays.asList(mems));

      if (!dimension.isMeasuresDimension()) 
      {
        // Assumes every non-measure dimension has at least one selected member; an empty selection
        // throws ArrayIndexOutOfBoundsException.
        IMember mem = mems[0];
        levelInfo.put(dimension, mem.getLevel());
      }
      else if (dimension.getMembers().length > 0)
      {
        this.hasMeasure = true;
      }
    }
  }

  /**
   * For each FIRST or LAST aggregate rule on a selected measure, adds the dimension that
   * DMRQueryStrategy reports as lowest in context; the set drops duplicates when several rules
   * name the same dimension.
   */
  private Set<IDimension> buildFirstLastAggregateList() {
    if (this.firstLastAggregatesDimensions != null) {
      return this.firstLastAggregatesDimensions;
    }

    Set<IDimension> firstLastAggrRuleDimensions = new HashSet<IDimension>();
    for (int i = 0; i < this.dimensions.size(); i++) {
      if (this.dimensions.get(i).isMeasuresDimension()) {
        List<IMember> mems = this.selectionsByDimension[i];

        // react to FIRST and LAST measures
        for (IMember member : mems) {
          IAggregateRule[] rRules = member.getAggregateRules();
          for (IAggregateRule rule : rRules) {
              if ((rule.getAggregate() == AggregateTypeEnum.FIRST) || (rule.getAggregate() == AggregateTypeEnum.LAST)) {
                firstLastAggrRuleDimensions.add(DMRQueryStrategy.getLowestDimensionInContext(levelInfo, this.dimensions, rule));
              }            
          }
        }
      }
    }
    return firstLastAggrRuleDimensions;
  }

  /**
   * Returns one map per dimension index, from merge key to the members under that key; members
   * with the same key end up in one group.
   */
  private Map<String, List<IMember>>[] getDimIndexToMemberGroupsOld() 
  {
    int dimCount = this.selectionsByDimension.length;
    Map<String, List<IMember>>[] dimensionIndexToMemberGroups = ArrayCast.uncheckedCast(new Map[dimCount]);
    Set<IDimension> firstLastAggrRuleDimensions = buildFirstLastAggregateList();

    for (int i = 0; i < dimCount; i++) 
    {
      dimensionIndexToMemberGroups[i] = new HashMap<String, List<IMember>>();
      List<IMember> members = this.selectionsByDimension[i];
      for (IMember member : members) 
      {
        IDimension dimension = member.getDimension();
        ILevel level = member.getLevel();
        StringBuilder mergeKeyBuf = new StringBuilder();
        // The level index starts every key, so members on different levels never share a group;
        // for example, two plain members on level 2 both get key "2" and merge.
        mergeKeyBuf.append(Integer.toString(level.getIndex()));

        if (dimension.isMeasuresDimension()) 
        {
          // Measures always add their unique name, so each measure forms its own group.
          mergeKeyBuf.append('_').append(member.getUniqueName());
        }
        else if (firstLastAggrRuleDimensions.contains(dimension) && !member.getLevel().isLeafLevel())
        {
          // Non-leaf members of a FIRST/LAST dimension stay apart, while leaf members of that
          // dimension still merge by level alone.
          mergeKeyBuf.append('_').append(member.getUniqueName());
        }

        List<IMember> memberGrouping = dimensionIndexToMemberGroups[i].get(mergeKeyBuf.toString());
        if (memberGrouping == null)
        {
          memberGrouping = new ArrayList<IMember>();
          dimensionIndexToMemberGroups[i].put(mergeKeyBuf.toString(), memberGrouping);
        }

        memberGrouping.add(member);
      }
    }

    return dimensionIndexToMemberGroups;
  }

  public List<List<Object>> getCombinationList()
  {
    List<List<Object>> combinations = new ArrayList<List<Object>>();
    
    if (!this.hasMeasure) return combinations;
  
    // Initialize the information need to keep track of the individual Selection for each dimension

    Map<String, List<IMember>>[] dimensionIndexToMemberGroups = getDimIndexToMemberGroupsOld();
    int dimCount = this.selectionsByDimension.length;
    int[] groupIndexes = new int[dimCount];
    int[] groupCount = new int[dimCount];
    // Each key order is captured once so a group index names the same group on every pass; that
    // order follows HashMap iteration and is unspecified.
    Object[][] dimIndexToKeyArray = new Object[dimCount][];
    for (int i = 0; i < dimCount; i++) 
    {
      groupIndexes[i] = 0;
      groupCount[i] = dimensionIndexToMemberGroups[i].size();
      dimIndexToKeyArray[i] = dimensionIndexToMemberGroups[i].keySet().toArray();
    }

    // Loop through the cross product of all possible selection (by Dimension)

    boolean notDone = true;
    while (notDone) 
    {
        // Collect the current member group of each dimension: a single member or a list of members
        List<Object> sSelections = new ArrayList<Object>();
        for (int dimIdx = 0; dimIdx < dimCount; dimIdx++) 
        {
          Map<String, List<IMember>> dimIndexToMemberGroup = dimensionIndexToMemberGroups[dimIdx];
          // A dimension with no groups contributes nothing to the selection. Its group count of 0
          // means its index always reaches the count after an increment, so the loop carries past
          // it.
          if (!dimIndexToMemberGroup.isEmpty()) 
          {
            List<IMember> dimSels = dimIndexToMemberGroup.get(dimIndexToKeyArray[dimIdx][groupIndexes[dimIdx]]);
            if (dimSels.size() == 1) 
            {
              // A group of one is unwrapped, so consumers must accept both an IMember and a List
              // of IMember.
              sSelections.add(dimSels.get(0));
            }
            else 
            {
              sSelections.add(dimSels);
            }
          }
        }

        // Roll over the dimensions so we move on to next combination of selections
        for (int dimIdx = dimCount - 1; dimIdx >= 0; dimIdx--) 
        {
          // Advances the last dimension first and carries leftward; with group counts [2,3],
          // indexes [0,2] become [0,0] and then [1,0].
          groupIndexes[dimIdx] = groupIndexes[dimIdx] + 1;
          if (groupIndexes[dimIdx] >= groupCount[dimIdx]) 
          {
            if (dimIdx == 0) 
            {
              // Overflow of the first dimension means every index has wrapped, so this pass is the
              // last.
              notDone = false;
            }
            groupIndexes[dimIdx] = 0;
          }
          else
          {
            break;
          }
        }
        //This is a single selection
        combinations.add(sSelections);
    }
    return combinations;
  }

  @Override
  public List<IMember>[] getSelectionByDimension()
  {
    // Returns the internal array itself, so changes a caller makes to it reach this builder.
    return this.selectionsByDimension;
  }

}
