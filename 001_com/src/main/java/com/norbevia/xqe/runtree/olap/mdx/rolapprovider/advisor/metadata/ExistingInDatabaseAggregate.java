/*
 * Pairs a cube's metadata with one stored aggregate-cube definition, and decides whether that
 * aggregate can answer a requested Aggregate. covers and coversIgnoreFiltering combine two checks.
 * The measure check requires every requested measure name to appear among the aggregate's measure
 * refs. The level check walks the cube's dimensions and hierarchies in order and compares each
 * requested level with the aggregate's lowest level ref. Lookups go from dimension ref by name, to
 * hierarchy ref by name, to the lowest level ref; each is a linear scan that yields null when
 * nothing matches. The same lookups feed the level-depth sum, the trace text and the columnized
 * user text. numberOfInMemoryAggregatesCovered is only printed, so its setter must run before
 * getAggregateAsText if the count should show.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorUtils;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateDimensionRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateHierarchyRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateLevelRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateMeasureRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObject;

import java.util.List;

public class ExistingInDatabaseAggregate
{
	/**
	 * metaCube gives the full ordering of dimensions and hierarchies; metaAggregateCube holds only
	 * what the aggregate stores.
	 */
	private ROLAPMetaCube 				metaCube;
	private ROLAPMetaAggregateCube 	metaAggregateCube;

	/**
	 * Every line built by getAggregateAsText begins with this prefix.
	 */
	private static final String  PREFIX               = "* ";
	private static final String  NEW_LINE             = "\n";
	/**
	 * Underlines the column headers and sets the minimum width of each column, 15 characters.
	 */
	private static final String  DASHES_STR           = "---------------";
	private static final String  SPACE_STR            = " ";
	/**
	 * Four extra spaces appended after every padded cell to separate the columns.
	 */
	private static final String  PADDINGSPACE_STR     = "    ";

	/**
	 * Read only by getAggregateAsText when describeInMemoryDependencies is true; it stays 0 until
	 * the setter is called.
	 */
	private int	 numberOfInMemoryAggregatesCovered   = 0;
		// This value is set after the fact; it helps end users
		// understand how many in-memory aggregates this existing
		// aggregate covers.

	public ExistingInDatabaseAggregate(ROLAPMetaCube theMetaCube, ROLAPMetaAggregateCube theMetaAggregateCube)
	{
		metaCube = theMetaCube;
		metaAggregateCube = theMetaAggregateCube;
	}

	public String getName()
	{
		return metaAggregateCube.getName();
	}

	public ROLAPMetaAggregateCube getMetaAggregateCube()
	{
		return metaAggregateCube;
	}

	public boolean covers(Aggregate aggregate)
	{
		// A sliced aggregate holds only a subset of the data, so it is rejected before the measure
		// and level checks run.
		return (! hasFiltering()) &&
			hasAllMeasures(aggregate) && hasLowestLevelsAtOrBelowLevels(aggregate);
	}

	public boolean coversIgnoreFiltering(Aggregate aggregate)
	{
		// Same test as covers but without the slice check, leaving the decision about filtered
		// aggregates to the caller.
		return hasAllMeasures(aggregate) && hasLowestLevelsAtOrBelowLevels(aggregate);
	}

	public boolean hasFiltering()
	{
		return metaAggregateCube.hasAggregateSlice();
	}

	private boolean hasAllMeasures(Aggregate aggregate)
	{
		// Measures are matched by name only; an empty request returns true, and extra measures in
		// the aggregate do not matter.
		List<ROLAPMetaMeasure> metaMeasures = aggregate.getMeasures();
		for (ROLAPMetaMeasure metaMeasure : metaMeasures)
		{
			String measureName = metaMeasure.getName();
			ROLAPMetaAggregateMeasureRef metaAggregateMeasureRef = getMetaAggregateMeasureRef(measureName);
			if (metaAggregateMeasureRef == null)
				return false;
		}
		return true;
	}

	private boolean hasLowestLevelsAtOrBelowLevels(Aggregate aggregate)
	{
		// The request's level list is read by position, one entry per cube hierarchy in
		// dimension-then-hierarchy order, so the list must be at least that long or get throws; a
		// null entry means the hierarchy is not requested.
		int  hierarchyIndex = 0;
		List<ROLAPMetaLevel> metaLevels = aggregate.getLevels();

		ROLAPMetaDimension[] metaDimensions = metaCube.getDimensions();
		for (ROLAPMetaDimension metaDimension : metaDimensions)
		{
			String dimensionName = metaDimension.getName();
			ROLAPMetaHierarchy[] metaHierarchies = metaCube.getHierarchies(metaDimension);
			for (ROLAPMetaHierarchy metaHierarchy : metaHierarchies)
			{
				String hierarchyName = metaHierarchy.getName();
				ROLAPMetaLevel metaLevel = metaLevels.get(hierarchyIndex);
				if (metaLevel != null)
				{
					String levelName = metaLevel.getName();
					int levelIndex = AdvisorUtils.getLevelIndex(metaHierarchy, levelName);

					// Stays -1 when the aggregate has no level ref for this hierarchy, so the
					// check below fails for any requested level whose index is 0 or more.
					int lowestLevelIndex = -1;
					ROLAPMetaAggregateLevelRef metaAggregateLevelRef = getLowestMetaAggregateLevelRef(dimensionName, hierarchyName);
					if (metaAggregateLevelRef != null)
					{
						String lowestLevelName = metaAggregateLevelRef.getName();
						lowestLevelIndex = AdvisorUtils.getLevelIndex(metaHierarchy, lowestLevelName);
					}

					// Fails when the aggregate's lowest level index is smaller than the requested
					// one: with a requested index of 2, a lowest index of 3 or 2 passes, while 1
					// rejects the aggregate at once.
					if (lowestLevelIndex < levelIndex)
						return false;
				}

				// Advanced for every hierarchy, requested or not, to keep step with the positional
				// level list.
				hierarchyIndex ++;
			}
		}
		return true;
	}

	private ROLAPMetaAggregateDimensionRef getMetaAggregateDimensionRef(String dimensionName)
	{
		// Exact, case-sensitive name match; the first match wins and null is returned when none
		// exists.
		ROLAPMetaAggregateDimensionRef[] metaAggregateDimensionRefs = metaAggregateCube.getAggregateDimensionRefs();
		for (ROLAPMetaAggregateDimensionRef metaAggregateDimensionRef : metaAggregateDimensionRefs)
		{
			if (metaAggregateDimensionRef.getName().equals(dimensionName))
				return metaAggregateDimensionRef;
		}
		return null;
	}

	private ROLAPMetaAggregateHierarchyRef getMetaAggregateHierarchyRef(String dimensionName, String hierarchyName)
	{
		// Null when either the dimension or the hierarchy is absent from the aggregate.
		ROLAPMetaAggregateDimensionRef metaAggregateDimensionRef = getMetaAggregateDimensionRef(dimensionName);
		if (metaAggregateDimensionRef != null)
		{
			ROLAPMetaAggregateHierarchyRef[] metaAggregateHierarchyRefs = metaAggregateDimensionRef.getAggregateHierarchyRefs();
			for (ROLAPMetaAggregateHierarchyRef metaAggregateHierarchyRef : metaAggregateHierarchyRefs)
			{
				if (metaAggregateHierarchyRef.getName().equals(hierarchyName))
					return metaAggregateHierarchyRef;
			}
		}
		return null;
	}

	private ROLAPMetaAggregateLevelRef getLowestMetaAggregateLevelRef(String dimensionName, String hierarchyName)
	{
		// Callers treat a null result as "this hierarchy is not stored in the aggregate".
		ROLAPMetaAggregateHierarchyRef metaAggregateHierarchyRef = getMetaAggregateHierarchyRef(dimensionName, hierarchyName);
		if (metaAggregateHierarchyRef != null)
			return metaAggregateHierarchyRef.getLowestAggregateLevelRef();
		return null;
	}

	private ROLAPMetaAggregateMeasureRef getMetaAggregateMeasureRef(String measureName)
	{
		ROLAPMetaAggregateMeasureRef[] metaAggregateMeasureRefs = metaAggregateCube.getAggregateMeasureRefs();
		for (ROLAPMetaAggregateMeasureRef metaAggregateMeasureRef : metaAggregateMeasureRefs)
		{
			if (metaAggregateMeasureRef.getName().equals(measureName))
				return metaAggregateMeasureRef;
		}
		return null;
	}

	public String[] getMeasureNames()
	{
		ROLAPMetaAggregateMeasureRef[] metaAggregateMeasureRefs = metaAggregateCube.getAggregateMeasureRefs();

		String[] measureNames = new String[metaAggregateMeasureRefs.length];
		// Starts at -1 and is incremented before use, so the first name lands in slot 0; the order
		// follows the aggregate's measure refs.
		int index = -1;
		for (ROLAPMetaAggregateMeasureRef metaAggregateMeasureRef : metaAggregateMeasureRefs)
		{
			index ++;
			measureNames[index] = metaAggregateMeasureRef.getName();
		}
		return measureNames;
	}

	/**
	 * Get total level depth of aggregate
	 */
	public int getLevelDepth()
	{
		// Sums one depth per cube hierarchy. A hierarchy missing from the aggregate adds 0. A
		// recursive one adds 1 only if it has an All level, without looking at the level name.
		// Others add AdvisorUtils.getLevelDepth of the lowest level. For example, depths 2 and 3
		// plus one missing hierarchy give 5.
		int totalLevelDepth = 0;

		ROLAPMetaDimension[] dimensions = metaCube.getDimensions();
		for (ROLAPMetaDimension dimension : dimensions)
		{
			String dimensionName = dimension.getName();
			ROLAPMetaHierarchy[] hierarchies = metaCube.getHierarchies(dimension);
			for (ROLAPMetaHierarchy hierarchy : hierarchies)
			{
				String hierarchyName = hierarchy.getName();

				int levelDepth = 0;

				ROLAPMetaAggregateLevelRef metaAggregateLevelRef = getLowestMetaAggregateLevelRef(dimensionName, hierarchyName);
				if (metaAggregateLevelRef != null)
				{
					if (hierarchy.isRecursive())
					{
						if (hierarchy.hasAllLevel())
							levelDepth = 1;
					}
					else
					{
						String levelName = metaAggregateLevelRef.getName();
						levelDepth = AdvisorUtils.getLevelDepth(hierarchy, levelName);
					}
				}

				totalLevelDepth += levelDepth;
			}
		}
		return totalLevelDepth;
	}

	public String getLevelName(String dimensionName, String hierarchyName)
	{
		// Null when the aggregate does not store this dimension and hierarchy.
		ROLAPMetaAggregateLevelRef metaAggregateLevelRef = getLowestMetaAggregateLevelRef(dimensionName, hierarchyName);
		if (metaAggregateLevelRef != null)
			return metaAggregateLevelRef.getName();
		return null;
	}

	public String toTraceString()
	{
		// Walks the aggregate's own refs rather than the cube's, and lists every level ref of each
		// hierarchy, not only the lowest.
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%n%nExisting in-database aggregate:%n"));

		sb.append(String.format("name = %s%n", metaAggregateCube.getName()));
		ROLAPMetaAggregateDimensionRef[] metaAggregateDimensionRefs = metaAggregateCube.getAggregateDimensionRefs();
		for (ROLAPMetaAggregateDimensionRef metaAggregateDimensionRef : metaAggregateDimensionRefs)
		{
			String  dimensionName = metaAggregateDimensionRef.getName();
			ROLAPMetaAggregateHierarchyRef[] metaAggregateHierarchyRefs = metaAggregateDimensionRef.getAggregateHierarchyRefs();
			for (ROLAPMetaAggregateHierarchyRef metaAggregateHierarchyRef : metaAggregateHierarchyRefs)
			{
				String hierarchyName = metaAggregateHierarchyRef.getName();
				ROLAPMetaAggregateLevelRef[] metaAggregateLevelRefs = metaAggregateHierarchyRef.getAggregateLevelRefs();

				sb.append(String.format("dimension = %s; hierarchy = %s; levels = %s%n",
										dimensionName,
										hierarchyName,
										toTraceString(metaAggregateLevelRefs)));
			}
		}

		ROLAPMetaAggregateMeasureRef[] metaAggregateMeasureRefs = metaAggregateCube.getAggregateMeasureRefs();
		sb.append(String.format("measures = %s%n", toTraceString(metaAggregateMeasureRefs)));

		if(hasFiltering())
		{
			// Appended without a trailing newline, so it ends the trace text.
			sb.append("Contains a slicer that represents a subset of aggregated data");
		}

		return sb.toString();
	}

	private static String toTraceString(ROLAPMetaObject[] metaObjects)
	{
		// Renders names as "[a, b, c]"; an empty array gives "[]".
		StringBuilder sb = new StringBuilder();

		sb.append("[");
		for (int i = 0; i < metaObjects.length; i ++)
		{
			ROLAPMetaObject metaObject = metaObjects[i];
			sb.append(metaObject.getName());
			if (i + 1 < metaObjects.length)
				sb.append(", ");
		}
		sb.append("]");

		return sb.toString();
	}

	/**
	 * This value is set after the fact; it helps end users
	 * understand how many in-memory aggregates this existing
	 * aggregate covers.
	 */
	public void setNumberOfInMemoryAggregatesCovered(int num)
	{
		// Replaces any earlier value instead of adding to it.
		numberOfInMemoryAggregatesCovered = num;
	}

	/**
	 * Get textual description of in-database aggregate
	 */
	public final void getAggregateAsText(StringBuilder sb, boolean describeInMemoryDependencies)
	{
	    // Any exception is logged and swallowed, so sb can be left holding partial text and the
	    // caller is not told.
	    try
	    {
	        // aggregate cube name
	        sb.append(
	        		prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextExisting_Name, XQEMessages.getCurrProductLocale(), metaAggregateCube.getName())));

	        // dimensions and levels in cube
	        sb.append(PREFIX + NEW_LINE);
	        // The first pass over the refs only measures column widths; the second pass prints the
	        // rows. Every width starts at 15 so the dashed underline always fits.
	        int maxDimLength   = DASHES_STR.length();
	        int maxHierLength   = DASHES_STR.length();
	        int maxLevelLength = DASHES_STR.length();

			ROLAPMetaAggregateDimensionRef[] metaAggregateDimensionRefs = metaAggregateCube.getAggregateDimensionRefs();
	        for (ROLAPMetaAggregateDimensionRef metaAggregateDimensionRef : metaAggregateDimensionRefs)
	        {
				String dimensionName = metaAggregateDimensionRef.getName();
				ROLAPMetaAggregateHierarchyRef[] metaAggregateHierarchyRefs = metaAggregateDimensionRef.getAggregateHierarchyRefs();
				for (ROLAPMetaAggregateHierarchyRef metaAggregateHierarchyRef : metaAggregateHierarchyRefs)
				{
					String hierarchyName = metaAggregateHierarchyRef.getName();

		            // Ensure that "Dimension", "Hierarchy, and "Level" have enough space to be nicely columnized
		            if (dimensionName.length() > maxDimLength)
		                maxDimLength = dimensionName.length();
		            if (hierarchyName.length() > maxHierLength)
		                maxHierLength = hierarchyName.length();

					// Level width counts only hierarchies that have a lowest level ref, which
					// matches the rows printed below.
					ROLAPMetaAggregateLevelRef metaAggregateLevelRef = getLowestMetaAggregateLevelRef(dimensionName, hierarchyName);
					if (metaAggregateLevelRef != null)
					{
						String levelName = metaAggregateLevelRef.getName();

		                if (levelName.length() > maxLevelLength)
		                    maxLevelLength = levelName.length();
					}
	            }
	        }

            // Show headers first
            String dimHeader = XQEMessages.getMessage(XQEMessageKeys.RLU_DimensionString, XQEMessages.getCurrProductLocale());
            String hierHeader = XQEMessages.getMessage(XQEMessageKeys.RLU_HierarchyString, XQEMessages.getCurrProductLocale());
            String levelHeader = XQEMessages.getMessage(XQEMessageKeys.RLU_LevelString, XQEMessages.getCurrProductLocale());
            // Each cell is its text plus enough spaces to reach the column width, plus four more.
            // A 5-character header in a 15-wide column gets 10 + 4 spaces. A header wider than its
            // column gets only the four.
            sb.append(PREFIX +
            		XQEMessages.getMessage(XQEMessageKeys.RLU_ColumnizedDisplayOfDimensionHierarchyLevel, XQEMessages.getCurrProductLocale(),
            		dimHeader + addSpaces(maxDimLength - dimHeader.length(), true),
            		hierHeader + addSpaces(maxHierLength - hierHeader.length(), true),
            		levelHeader + addSpaces(maxLevelLength - levelHeader.length(), true)) + NEW_LINE);

            // Underline headers
            sb.append(PREFIX +
            		XQEMessages.getMessage(XQEMessageKeys.RLU_ColumnizedDisplayOfDimensionHierarchyLevel, XQEMessages.getCurrProductLocale(),
            		DASHES_STR + addSpaces(maxDimLength - DASHES_STR.length(), true),
            		DASHES_STR + addSpaces(maxHierLength - DASHES_STR.length(), true),
            		DASHES_STR + addSpaces(maxLevelLength - DASHES_STR.length(), true)) + NEW_LINE);

            // Show dimensions, hierarchies, and lowest levels
			for (ROLAPMetaAggregateDimensionRef metaAggregateDimensionRef : metaAggregateDimensionRefs)
			{
				String metaDimensionName = metaAggregateDimensionRef.getName();

				ROLAPMetaAggregateHierarchyRef[] metaAggregateHierarchyRefs = metaAggregateDimensionRef.getAggregateHierarchyRefs();
				for (ROLAPMetaAggregateHierarchyRef metaAggregateHierarchyRef : metaAggregateHierarchyRefs)
				{
					String metaHierarchyName = metaAggregateHierarchyRef.getName();

					// A row is printed only when the hierarchy has a lowest level ref; other
					// hierarchies are silently left out.
					ROLAPMetaAggregateLevelRef metaAggregateLevelRef = getLowestMetaAggregateLevelRef(metaDimensionName, metaHierarchyName);
					if (metaAggregateLevelRef != null)
					{
						String metaLevelName = metaAggregateLevelRef.getName();

						// With maxDimLength 20 and a 4-character dimension name, 16 spaces plus 4
						// padding follow the name, giving a 24-character cell.
						String dimName = metaDimensionName + addSpaces(maxDimLength - metaDimensionName.length(), true);
						String hierName = metaHierarchyName + addSpaces(maxHierLength - metaHierarchyName.length(), true);
						String levelName = metaLevelName + addSpaces(maxLevelLength - metaLevelName.length(), true);

						sb.append(PREFIX + XQEMessages.getMessage(XQEMessageKeys.RLU_ColumnizedDisplayOfDimensionHierarchyLevel, XQEMessages.getCurrProductLocale(), dimName, hierName, levelName));
						sb.append(NEW_LINE);
					}
				}
			}

            sb.append(PREFIX + NEW_LINE);

    		// measures
            sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_MeasureList, XQEMessages.getCurrProductLocale())));
            // The measure header is underlined with dashes, followed by one prefixed line per
            // measure in ref order.
            sb.append(prolog(DASHES_STR));

			ROLAPMetaAggregateMeasureRef[] metaAggregateMeasureRefs = metaAggregateCube.getAggregateMeasureRefs();
			for (ROLAPMetaAggregateMeasureRef measure : metaAggregateMeasureRefs)
            	sb.append(PREFIX + measure.getName() + NEW_LINE);

	        // slicer
            if (hasFiltering())
            {
                // The slicer note appears only when the aggregate has a slice, the same condition
                // that makes covers return false.
                sb.append(PREFIX + NEW_LINE);
                sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextExisting_HasSlicer, XQEMessages.getCurrProductLocale())));
            }

	        // show number of in-memory cache aggregates that this in-database cache aggregate covers
	        if (describeInMemoryDependencies)
	        {
	            // Prints the stored count, which is 0 if setNumberOfInMemoryAggregatesCovered was
	            // never called.
	            sb.append(PREFIX + NEW_LINE);
	            sb.append(prolog(XQEMessages.getMessage(XQEMessageKeys.RLU_AdvisorInDBTextAggregate_NumInMemory, 
	            		XQEMessages.getCurrProductLocale(), String.valueOf(numberOfInMemoryAggregatesCovered))));
	        }
	    }
	    catch (Exception e)
	    {
			// Logged under the "ROLAPAggregateAdvisor" source together with the exception.
			ROLAPLog.logError( "ROLAPAggregateAdvisor", "Advisor encountered unexpected error when getting existing aggregate cube information: ", e );
	    }
	}

	/**
	 * Get single line of descriptive text with the leading comment prefix inserted
	 * @param text : The text to use for the prolog
	 * @return The text with an inserted prolog
	 */
	private String prolog(String text)
	{
	    // Wraps one line in the shared prefix and a trailing newline.
	    return (PREFIX + text + NEW_LINE);
	}

	/**
	 * Return a sequence (string) of blank spaces
	 * @param length : Number of blank spaces
	 * @param doPadding : Include four more blanks
	 * @return : The string of blank spaces
	 */
	private String addSpaces(int length, boolean doPadding)
	{
	    StringBuilder appendedSpaces = new StringBuilder();
	    // A zero or negative length adds no spaces instead of failing, so text already at or past
	    // the column width gets only the padding. For example, addSpaces(3, true) returns 7 spaces
	    // and addSpaces(-2, false) returns "".
	    if (length > 0)
	    {
	        for (int i = 0; i < length; i ++)
	            appendedSpaces.append(SPACE_STR);
	    }
	    if (doPadding)
	        appendedSpaces.append(PADDINGSPACE_STR);

	    if (appendedSpaces.length() > 0)
	    	return appendedSpaces.toString();
	    return "";
	}
}
