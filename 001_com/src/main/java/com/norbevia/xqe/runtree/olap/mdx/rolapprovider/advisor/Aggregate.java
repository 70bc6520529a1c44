package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.WorkloadSummarizedMeasuresCollection;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.AggregateType;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.util.primitive.HashMapIntObject;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An aggregate represents a hypercube formed by one or more slices (cuts aka
 * levels) across the cube's hierarchies, and a subset of the measures.
 */
public class Aggregate 
{ 
    /** Name of the aggregate */
    private String name = "";

    /** Cube to which this aggregate belongs. */ 
    private ROLAPMetaCube metaCube; 

    /** Subset of measures to include in this aggregate. */
    private List<ROLAPMetaMeasure> measures = new ArrayList<ROLAPMetaMeasure>();

    /** Levels of the hierarchies that form this aggregate. */
    private List<String> levelNames = new ArrayList<String>();

    /**
     * List of ROLAPMetaLevel objects that correspond to the list of level
     * names. Formed lazily.
     */
    private List<ROLAPMetaLevel> levels = new ArrayList<ROLAPMetaLevel>();

    private SliceCombination cachedSliceId = null;

    /** Advisor that owns this aggregate. */
    private AggregateAdvisor aggregateAdvisor = null;

    /** Number of cells in this aggregate. */
    private long cardinality = 0;

    /**
     * Note that a model change can change the maximum cardinality, so the
     * aggregate information may change over time, although that would not be
     * reflected in this member. Recommendations, or near duplicate determinations,
     * on a model that has changed since the aggregate was created could therefore
     * produce inaccurate or unexpected results.
     */
    private long maxCardinality = 0;

    /**
     * Estimated size of this aggregate in bytes.
     */
    private long estimatedSize = 0;

    /**
     * Describes whether this aggregate is an in-memory or in-database aggregate.
     * 
     * @see AggregateType
     */
    private AggregateType type = AggregateType.IN_MEMORY;

    /** True if a dimension is represented by an empty slice. */
    private boolean deepSlice = false;

    /**
     * The number of times other aggregates have been subsumed as a result of
     * including this aggregate in common dependencies.
     */
    private int hitCount;

    /** The weight of the hitCount */
    private double weightedHitCount;

    /** The cumulative execution time (milliseconds) of all recorded queries */
    private long executionTime;

    /** The number times this aggregate was influenced by a query in the workload */
    private int workloadCount = 0;

    /** The amount of time (ms) the query having this aggregate in its execution tree took to run. */
    private long workloadQueryExecutionTime = 0L;

    /** Keeps information from a workload for measures of this aggregate */
    private WorkloadSummarizedMeasuresCollection workloadMeasures = null;

    /** The RecommendedBy enum information contained in the aggregate */ 
    private AggregateRecommendedByEnum recommendedBy = AggregateRecommendedByEnum.UNKNOWN;

    /** List of aggregates that cover this aggregate */
    private List<String> coveredByAggregates = new ArrayList<String>();

    /** List of existing db aggregates, outside current advised cube that cover this aggregate */
    private List<String> coveredByExistingAggregateCubes = new ArrayList<String>();

    /** List of existing db aggregates, outside current advised cube that cover this aggregate, but they have a slicer */
    private List<String> coveredByExistingAggregateCubesButHasSlicer = new ArrayList<String>();

    /** The number of in-memory advised aggregates covered by this aggregate */
    private int numberOfInMemoryAggregatesCovered = 0;

    /** A list of in-memory aggregates covered by this aggregate. */
    private List<Aggregate> coveredInMemoryAggregates = new ArrayList<Aggregate>();

    private AggregateSQLInfo aggregateSQLInfo;

    /** The label used to indicate the 'All' level in the hierarchy. */
    public static final String LEVEL_ALL = "[All]";

    /** The label used to indicate the root level in a recursive hierarchy. */
    public static final String LEVEL_ROOT = "[Root]";

    /**
     * The label used to indicate the root level in a recursive hierarchy in
     * external dimension files.
     */
    public static final String LEVEL_1 = "Level 1";

    /**
     * Constants used when rendering the aggregate as text
     */
    private static final String PREFIX = "* ";

    private static final String NEW_LINE = "\n";

    private static final String SEPARATOR = " - ";

    private static final String SPACE_STR = " ";

    private static final String PADDINGSPACE_STR = "    ";

    private static final String DASHES_STR = "---------------";

    private static final int DATAITEM_MAX_LENGTH = 17;

    private static final int MAX_DUPLICATE_INDEX = 9;

    /**
     *  Column type labels
     */
    public static final String UNIQUE_KEY = "Unique Key";
    public static final String LEVEL_KEY = "Level Key";
    public static final String MEASURE = "Measure";

    /**
     * Initialize a aggregate representing the cube.
     */
    public Aggregate(ROLAPMetaCube aMetaCube)
    {
        metaCube = aMetaCube;
        workloadMeasures = new WorkloadSummarizedMeasuresCollection();

        // Use level [All] by default
        initializeLevelNames();
    }

    public Aggregate(ROLAPMetaCube aMetaCube, long workloadExecutionTime, List<String> measuresFromWorkload)
    {
        this.metaCube = aMetaCube;
        this.workloadMeasures = new WorkloadSummarizedMeasuresCollection();
        this.workloadMeasures.recordHits(measuresFromWorkload);
        this.workloadCount = 1; // This aggregate was influenced by 1 query in the workload
        this.workloadQueryExecutionTime = workloadExecutionTime;

        // Use level [All] by default
        initializeLevelNames();
        setName(generateDescriptiveName());
    }

    /**
     * Initialize a aggregate from SliceId.
     */
    public static Aggregate createAggregateForSliceId(ROLAPMetaCube metaCube, SliceCombination sliceId)
    {
        Aggregate aggregate = new Aggregate(metaCube);
        aggregate.initialize(sliceId);
        return aggregate;
    }

    /**
     * Initialize a aggregate representing the merging of aggregate1 and
     * aggregate2.
     */
    public Aggregate(Aggregate aggregate1, Aggregate aggregate2)
    {
        // Null input leaves a bare aggregate with no cube, no levels and a null workload
        // collection. Later calls on that aggregate are not guarded against this.
        if (null == aggregate1 || null == aggregate2) {
            return;
        }

        metaCube = aggregate1.getMetaCube();
        initializeLevelNames();

        // Crete a new slice id for the common dependency.
       
        SliceCombination aggregate1SliceId = aggregate1.getSliceId();
        SliceCombination aggregate2SliceId = aggregate2.getSliceId();
        // getSliceId returns a copy, so this union does not modify aggregate1.
        aggregate1SliceId.union(aggregate2SliceId);

        // initialize checks that the union lies within this aggregate's full slice range, then
        // sets one level per hierarchy from it.
        initialize(aggregate1SliceId);

        // Merge measures from the two aggregates.
        HashMap<String, ROLAPMetaMeasure> measureMap = new HashMap<String, ROLAPMetaMeasure>();
        for (ROLAPMetaMeasure measure : aggregate1.measures) {
            measureMap.put(measure.getName(), measure);
        }
        for (ROLAPMetaMeasure measure : aggregate2.measures) {
            measureMap.put(measure.getName(), measure);
        }
        for (Map.Entry<String, ROLAPMetaMeasure> measure : measureMap.entrySet()) {
            addMeasure(measure.getValue());
        }

        this.workloadMeasures = new WorkloadSummarizedMeasuresCollection();
        this.incrementWorkloadCounters(aggregate1);
        this.incrementWorkloadCounters(aggregate2);

        // set recommended by. If both aggregates are the same, keep name. Otherwise set to Hybrid
        if (aggregate1.getRecommendedBy() == aggregate2.getRecommendedBy()) {
            setRecommendedBy(aggregate1.getRecommendedBy());
        } else {
            setRecommendedBy(AggregateRecommendedByEnum.HYBRID);
        }

        // A range involving deep slices remains deep
        // in the common dependency.
        if (aggregate1.isDeepSlice() || aggregate2.isDeepSlice()) {
            deepSlice = true;
        }

        setAggregateAdvisor(aggregate1.aggregateAdvisor);
        // Requires aggregate1 to have an advisor. Both the maximum and the current cardinality
        // start at the maximum slice cardinality of the merged slices.
        long aggregateCardinality = aggregateAdvisor.getMaxSliceCardinality(this);
        setMaxCardinality(aggregateCardinality);
        setCardinality(aggregateCardinality);

        // The hitCount for a common dependency is the sum
        // of the hit counts of the aggregates comprising it.
        setHitCount(aggregate1.getHitCount() + aggregate2.getHitCount());

        // The execution time for a common dependency is the sum
        // of the recorded execution times of the aggregates comprising it.
        setExecutionTime(aggregate1.getExecutionTime() + aggregate2.getExecutionTime());

        setName(generateDescriptiveName());

        // dedup coveredByAggregates list
        HashSet<String> uniqueCoveredByAggregateNames = new HashSet<String>();
        uniqueCoveredByAggregateNames.addAll(aggregate1.coveredByAggregates);
        uniqueCoveredByAggregateNames.addAll(aggregate2.coveredByAggregates);
        this.coveredByAggregates.addAll(uniqueCoveredByAggregateNames);
        this.numberOfInMemoryAggregatesCovered = this.coveredByAggregates.size();
    }

