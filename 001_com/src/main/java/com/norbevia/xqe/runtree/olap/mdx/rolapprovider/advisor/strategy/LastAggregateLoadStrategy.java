package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.strategy;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorTrace;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorUtils;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateAdvisor;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateRecommendedByEnum;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.CubeCardinalityMetrics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadSummary;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.AggregateLoadInfoLogFileUtility;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.AggregateLoadManagerTaskInfo;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.AggregateLoadTaskInfo;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.WorkloadAggregateCacheCollection;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml.AggregateElement;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml.AggregateXMLParser;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml.AllLevelElement;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml.DimensionRefElement;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml.HierarchyRefElement;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml.LevelElement;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml.LevelRefElement;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml.MeasureRefElement;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml.RootLevelElement;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The LastAggregateLoadStrategy class provides an implementation of a strategy
 * which uses the most recent in-memory aggregate load in the workload logs to
 * recommend aggregates.
 */
public class LastAggregateLoadStrategy extends AggregateRecommendationStrategy
{
    private static final double SIZE_LIMIT_PERCENTAGE = 0.75;

    private static final String LOG_MSG_RECOMMENDING_AGGREGATES = "Recommend aggregates based on the last in-memory aggregate load in the workload log - %s";
    private static final String LOG_MSG_REMOVED_AGGREGATE = "Removed the aggregate \"%s\"";
    private static final String LOG_MSG_AGGREGATE_CANNOT_BE_USED = "The aggregate \"%s\" cannot be used as a candidate because ";
    private static final String LOG_MSG_UPDATED_AGGREGATE = "Updated the %s of the aggregate \"%s\"";

    /**
     * Grows with each call to recommendAggregates and is never cleared.
     */
    private List<Aggregate> loadedAggregates = new ArrayList<Aggregate>();
    /**
     * Maps aggregate names from the load XML to their aggregates; the size, usage and removal
     * passes all read this map rather than the candidate list.
     */
    private Map<String, Aggregate> aggregateMap = new HashMap<String, Aggregate>();

    /**
     * The LastAggregateLoadStrategy constructor accepts the metadata cube
     * and the aggregate advisor to initialize this strategy.
     * 
     * @param theMetaCube
     *            The metadata cube.
     * @param theAggregateAdvisor
     *            The aggregate advisor.
     */
    public LastAggregateLoadStrategy(ROLAPMetaCube theMetaCube,
            AggregateAdvisor theAggregateAdvisor)
    {
        super(theMetaCube, theAggregateAdvisor);
    }

    @Override
    public void recommendAggregates(List<Aggregate> aggregates)
    {
        try
        {
            ROLAPLog.log("ROLAPAggregateAdvisor", AdvisorTrace
                    .majorHeading(String.format(
                            LOG_MSG_RECOMMENDING_AGGREGATES, "begin")));

            List<Aggregate> aggregatesToAdd = createAggregates();
            loadedAggregates.addAll(aggregatesToAdd);

            // The advisor gets a reference to this strategy, so getLoadedAggregates returns the
            // live list that later calls keep adding to.
            aggregateAdvisor.setLastAggregateLoadStrategy(this);
            ROLAPLog.log("ROLAPAggregateAdvisor", AdvisorTrace
                    .majorHeading(String.format(
                            LOG_MSG_RECOMMENDING_AGGREGATES, "end")));
        }
        catch (OperationCanceledException ex)
        {
            // Cancellation is rethrown so the caller can stop the run; every other exception is
            // only logged, so the strategy never fails the advisor, and loadedAggregates keeps
            // whatever was added before the failure.
            throw ex;
        }
        catch (Exception ex)
        {
            ROLAPLog.logError("ROLAPAggregateAdvisor", String.format(
                    LOG_MSG_RECOMMENDING_AGGREGATES, "failed"), ex);
        }
    }

    public List<Aggregate> getLoadedAggregates()
    {
        return loadedAggregates;
    }

    /**
     * Creates a list of aggregates based on the last in-memory aggregate load
     * in the workload log.
     *
     * @return A list of aggregates.
     */
    private List<Aggregate> createAggregates()
    {
        List<Aggregate> aggregates = new ArrayList<Aggregate>();

        // Added for testing
        if (aggregateAdvisor.getUnitTestParameters().getAggregateLoadSummary() != null)
        {
            aggregates.addAll(aggregateAdvisor.getUnitTestParameters()
                    .getAggregateLoadSummary());
            ROLAPLog.log("ROLAPAggregateAdvisor",
                    String.format("%nCandidates - last in-memory aggregate load:%n%s ",
                            AdvisorTrace.formatAggregates(aggregates)));

            // save the cardinality in CubeCardinalityMetrics
            saveSliceCardinalities(aggregates);

            return aggregates;
        }

        String cubeName = metaCube.getName();

        // Create an Aggregate for each AggregateElement in the AggregateXML
        // obtained from the last AggregateLoadTask
        AggregateLoadManagerTaskInfo aggregateLoadManagerTaskInfo = AggregateLoadInfoLogFileUtility.readAggregateLoadManagerTaskInfo(cubeName);
        // With no logged load for this cube, an empty list is returned and no cardinalities are
        // saved.
        if (aggregateLoadManagerTaskInfo != null)
        {
            // Create aggregates from the aggregate XML
            createAggregates(aggregateLoadManagerTaskInfo);

            // Initialize size info for each Aggregate
            initializeAggregateSizeInfo(aggregateLoadManagerTaskInfo);

            // Initialize usage info for each Aggregate
            initializeAggregateUsageInfo();

            // Trace aggregate usage and size
            traceAggregateUsageAndSizeInfo();

            // aggregateMap is a field and is never cleared, so the list also holds aggregates from
            // any earlier call on this instance.
            aggregates.addAll(aggregateMap.values());

            // Remove unusable aggregates
            removeAggregatesBasedOnOptimizationRegion(aggregates);
            // removeAggregates filters by optimization region again before the workload-log pass,
            // so the region filter runs twice on the same list; the second pass drops nothing new.
            removeAggregates(aggregates);

            // Update aggregates which are missing information
            updateAggregates(aggregates);

            // save the cardinality in CubeCardinalityMetrics
            saveSliceCardinalities(aggregates);

            ROLAPLog.log("ROLAPAggregateAdvisor", String.format(
                    "%nCandidates - last in-memory aggregate load:%n%s",
                    AdvisorTrace.formatAggregates(aggregates)));
        }

        return aggregates;
    }

