package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MemberLevelInfo;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletMaintenanceService;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.primitive.HashSetInt;
import com.norbevia.xqe.util.primitive.IteratorInt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AggregateSelector
{
  private static final String AGGREGATE_TXT = "Aggregate ";
  /**
   * Candidates are scored in list order; with equal costs a later aggregate replaces an earlier
   * one.
   */
  private final List<AggregateDefinition>                     aggregates;
  private final Map<AggregateDefinition, List<ILevel>>        aggrToLevels;
  private AggregateCubeletStorage aggregateCache = null;

  public AggregateSelector(List<AggregateDefinition> theAggregates)
  {
    aggregates = theAggregates;
    aggrToLevels = buildAggregatesToLevels(theAggregates);
  }
  
  public AggregateSelection select(CrossJoinedSet set)
  {
    IDimension[] dimensions = set.getDimensions();
    // With no dimensions there is no cube to read the increment id from, so nothing is selected.
    if ((dimensions == null) || dimensions.length == 0)
    {
      return null;
    }
    int requestIncrementId = MultiRequestContext.getCurrentIncrementId(dimensions[0].getCube());
    return select(set, requestIncrementId);
  }
  

  /**
   * Given a set, this method will choose an aggregate that is appropriate to answer the set.
   * The method will choose the aggregate with the lowest estimated cost.
   * @param set
   * @param requestIncrementId
   * @return best aggregate match or null if no match is found.
   */
  public AggregateSelection select(CrossJoinedSet set, int requestIncrementId)
  {    
    if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE))
    {
      ROLAPLog.logTrace("ROLAPCubes.AggregateCache", "Start aggregate selection for "+set);
    }   
    IMember[] measures = AggregateUtilities.getMeasures(set);
    AggregateSelection bestResult = null;
    // Starts at the maximum so the first qualifying aggregate always wins; each later one must
    // cost no more than the best so far.
    double currentLowestCost = Double.MAX_VALUE;
    for (AggregateDefinition aggregateDef : aggregates)
    {
      AggregateSelection result = scoreAggregate(aggregateDef, measures, set.getMemberLevelInfo(), currentLowestCost, requestIncrementId);
      if (result != null)
      {
        bestResult = result;
        // Once we find a match, set lowest cost to be the cost of the best known match.
        currentLowestCost = bestResult.getCost();
      }
    }
    if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.INFO))
    {
      if (bestResult == null)
      {
        ROLAPLog.log("ROLAPCubes.AggregateCache", "No aggregate selected.");
      }
      else
      {
        ROLAPLog.log("ROLAPCubes.AggregateCache", AGGREGATE_TXT+UniqueNameGenerator.createUniqueName(bestResult.getAggregateDefintion().getName())+" selected  with cost "+bestResult.getCost());
      }
    }
    return bestResult;
  }

  public void setAggregateCache(AggregateCubeletStorage theAggregateCache)
  {
    aggregateCache = theAggregateCache;
  }
  
  /**
   * Given an AggregateDefinition, we will store all levels in that aggregate in a list ordered by cardinality
   * from lowest to highest.  
   * @param theAggregates
   * @return map<AggregateDefinition, List<ILevel>> the levels in sorted order by cardinality.
   */
  private Map<AggregateDefinition, List<ILevel>> buildAggregatesToLevels(List<AggregateDefinition> theAggregates)
  {
    Map<AggregateDefinition, List<ILevel>> aggregateToLevels = new HashMap<AggregateDefinition, List<ILevel>>();
    for (AggregateDefinition aggregate : theAggregates)
    {
      List<ILevel> levels = new ArrayList<ILevel>();
      
      levels.addAll(aggregate.getLevels());
      // Levels are scored from lowest to highest cardinality, so costs build up from small factors
      // and an aggregate over budget is dropped early.
      Collections.sort(levels, new LevelComparator());
      aggregateToLevels.put(aggregate, levels);
    }
    return aggregateToLevels;
  }
  
  private AggregateSelection scoreAggregate(AggregateDefinition aggregateDef, IMember[] measures, MemberLevelInfo queryLevelInfo, double lowestCost, int requestIncrementId)
  {
    // An aggregate built at a later increment than the request cannot answer it.
    if (requestIncrementId < aggregateDef.getBaseIncrementId())
    {
      if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE))
      {
        ROLAPLog.logTrace("ROLAPCubes.AggregateCache", AGGREGATE_TXT+UniqueNameGenerator.createUniqueName(aggregateDef.getName())+" rejected because requested increment id "+requestIncrementId+" is before base incrementId "+aggregateDef.getBaseIncrementId());
      }
      return null;
    }
    AggregateSelection result = new AggregateSelection(aggregateDef);
    // Rejects aggregates missing a measure; this may also set the direct-match requirement checked
    // next.
    if (!scoreMeasures(measures, result))
    {
      return null;
    }
    
    // If the measures dictate that we require a direct match, and the request increment Id doesn't match the aggregate increment id,
    // then we can eliminate this aggregate right away.
    if (result.isRequireDirectMatch() && requestIncrementId != aggregateDef.getBaseIncrementId())
    {
      if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE))
      {
        ROLAPLog.logTrace("ROLAPCubes.AggregateCache", AGGREGATE_TXT+UniqueNameGenerator.createUniqueName(aggregateDef.getName())+" rejected because exact match requires and requested increment id "+requestIncrementId+" is not the same as aggregate base incrementId "+aggregateDef.getBaseIncrementId());
      }
      return null;
    }
    
    List<ILevel> aggregateLevels = aggrToLevels.get(aggregateDef);
    
    // NOTE: we assume that if the same hierarchy occurs in two different dimensions in this particular aggregate, that we will get the same aggregation level on two aggregates.
    for (ILevel aggregateLevel : aggregateLevels)
    {
      // Cost is checked after each hierarchy, so an aggregate is dropped as soon as its running
      // product exceeds the best cost.
      if (scoreHierarchy(aggregateLevel, queryLevelInfo, result))
      {
        if (result.getCost() > lowestCost)
        {
          if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE))
          {
            ROLAPLog.logTrace("ROLAPCubes.AggregateCache", AGGREGATE_TXT+UniqueNameGenerator.createUniqueName(aggregateDef.getName())+" rejected because cost "+result.getCost()+" too high.");
          }
          result = null;
          break;
        }
      }
      else
      {
        result = null;
        break;
      }
    }

    // if the aggregate qualifies as a contender, and it can be evicted, then 
    // check the cubelet storage and make sure this cubelet is available.
    if (result != null && aggregateDef.canBeEvicted())
    {
      // a negative size means the cubelet is not in storage.
      long size = aggregateDef.getStorageLocation().getCubeletSize(aggregateDef.getName());
      if (size < 0)
      {
        // it doesn't exist. Run maintenance on the current aggregate storage and drop it.
        if (aggregateCache != null)
        {
          // Maintenance with 0 is run on the current storage, and the reference is then cleared so
          // this runs at most once until a new cache is set.
          CubeletMaintenanceService.getInstance().maintain(aggregateCache, 0);
          aggregateCache = null;
        }
        if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE))
        {
          ROLAPLog.logTrace("ROLAPCubes.AggregateCache", AGGREGATE_TXT+UniqueNameGenerator.createUniqueName(aggregateDef.getName())+" rejected because its not found in cubeletStorage.");
        }
        result = null;
      }
    }
    
    return result;
  }
  
  private boolean scoreHierarchy(ILevel aggregateLevel, MemberLevelInfo queryLevelInfo, AggregateSelection result)
  {
    IHierarchy hier = aggregateLevel.getHierarchy();
    
    boolean queryBelowAggregateLevel = false;
    boolean queryAboveAggregateLevel = false;
    boolean mustHaveDirectMatch = result.isRequireDirectMatch();
    int aggregateLevelCardinality = aggregateLevel.getCardinality();
    HashSetInt queryLevels = queryLevelInfo.getLevelIndexes(hier);
    long totalEstimatedCells = 0L;
    ILevel levelToTrace = null;
    IteratorInt iter = queryLevels.iterator();
    while (iter.hasNext())
    {
      int queryLevel = iter.next();
      // A query level below the aggregation level cannot be derived from this aggregate, so it
      // ends the scan at once.
      if (queryLevel > aggregateLevel.getIndex())
      {
        queryBelowAggregateLevel = true;
        levelToTrace = hier.getLevel(queryLevel);
        break;
      }
      else if (queryLevel < aggregateLevel.getIndex())
      {
        queryAboveAggregateLevel = true;
        if (mustHaveDirectMatch)
        {
          levelToTrace = hier.getLevel(queryLevel);
          break;
        }
        else
        {
          int numberOfMembersAtLevel = queryLevelInfo.getMemberCount(hier, queryLevel);
          int memberLevelCardinality = hier.getLevel(queryLevel).getCardinality();
          // Share of the query level that is selected, e.g. 3 of 12 months gives 0.25.
          double pctOfMembersSelected = (double) numberOfMembersAtLevel / (double) memberLevelCardinality;
          // multiple the aggregation level cardinality by the amount of members in this level we need to roll up to 
          // to get our total cost.  We will overwrite estimatedCells each time through the loop, because if there is only one level specified for a hierarchy
          // then that will be the lowest one chosen.
          totalEstimatedCells = (long) ((double) aggregateLevelCardinality * pctOfMembersSelected);
        }
      }
    }
    
    // Reject when the query needs finer data, or needs roll-up while a measure forbids it.
    if (queryBelowAggregateLevel || (mustHaveDirectMatch && queryAboveAggregateLevel))
    {
      if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE))
      {
        if (queryBelowAggregateLevel)
        {
          ROLAPLog.logTrace("ROLAPCubes.AggregateCache", AGGREGATE_TXT+UniqueNameGenerator.createUniqueName(result.getAggregateDefintion().getName())+" rejected because query set level "+levelToTrace.getUniqueName() + " is below the aggregation level of "+aggregateLevel.getUniqueName());
        }
        else
        {
          ROLAPLog.logTrace("ROLAPCubes.AggregateCache", AGGREGATE_TXT+UniqueNameGenerator.createUniqueName(result.getAggregateDefintion().getName())+" rejected because there must be a direct match, and the input set level "+levelToTrace.getUniqueName() + " is above the aggregation level of "+aggregateLevel.getUniqueName());
        }
      }
      return false;
    }
    
    // we get this far, calculate the cost.
    if (queryAboveAggregateLevel)
    {
      // The cost is a product over hierarchies; each roll-up hierarchy multiplies in its estimated
      // cells.
      double newCost = result.getCost() * (double) totalEstimatedCells;
      // Caps the cost at the aggregate's cell count per measure, e.g. 1,000,000 cells over 4
      // measures gives 250,000.
      long maxCost = result.getAggregateDefintion().getCellCount()/result.getAggregateDefintion().getMeasures().length;

      if (newCost > maxCost)
      {
        newCost = maxCost;
      }
      result.setCost(newCost);
    }
    else
    {
      // no roll-up is needed for this hierarchy; record it as a direct match.
      result.getDirectMatchHierarchies().add(hier);
    }
    
    return true;
  }
  
  private boolean scoreMeasures(IMember[] measures, AggregateSelection result)
  {
    AggregateDefinition aggregateDef = result.getAggregateDefintion();
    List<IMember> aggregateMeasures = Arrays.asList(aggregateDef.getMeasures());
    for (IMember measure : measures)
    {
      if (!aggregateMeasures.contains(measure))
      {
        if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE))
        {
          ROLAPLog.logTrace("ROLAPCubes.AggregateCache", AGGREGATE_TXT+UniqueNameGenerator.createUniqueName(result.getAggregateDefintion().getName())+" rejected because measure "+measure.getUniqueName()+" is not in the aggregate.");
        }
        return false;
      }
      else if (!result.isDirectMatch() && !AggregateCalculationEngine.canRollupMeasure(measure))
      {
        if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE))
        {
          ROLAPLog.logTrace("ROLAPCubes.AggregateCache", AGGREGATE_TXT+UniqueNameGenerator.createUniqueName(result.getAggregateDefintion().getName())+" requiring a direct match because measure "+measure.getUniqueName()+" of type "+measure.getRegularAggregate()+" cannot be rolled up.");
        }

        result.setRequireDirectMatch(true);
      }
    }
    
    return true;
  }
  
  public static final class AggregateSelection
  {
    /**
     * Starts at 1 so that multiplying by the per-hierarchy estimates gives the product; an
     * aggregate with no roll-up keeps cost 1.
     */
    private double cost = 1;
    private Set<IHierarchy> directMatchHierarchies = null;
    private AggregateDefinition aggregateDefintion = null; 
    private boolean requireDirectMatch = false;
    
    private AggregateSelection(AggregateDefinition theAggregateDefintion)
    {
      this.aggregateDefintion = theAggregateDefintion;
      directMatchHierarchies = new HashSet<IHierarchy>();
    }
    
    public boolean isDirectMatch()
    {
      // Assumes one aggregate level per hierarchy, so equal counts mean every hierarchy matched
      // directly.
      return aggregateDefintion.getLevels().size() == directMatchHierarchies.size();
    }
    
    public Set<IHierarchy> getDirectMatchHierarchies()
    {
      return directMatchHierarchies;
    }
    
    public AggregateDefinition getAggregateDefintion()
    {
      return aggregateDefintion;
    }
    
    public double getCost()
    {
      return cost;
    }
    
    private void setCost(double newCost)
    {
      cost = newCost;
    }
    
    private boolean isRequireDirectMatch()
    {
      return requireDirectMatch;
    }
    
    private void setRequireDirectMatch(boolean directMatch)
    {
      this.requireDirectMatch = directMatch;
    }
  }
  
  /**
   * Orders by ascending cardinality; levels with equal cardinality compare equal, and a stable
   * sort keeps their original order.
   */
  private static class LevelComparator implements Comparator<ILevel>
  {
    @Override
    public int compare(ILevel level1, ILevel level2)
    {
      int level1Cardinality = level1.getCardinality();
      int level2Cardinality = level2.getCardinality();
      
      if (level1Cardinality == level2Cardinality)
      {
        return 0;
      }
      else if (level1Cardinality > level2Cardinality)
      {
        return 1;
      }
      else
      {
        return -1;
      }
    }
  }
}