    /**
     * Initialize this aggregate from parameter.
     */
    public void initialize(Aggregate aggregate)
    {
        if (null == aggregate) {
            return;
        }
        metaCube = aggregate.metaCube;
        aggregateAdvisor = aggregate.aggregateAdvisor;
        cardinality = aggregate.cardinality;
        deepSlice = aggregate.deepSlice;
        estimatedSize = aggregate.estimatedSize;
        levelNames.clear();
        levelNames.addAll(aggregate.levelNames);
        levels.clear();
        levels.addAll(aggregate.levels);
        cachedSliceId = new SliceCombination();
        cachedSliceId.copy(aggregate.getSliceId());
        maxCardinality = aggregate.maxCardinality;
        measures.addAll(aggregate.measures);
        hitCount = aggregate.hitCount;
        executionTime = aggregate.executionTime;
        workloadCount = aggregate.workloadCount;
        workloadQueryExecutionTime = aggregate.workloadQueryExecutionTime;
        // The workload measures are cloned, so the two aggregates never share the same collection.
        // Level lists replace the current contents; the measure list is appended to the current contents.
        workloadMeasures = aggregate.workloadMeasures.makeClone();
        name = aggregate.name;
        recommendedBy = aggregate.recommendedBy;
        type = aggregate.type;
        coveredByAggregates.clear();
        coveredByAggregates.addAll(aggregate.coveredByAggregates);
        coveredByExistingAggregateCubes.clear();
        coveredByExistingAggregateCubes.addAll(aggregate.coveredByExistingAggregateCubes);
        coveredByExistingAggregateCubesButHasSlicer.clear();
        coveredByExistingAggregateCubesButHasSlicer.addAll(aggregate.coveredByExistingAggregateCubesButHasSlicer);
        numberOfInMemoryAggregatesCovered = aggregate.numberOfInMemoryAggregatesCovered;
    }


    /**
     * Initialize this aggregate matching given slice.
     */
    public void initialize(SliceCombination sliceCombination)
    {
        // The current slice range marks the permitted bounds for each hierarchy. The parameter
        // must lie within it, or an IllegalArgumentException is thrown.
        SliceCombination cubeRange = getSliceId();
        SliceCombination newRange = sliceCombination;
        if (!cubeRange.isRegionWithinRegion(newRange)) {
            String msg = "Parameter slice range %s is not within current slice range %s.";
            throw new IllegalArgumentException(String.format(msg, newRange.rangeToString(), cubeRange.rangeToString()));
        }

        int sliceIndex = 0;
        for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {
            for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {

                // Make sure each level meets minimum requirements.
                if (hierarchy.isRecursive()) {
                    if (hierarchy.hasAllLevel()) {
                        setLevel(dimension.getName(), hierarchy.getName(), LEVEL_ALL);
                    } else {
                        setLevel(dimension.getName(), hierarchy.getName(), LEVEL_ROOT);
                    }
                } else if (sliceCombination.getValue(sliceIndex) == 0) {
                    setLevel(dimension.getName(), hierarchy.getName(), LEVEL_ALL);
                } else {
                    // Slice value v selects level v-1 of the hierarchy's level array, since 0
                    // stands for [All]. For example, value 2 selects getLevels()[1].
                    String levelName = hierarchy.getLevels()[sliceCombination.getValue(sliceIndex)-1].getName();
                    setLevel(dimension.getName(), hierarchy.getName(), levelName);
                }
                sliceIndex++;
            }
        }

        // The slice id is rebuilt from the new level names. Each setLevel call cleared the cache.
        cachedSliceId = generateSliceId();
        setName(generateDescriptiveName());
    }

    /**
     * Copy level names and measures from parent aggregate. Level names and
     * measures can be modified. Calling initialize on this updated aggregate
     * would perform a slice operation on the retained levels. Its hit count and
     * execution time are set to zero.
     */
    public Aggregate copy()
    {
        // The constructor resets the levels to [All], and this copy then overwrites them. Hit
        // count, execution time, covered-by lists and the cached SQL info are not copied, so they
        // start empty or zero.
        Aggregate aggregateToReturn = new Aggregate(metaCube);

        aggregateToReturn.aggregateAdvisor = aggregateAdvisor;
        aggregateToReturn.cardinality = cardinality;
        aggregateToReturn.deepSlice = deepSlice;
        aggregateToReturn.estimatedSize = estimatedSize;
        aggregateToReturn.levelNames.clear();
        aggregateToReturn.levelNames.addAll(levelNames);
        aggregateToReturn.levels.clear();
        // The cached slice id and the resolved levels are left empty, so they are rebuilt from
        // levelNames the next time they are requested.
        aggregateToReturn.cachedSliceId = null;
        aggregateToReturn.maxCardinality = maxCardinality;
        aggregateToReturn.measures.addAll(measures);
        aggregateToReturn.name = name;
        aggregateToReturn.recommendedBy = recommendedBy;
        aggregateToReturn.type = type;
        aggregateToReturn.workloadCount = workloadCount;
        aggregateToReturn.workloadQueryExecutionTime = workloadQueryExecutionTime;
        aggregateToReturn.workloadMeasures = workloadMeasures.makeClone();

        return aggregateToReturn;
    }

    public AggregateAdvisor getAggregateAdvisor()
    {
        return aggregateAdvisor;
    }

    public void setAggregateAdvisor(AggregateAdvisor theAggregateAdvisor)
    {
        aggregateAdvisor = theAggregateAdvisor;
    }