    /**
     * Save the cardinality in CubeCardinalityMetrics
     *
     * @param aggregates
     *            The candidate aggregates.
     */
    private void saveSliceCardinalities(List<Aggregate> aggregates)
    {
        for (Aggregate aggregate : aggregates)
        {
            CubeCardinalityMetrics cubeCardinalityMetrics = aggregateAdvisor
                    .getCubeCardinalityMetrics();
            // The recorded cardinality is keyed by slice id, so when two aggregates share a slice
            // the later one in the list wins.
            cubeCardinalityMetrics.setActualSliceCardinality(aggregate
                    .getSliceId(), aggregate.getCardinality());
        }
    }

    /**
     * Creates aggregates from the aggregate XML associated with the specified
     * task information.
     *
     * @param aggregateLoadManagerTaskInfo
     *            The task information.
     */
    private void createAggregates(AggregateLoadManagerTaskInfo aggregateLoadManagerTaskInfo)
    {
        // Create an Aggregate for each AggregateElement in the
        // AggregateXML that matches the cube
        String aggregateXML = aggregateLoadManagerTaskInfo.getAggregateXML();
        AggregateXMLParser aggregateXMLParser = new AggregateXMLParser(
                aggregateXML);
        List<AggregateElement> aggregateElements = aggregateXMLParser
                .parseAggregateElements();

        for (AggregateElement aggregateElement : aggregateElements)
        {
            if (aggregateDefinitionMatchesCubeDefinition(aggregateElement))
            {
                // Create Aggregate from AggregateElement
                Aggregate aggregate = createAggregate(aggregateElement);

                // An aggregate is kept only if at least one of its measures is supported; later
                // size math divides by the measure count and relies on it being non-zero.
                if (!aggregate.getMeasures().isEmpty())
                {
                    // Entries are keyed by aggregate name, so a later element with the same name
                    // replaces an earlier one.
                    aggregateMap.put(aggregateElement.getName(), aggregate);
                }
                else
                {
                    // None of the measures in the aggregate are supported,
                    // drop the aggregate
                    ROLAPLog.log("ROLAPAggregateAdvisor",
                            String.format(LOG_MSG_REMOVED_AGGREGATE,
                                    aggregate.getName()));
                }
            }
        }
    }

    /**
     * Sets the estimated size and cardinality for each Aggregate in the
     * aggregateMap based on the AggregateLoadTaskInfo objects in the specified
     * task information.
     *
     * @param aggregateLoadManagerTaskInfo
     *            The task information.
     */
    private void initializeAggregateSizeInfo(
            AggregateLoadManagerTaskInfo aggregateLoadManagerTaskInfo)
    {
        // Get an estimated size for each aggregate from the
        // AggregateLoadTaskInfo in the AggregateLoadManagerTaskInfo
        List<AggregateLoadTaskInfo> aggregateLoadTaskInfos = aggregateLoadManagerTaskInfo
                .getAggregateLoadTaskInfos();

        for (AggregateLoadTaskInfo aggregateLoadTaskInfo : aggregateLoadTaskInfos)
        {
            String aggregateName = aggregateLoadTaskInfo.getAggregateName();

            // Find the matching Aggregate
            Aggregate aggregate = aggregateMap.get(aggregateName);

            // Check if the aggregate for this info doesn't exist in the advisor
            // (as it could have been removed)
            if (aggregate == null)
            {
                // Task infos whose aggregate was filtered out during parsing, or never matched the
                // cube, are skipped.
                continue;
            }

            // Set the size
            long sizeInBytes = aggregateLoadTaskInfo.getAggregateSizeInBytes();
            // Only positive sizes are stored; a zero or negative size leaves the estimate unset,
            // so updateAggregates later estimates it and removeAggregatesBasedOnLoadFailure may
            // drop the aggregate.
            if (sizeInBytes > 0)
            {
                aggregate.setEstimatedSize(sizeInBytes);
            }

            // Set cardinality
            long sizeInCells = aggregateLoadTaskInfo.getAggregateSizeInCells();
            if (sizeInCells > 0)
            {
                int measureCount = aggregate.getMeasures().size();
                // Cells are divided evenly among the measures, so 1,200 cells with 3 measures give
                // a cardinality of 400. measureCount is never zero here because aggregates with no
                // supported measures were never put into aggregateMap.
                long cardinality = sizeInCells / measureCount;
                aggregate.setCardinality(cardinality);
            }
        }
    }

