/*
 * Generates SQL for a single measure with several aggregation steps by nesting queries. The
 * superclass builds the innermost select; this class's projection aliases each attribute by
 * position (c0, c1, …) and puts the measure last. Every later aggregation step wraps the previous
 * SQL in a select that groups by the remaining columns and applies that step's aggregate function.
 * An attribute registered as asymmetric is dropped from the projection at the first step whose
 * aggregation includes its dimension. attributeProjectionMap, asymmetricProjectionIndices,
 * measureIndex and outerGroupby are rewritten by each wrapping step, so all attributes, sorts and
 * the measure must be added before getSQLStatement runs.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.cubics.providers.cubingservices.model.CSMetaAttribute;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaCube;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaDimension;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaMdSchema;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaMeasure;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaOrderAttributeRef;
import com.norbevia.cubics.providers.cubingservices.model.ISQLExpression;

import java.util.HashMap;
import java.util.HashSet;

public class CSAsymmetricQuery extends CSQuery
{
	/**
	 * Columns are aliased c plus their position; for example, with two attributes the measure
	 * column becomes c2.
	 */
	protected static final String COLUMN_ALIAS = "c";
	/**
	 * Each wrapping step aliases its inner query s plus the aggregation index, giving s1, s2 and
	 * so on.
	 */
	protected static final String INNERSQL_ALIAS = "s";

	/**
	 * Filled by the per-step projection and then emptied by addGroupBy, so it holds only the
	 * current step's columns.
	 */
	protected StringBuffer outerGroupby = new StringBuffer();
	protected boolean isOutermostQuery = false;
	protected int numProjections = 0;
	/**
	 * Holds the measure's column position in the query built most recently; the next step uses it
	 * to name the inner measure column.
	 */
	protected int measureIndex = -1;
	
	// Indices of projections for asymmetric properties.
	protected HashMap<Integer, CSMetaDimension> asymmetricProjectionIndices = new HashMap<Integer, CSMetaDimension>();

	// Mapping between the index of an attribute in the list of
	// attribute selections and the index of that attribute in the projections
	// for this query. An attribute is not registered in the projection map
	// if it is aggregated by this query.
	protected HashMap<Integer, Integer> attributeProjectionMap = new HashMap<Integer, Integer>();
	
	public CSAsymmetricQuery(CSMetaMdSchema aSchema, CSMetaCube metaCube)
	{
		super(aSchema, metaCube);
	}

	@Override
	public String getSQLStatement(boolean cubeLoadSql)
	{
		String innerSQL = super.getSQLStatement(cubeLoadSql);
		String outerSQL = innerSQL;
		// Every attribute goes through addAttribute, which increments numProjections once, so both
		// counts match.
		assert numProjections == attributeSelections.size();
		// Only the first measure selection is used.
		CSMetaMeasure onlyAsymmetricMeasure = (CSMetaMeasure) measureSelections.get(0);
		int numAggregations = onlyAsymmetricMeasure.getNumAggregations();
		// Wrapping starts at aggregation 1; with numAggregations 3 the SQL is wrapped for aggIndex
		// 1 and 2, and only the aggIndex 2 step is outermost. With a single aggregation the inner
		// SQL is returned as is.
		for (int aggIndex = 1; aggIndex<numAggregations; aggIndex++)
		{
			isOutermostQuery = (aggIndex == numAggregations-1);
			outerSQL = getSQLStatement(outerSQL, aggIndex);
		}

		return outerSQL;
	}

	@Override
	protected void addProjection(StringBuffer sqlResult)
	{
		int addedProjections = 0;

		// The inner query projects every attribute, asymmetric ones included; for example, two
		// attributes give "e0 c0,e1 c1,m c2" and measureIndex 2.
		for (int i = 0; i < attributeSelections.size(); i++)
		{
			CSMetaAttribute attrib = attributeSelections.get(i);
			if (addedProjections > 0)
			{
				sqlResult.append(",");
			}

			sqlResult.append(attrib.getAliasedSQLExpression(attrib.getParent(), mTabAliasMap));
			sqlResult.append(" "+ COLUMN_ALIAS + addedProjections);
			addedProjections ++;
		}

		CSMetaMeasure metaMeas = (CSMetaMeasure) measureSelections.get(0);
		if (addedProjections > 0)
		{
			sqlResult.append(",");
		}

		sqlResult.append(metaMeas.getAliasedSQLExpression(false, metaMeas.getParent(), mTabAliasMap));
		sqlResult.append(" "+ COLUMN_ALIAS + addedProjections);
		measureIndex = addedProjections;
	}

	@Override
	protected void addOrderBy(StringBuffer sqlResult)
	{
		// Don't do anything for orderBy, it will be added in the outer query.
	}

	@Override
	public void addAttribute(CSMetaAttribute metaAttrib)
	{
		super.addAttribute(metaAttrib);
		// The map starts as the identity, attribute i in column i, and wrapping steps later remap
		// or remove entries.
		attributeProjectionMap.put(numProjections, numProjections);
		numProjections++;
	}

	public void addAsymmetricAttribute(CSMetaAttribute metaAttrib, CSMetaDimension metaDimension)
	{
		// The index is recorded before addAttribute increments numProjections, so it equals this
		// attribute's position in attributeSelections.
		asymmetricProjectionIndices.put(numProjections, metaDimension);
		addAttribute(metaAttrib);
	}

	@Override
	public void addSortAttribute(ISQLExpression sqlAttrib)
	{
		// Only plain attributes and order attribute references are sorted on.
		if (sqlAttrib instanceof CSMetaAttribute || sqlAttrib instanceof CSMetaOrderAttributeRef)
		{
			super.addSortAttribute(sqlAttrib);
		}
	}

	public String getSQLStatement(String inSQL, int aggIndex)
	{
		// Projection must run before group by because it fills outerGroupby.
		StringBuffer sqlResult = new StringBuffer();

		sqlResult.append("select ");
		addProjection(sqlResult, aggIndex);
		sqlResult.append(" from ( " + inSQL + ") " + getInnerSQLAlias(aggIndex));
		addGroupBy(sqlResult, aggIndex);
		addOrderBy(sqlResult, aggIndex);

		return sqlResult.toString();
	}

	/**
	 * Keeps each attribute that is still mapped unless it is asymmetric and its dimension is
	 * aggregated at this step; a dropped attribute is removed from both maps for all later steps.
	 */
	private void addProjection(StringBuffer sqlResult, int aggIndex)
	{
		CSMetaMeasure metaMeas = (CSMetaMeasure) measureSelections.get(0);
		int addProjections = 0;

		boolean addToProjectionList = false;
		for (int i = 0; i < attributeSelections.size(); i++)
		{
			if(attributeProjectionMap.containsKey(i))
			{
				if (asymmetricProjectionIndices.containsKey(i))
				{
					CSMetaDimension metaDim = asymmetricProjectionIndices.get(i);
					if (metaMeas.isDimensionInAggregation(metaDim, aggIndex) )
					{
						asymmetricProjectionIndices.remove(Integer.valueOf(i));
						attributeProjectionMap.remove(Integer.valueOf(i));
					}
					else
						addToProjectionList = true;
				}
				else
					addToProjectionList = true;
			}

			if (addToProjectionList)
			{
				if (addProjections > 0)
				{
					sqlResult.append(",");
					outerGroupby.append(",");
				}
				// put returns the attribute's column position in the inner query and stores its
				// new position. The key is present here, so the return is not null. For example,
				// with attributes 0, 1 and 2 and attribute 1 dropped, the step selects "s1.c0 c0,
				// s1.c2 c1, AGG(s1.c3) c2" and the map becomes {0→0, 2→1}.
				int lastIndex = attributeProjectionMap.put(i, addProjections);
				String innerColumn = " " + getInnerColumnAlias(aggIndex, lastIndex);
				sqlResult.append(innerColumn);
				outerGroupby.append(innerColumn);
				sqlResult.append(" "+ COLUMN_ALIAS + addProjections);
				addProjections++;
			}
			addToProjectionList = false;
		}

		if (addProjections > 0)
		{
			sqlResult.append(",");
		}

		// The aggregate function comes from this step's entry in the measure's aggregation array.
		String aggname = metaMeas.getAggregations()[aggIndex].getAggrFunction();
		sqlResult.append(" " +  aggname);
		sqlResult.append("(" + getInnerColumnAlias(aggIndex, measureIndex));
		sqlResult.append(") "+ COLUMN_ALIAS + addProjections);
		measureIndex = addProjections;
	}

	protected void addGroupBy(StringBuffer sqlResult, int aggIndex)
	{
		// When no columns remain, no group by is written and the aggregate runs over the whole
		// inner result.
		if (outerGroupby.length() > 0)
		{
			sqlResult.append(" group by ");
			sqlResult.append(outerGroupby);
			outerGroupby.setLength(0);
		}
	}

	protected void addOrderBy(StringBuffer sqlResult, int aggIndex)
	{
		// Ordering is written only on the outermost step, and only when sort attributes exist and
		// at least one attribute column remains.
		if (isOutermostQuery && !orderBy.isEmpty() && !attributeProjectionMap.isEmpty())
		{
			boolean orderbyAdded = false;
			HashSet<CSMetaAttribute> alreadySeen  = new HashSet<CSMetaAttribute>();

			for (int i = 0; i < orderBy.size(); i++)
			{
				CSMetaAttribute metaAttrib=null;
				ISQLExpression attribBase = (ISQLExpression) orderBy.get(i);
				if (attribBase instanceof CSMetaAttribute)
				{
					metaAttrib = (CSMetaAttribute) attribBase;
				}
				else
				{
					assert attribBase instanceof CSMetaOrderAttributeRef;
					CSMetaOrderAttributeRef orderAttrib = (CSMetaOrderAttributeRef) attribBase;
					// An order attribute reference is resolved to the attribute it points to, so
					// duplicates are detected on that attribute.
					metaAttrib = orderAttrib.getAttribute(orderAttrib.getParent());
				}
				
				if (alreadySeen.contains(metaAttrib))
					continue;
				// Sort attributes that are not selected, or that were dropped by aggregation, are
				// skipped.
				if (attributeSelections.contains(metaAttrib))
				{
					int k = attributeSelections.indexOf(metaAttrib);
					if (attributeProjectionMap.containsKey(k))
					{
						if (orderbyAdded)
						{
							sqlResult.append(",");
						}
						else
						{
							sqlResult.append(" order by ");
						}
						// SQL ordinal positions start at 1, so an attribute mapped to column 1 is
						// written as "order by 2".
						sqlResult.append(" " + (attributeProjectionMap.get(Integer.valueOf(k)).intValue() + 1));
						orderbyAdded = true;
						alreadySeen.add(metaAttrib);
					}
				}
			}
		}
	}
	
	@Override
	public int getColumnCount()
	{
		// The measure columns follow the projected attribute columns, so the measure offset equals
		// the attribute column count.
		return getProjectionColumnCount() + measureSelections.size();
	}

	@Override
	public int getMeasureOffset()
	{
		return getProjectionColumnCount();
	}

	private int getProjectionColumnCount()
	{
		// Counts only attributes that are still mapped and not registered as asymmetric.
		int validProjections = 0;
		for (int i = 0; i < attributeSelections.size(); i++)
		{
			if(attributeProjectionMap.containsKey(i) &&
			   !asymmetricProjectionIndices.containsKey(i) )
			{
				validProjections++;
			}
		}
		return validProjections;
	}

	private String getInnerSQLAlias(int aggIndex)
	{
		return INNERSQL_ALIAS + aggIndex;
	}

	private String getInnerColumnAlias(int aggIndex, int innerIndex)
	{
		return getInnerSQLAlias(aggIndex) + "." + COLUMN_ALIAS + innerIndex;
	}
}