    public ROLAPMetaCube getMetaCube()
    {
        return metaCube;
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(String aName)
    {
        name = aName;
    }

    public AggregateType getType()
    {
        return type;
    }
    
    public void setType(AggregateType t)
    {
        type = t;
    }

    public AggregateRecommendedByEnum getRecommendedBy()
    {
        return recommendedBy;
    }

    public void setRecommendedBy(AggregateRecommendedByEnum recommender)
    {
        this.recommendedBy = recommender;
    }

    public boolean isDeepSlice()
    {
        return deepSlice;
    }

    public void setDeepSlice(boolean deepStatus)
    {
        deepSlice = deepStatus;
    }

    public final String generateDescriptiveName()
    {
        String generatedName = "";

        for (String levelName : levelNames) {
            if (AdvisorUtils.isRegularLevel(levelName)) {
                if (generatedName.length() != 0) {
                    generatedName += SEPARATOR;
                }
                generatedName += levelName;
            }
        }
        if (generatedName.length() == 0) {
            generatedName = "No levels";
        }
        return generatedName;
    }
    public final String generateFullDescriptiveName()
    {

        String generatedName = "";

        for (String levelName : levelNames) {
            if (generatedName.length() != 0) {
                generatedName += SEPARATOR;
            }
            generatedName += levelName;
        }
        return generatedName;
    }


    public final long getCardinality()
    {
        return cardinality;
    }

    public final void setCardinality(long aCardinality)
    {
        cardinality = aCardinality;
    }

    public final long getMaxCardinality()
    {
        return maxCardinality;
    }

    /**
     * Note that a model change can change the maximum cardinality, so the
     * aggregate information may change over time, although that would not be
     * reflected in this member. Recommendations, or near duplicate
     * determinations, on a model that has changed since the aggregate was
     * created could therefore produce inaccurate or unexpected results.
     */
    public final void setMaxCardinality(long aMaxCardinality)
    {
        maxCardinality = aMaxCardinality;
    }

    public final long getNumberOfCells()
    {
        // Cells are rows times measures. For example, 1,000 rows with 3 measures gives 3,000
        // cells.
        return cardinality * measures.size();
    }

    public final long getEstimatedSize()
    {
        return estimatedSize;
    }

    public final void setEstimatedSize(long size)
    {
        estimatedSize = size;
    }

    public final List<ROLAPMetaMeasure> getMeasures()
    {
        // A copy is returned, so changes to the returned list do not affect this aggregate.
        return new ArrayList<ROLAPMetaMeasure>(measures);
    }

    public void addMeasures(String[] measureNames)
    {
        for (String measureName : measureNames) {
            ROLAPMetaMeasure measure = AdvisorUtils.getMetaMeasure(metaCube, measureName);
            if (measure == null) {
                String msg = "Measure [%s] does not exist.";
                throw new IllegalArgumentException(String.format(msg, measureName));
            }
            measures.add(measure);
        }
    }

    public void addMeasures(List<ROLAPMetaMeasure> theMeasures)
    {
        measures.addAll(theMeasures);
    }

    public void addMeasure(ROLAPMetaMeasure measure)
    {
        measures.add(measure);
    }

    public final List<ROLAPMetaLevel> getLevels()
    {
        // Build list of ROLAPMetaLevel object the first time it is requested.
        if (levels.isEmpty()) {
            for (int i = 0; i < levelNames.size(); i++) {
                ROLAPMetaLevel level = getLevel(i);
                levels.add(level);
            }
        }

        return levels;
    }

    /**
     * An aggregate is near the current aggregate if its slice range
     * is within or near the slice range of the current aggregate.
     */
    public boolean isNear(Aggregate aggregate)
    {
        boolean isNear = false;
        if (null == aggregate) {
            return isNear;
        }

        // Aggregates that contain any non-additive measure are never near each other.
        if ((!isAdditive()) || (!aggregate.isAdditive())) {
            return isNear;
        }

        isNear = getSliceId().isNear(aggregate.getSliceId());
        return isNear;
    }

    private void initializeLevelNames()
    {
        levels.clear();
        cachedSliceId = null;
        levelNames.clear();
        for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {
            for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {
                // The default per hierarchy is [All] when there is one, otherwise [Root] for a
                // recursive hierarchy, otherwise the first level. levelNames holds one entry per
                // hierarchy, in dimension and then hierarchy order; all index-based lookups depend
                // on that order.
                if (hierarchy.hasAllLevel()) {
                    levelNames.add(LEVEL_ALL);
                } else if (hierarchy.isRecursive()) {
                    levelNames.add(LEVEL_ROOT);
                } else {
                    levelNames.add(hierarchy.getLevels()[0].getName());
                }
            }
        }
    }

    public final void setLevel(String aDimensionName, String aHierarchyName, String aLevelName)
    {
        checkLevel(aDimensionName, aHierarchyName, aLevelName);
        
        int hierarchyIndex = getHierarchyIndex(aDimensionName, aHierarchyName);
        // The level is validated first. An unknown hierarchy index leaves levelNames unchanged,
        // but the caches are cleared either way.
        if (hierarchyIndex >= 0) {
            levelNames.set(hierarchyIndex, aLevelName);
        }
        processLevelsChange();
    }
    
    public final void processLevelsChange() {
        // Clear levels and cachedSliceId whenever levels change.
        levels.clear();
        cachedSliceId = null;
    }

    /**
     * Validates a dimension, hierarchy, level combination. Throws
     * IllegalArgumentException if combination is not valid.
     */
    public final void checkLevel(String aDimensionName, String aHierarchyName, String aLevelName)
    {
        ROLAPMetaDimension dimension = AdvisorUtils.getMetaDimension(metaCube, aDimensionName);
        if (dimension == null) {
            String msg = "Dimension [%s] does not exist.";
            throw new IllegalArgumentException(String.format(msg, aDimensionName));
        }
        ROLAPMetaHierarchy hierarchy = AdvisorUtils.getMetaHierarchy(metaCube, aDimensionName, aHierarchyName);
        if (hierarchy == null) {
            String msg = "Hierarchy [%s] in dimension [%s] does not exist.";
            throw new IllegalArgumentException(String.format(msg, aHierarchyName, aDimensionName));
        }
        boolean levelFound = false;
        if (hierarchy.isRecursive()) {
            // A recursive hierarchy accepts only [All] when it has an All level, or only [Root]
            // when it has none. Its named levels are rejected.
            if ((aLevelName.equals(LEVEL_ALL)) && (hierarchy.hasAllLevel() == true)) {
                levelFound = true;
            }
            else if ((aLevelName.equals(LEVEL_ROOT)) && (hierarchy.hasAllLevel() == false)) {
                levelFound = true;
            }
        } else if ((aLevelName.equals(LEVEL_ALL)) && (hierarchy.hasAllLevel() == true)) {
            levelFound = true;
        } else {
            for (ROLAPMetaLevel level : hierarchy.getLevels()) {
                if (level.getName().equals(aLevelName)) {
                    levelFound = true;
                    break;
                }
            }
        }
        if (!levelFound) {
            String msg = "Level [%s] does not exist in dimension [%s] hierarchy [%s].";
            throw new IllegalArgumentException(String.format(msg, aLevelName, aDimensionName, aHierarchyName));
        }
    }

    public final ROLAPMetaLevel getLevel(String aDimensionName, String aHierarchyName)
    {
        String levelName = getLevelName(aDimensionName, aHierarchyName);
        return AdvisorUtils.getMetaLevel(metaCube, aDimensionName, aHierarchyName, levelName);
    }

    public String getLevelName(String dimensionName, String hierarchyName)
    {
        String levelName = null;
        int hierarchyIndex = getHierarchyIndex(dimensionName, hierarchyName);
        if (hierarchyIndex >= 0) {
            levelName = levelNames.get(hierarchyIndex);
        }

        return levelName;
    }

    public String getLevelName(int hierarchyIndex)
    {
        String levelName = null;
        if (hierarchyIndex >= 0 && hierarchyIndex < levelNames.size()) {
            levelName = levelNames.get(hierarchyIndex);
        }
        return levelName;
    }

    private ROLAPMetaLevel getLevel(int hierarchyIndex)
    {
        String levelName = levelNames.get(hierarchyIndex);
        // [All] and [Root] have no level object, so this returns null for them.
        if (!AdvisorUtils.isRegularLevel(levelName)) {
            return null;
        }
        ROLAPMetaHierarchy hierarchy = getHierarchyByIndex(hierarchyIndex);
        if (hierarchy != null) {
            return hierarchy.getLevel(levelName);
        }
        return null;
    }

    public SliceCombination getSliceId()
    {
        // A copy is returned so the caller can modify it if required.
        if (cachedSliceId == null) {
            cachedSliceId = generateSliceId();
        }

        SliceCombination sliceIdCopy = new SliceCombination();
        sliceIdCopy.copy(cachedSliceId);

        return sliceIdCopy;
    }

    private SliceCombination generateSliceId()
    {
        SliceCombination sliceId = new SliceCombination();
        sliceId.setNumPositions(levelNames.size());

        for (int hierarchyIndex = 0; hierarchyIndex < sliceId.getNumPositions(); hierarchyIndex++) {
            ROLAPMetaHierarchy hierarchy = getHierarchyByIndex(hierarchyIndex);
            // A recursive hierarchy is fixed at one slice position: 0 with an All level, otherwise
            // 1. Its minimum, maximum and value are all equal.
            if (hierarchy.isRecursive()) {
                if (hierarchy.hasAllLevel()) {
                    sliceId.setMaximum(hierarchyIndex, 0);
                    sliceId.setMinimum(hierarchyIndex, 0);
                    sliceId.setValue(hierarchyIndex, 0);
                } else {
                    sliceId.setMaximum(hierarchyIndex, 1);
                    sliceId.setMinimum(hierarchyIndex, 1);
                    sliceId.setValue(hierarchyIndex, 1);
                }               
            } else {
                sliceId.setMaximum(hierarchyIndex, hierarchy.getLevels().length);
                if (hierarchy.hasAllLevel()) {
                    sliceId.setMinimum(hierarchyIndex, 0);
                }
                else {
                    sliceId.setMinimum(hierarchyIndex, 1);
                }
                String levelName = getLevelName(hierarchyIndex);
                int levelDepth = AdvisorUtils.getLevelDepth(hierarchy, levelName);
                // The value is the level depth shifted by the minimum. For example, without an All
                // level the minimum is 1, so depth 0 gives value 1; with an All level, depth 0
                // gives 0.
                int levelIndex = sliceId.getMinimum(hierarchyIndex) + levelDepth;
                sliceId.setValue(hierarchyIndex, levelIndex);
            }
        }

        return sliceId;
    }


    public SliceCombination getDimensionSliceId()
    {
        SliceCombination sliceId = new SliceCombination();
        sliceId.setNumPositions(metaCube.getDimensions().length);

        for (int dimensionIndex = 0; dimensionIndex < sliceId.getNumPositions(); dimensionIndex++) {
            sliceId.setMaximum(dimensionIndex, 1);
            sliceId.setMinimum(dimensionIndex, 0);
            sliceId.setValue(dimensionIndex, 0);
        }

        return sliceId;
    }

    public int getLevelDepth()
    {
        int totalLevelDepth = 0;
        int hierarchyIndex = 0;
        for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {
            for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {
                String levelName = getLevelName(hierarchyIndex);
                int levelDepth = AdvisorUtils.getLevelDepth(hierarchy, levelName);
                totalLevelDepth += levelDepth;
                hierarchyIndex++;
            }
        }
        return totalLevelDepth;
    }

    private int getHierarchyIndex(String aDimensionName, String aHierarchyName)
    {
        return AdvisorUtils.getHierarchyIndex(metaCube, aDimensionName, aHierarchyName);
    }

    private ROLAPMetaHierarchy getHierarchyByIndex(int index)
    {
        int hierarchyIndex = -1;
        for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {
            for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {
                // Walks the hierarchies in the same dimension-then-hierarchy order as levelNames.
                // Returns null when the index is beyond the last hierarchy.
                if (++hierarchyIndex == index) {
                    return hierarchy;
                }
            }
        }
        return null;
    }

    public int getHitCount()
    {
        return hitCount;
    }

    public void setHitCount(int theHitCount)
    {
        hitCount = theHitCount;
    }
    
    public double getWeightedHitCount()
    {
        return weightedHitCount;
    }

    public void setWeightedHitCount(double theWeightedHitCount)
    {
        weightedHitCount = theWeightedHitCount;
    }    

    public long getExecutionTime()
    {
        return executionTime;
    }

    public void setExecutionTime(long theExecutionTime)
    {
        executionTime = theExecutionTime;
    }

    public static boolean isAggregateSame(Aggregate aggregate1, Aggregate aggregate2)
    {
        // If two aggregates are "same", they cover each other exactly
        return aggregate1.isCovered(aggregate2) && aggregate2.isCovered(aggregate1);
    }

    public static boolean isAggregateContainedInSet(Aggregate aggregate, List<Aggregate> otherAggregates)
    {
        for (Aggregate otherAggregate : otherAggregates) {
            if (isAggregateSame(aggregate, otherAggregate)) {
                return true;
            }
        }
        return false;
    }
    
    public static void compareAggregateSets(List<Aggregate> aggregateSet1, List<Aggregate> aggregateSet2,
        List<Aggregate> aggregatesInBothSets, List<Aggregate> aggregatesInSet1Only, List<Aggregate> aggregatesInSet2Only)
    {
        for (Aggregate aggregate1 : aggregateSet1) 
        {
            if (isAggregateContainedInSet(aggregate1, aggregateSet2)) {
                aggregatesInBothSets.add(aggregate1);
            } else {
                aggregatesInSet1Only.add(aggregate1);
            }
        }
        
        for (Aggregate aggregate2 : aggregateSet2) 
        {
            // Items found in both sets are added only once, taken from set 1.
            if (!isAggregateContainedInSet(aggregate2, aggregateSet1)) {
                aggregatesInSet2Only.add(aggregate2);
            }
        }
    }
    
    public static boolean isAggregateCovered( Aggregate aggregate, List<Aggregate> otherAggregates) 
    {
        for (Aggregate otherAggregate : otherAggregates) {
            if (otherAggregate.isCovered(aggregate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if aggregate otherAggregate is covered by current aggregate.
     * They may be query or non-query aggregates. Here is a matirx that shows what
     * must be true when current aggregate and "other" aggregate is additive or not.
     * If an measure is non-additive, the slice ID must be identical between the
     * covering aggregate and the covered aggregate. 
     * 
     * Covering agg    covered agg    slices are identical?     coverage is
     * ---------------------------------------------
     * non-additive    non-additive   true                      true            
     * non-additive    non-additive   false                     false 
     * non-additive    additive       true                      true
     * non-additive    additive       false                     false
     * additive        non-additive   true                      false           
     * additive        non-additive   false                     false
     * additive        additive       true                      true
     * additive        additive       false                     true 
     */
    public boolean isCovered(Aggregate otherAggregate)
    {
        return isCovered(otherAggregate, true);
    }
    
    public boolean isCovered(Aggregate otherAggregate, boolean considerAllMeasureTypes)
    {
        // Same or all of this aggregate's rows are covered by otherAggregate.
        SliceCombination thisSliceId = getSliceId();
        SliceCombination otherSliceId = otherAggregate.getSliceId();

        // The slice check comes first. Measure additivity is only relevant once the slices already
        // cover.
        if (!thisSliceId.isCovered(otherSliceId)) {
            return false;
        }
        
        // slice ranges are identical if A is covered by B and B covered by A.
        // If we don't imply additive as such that slices must be identical, please refer to table
        // in the method javadoc.        
        boolean isDirectMatch = thisSliceId.isEqual(otherSliceId);

        // If any of the other aggregate's measures is non-additive, there must be direct match
        // to conform to table in the method javadoc. 
        for (ROLAPMetaMeasure otherAggregateMeasure : otherAggregate.getMeasures()) {
            // Requires an advisor on this aggregate. A non-additive measure in the other aggregate
            // demands identical slices, or rejects outright when only additive measures are being
            // considered.
            if (!aggregateAdvisor.isMeasureAdditive(otherAggregateMeasure)) {
                if (!considerAllMeasureTypes) {                                // Only additive measures are considered,
                    return false;                                              // so a non-additive one is never covered.
                }
                if (!isDirectMatch) {
                    return false;
                }
            }
        }

        // This aggregate must include all of the other aggregate's measures.
        for (ROLAPMetaMeasure otherAggregateMeasure : otherAggregate.getMeasures()) {
            boolean measureCovered = false;
            // Measures are matched by name, not by object identity.
            for (ROLAPMetaMeasure thisAggregateMeasure : measures) {
                if (thisAggregateMeasure.getName().equals(otherAggregateMeasure.getName())) {
                    measureCovered = true;
                    break;
                }
            }
            if (!measureCovered) {
                return false;
            }
        }        
        
        return true;
    }

    public boolean hasSameLevels(Aggregate aggregate)
    {
        // Compares slice values only, not ranges or measures.
        String thisAggregateSliceId = getSliceId().valueToString();
        String thatAggregateSliceId = aggregate.getSliceId().valueToString();

        return thisAggregateSliceId.equals(thatAggregateSliceId);
    }

    public String getAdditiveStatus()
    {
        String additiveStatus = "";

        if (aggregateAdvisor == null) {
            additiveStatus = "Unknown";
        }
        else if (isAdditive()) {
            additiveStatus = "Additive";
        }
        else {
            additiveStatus = "Not additive";
        }

        return additiveStatus;
    }

    public boolean isAdditive()
    {
        for (ROLAPMetaMeasure measure : measures) {
            // Requires an advisor, otherwise a NullPointerException is thrown. An aggregate with
            // no measures counts as additive.
            if (!aggregateAdvisor.isMeasureAdditive(measure)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Write the XML representation of this node.
     */
    public final void toXML(XMLWriter xmlWriter)
    {
        xmlWriter.beginElement("aggregate", -1);

        xmlWriter.attribute("name", name);

        int hierarchyIndex = 0;
        for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {
            xmlWriter.beginElement("dimensionRef", -1);
            xmlWriter.attribute("name", dimension.getName());
            String dimensionCategory = "";
            if (dimension.getCategory().compareTo("public") == 0) {
                dimensionCategory = "public";
            } else {
                dimensionCategory = "private";
            }
            xmlWriter.attribute("category", dimensionCategory);
            for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {
                xmlWriter.beginElement("hierarchyRef", -1);
                xmlWriter.attribute("name", hierarchy.getName());
                // Relies on levelNames holding one entry per hierarchy in this same iteration
                // order.
                String levelName = levelNames.get(hierarchyIndex);
                if (AdvisorUtils.isRegularLevel(levelName)) {
                    xmlWriter.beginElement("levelRef", -1);
                    xmlWriter.attribute("name", levelName);
                    xmlWriter.endElement();
                } else if (LEVEL_ALL.equals(levelName)) {
                    xmlWriter.beginElement("allLevel", -1);
                    xmlWriter.endElement();
                } else if (LEVEL_ROOT.equals(levelName)) {
                    xmlWriter.beginElement("rootLevel", -1);
                    xmlWriter.endElement();
                }
                xmlWriter.endElement();
                hierarchyIndex++;
            }
            xmlWriter.endElement();
        }
        for (ROLAPMetaMeasure measure : measures) {
            xmlWriter.beginElement("measureRef", -1);
            xmlWriter.attribute("name", measure.getName());
            xmlWriter.endElement();
        }
        xmlWriter.endElement();
    }

    /**
     * Returns SQL information for the aggregate.
     */
    public final AggregateSQLInfo getSQLInfo()
    {
        // The SQL info is built once and cached. Changing levels, measures or the type afterwards
        // does not rebuild it.
        if (aggregateSQLInfo != null) {
            return aggregateSQLInfo;
        }
        List<String[]> dataItemsInfo = new ArrayList<String[]>();
        List<String> metaNames = new ArrayList<String>();
        int metaIndex = 0;

        Map<String,Map<String,Map<String,String>>> dimensionNameHierarchyNameMetaNameColumnNameMap = new HashMap<String,Map<String,Map<String,String>>>();
        HashMapIntObject<Map<String,String>> metaIndexMetaNameColumnNameMap = new HashMapIntObject<Map<String,String>>();

        for (int index = 0; index < levelNames.size(); index++) {
            ROLAPMetaLevel aggrLevel = getLevel(index);
            if (aggrLevel != null) {
                ROLAPMetaHierarchy hierarchy = getHierarchyByIndex(index);

                String hierarchyName = hierarchy.getName();
                String dimensionName = hierarchy.getDimensionName();

                Map<String,Map<String,String>> hierarchyNameMetaNameColumnNameMap = dimensionNameHierarchyNameMetaNameColumnNameMap.get(dimensionName);
                if (hierarchyNameMetaNameColumnNameMap == null) {
                    hierarchyNameMetaNameColumnNameMap = new HashMap<String,Map<String,String>>();
                    dimensionNameHierarchyNameMetaNameColumnNameMap.put(dimensionName,hierarchyNameMetaNameColumnNameMap);
                }

                Map<String,String> metaNameColumnNameMap = hierarchyNameMetaNameColumnNameMap.get(hierarchyName);
                if (metaNameColumnNameMap == null) {
                    metaNameColumnNameMap = new HashMap<String,String>();
                    hierarchyNameMetaNameColumnNameMap.put(hierarchyName,metaNameColumnNameMap);
                }

                LinkedHashSet<ROLAPMetaAttribute> keysToProject = new LinkedHashSet<ROLAPMetaAttribute>();
                // For an in-database aggregate, the keys of every level above the aggregate level
                // are added as well. The LinkedHashSet keeps hierarchy order and drops keys that
                // several levels share.
                if (getType() == AggregateType.IN_DATABASE) {
                    // for an in-database aggregate, we need to include keys from all levels from top (exclusive all) through 
                    // the aggregate level.
                    ROLAPMetaLevel[] h = hierarchy.getLevels();
                    for (ROLAPMetaLevel hierLevel : h) {
                        // Identity comparison: the aggregate level object comes from the same
                        // hierarchy's level array.
                        if (hierLevel == aggrLevel) {
                            break;
                        }
                        keysToProject.addAll(hierLevel.getLevelKeys());
                    }
                }
                // always add keys from the aggregate level
                keysToProject.addAll(aggrLevel.getLevelKeys());

                for (Iterator<ROLAPMetaAttribute> keyIt = keysToProject.iterator(); keyIt.hasNext();) {
                    ROLAPMetaAttribute attr = keyIt.next();
                    String levelKeyName = attr.getName();
                    // processLongName checks against the items already added, so it must run
                    // before this entry is appended. Otherwise a name would collide with itself.
                    dataItemsInfo.add(new String[] { processLongName(levelKeyName, dataItemsInfo),
                                                     attr.getQueryItem() });
                    metaNames.add(levelKeyName);
                    // Every key column of one hierarchy maps to that hierarchy's single meta-name
                    // map. The index here lines up with the position in dataItemsInfo and
                    // metaNames.
                    metaIndexMetaNameColumnNameMap.put(metaIndex,metaNameColumnNameMap);
                    metaIndex++;
                }

            }
        }

        String dimensionName = metaCube.getMetaCubeModel().getMeasureDimensionName();
        String hierarchyName = dimensionName;

        Map<String,Map<String,String>> hierarchyNameMetaNameColumnNameMap = new HashMap<String,Map<String,String>>();
        dimensionNameHierarchyNameMetaNameColumnNameMap.put(dimensionName,hierarchyNameMetaNameColumnNameMap);

        Map<String,String> metaNameColumnNameMap = new HashMap<String,String>();
        hierarchyNameMetaNameColumnNameMap.put(hierarchyName,metaNameColumnNameMap);

        for (ROLAPMetaMeasure measure : measures) {
            String measureName = measure.getName();
            dataItemsInfo.add(new String[] { processLongName(measureName, dataItemsInfo), measure.getQueryItem() });
            metaNames.add(measureName);
            metaIndexMetaNameColumnNameMap.put(metaIndex,metaNameColumnNameMap);
            metaIndex++;
        }


        List<String> filters = new ArrayList<String>();
        // ask cube if it is Near Real Time
        // If it is then ask if the agg is in DB
        if (metaCube.isNearRealTimeCube() && type == AggregateType.IN_DATABASE) {
            // Keep only rows without a fact transaction ID
            String filter = String.format("%s = null", metaCube.getFactTransactionIDQueryItem());
            filters.add(filter);
        }

        aggregateSQLInfo = QueryHelper.captureSQLInfoForAggregate(metaCube.getName(),name,dataItemsInfo,metaNames,filters,metaIndexMetaNameColumnNameMap,dimensionNameHierarchyNameMetaNameColumnNameMap);
        return aggregateSQLInfo;
    }

    private static String processLongName(String dataItemName, List<String[]> dataItemsInfo)
    {

        String trimmedItemName = trimDataItemName(dataItemName);

        if (foundDataItemInList(trimmedItemName, dataItemsInfo)) {

            // Appends a single digit 0 through 9 to make the name unique. For example, with
            // "AmountSold" already taken, the first free name of "AmountSold0" ... "AmountSold9"
            // is used.
            for (int i=0; i<=MAX_DUPLICATE_INDEX; i++) {
                if (!foundDataItemInList(trimmedItemName+i, dataItemsInfo)) {
                    return (trimmedItemName + i);
                } 
            }
            // If all duplicate index has been used, return original data item name here.
            return dataItemName;
        }

        return trimmedItemName;
    }

    private static boolean foundDataItemInList(String dataItemName, List<String[]> dataItemsInfo)
    {

        for (String[] item : dataItemsInfo) {
            if (item[0].equals(dataItemName)) {
                return true;
            }
        }

        return false;
    }

    private static String trimDataItemName(String dataItemName)
    {
        if (dataItemName != null && dataItemName.length() > DATAITEM_MAX_LENGTH) {

            // Cuts the name to 16 characters, one less than the limit, so that a one-digit
            // duplicate suffix still fits within 17. A 20-character name becomes its first 16
            // characters; a 16-digit-suffixed copy is 17.
            return dataItemName.substring(0, DATAITEM_MAX_LENGTH -1);
        }

        return dataItemName;
    }

    /**
     * Appends a text description of the aggregate.
     */
    public final void getAggregateAsText(StringBuilder sb, AggregateSQLInfo sqlInfo, boolean describeInMemoryDependencies, boolean hasExistingInDBAggregates)
    {
        sb.append ("/*******************************************************************************\n");
        sb.append (prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_AggName,XQEMessages.getCurrProductLocale(), name)));
        
        // compute the lengths of the longerts entities here so that we can harmonize the columns
        int maxDimLength = DASHES_STR.length();             // dimension
        int maxHierLength = DASHES_STR.length();            // hierarchy
        int maxLevelLength = DASHES_STR.length();           // level

        int hierarchyIndex = 0;
        for (ROLAPMetaDimension dimension : this.metaCube.getDimensions()) {
            for (ROLAPMetaHierarchy hierarchy : this.metaCube.getHierarchies(dimension)) {
                if (dimension.getName().length() > maxDimLength) {
                    maxDimLength = dimension.getName().length();
                }
                if (hierarchy.getName().length() > maxHierLength) {
                    maxHierLength = hierarchy.getName().length();
                }
                String levelName = this.levelNames.get(hierarchyIndex);
                // Column widths start at the dash width (15) and grow to the longest name. The
                // [All] and [Root] rows use translated text that is padded to this width but may
                // be longer than it.
                if (levelName.length() > maxLevelLength) {
                    maxLevelLength = levelName.length();
                }
                hierarchyIndex++;
            }
        }
        
        // display the levels
        {
            sb.append (PREFIX + NEW_LINE);
            sb.append (prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_LevelList,XQEMessages.getCurrProductLocale())));
            sb.append (PREFIX + NEW_LINE);
        
            String dimHeader = XQEMessages.getMessage(XQEMessageKeys.RLU_DimensionString,XQEMessages.getCurrProductLocale());
            String hierHeader = XQEMessages.getMessage(XQEMessageKeys.RLU_HierarchyString,XQEMessages.getCurrProductLocale());
            String levelHeader = XQEMessages.getMessage(XQEMessageKeys.RLU_LevelString,XQEMessages.getCurrProductLocale());

            String line1 = PREFIX + XQEMessages.getMessage(XQEMessageKeys.RLU_ColumnizedDisplayOfDimensionHierarchyLevel,
                                                           XQEMessages.getCurrProductLocale(),
                                                           dimHeader + addSpaces(maxDimLength - dimHeader.length(),true),
                                                           hierHeader + addSpaces(maxHierLength - hierHeader.length(),true),
                                                           levelHeader + addSpaces(maxLevelLength - levelHeader.length(),true)) + NEW_LINE; 

            sb.append (line1);
            String dashesDim = DASHES_STR + addSpaces(maxDimLength - DASHES_STR.length(), true); 
            String dashesHier = DASHES_STR + addSpaces(maxHierLength - DASHES_STR.length(), true); 
            String dashesLevel = DASHES_STR + addSpaces(maxLevelLength - DASHES_STR.length(), true); 

            line1 = PREFIX + XQEMessages.getMessage(XQEMessageKeys.RLU_ColumnizedDisplayOfDimensionHierarchyLevel,
                                                    XQEMessages.getCurrProductLocale(),
                                                    dashesDim,dashesHier,dashesLevel) + NEW_LINE; 

            sb.append (line1);
            hierarchyIndex = 0;
            for (ROLAPMetaDimension dimension : this.metaCube.getDimensions()) {
                for (ROLAPMetaHierarchy hierarchy : this.metaCube.getHierarchies(dimension)) {
                    String dimName = dimension.getName() + addSpaces(maxDimLength - dimension.getName().length(),true);
                    String hierName = hierarchy.getName() + addSpaces(maxHierLength - hierarchy.getName().length(),true);
                    String levelName = this.levelNames.get(hierarchyIndex) + addSpaces(maxLevelLength - this.levelNames.get(hierarchyIndex).length(),true);
                    if (this.levelNames.get(hierarchyIndex).equals(LEVEL_ALL)) {
                        String translatedAllName = XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDbAllLevel,XQEMessages.getCurrProductLocale()); 
                        levelName = translatedAllName + addSpaces(maxLevelLength - translatedAllName.length(),true);
                    }
                    else if (this.levelNames.get(hierarchyIndex).equals(LEVEL_ROOT)) {
                        String translatedRootName = XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDbRootLevel,XQEMessages.getCurrProductLocale()); 
                        levelName = translatedRootName + addSpaces(maxLevelLength - translatedRootName.length(),true);
                    }
                    sb.append(PREFIX);
                    sb.append(XQEMessages.getMessage(XQEMessageKeys.RLU_ColumnizedDisplayOfDimensionHierarchyLevel,
                                                     XQEMessages.getCurrProductLocale(),
                                                     dimName,hierName,levelName));
                    sb.append(NEW_LINE);
                    hierarchyIndex++;
                }
            }
            sb.append (PREFIX + NEW_LINE);
        }

        {
            // Display the measures
            sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_MeasureList,XQEMessages.getCurrProductLocale())));
            sb.append(prolog(DASHES_STR));
            for (ROLAPMetaMeasure measure : measures) {
                sb.append (PREFIX + measure.getName() + NEW_LINE);
            }
            sb.append (PREFIX + NEW_LINE);
        }