    /**
     * Initializes usage information for each Aggregate from the aggregate
     * cache data in the workload summary.
     */
    private void initializeAggregateUsageInfo()
    {
        // Get the workload summary
        WorkloadSummary workloadSummary = aggregateAdvisor.getWorkloadSummary();

        if (workloadSummary == null)
        {
            ROLAPLog
                    .log(
                            "ROLAPAggregateAdvisor",
                            "No information about the usage of the in-memory aggregates is available.");
            return;
        }

        // Fill out the hit and execution counts of in-memory aggregates
        Map<String, WorkloadAggregateCacheCollection.AggregateCacheHitData> aggregateCacheHitDataMap = workloadSummary
                .getAggregateCacheSummaryData();

        Set<Map.Entry<String, Aggregate>> aggregateEntries = aggregateMap
                .entrySet();
        for (Map.Entry<String, Aggregate> aggregateEntry : aggregateEntries)
        {
            String aggregateName = aggregateEntry.getKey();
            Aggregate aggregate = aggregateEntry.getValue();

            WorkloadAggregateCacheCollection.AggregateCacheHitData aggregateCacheHitData = aggregateCacheHitDataMap
                    .get(aggregateName);
            if (aggregateCacheHitData != null)
            {
                int hitCount = aggregateCacheHitData.getHitCount();
                aggregate.setHitCount(hitCount);

                long executionTime = aggregateCacheHitData.getExecutionTime();
                aggregate.setExecutionTime(executionTime);
            }
        }
    }

    /**
     * Creates an Aggregate from the specified AggregateElement.
     *
     * @param aggregateElement
     *            The aggregate element.
     *
     * @return An Aggregate created from the specified AggregateElement.
     */
    private Aggregate createAggregate(AggregateElement aggregateElement)
    {
        // Create an Aggregate
        Aggregate aggregate = new Aggregate(metaCube);
        aggregate.setAggregateAdvisor(aggregateAdvisor);
        aggregate.setRecommendedBy(AggregateRecommendedByEnum.CUBE_LOAD);
        aggregate.setName(aggregateElement.getName());

        // Add dimensions, which will in turn add hierarchies and levels to
        // the Aggregate
        addDimensions(aggregate, aggregateElement);

        // Add the supported measures to the Aggregate
        addMeasures(aggregate, aggregateElement);

        return aggregate;
    }

    /**
     * Adds dimensions to the specified Aggregate from the specified
     * AggregateElement.
     *
     * @param aggregate
     *            The Aggregate to update with dimensions.
     * @param aggregateElement
     *            The AggregateElement containing the dimensions.
     */
    private void addDimensions(Aggregate aggregate,
            AggregateElement aggregateElement)
    {
        // Iterate over all DimensionRefElements in the specified
        // AggregateElement, adding them to the specified Aggregate
        List<DimensionRefElement> dimensionRefElements = aggregateElement
                .getDimensionRefElements();

        for (DimensionRefElement dimensionRefElement : dimensionRefElements)
        {
            // Add the HierarchyRefElements for the specified
            // DimensionRefElement
            addHierarchies(aggregate, dimensionRefElement);
        }
    }

    /**
     * Adds HierarchyRefElements to the specified Aggregate from the specified
     * DimensionRefElement.
     *
     * @param aggregate
     *            The Aggregate to update with hierachies.
     * @param dimensionRefElement
     *            The DimensionRefElement containing the hierarchies.
     */
    private void addHierarchies(Aggregate aggregate,
            DimensionRefElement dimensionRefElement)
    {
        List<HierarchyRefElement> hierarchyRefElements = dimensionRefElement
                .getHierarchyRefElements();

        for (HierarchyRefElement hierarchyRefElement : hierarchyRefElements)
        {
            addLevel(aggregate, hierarchyRefElement);
        }
    }

    /**
     * Adds the level from the specified HierarchyRefElement to the specified
     * Aggregate.
     *
     * @param aggregate
     *            The Aggregate to update with the level.
     * @param hierarchyRefElement
     *            The HierarchyRefElement containing the level.
     */
    private void addLevel(Aggregate aggregate,
            HierarchyRefElement hierarchyRefElement)
    {
        DimensionRefElement dimensionRefElement = hierarchyRefElement
                .getDimensionRefElement();
        String dimensionName = dimensionRefElement.getName();
        String hierarchyName = hierarchyRefElement.getName();

        String levelName = null;
        LevelElement levelElement = hierarchyRefElement.getLevelElement();
        if (levelElement instanceof LevelRefElement)
        {
            LevelRefElement levelRefElement = (LevelRefElement) levelElement;
            levelName = levelRefElement.getName();
        }
        else if (levelElement instanceof AllLevelElement)
        {
            // The All and Root levels are stored under the fixed names "[All]" and "[Root]"; any
            // other LevelElement subtype leaves the level name null.
            levelName = "[All]";
        }
        else if (levelElement instanceof RootLevelElement)
        {
            levelName = "[Root]";
        }

        aggregate.setLevel(dimensionName, hierarchyName, levelName);
    }

    /**
     * Adds measures to the specified Aggregate from the specified
     * AggregateElement.
     *
     * @param aggregate
     *            The Aggregate to update with measures.
     * @param aggregateElement
     *            The AggregateElement containing the measures.
     */
    private void addMeasures(Aggregate aggregate,
            AggregateElement aggregateElement)
    {
        // Iterate over all MeasureRefElements in the specified AggregateElement
        List<MeasureRefElement> measureRefElements = aggregateElement
                .getMeasureRefElements();

        for (MeasureRefElement measureRefElement : measureRefElements)
        {
            addMeasure(aggregate, measureRefElement);
        }
    }

