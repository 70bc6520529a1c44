package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQuery;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdvisorUtils
{
	// ************************************************************************
	// Constants
	// ************************************************************************

	static public final double HUNDRED = 100.00;
	
	private static final String UNIQUE_NAME_TEMPLATE = "[$DIMENSION].[$HIERARCHY].[$LEVEL]";
	private static final String DIMENSION_TOKEN = "$DIMENSION";
	private static final String HIERARCHY_TOKEN = "$HIERARCHY";
	private static final String LEVEL_TOKEN = "$LEVEL";

	// ************************************************************************
	// Methods
	// ************************************************************************

	// ************************************************************************
	// Retrieve the COUNT of ALL (like) the fact table
	//
	// return: number of records that a slice of the fact table would contain
	// ************************************************************************
	static public long getFactCardinality(Advisor advisor, ROLAPMetaCube metaCube, ROLAPMetaMeasure measure) throws OperationCanceledException
	{
		long rows = 0;

		// The count query runs over the measure's name and query item, so its result depends on
		// which measure is passed in.
		QueryHelper.CountFactQuerySetBuilder querySetBuilder = new QueryHelper.CountFactQuerySetBuilder(metaCube.getName(), new String[] { measure.getName(),
				measure.getQueryItem() });

		rows = QueryHelper.getCellValueForExecutedV5QuerySet(advisor, metaCube.getName(), querySetBuilder);

		return rows;
	}

	// ************************************************************************
	// Retrieve the COUNT of a single selected level member(s)
	//
	// return: number of distinct members
	// ************************************************************************
	static public long getLevelCardinality(Advisor advisor, ROLAPMetaCube metaCube, ROLAPMetaHierarchy aHierarchy, ROLAPMetaLevel aLevel)
			throws OperationCanceledException
	{
		long rows = 0;

		// Both a hierarchy and a level are needed to build the count query, so a missing one is an
		// internal error and not a zero count.
		if (aHierarchy == null || aLevel == null)
		{
			// internal error
			throw new XQERuntimeException(XQEMessageKeys.ROL_NeedHierarchyAndLevelForLevelCardinality_INTERNAL);
		}

		// Recursive hierarches aren't supported here
		if (aHierarchy.isRecursive())
		{
			// qualify the level name with the dimension and hierarchy names
			String uniqueLevelName = AdvisorUtils.UNIQUE_NAME_TEMPLATE.replace(AdvisorUtils.DIMENSION_TOKEN, aHierarchy.getParent().getName())
												.replace(AdvisorUtils.HIERARCHY_TOKEN, aHierarchy.getName()).replace(AdvisorUtils.LEVEL_TOKEN, aLevel.getName());

			// internal error
			throw new XQERuntimeException(XQEMessageKeys.ROL_LevelCardinalityNotSupportedForPCH_INTERNAL,uniqueLevelName);
		}

		// Get the list of attributes associated with the level key; they are
		// the data items of the count query
		List<String[]> dataItemsInfo = new ArrayList<String[]>();

		// One data item is added per level key attribute, so a level with a compound key is
		// counted over all of its key columns together.
		List<ROLAPMetaAttribute> attributes = aLevel.getLevelKeys();

		for (ROLAPMetaAttribute attr : attributes)
		{
			dataItemsInfo.add(new String[] { attr.getName(), attr.getQueryItem() });
		}

		QueryHelper.CountLevelMembersQuerySetBuilder querySetBuilder = new QueryHelper.CountLevelMembersQuerySetBuilder(metaCube.getName(), aLevel.getName(),
				dataItemsInfo);

		rows = QueryHelper.getCellValueForExecutedV5QuerySet(advisor, metaCube.getName(), querySetBuilder);

		return rows;
	}
	
	// ************************************************************************
	// Get slice cardinality: returns count of the measures in the fact table
	// for the supplied slice
	// An empty slice is the "whole cube"
	// ************************************************************************
	static public long getSliceCardinality(Advisor advisor, ROLAPMetaCube metaCube, List<ROLAPMetaLevel> slice, ROLAPMetaMeasure measure, List<String> filters)
			throws OperationCanceledException
	{
		long rows = 0;
		boolean isTopSlice = true;
		
		List<String[]> dataItemsInfo = new ArrayList<String[]>();
		// Null entries in the slice are skipped, so a slice made only of nulls is treated like an
		// empty slice.
		for (Iterator<ROLAPMetaLevel> it = slice.iterator(); it.hasNext();)
		{
			ROLAPMetaLevel level = it.next();
			if(level != null)
			{
				// retrieve the Level Keys, and add them to the data items of this query.
				List<ROLAPMetaAttribute> attributes = level.getLevelKeys();

				for (ROLAPMetaAttribute attr : attributes)
				{
					// make the names unique, in case of attribute collisions
					String qualName = ROLAPQuery.createUniqueDataItemName(dataItemsInfo, attr);
					dataItemsInfo.add(new String[] { qualName, attr.getQueryItem() });
				}

				// Any non-null level makes this a real slice that needs a database count.
				isTopSlice = false;
			}
		}

		// if topSlice is false, get the count(*) for the supplied slice and filters
		if(!isTopSlice)
		{
			QueryHelper.CountAggregateResultQuerySetBuilder querySetBuilder = new QueryHelper.CountAggregateResultQuerySetBuilder(dataItemsInfo, new String[] { measure.getName(),
					measure.getQueryItem() }, filters);
	
			rows = QueryHelper.getCellValueForExecutedV5QuerySet(advisor, metaCube.getName(), querySetBuilder);
		}
		else
		{
			// if we get here, the supplied slice is a top slice - it represents the
			// entire cube, so the count is (1)
			
			rows = 1;
		}

		return rows;
	}

	// ************************************************************************
	// Calculate the percentage of the supplied number relative to base
	//
	// return: percentage value (double)
	// ************************************************************************
	static public double getPercentage(long number1, long number2)
	{
		double pct = 0;

		// A zero base gives 0 and not an exception or infinity. Example: 25 against 200 gives
		// 12.5.
		if (number2 != 0)
			pct = (AdvisorUtils.HUNDRED * number1) / number2;

		return pct;
	}
	static public double getPercentage(double number1, double number2)
	{
		double pct = 0;

		// Also protects against a zero base; a NaN base is not caught and gives NaN.
		if (number2 != 0)
			pct = (AdvisorUtils.HUNDRED * number1) / number2;

		return pct;
	}

	// ************************************************************************
	// Calculate the ratio of the supplied number relative to base
	//
	// return: ratio value (double)
	// ************************************************************************
	static public double getRatio(long number1, long number2)
	{
		double ratio = 0;

		if (number2 != 0)
			ratio = (1.0 * number1) / number2;
	
		return ratio;
	}

	// ************************************************************************
	// Retrieve the unique index of the hierarchy in the model, where:
	//
	// index = 0 ... <the number of hierarchies across all dimensions>
	//
	// Return -1 if the search for the hierarchy fails
	// ************************************************************************
	static public int getHierarchyIndex(ROLAPMetaCube metaCube, String aDimensionName, String aHierarchyName)
	{
		// The index counts hierarchies across all dimensions in the cube's order. Example: with
		// two hierarchies in the first dimension, the first hierarchy of the second dimension gets
		// index 2.
		int hierarchyIndex = -1;
		
		for(ROLAPMetaDimension dimension : metaCube.getDimensions())
		{
			for(ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension))
			{
				// count this hierarchy
				hierarchyIndex++;

				// check that this is the right hierarchy within the right dimension
				if((dimension.getName().compareTo(aDimensionName) == 0) && (hierarchy.getName().compareTo(aHierarchyName) == 0))
				{
					return hierarchyIndex;
				}
			}
		}

		// we failed to find the requested hierarchy within the cube
		return -1;
	}

	// ************************************************************************
	// Retrieve the index of the level within the hierarchy, where:
	//
	// index(level)	= 0 ... <the number of levels within the hierarchy>
	//
	// Return -1 if the search for the level fails within the hierarchy
	// ************************************************************************
	static public int getLevelIndex(ROLAPMetaHierarchy hierarchy, String aLevelName)
	{
		// The index is 0-based in the order of getLevels and does not count the All level;
		// getLevelDepth adds that offset.
		int levelIndex = -1;
		
		for(ROLAPMetaLevel level : hierarchy.getLevels())
		{
			// count this level
			levelIndex++;

			// check that this is the right level within the hierarchy
			if(level.getName().compareTo(aLevelName) == 0)
			{
				return levelIndex;
			}
		}

		// we failed to find the requested level
		return -1;
	}

	/**
	 * Retrieve the Meta-Data Dimension named {@code dimensionName} in {@code metaCube} or return
	 * a {@code null} if no such Dimension exists.
	 * @param metaCube the Cube to be scanned.
	 * @param dimensionName the name of the Dimension to be retrieved from {@code metaCube}.
	 * @return the Dimension found as a side-effect or {@code null}.
	 */
	public static ROLAPMetaDimension getMetaDimension(ROLAPMetaCube metaCube, String dimensionName)
	{
		ROLAPMetaDimension [] metaDimensions = metaCube.getDimensions();

		for (ROLAPMetaDimension metaDimension : metaDimensions)
		{
			if (metaDimension.getName().equals(dimensionName))
			{
				return metaDimension;
			}
		}

		return null;
	}

	/**
	 * Retrieve the Meta-Data Hierarchy named {@code hierarchyName} in Dimension {@code dimensionName} of
	 * {@code metaCube} or return a {@code null} if no such Hierarchy exists.
	 * @param metaCube the Cube to be scanned.
	 * @param dimensionName the name of the Dimension to be scanned.
	 * @param hierarchyName the name of the Hierarchy to be found.
	 * @return the Hierarchy retrieved as a side-effect or {@code null}.
	 */
	public static ROLAPMetaHierarchy getMetaHierarchy(ROLAPMetaCube metaCube, String dimensionName, String hierarchyName)
	{
		ROLAPMetaDimension metaDimension = getMetaDimension(metaCube, dimensionName);

		if (metaDimension != null)
		{
			ROLAPMetaHierarchy [] metaHierarchies = metaCube.getHierarchies(metaDimension);

			for (ROLAPMetaHierarchy metaHierarchy : metaHierarchies)
			{
				if (metaHierarchy.getName().equals(hierarchyName))
				{
					return metaHierarchy;
				}
			}
		}

		return null;
	}

	/**
	 * Retrieve the Meta-Data Level named {@code levelName} in Hierarchy {@code hierarchyName} of Dimension {@code dimensionName}
	 * of {@code metaCube} or return a {@code null} if no such Level exists.
	 * @param metaCube the Cube to be scanned.
	 * @param dimensionName the name of the Dimension to be scanned.
	 * @param hierarchyName the name of the Hierarchy to be scanned.
	 * @param levelName the name of the Level to be found.
	 * @return the Level found as a side-effect or {@code null}.
	 */
	public static ROLAPMetaLevel getMetaLevel(ROLAPMetaCube metaCube, String dimensionName, String hierarchyName, String levelName)
	{
		ROLAPMetaHierarchy metaHierarchy = getMetaHierarchy(metaCube, dimensionName, hierarchyName);

		if (metaHierarchy == null)
		{
			return null;
		}

		return metaHierarchy.getLevel(levelName);
	}

	/**
	 * Retrieve the Meta-Data Measure named {@code measureName} in {@code metaCube} or return
	 * a {@code null} if no such Measure exists.
	 * @param metaCube the Cube to be scanned.
	 * @param measureName the name of the Measure to be retrieved from {@code metaCube}.
	 * @return the Measure found as a side-effect or {@code null}.
	 */
	public static ROLAPMetaMeasure getMetaMeasure(ROLAPMetaCube metaCube, String measureName)
	{
		ROLAPMetaMeasure [] metaMeasures = metaCube.getMeasures();

		for (ROLAPMetaMeasure metaMeasure : metaMeasures)
		{
			if (metaMeasure.getName().equals(measureName))
			{
				return metaMeasure;
			}
		}

		return null;
	}

	/**
	 * Retrieve the level depth associated with the level named {@code levelName} in the Hierarchy
	 * {@code hierarchy}.
	 * @param hierarchy the {@code ROLAPMetaHierarchy} being scanned.
	 * @param levelName the name of the Level whose depth is to be measured.
	 * @return the level depth of the Level found so scanning {@code hierarchy}, 0 for a pseudo
	 * Level such as [All] or [Root], or -1 if the Level {@code levelName} is not found.
	 */
	public static int getLevelDepth(ROLAPMetaHierarchy hierarchy, String levelName)
	{
		// [All] and [Root] are pseudo levels and get depth 0 without searching the hierarchy.
		if (!isRegularLevel(levelName))
		{
			return 0;
		}

		int levelDepth = getLevelIndex(hierarchy, levelName);

		// When an All level exists it takes depth 0, so regular levels shift down by one. Example:
		// the second level has index 1 and depth 2. A level that is not found stays at -1.
		if (levelDepth >= 0 && hierarchy.hasAllLevel())
		{
			levelDepth++;
		}

		return levelDepth;
	}

	/**
	 * Create and return a List of strings representing the names of the measures in {@code measures}.
	 * @param measures a List of {@code ROLAPMetaMeasure} objects.
	 * @return a String List of measure names.
	 */
	public static List<String> getMeasureNames(List<ROLAPMetaMeasure> measures)
	{
		List<String> measureNames = new ArrayList<String>();

		for (ROLAPMetaMeasure measure : measures)
		{
			measureNames.add(measure.getName());
		}

		return measureNames;
	}

	/**
	 * Does Level {@code levelName} represent a regular Level, i.e. not a pseudo Level such
	 * as [All] or [Root]?
	 * @param levelName the Level name to be checked.
	 * @return {@code true} if this is a regular Level, {@code false} if this is a pseudo Level.
	 */
	public static boolean isRegularLevel(String levelName)
	{
		// The brackets are part of the name being compared, so "All" without brackets counts as a
		// regular level.
		return !"[All]".equals(levelName) && !"[Root]".equals(levelName);
	}

	/**
	 * Semi-aggregate measures have sub-aggregations associated by Dimension. This method
	 * returns {@code true} if the measure is a non-calculated measure with at least one aggregation
	 * that names a Dimension, or {@code false} if it is not.
	 * @param measure the {@code ROLAPMetaMeasure} object in quest.
	 * @return {@code true} if this is a semi-aggregate measure, or {@code false} if it is not.
	 */
	public static boolean isMeasureSemiAggregate(ROLAPMetaMeasure measure)
	{
		// a calculated measure cannot be a semi-aggregated measure
		if (measure.isCalculated())
			return false;

		ROLAPMetaAggregation [] aggregations = measure.getAggregations();

		// Only aggregations that name at least one dimension make the measure semi-aggregate.
		for (ROLAPMetaAggregation aggregation : aggregations)
		{
			ROLAPMetaDimension [] dimensions = aggregation.getDimensions();

			if (dimensions.length > 0)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns [All] if the hierarchy has an All level, [Root] for a recursive hierarchy without
	 * one, and otherwise the name of its first real level.
	 */
	public static String getNameOfTopLevel(ROLAPMetaHierarchy hierarchy)
	{
		String levelName = "";

		if (hierarchy.isRecursive())
		{
			if (hierarchy.hasAllLevel())
			{
				levelName = "[All]";
			}
			else
			{
				levelName = "[Root]";
			}
		}
		else
		{
			if (hierarchy.hasAllLevel())
			{
				levelName = "[All]";
			}
			else
			{
				// Assumes a non-recursive hierarchy has at least one level; an empty level array
				// throws here.
				levelName = hierarchy.getLevels()[0].getName();
			}
		}

		return levelName;
	}

	/**
	 * A recursive hierarchy has no fixed bottom level, so the same pseudo level as the top is
	 * returned.
	 */
	public static String getNameOfBottomLevel(ROLAPMetaHierarchy hierarchy)
	{
		String levelName = "";

		if (hierarchy.isRecursive())
		{
			if (hierarchy.hasAllLevel())
			{
				levelName = "[All]";
			}
			else
			{
				levelName = "[Root]";
			}
		}
		else
		{
			// The last level in the array is the leaf; an empty level array throws here.
			ROLAPMetaLevel level = hierarchy.getLevels()[hierarchy.getLevels().length-1];
			levelName = level.getName();
		}

		return levelName;
	}
}