        {
            // Display the column information of the aggregate
            HashMap<String, ArrayList<String[]>> cubeModelRelationship = getDataForColumnType();
            // Requires the SQL info to be built already, because getDataForColumnType looks up
            // column names from it.
            sb.append(sqlInfo.dumpColumnSetInfo("* ",true, cubeModelRelationship));
            sb.append(PREFIX + NEW_LINE);
        }

        {
            // Display the aggregates used;
            // there can be several because of multiple coverage.
            if (coveredByAggregates.isEmpty() ) {
                sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_DerivedFromNone,XQEMessages.getCurrProductLocale())));
            } 
            else {
                sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_DerivedFrom,XQEMessages.getCurrProductLocale())));
                for (String aggrName : coveredByAggregates) {
                    sb.append(prolog(aggrName));
                }
            }
            
            // if we're using existing in db aggs then show covering aggregates
            if (hasExistingInDBAggregates) {
                if (coveredByExistingAggregateCubes.isEmpty() && coveredByExistingAggregateCubesButHasSlicer.isEmpty()) {
                    sb.append (PREFIX + NEW_LINE);
                    sb.append (prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_DerivedFromNoneExisting,XQEMessages.getCurrProductLocale())));
                } 
                else {
                    if (!coveredByExistingAggregateCubes.isEmpty()) {
                        sb.append (PREFIX + NEW_LINE);
                        sb.append (prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_DerivedFromExisting,XQEMessages.getCurrProductLocale())));
                        for (String aggrName : coveredByExistingAggregateCubes) {
                            sb.append(prolog(aggrName));
                        }
                    }
                    if (!coveredByExistingAggregateCubesButHasSlicer.isEmpty()) {
                        sb.append (PREFIX + NEW_LINE);
                        sb.append (prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_DerivedFromExistingButHasSlicer,XQEMessages.getCurrProductLocale())));
                        for (String aggrName : coveredByExistingAggregateCubesButHasSlicer) {
                            sb.append(prolog(aggrName));
                        }
                    }
                }
            }
            
            // If enabled, display # of in mem advised aggrregates that share in the derivation of a given in-database aggregate
            if (describeInMemoryDependencies) {
                sb.append (PREFIX + NEW_LINE);
                sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_NumInMemory,XQEMessages.getCurrProductLocale(),String.valueOf(numberOfInMemoryAggregatesCovered))));
            }
        }
        
        // Display the row count
        {
            sb.append(PREFIX + NEW_LINE);
            sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_RowCount,XQEMessages.getCurrProductLocale(),String.valueOf(cardinality))));
        }
        
        sb.append (PREFIX + NEW_LINE);
        sb.append ("*******************************************************************************/\n");
    }

    /**
     * Returns a SQL statement for stacked in-database aggregate using a base aggregate from which it is derived.
     * The stacked aggregate must be at more summarized level than the base aggregate, or the same.
     */
    public String getStackedSql(Aggregate baseAggregate)
    {
        if (baseAggregate == null) {
            // if there is no base aggregate then there is no stacked sql
            return "";
        }
        
        // Building the base SQL caches the base aggregate's SQL info as a side effect.
        String baseAggregateSql = baseAggregate.getSQLInfo().getSQL();
        
        HashMap<String, ArrayList<String[]>> columnInfoMap = this.getDataForColumnType();
        // Reads the cached aggregateSQLInfo field directly instead of calling getSQLInfo(). The
        // getDataForColumnType() call on the previous line calls getSQLInfo() internally, which
        // fills the cache first.
        Map<String, String> columnSetInfo = aggregateSQLInfo.getColumnSetInfo();
        Set<Map.Entry<String,String>> columnInfoSet = columnSetInfo.entrySet();
        
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT\n");
        
        for(Map.Entry<String, String> columnInfo : columnInfoSet)
        {
            String columnName = columnInfo.getKey();
            // Assumes every column in the SQL column set has an entry in the column-type map. The
            // first array of each entry holds the type label (UNIQUE_KEY, LEVEL_KEY or MEASURE).
            String columnType = columnInfoMap.get(columnName).get(0)[0];
            
            if ( columnType.equals(MEASURE))
            {
                // get the aggregation function for a given column
                String aggregationFunction = getColumnAggregationFunction(baseAggregateSql, columnName);
                
                // add the aggregation to columns defined in aggregate that we are interested to stack on
                sb.append("    ").append(aggregationFunction).append('(').append(quotedName(columnName)).append(')')
                    .append(" AS ").append(quotedName(columnName)).append(',').append("\n");
            }
            else
            {
              sb.append("    ").append(quotedName(columnName)).append(',').append("\n");
            }
        }
        
        // delete comma on a last position
        sb.delete(sb.length()-2, sb.length()-1);
        
        sb.append("FROM\n");
        sb.append("    [").append(baseAggregate.getName()).append(']').append("\n");
        sb.append("GROUP BY\n");
        
        for(Map.Entry<String, String> columnInfo : columnInfoSet)
        {
            String columnName = columnInfo.getKey();
            String columnType = columnInfoMap.get(columnName).get(0)[0];
            
            if ( !columnType.equals(MEASURE))
            {
                sb.append("    ").append(quotedName(columnName)).append(',').append("\n");
            }
            
        }
        
        // delete comma on a last position
        sb.delete(sb.length()-2, sb.length()-1);
        
        return sb.toString();
    }
    
    private static String quotedName(String unquotedName)
    {
        return '"' + unquotedName + '"';
    }
    
    // GetColumnAggregationFunction will take a query and column alias and will extract the aggregation function that is performed against that column in the original query. 
    // This aggregation function then will be used to perform the same aggregation as in the original query to create a stacked aggregation
    private String getColumnAggregationFunction(String sql, String columnAlias)
    { 
        BufferedReader reader = new BufferedReader(new StringReader(sql));
        
        try
        {   
            String line;
            boolean selectSection = false;
            
            // Line-based scan of the base SQL. It only works when SELECT and FROM sit alone on
            // their own lines, as getStackedSql writes them.
            while ( (line = reader.readLine()) != null)
            {
                line = line.trim();
                if ( line.equalsIgnoreCase("select") )
                {
                    selectSection = true; 
                    continue; 
                }
                
                if ( line.equalsIgnoreCase("from") )
                {
                    selectSection = false;
                    continue;
                }
                
                if ( selectSection )
                {
                    // Matches the first line of the SELECT section that contains the quoted alias.
                    // An alias that is a substring of another quoted alias would not match,
                    // because the quotes are part of the search text.
                    if ( line.contains(quotedName(columnAlias)) )
                    {
                        // assume that everything what is in front of the parenthesis is aggregation function
                        // should work fine for most simple cases
                        String aggFn = "";
                        int pos = line.indexOf('(');
                        if ( pos > -1 )
                        {
                            // Everything before the first '(' is taken as the function name,
                            // including any leading text on the line. A line with no parenthesis
                            // yields an empty string.
                            aggFn = line.substring(0, pos);
                        }
                        
                        return aggFn;
                    }
                }
            }
            
            return "";
        }
        catch(Exception e)
        {
            return "";
        }
    }

    public String toTraceString()
    {
        StringBuilder sb = new StringBuilder();
        try {
            AggregateSQLInfo sqlInfo = getSQLInfo();
            getAggregateAsText(sb, sqlInfo, true, true);
            sb.append(NEW_LINE);
            sb.append(sqlInfo.getSQL());
            sb.append(NEW_LINE);
        } catch (Exception ex) {
            sb.append("*** Unable to get SQL ***");
            sb.append(NEW_LINE);
        }
        
        return sb.toString();
    }

    /**
     * Builds the column type information (level key, unique key and measure) per column
     */
    private HashMap<String, ArrayList<String[]>> getDataForColumnType() 
    {

        HashMap<String, ArrayList<String[]>> columnInfoHashDetail = new HashMap<String, ArrayList<String[]>>();
        int hierarchyIndex = 0;
        List<String[]> dataItemsInfo = new ArrayList<String[]>();
        for (ROLAPMetaDimension dimension : this.metaCube.getDimensions()) {
            for (ROLAPMetaHierarchy hierarchy : this.metaCube.getHierarchies(dimension)) {

                LinkedHashSet<ROLAPMetaAttribute> levelKeys = new LinkedHashSet<ROLAPMetaAttribute>();
                LinkedHashSet<String> uniqueKeys = new LinkedHashSet<String>();

                ROLAPMetaLevel aggrLevel = getLevel(hierarchyIndex); //  level in the aggregates list
                String levelName = this.levelNames.get(hierarchyIndex);

                ROLAPMetaLevel[] hierLevelList = hierarchy.getLevels(); // level is from the hierarchy list

                // build up the level keys and unique keys only if level is not all or root
                if (!LEVEL_ALL.equals(levelName) && !LEVEL_ROOT.equals(levelName)) {
                    levelKeys.addAll(aggrLevel.getLevelKeys());
                    for (ROLAPMetaAttribute attr : levelKeys ) {
                        String levelKeyName = attr.getName();
                        uniqueKeys.add(levelKeyName);
                    }
                }

                // compare levels to break out of the heirarchy and level loop at the right point 
                for (ROLAPMetaLevel hierLevel : hierLevelList) {
                    // break out if there are no levels, either ALL or ROOT
                    if (LEVEL_ALL.equals(levelName) || LEVEL_ROOT.equals(levelName)) {
                        break;
                    }
                    // Keys from levels above the aggregate level are labelled LEVEL_KEY. Keys of
                    // the aggregate level itself are in uniqueKeys and are labelled UNIQUE_KEY
                    // below.
                    if (hierLevel != aggrLevel) {                   // we only add levels that are not the same as the aggregate level
                        levelKeys.addAll(hierLevel.getLevelKeys());
                    }
                    if (hierLevel == aggrLevel) {                   // we break out of the loop once the aggregate level is reached
                        String dimName = dimension.getName();
                        String hierName = hierarchy.getName();

                        // now that we have a valid list of levelKeys we will use that list to roll up information for each one
                        // Needs to capture every key in the list

                        for ( ROLAPMetaAttribute attr : levelKeys ) {

                            ArrayList<String[]> val = new ArrayList<String[]>();                                                        
                            String levelKeyName = attr.getName();

                            // save the datapoint information for the levels
                            String uniqueAggrName = processLongName(levelKeyName, dataItemsInfo);
                            // Uses the same naming scheme and the same hierarchy order as
                            // getSQLInfo. The names produced here therefore match the attribute
                            // names recorded there, so the column-name lookup on the next lines
                            // can find them.
                            dataItemsInfo.add(new String[] { uniqueAggrName, attr.getQueryItem() });

                            // ask the aggregate request information specific to the aggregate
                            AggregateSQLInfo sqlInfo = getSQLInfo();
                            String columnName = sqlInfo.getColumnNameFromAttributeName(uniqueAggrName);


                            if (uniqueKeys.contains(levelKeyName)) {
                                val.add(new String[] { UNIQUE_KEY });
                                val.add(new String[] { dimName, hierName, levelName });
                            } else {
                                val.add(new String[] { LEVEL_KEY });
                                // The second array is a placeholder so that every entry has two
                                // arrays, whatever its type.
                                val.add(new String[] {null});               // we need a null placeholder here, for hierarchy data
                            }

                            columnInfoHashDetail.put(columnName, val);
                        }

                        break;
                    }
                }
                hierarchyIndex++;
            }
        }

        String dimensionName = metaCube.getMetaCubeModel().getMeasureDimensionName();
        String hierarchyName = dimensionName;

        for (ROLAPMetaMeasure measure : measures) {

            String measureName = measure.getName();
            AggregateSQLInfo sqlInfo = this.getSQLInfo();
            String columnName = sqlInfo.getColumnName(dimensionName,hierarchyName,measureName);


            ArrayList<String[]> val = new ArrayList<String[]>();                                                        
            val.add(new String[] { MEASURE });
            val.add(new String[] {measureName});

            columnInfoHashDetail.put(columnName, val);
        }

        return columnInfoHashDetail;

    }

    private String addSpaces(int length, boolean padding)
    {
        StringBuilder sb = new StringBuilder();
        // Negative or zero counts add no spaces. With padding, four extra spaces always separate
        // the columns.
        if (length > 0) {
            for (int i=0; i<length; i++) {
                sb.append(SPACE_STR);
            }
        }
        if ( padding ) {
            sb.append(PADDINGSPACE_STR);
        }

        if (sb.length() > 0) {
            return sb.toString();
        }

        return "";

    }

    private String prolog(String text)
    {
        String line = "* " + text + NEW_LINE;
        return line;
    }

    public void addCoveredByAggregate(String aggregateName)
    {
        coveredByAggregates.add(aggregateName);
    }

    public List<String> getCoveredByAggregates()
    {
        return coveredByAggregates;
    }

    public void addCoveredByExistingAggregateCube(String aggregateCubeName)
    {
        coveredByExistingAggregateCubes.add(aggregateCubeName);
    }

    public void addCoveredByExistingAggregateCubeButHasSlicer(String aggregateCubeName)
    {
        coveredByExistingAggregateCubesButHasSlicer.add(aggregateCubeName);
    }

    public int getNumberOfInMemoryAggregatesCovered()
    {
        return numberOfInMemoryAggregatesCovered;
    }

    public void setNumberOfInMemoryAggregatesCovered(int num)
    {
        numberOfInMemoryAggregatesCovered = num;
    }

    public List<Aggregate> getCoveredInMemoryAggregates()
    {
        return coveredInMemoryAggregates;
    }

    public void addCoveredInMemoryAggregate( Aggregate aggregate )
    {
        coveredInMemoryAggregates.add(aggregate);
    }

    public void incrementWorkloadCounters(Aggregate countedAggregate)
    {
        if (null == countedAggregate) {
            return ;
        }

        // Counts, execution time and per-measure hits are added to this aggregate's totals, not
        // copied over them.
        this.workloadCount += countedAggregate.getWorkloadHitCount();
        this.incrementWorkloadExecutionTime(countedAggregate.getWorkloadQueryExecutionTime());

        HashMap<String, WorkloadSummarizedMeasuresCollection.MeasureSummaryData> measureDataCollection = countedAggregate.getWorkloadMeasureSummaryData();

        for (WorkloadSummarizedMeasuresCollection.MeasureSummaryData data : measureDataCollection.values()) {
            this.workloadMeasures.recordHits(data.getMeasureName(), data.getHitCount());
        }
    }

    public void incrementWorkloadCount()
    {
        this.workloadCount ++;
    }

    public void incrementWorkloadExecutionTime(long workloadExecutionTime)
    {
        this.workloadQueryExecutionTime += workloadExecutionTime;
    }

    /** List of measure names summarized and counted */
    public void incrementWorkloadMeasureHits(List<String> measuresFromWorkload)
    {
        this.workloadMeasures.recordHits(measuresFromWorkload);
    }

    public int getWorkloadHitCount()
    {
        return this.workloadCount;
    }

    public long getWorkloadQueryExecutionTime()
    {
        return this.workloadQueryExecutionTime;
    }

    public HashMap<String, WorkloadSummarizedMeasuresCollection.MeasureSummaryData> getWorkloadMeasureSummaryData()
    {
        return this.workloadMeasures.getCollection();
    }
}