    /**
     * Adds the measure from the specified MeasureRefElement to the specified
     * Aggregate.
     *
     * @param aggregate
     *            The Aggregate to update with the measure.
     * @param measureRefElement
     *            The MeasureRefElement containing the measure.
     */
    private void addMeasure(Aggregate aggregate,
            MeasureRefElement measureRefElement)
    {
        // Get the name of the measure
        String measureName = measureRefElement.getName();

        // Get the ROLAPMetaMeasure based on the measure name.
        ROLAPMetaMeasure metaMeasure = AdvisorUtils.getMetaMeasure(
                metaCube, measureName);

        // If the measure is supported, add it to the Aggregate
        if (metaMeasure != null
                && aggregateAdvisor.isMeasureSupported(metaMeasure))
        {
            aggregate.addMeasure(metaMeasure);
        }
    }

    /**
     * Returns whether the definition of the Aggregate based on the specified
     * AggregateElement matches the definition of the cube.
     *
     * @param aggregateElement
     *            The aggregate definition to check.
     *
     * @return True if the Aggregate definition matches the cube definition;
     *         False otherwise.
     */
    private boolean aggregateDefinitionMatchesCubeDefinition(
            AggregateElement aggregateElement)
    {
        // Verify that the Aggregate definition matches the cube definition.
        // If it does not, the aggregate definition cannot be used as a
        // candidate.
        return aggregateDimensionsMatchCubeDimensions(aggregateElement)
                && aggregateMeasuresMatchCubeMeasures(aggregateElement);
    }

    /**
     * Returns whether the dimensions in the Aggregate definition matches the
     * dimensions in the cube definition.
     *
     * @param aggregateElement
     *            The aggregate definition to check.
     *
     * @return True if the dimensions in the Aggregate definition matches the
     *         dimensions in the cube definition; False otherwise.
     */
    private boolean aggregateDimensionsMatchCubeDimensions(
            AggregateElement aggregateElement)
    {
        String aggregateName = aggregateElement.getName();
        List<DimensionRefElement> aggregateDimensions = aggregateElement
                .getDimensionRefElements();
        ROLAPMetaDimension[] cubeDimensions = metaCube.getDimensions();

        // Compare the number of dimensions in the Aggregate and the cube
        if (aggregateDimensions.size() != cubeDimensions.length)
        {
            // The cube does not match the aggregate information since the
            // aggregate does not contain the same number of dimensions as the
            // cube. Return false to indicate that the aggregate cannot be used
            // as a candidate.
            ROLAPLog.log("ROLAPAggregateAdvisor", String.format(
                            LOG_MSG_AGGREGATE_CANNOT_BE_USED + "the aggregate does not contain the same number of dimensions as the cube.",
                            aggregateName));
            return false;
        }

        // Iterate over all dimensions in the Aggregate
        for (DimensionRefElement aggregateDimension : aggregateDimensions)
        {
            String dimensionName = aggregateDimension.getName();

            // Get the ROLAPMetaDimension based on the dimension name
            ROLAPMetaDimension cubeDimension = AdvisorUtils
                    .getMetaDimension(metaCube, dimensionName);
            if (cubeDimension == null)
            {
                // The dimension with this name doesn't exist in the cube.
                // Return false to indicate that the aggregate cannot be used
                // as a candidate.
                ROLAPLog.log("ROLAPAggregateAdvisor", String.format(LOG_MSG_AGGREGATE_CANNOT_BE_USED
                                        + "the aggregate contains the dimension \"%s\" but the cube does not.",
                                aggregateName, dimensionName));
                return false;
            }

            String aggregateDimensionCategory = aggregateDimension
                    .getCategory();
            String cubeDimensionCategory = cubeDimension.getCategory();

            // The aggregate's category is compared as the receiver, so a null category in the
            // aggregate element would throw here rather than count as a mismatch.
            if (!aggregateDimensionCategory.equals(cubeDimensionCategory))
            {
                // The category of the dimension in the aggregate does not match
                // the category in the cube. The cube does not match the
                // aggregate information. Return false to indicate that the
                // definition cannot be used as a candidate.
                ROLAPLog.log("ROLAPAggregateAdvisor",
                        String.format(
                                        LOG_MSG_AGGREGATE_CANNOT_BE_USED
                                                + "the dimension \"%s\" in the aggregate is %s but the corresponding dimension in the cube is %s.",
                                        aggregateName, dimensionName,
                                        aggregateDimensionCategory,
                                        cubeDimensionCategory));
                return false;
            }

            // Verify that the hierarchies in the aggregate dimension match the
            // hierarchies in the cube dimension
            if (!aggregateHierarchiesMatchCubeHierarchies(
                    aggregateDimension, cubeDimension))
            {
                return false;
            }
        }

        // The dimensions in the aggregate match the dimensions in the cube.
        // Return true to indicate that the definition can be used as a
        // candidate.
        return true;
    }

    /**
     * Returns whether the hierarchies in the Aggregate dimension matches the
     * hierarchies in the dimension in the cube.
     *
     * @param aggregateDimension
     *            The dimension in the aggregate.
     * @param cubeDimension
     *            The corresponding dimension in the cube.
     *
     * @return True if the hierarchies in the Aggregate dimension matches the
     *         hierarchies in the dimension in the cube; False otherwise.
     */
    private boolean aggregateHierarchiesMatchCubeHierarchies(
            DimensionRefElement aggregateDimension,
            ROLAPMetaDimension cubeDimension)
    {
        String aggregateName = aggregateDimension.getAggregateElement()
                .getName();
        String dimensionName = aggregateDimension.getName();
        List<HierarchyRefElement> aggregateHierarchies = aggregateDimension
                .getHierarchyRefElements();
        ROLAPMetaHierarchy[] cubeHierarchies = metaCube
                .getHierarchies(cubeDimension);

        // Get the number of hierarchies in the dimension in the aggregate and
        // the cube
        int aggregateHierarchiesCount = aggregateHierarchies.size();
        int cubeHierarchiesCount = cubeHierarchies.length;

        // The count check, together with each hierarchy being found by name, means the aggregate
        // hierarchies map onto the cube hierarchies of this dimension.
        if (aggregateHierarchiesCount != cubeHierarchiesCount)
        {
            // The cube does not match the aggregate information since the
            // dimension in the aggregate does not contain the same number of
            // hierarchies as the corresponding dimension in the cube. Return
            // false to indicate that the definition cannot be used as a
            // candidate.
            ROLAPLog.log("ROLAPAggregateAdvisor", String.format(
                            LOG_MSG_AGGREGATE_CANNOT_BE_USED
                                    + "the dimension \"%s\" in the aggregate does not contain the same number of hierarchies as the corresponding dimension in the cube.",
                            aggregateName, dimensionName));
            return false;
        }

        // Iterate over all the hierarchies in the dimension in the aggregate
        for (HierarchyRefElement aggregateHierarchy : aggregateHierarchies)
        {
            String hierarchyName = aggregateHierarchy.getName();

            // Get the ROLAPMetaHierarchy based on the hierarchy name
            ROLAPMetaHierarchy cubeHierarchy = AdvisorUtils
                    .getMetaHierarchy(metaCube, dimensionName,
                            hierarchyName);
            if (cubeHierarchy == null)
            {
                // The hierarchy with this name doesn't exist in the dimension
                // in the cube. The cube does not match the aggregate
                // information. Return false to indicate that the definition
                // cannot be used as a candidate.
                ROLAPLog.log("ROLAPAggregateAdvisor", String.format(
                                LOG_MSG_AGGREGATE_CANNOT_BE_USED
                                        + "the dimension \"%s\" in the aggregate contains the hierarchy \"%s\" but the corresponding dimension in the cube does not.",
                                aggregateName, dimensionName,
                                hierarchyName));
                return false;
            }

            // Verify that the level in the aggregate hierarchy matches the
            // level in the cube hierarchy
            if (!aggregateLevelMatchesCubeLevel(aggregateHierarchy,
                    cubeHierarchy))
            {
                return false;
            }
        }

        // The hierarchies in the dimension in the aggregate match the
        // hierarchies in the dimension in the cube. Return true to indicate
        // that the definition can be used as a candidate.
        return true;
    }

    /**
     * Returns whether the level in the Aggregate hierarchy matches the level in
     * the hierarchy in the cube.
     *
     * @param aggregateHierarchy
     *            The hierarchy in the aggregate dimension.
     * @param cubeHierarchy
     *            The hierarchy in the cube dimension.
     *
     * @return True if the level in the Aggregate hierarchy matches the level in
     *         the hierarchy in the cube; False otherwise.
     */
    private boolean aggregateLevelMatchesCubeLevel(
            HierarchyRefElement aggregateHierarchy,
            ROLAPMetaHierarchy cubeHierarchy)
    {
        // Get the information about the hierarchy in the aggregate
        DimensionRefElement aggregateDimension = aggregateHierarchy
                .getDimensionRefElement();
        String aggregateName = aggregateDimension.getAggregateElement()
                .getName();
        String dimensionName = aggregateDimension.getName();
        String hierarchyName = aggregateHierarchy.getName();
        LevelElement aggregateLevel = aggregateHierarchy.getLevelElement();

        if (aggregateLevel instanceof AllLevelElement)
        {
            if (!cubeHierarchy.hasAllLevel())
            {
                // The aggregate has an all level, but the corresponding
                // hierarchy in the cube does not. The cube does not match the
                // aggregate information. Return false to indicate that the
                // definition cannot be used as a candidate.
                ROLAPLog.log("ROLAPAggregateAdvisor", String.format(
                                        LOG_MSG_AGGREGATE_CANNOT_BE_USED
                                                + "the hierarchy \"%s\" in the dimension \"%s\" in the aggregate has an all level but the corresponding hierarchy in the cube does not.",
                                        aggregateName, hierarchyName,
                                        dimensionName));
                return false;
            }
        }
        else if (aggregateLevel instanceof RootLevelElement)
        {
            if (!cubeHierarchy.isRecursive())
            {
                // The aggregate has a root level, but the corresponding
                // hierarchy in the cube is not recursive. The cube does not
                // match the aggregate information. Return false to indicate
                // that the definition cannot be used as a candidate.
                ROLAPLog.log("ROLAPAggregateAdvisor", String.format(
                                        LOG_MSG_AGGREGATE_CANNOT_BE_USED
                                                + "the hierarchy \"%s\" in the dimension \"%s\" in the aggregate is recursive but the corresponding hierarchy in the cube is not.",
                                        aggregateName, hierarchyName,
                                        dimensionName));
                return false;
            }

            if (cubeHierarchy.hasAllLevel())
            {
                // The aggregate has a root level, but the corresponding
                // hierarchy in the cube has an all level. The cube does not
                // match the aggregate information. Return false to indicate
                // that the definition cannot be used as a candidate.
                ROLAPLog.log("ROLAPAggregateAdvisor", String.format(
                                        LOG_MSG_AGGREGATE_CANNOT_BE_USED
                                                + "the hierarchy \"%s\" in the dimension \"%s\" in the aggregate does not have an all level but the corresponding hierarchy in the cube does.",
                                        aggregateName, hierarchyName,
                                        dimensionName));
                return false;
            }
        }
        else if (aggregateLevel instanceof LevelRefElement)
        {
            if (cubeHierarchy.isRecursive())
            {
                // The aggregate is not recursive, but the corresponding
                // hierarchy in the cube is recursive. The cube does not match
                // the aggregate information. Return false to indicate that the
                // definition cannot be used as a candidate.
                ROLAPLog.log("ROLAPAggregateAdvisor", String.format(
                                        LOG_MSG_AGGREGATE_CANNOT_BE_USED
                                                + "the hierarchy \"%s\" in the dimension \"%s\" in the aggregate is not recursive but the corresponding hierarchy in the cube is.",
                                        aggregateName, hierarchyName,
                                        dimensionName));
                return false;
            }

            // Verify that a level with the same name as the level in the
            // aggregate exists in the hierarchy in the cube
            String levelName = ((LevelRefElement) aggregateLevel).getName();
            ROLAPMetaLevel cubeLevel = cubeHierarchy.getLevel(levelName);
            if (cubeLevel == null)
            {
                // The cube does not match the aggregate information since the
                // level in the aggregate could not be mapped to a level in the
                // hierarchy in the cube. Return false to indicate that the
                // definition cannot be used as a candidate.
                ROLAPLog.log("ROLAPAggregateAdvisor", String.format(
                                LOG_MSG_AGGREGATE_CANNOT_BE_USED
                                        + "the hierarchy \"%s\" in the dimension \"%s\" in the aggregate contains the level \"%s\" but the corresponding hierarchy in the cube does not.",
                                aggregateName, hierarchyName,
                                dimensionName, levelName));
                return false;
            }
        }

        // A level element of any other type, or a null one, is accepted without checks.
        return true;
    }

    /**
     * Returns whether the measures in the Aggregate definition matches the
     * measures in the cube definition.
     *
     * @param aggregateElement
     *            The aggregate definition to check.
     *
     * @return True if the measures in the Aggregate definition matches the
     *         measures in the cube definition; False otherwise.
     */
    private boolean aggregateMeasuresMatchCubeMeasures(
            AggregateElement aggregateElement)
    {
        // Verify that the name of each measure in the Aggregate matches the
        // name of a measure in the cube
        String aggregateName = aggregateElement.getName();
        List<MeasureRefElement> aggregateMeasures = aggregateElement
                .getMeasureRefElements();

        // Iterate over all measures in the Aggregate
        for (MeasureRefElement aggregateMeasure : aggregateMeasures)
        {
            String measureName = aggregateMeasure.getName();

            // Get the ROLAPMetaMeasure based on the measure name
            ROLAPMetaMeasure cubeMeasure = AdvisorUtils
                    .getMetaMeasure(metaCube, measureName);
            if (cubeMeasure == null)
            {
                // The measure with this name doesn't exist in the cube. The
                // cube does not match the aggregate information. Return false
                // to indicate that the definition cannot be used as a candidate.
                ROLAPLog.log("ROLAPAggregateAdvisor", String.format(
                                        LOG_MSG_AGGREGATE_CANNOT_BE_USED
                                                + "the aggregate contains the measure \"%s\" but the cube does not.",
                                        aggregateName, measureName));
                return false;
            }
        }

        // All measures in the Aggregate match the measures in the cube. Return
        // true to indicate that the definition can be used as a candidate.
        return true;
    }

    /**
     * Removes the specified Aggregate if they are not candidate aggregates.
     *
     * @param aggregates
     *            The aggregates from which to remove unusable aggregates.
     */
    private void removeAggregates(List<Aggregate> aggregates)
    {
        // Remove aggregates based on optimization region
        removeAggregatesBasedOnOptimizationRegion(aggregates);

        // Remove aggregates based on the workload log
        removeAggregatesBasedOnWorkloadLog(aggregates);
    }

    /**
     * Removes the aggregates which do not lie within the optimization region
     * of the aggregate advisor.
     *
     * @param aggregates
     *            The aggregates from which to remove unusable aggregates.
     */
    private void removeAggregatesBasedOnOptimizationRegion(List<Aggregate> aggregates)
    {
        ROLAPLog.log("ROLAPAggregateAdvisor", "Removing in-memory aggregates based on cube optimization region");

        List<Aggregate> aggregatesInOptimizationRegion = new ArrayList<Aggregate>();
        for (Aggregate aggregate : aggregates)
        {
            // Determine whether the aggregate can be used as a candidate
            if (aggregateAdvisor.getOptimizationRegion().isSliceWithinRegion(aggregate.getSliceId()))
            {
                aggregatesInOptimizationRegion.add(aggregate);
            }
            else
            {
                // The aggregate resides outside of the optimization region
                ROLAPLog.log("ROLAPAggregateAdvisor", String.format(LOG_MSG_REMOVED_AGGREGATE,
                                aggregate.getName()));
            }
        }

        // Clear the aggregates and add only the aggregates which reside within
        // the optimization region
        aggregates.clear();
        aggregates.addAll(aggregatesInOptimizationRegion);
    }

    /**
     * Removes aggregates based on the workload log. If the total size of the
     * in-memory aggregates exceeds the size limit:
     * <ul>
     * <li>Aggregates without a positive size are removed.
     * <li>Aggregates with the lowest hit count, and among those the largest
     * ones, are removed until the size of the remaining aggregates does not
     * exceed the size limit.
     * </ul>
     *
     * @param aggregates
     *            The aggregates from which to remove unusable aggregates.
     */
    private void removeAggregatesBasedOnWorkloadLog(List<Aggregate> aggregates)
    {
        // Aggregates are only removed based on usage when the workload log
        // is being analyzed
        if (!aggregateAdvisor.isIncludeWorkloadInfo())
        {
            ROLAPLog.log("ROLAPAggregateAdvisor",
                    "The workload log is not being analyzed; in-memory aggregates will not be removed based on usage.");
            return;
        }

        // Set the value of the in-memory aggregates limit

        long totalSizeLimit = (long) (SIZE_LIMIT_PERCENTAGE * aggregateAdvisor
                .getInMemoryAggregatesLimit());

        // When the cube is autonomic, the whole in-memory aggregates limit
        // is used as the size limit
        if (aggregateAdvisor.isCubeAutonomic())
        {
            // For an autonomic cube the full limit applies instead of the 75% share.
            totalSizeLimit = aggregateAdvisor.getInMemoryAggregatesLimit();
        }

        // The total is taken over the aggregates that remain in the list after the region filter.
        long totalSize = getTotalSize(aggregates);

        // Remove certain aggregates if the total size exceeds the limit

        if (totalSize > totalSizeLimit)
        {
            // Remove all aggregates which have a zero size
            removeAggregatesBasedOnLoadFailure(aggregates);

            // Remove aggregates until the sum of the sizes of the remaining
            // aggregates is below the limit
            removeAggregatesBasedOnUsageAndSizeInfo(aggregates, totalSize,
                    totalSizeLimit);
        }
        else
        {
            ROLAPLog.log("ROLAPAggregateAdvisor", String.format(
                            "The size of the in-memory aggregates (%,d bytes) does not exceed the size limit (%,d bytes) for removing aggregates based on usage.",
                            totalSize, totalSizeLimit));
        }
    }

    /**
     * Removes aggregates which do not have a positive size.
     *
     * @param aggregates
     *            The aggregates from which to remove unusable aggregates.
     */
    private void removeAggregatesBasedOnLoadFailure(List<Aggregate> aggregates)
    {
        ROLAPLog.log("ROLAPAggregateAdvisor",
                "Removing in-memory aggregates based on load failure");

        Set<Map.Entry<String, Aggregate>> aggregateEntries = aggregateMap
                .entrySet();
        for (Map.Entry<String, Aggregate> aggregateEntry : aggregateEntries)
        {
            // Get the name of the aggregate and the corresponding Aggregate in
            // the advisor
            String aggregateName = aggregateEntry.getKey();
            Aggregate aggregate = aggregateEntry.getValue();

            // Retrieve the estimated size that was originally computed for the
            // aggregate
            long aggregateSize = aggregate.getEstimatedSize();

            // Remove the aggregate if the size is zero (which indicates a
            // problem like the aggregate not existing)

            if (aggregateSize <= 0)
            {
                // remove returns false when the aggregate has already been dropped from the list,
                // for example by the region filter, so only real removals are logged.
                boolean removed = aggregates.remove(aggregate);
                if (removed)
                {
                    ROLAPLog.log("ROLAPAggregateAdvisor", String.format(LOG_MSG_REMOVED_AGGREGATE,
                                    aggregateName));
                }
            }
        }
    }

    /**
     * Removes aggregates based on usage and size information until the sum of
     * the sizes of the remaining aggregates is below the specified limit.
     *
     * @param aggregates
     *            The aggregates from which to remove unusable aggregates.
     * @param totalSize
     *            The total size of the aggregates.
     * @param totalSizeLimit
     *            The size limit.
     */
    private void removeAggregatesBasedOnUsageAndSizeInfo(List<Aggregate> aggregates,
            long totalSize, long totalSizeLimit)
    {
        ROLAPLog.log("ROLAPAggregateAdvisor",
                "Removing in-memory aggregates based on usage and size");

        // Sort the aggregates so that the least preferred ones (lowest hit
        // count, then largest size) come first and are removed first.
        List<Aggregate> aggregatesSortedByUsageAndSize = new ArrayList<Aggregate>(
                aggregateMap.values());
        Collections.sort(aggregatesSortedByUsageAndSize,
                new AggregateComparator());

        // Iterate over the sorted aggregates, removing them while
        // calculating the size of the aggregates which remain. Continue
        // until the size is below the limit.
        for (Aggregate aggregateSortedByUsageAndSize : aggregatesSortedByUsageAndSize)
        {
            // Remove the aggregate from the list (if present)

            boolean removed = aggregates.remove(aggregateSortedByUsageAndSize);

            // If an aggregate was removed, log the name of the aggregate,
            // check the size and stop if the size has been reduced enough
            if (removed)
            {
                // Get information about the aggregate
                String aggregateName = aggregateSortedByUsageAndSize
                        .getName();
                long aggregateSize = aggregateSortedByUsageAndSize
                        .getEstimatedSize();

                ROLAPLog.log("ROLAPAggregateAdvisor", String.format(LOG_MSG_REMOVED_AGGREGATE,
                                aggregateName));

                // Only aggregates that were still in the list reduce the running total. If the
                // total starts at 1,000 with a limit of 750, removing a 300-byte aggregate brings
                // it to 700 and the loop stops.
                totalSize -= aggregateSize;

                if (totalSize <= totalSizeLimit)
                {
                    // Removal stops at the first point where the total is at or under the limit,
                    // so the aggregates with more hits stay.
                    break;
                }
            }
        }
    }

    /**
     * Updates aggregates to set missing information.
     *
     * @param aggregates
     *            The aggregates to update with missing information.
     */
    private void updateAggregates(List<Aggregate> aggregates)
    {
        ROLAPLog.log("ROLAPAggregateAdvisor",
                "Updating in-memory aggregates that are missing information");

        for (Aggregate aggregate : aggregates)
        {
            String aggregateName = aggregate.getName();

            // If the cardinality is missing, get it and set it on the
            // aggregate.
            long aggregateCardinality = aggregate.getCardinality();
            // Zero or negative means no cardinality came from the load log, so it is computed from
            // the slice instead.
            if (aggregateCardinality <= 0)
            {
                aggregateCardinality = this.getCardinality(aggregate);
                aggregate.setCardinality(aggregateCardinality);
                ROLAPLog.log("ROLAPAggregateAdvisor", String.format(LOG_MSG_UPDATED_AGGREGATE,
                        "cardinality", aggregateName));
            }

            // If the estimated size is missing, estimate it and set it on
            // the aggregate.
            long aggregateSize = aggregate.getEstimatedSize();
            // Sizes that are still missing are estimated here, after the removal passes, so
            // estimated sizes never count toward the usage-based limit check.
            if (aggregateSize <= 0)
            {
                aggregateSize = aggregateAdvisor
                        .estimateInMemoryAggregateSize(aggregate);
                aggregate.setEstimatedSize(aggregateSize);
                ROLAPLog.log("ROLAPAggregateAdvisor", String.format(LOG_MSG_UPDATED_AGGREGATE,
                                "estimated size", aggregateName));
            }
        }
    }

    /**
     * Get the actual slice cardinality for the specified aggregate.
     *
     * @param aggregate
     *            The aggregate whose cardinality is requested.
     *
     * @return The cardinality of the aggregate.
     */
    private long getCardinality(Aggregate aggregate)
    {
        long cardinality = 0;

        try
        {
            cardinality = aggregateAdvisor.getActualSliceCardinality(
                    aggregate, "LastAggregateLoadStrategy");
        }
        catch (OperationCanceledException ex)
        {
            // Cancellation is rethrown so a canceled run stops instead of being treated as a
            // failed cardinality lookup.
            throw ex;
        }
        catch (Exception ex)
        {
            // If the cardinality of this slice cannot be calculated, use a
            // very large cardinality instead
            cardinality = 10000000000000000L;
            ROLAPLog
                    .log(
                            "ROLAPAggregateAdvisor",
                            String
                                    .format(
                                            "Get cardinality failed for aggregate %s due to the exception: %s",
                                            aggregate.getName(), ex
                                                    .getMessage()));
        }

        return cardinality;
    }

    /**
     * Returns the total estimated size of the given aggregates.
     */
    private long getTotalSize(Collection<Aggregate> aggregates)
    {
        long totalSize = 0;

        for (Aggregate aggregate : aggregates)
        {
            long size = aggregate.getEstimatedSize();
            totalSize += size;
        }

        return totalSize;
    }

    /**
     * Traces in-memory aggregate usage and size information.
     */
    private void traceAggregateUsageAndSizeInfo()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\nIn-memory aggregate usage and size:\n\n");

        sb
                .append(String
                        .format(
                                "%15s  %15s  %15s  %15s  %s%n",
                                "Hit count",
                                "Execution time",
                                "Size in bytes",
                                "Cell count",
                                "Aggregate name"));

        long totalHitCount = 0;
        long totalExecutionTime = 0;
        long totalSizeInBytes = 0;
        long totalCellCount = 0;

        List<Aggregate> aggregates = new ArrayList<Aggregate>(aggregateMap
                .values());

        // The table uses the same order as the usage-based removal, so its top rows are the first
        // aggregates that would be removed.
        Collections.sort(aggregates, new AggregateComparator());

        for (Aggregate aggregate : aggregates)
        {
            String aggregateName = aggregate.getName();
            int hitCount = aggregate.getHitCount();
            long executionTime = aggregate.getExecutionTime();
            long sizeInBytes = aggregate.getEstimatedSize();
            long cellCount = aggregate.getNumberOfCells();

            totalHitCount += hitCount;
            totalExecutionTime += executionTime;
            totalSizeInBytes += sizeInBytes;
            totalCellCount += cellCount;

            sb.append(String.format("%,15d  %,15d  %,15d  %,15d  %s%n",
                    hitCount, executionTime, sizeInBytes, cellCount,
                    aggregateName));
        }

        sb.append(String.format(
                "%,15d  %,15d  %,15d  %,15d  Total for %d aggregates%n",
                totalHitCount, totalExecutionTime, totalSizeInBytes,
                totalCellCount, aggregates.size()));

        ROLAPLog.log("ROLAPAggregateAdvisor", sb.toString());
    }

    /**
     * The AggregateComparator class orders aggregates by ascending hit count
     * and, for equal hit counts, by descending estimated size.
     */
    public static class AggregateComparator implements Comparator<Aggregate>
    {
        @Override
        public int compare(Aggregate aggregate1, Aggregate aggregate2)
        {
            // first by the number of hits in ascending order
            int hitCount1 = aggregate1.getHitCount();
            int hitCount2 = aggregate2.getHitCount();

            // Lower hit counts sort first, so the least used aggregates are removed first.
            if (hitCount1 < hitCount2)
            {
                return -1;
            }
            else if (hitCount1 > hitCount2)
            {
                return 1;
            }

            long sizeInBytes1 = aggregate1.getEstimatedSize();
            long sizeInBytes2 = aggregate2.getEstimatedSize();

            // then by size in descending order
            if (sizeInBytes1 < sizeInBytes2)
            {
                return 1;
            }
            else if (sizeInBytes1 > sizeInBytes2)
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }
    }
}
