package com.norbevia.xqe.data.providers.olap.xmla;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARow;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARowset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class XMLAMetadataProvider extends MetadataProviderEnvironmentHelper<XMLAConnection>
		implements
			IOLAPMetadataProvider
{
	@Override
	protected List<LevelRecord> getLevels(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
			IRestrictions restrictions)
	{
		validateLevelRestrictions(restrictions);

		boolean useCache = canUseCache();
		List<LevelRecord> levelRecords = null;
		// Works on a copy so the case fix and later widening never change the caller's
		// restrictions. The dimension, hierarchy and level filters below are still read from the
		// original.
		IRestrictions newRestrictions = restrictions.duplicate();
		fixCatalogNameCase(newRestrictions);
		String catalogName = newRestrictions.getTypedValueOf(RestrictionType.CATALOG, String.class);
		String schemaName = restrictions.getValueOf(RestrictionType.SCHEMA);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE);
		String dunRes = restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		String hunRes = restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		String lunRes = restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
		int resLevelNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, -1);

		if (useCache)
		{
			levelRecords = getCachedMetadata(MetadataOperation.LEVELS, newRestrictions);
			if (null != levelRecords)
			{
				return levelRecords;
			}

			if (canPrefetchModelMetadata())
			{
				// With prefetch, the whole cube's levels are fetched once and cached, dropping the
				// dimension, hierarchy and level restrictions. The original restrictions are
				// applied later by filtering.
				newRestrictions = restrictions.duplicate(RestrictionType.CATALOG, RestrictionType.SCHEMA,
						RestrictionType.CUBE);
			}

		}

		levelRecords = new ArrayList<LevelRecord>();
		XMLACapabilities capabilities = connection.getCapabilities();

		KeyValueList xmlaProperties = new KeyValueList();
		KeyValueList xmlaRestrictions = new KeyValueList();
		String dimensionUniqueName = newRestrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		String hierarchyUniqueName = newRestrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		String levelUniqueName = newRestrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);

		xmlaRestrictions.add("CATALOG_NAME", catalogName);
		if (null != schemaName)
		{
			xmlaRestrictions.add("SCHEMA_NAME", schemaName);
		}
		xmlaRestrictions.add("CUBE_NAME", cubeName);

		// When hierarchies are exposed as dimensions, a dimension restriction is really a
		// hierarchy unique name. It is sent as HIERARCHY_UNIQUE_NAME, and an explicit hierarchy
		// restriction takes precedence.
		if (capabilities.canReturnHierarchiesAsDimensions())
		{
			// Account for the fact the dimension restriction can be a hierarchy
			if (null != hierarchyUniqueName)
			{
				xmlaRestrictions.add("HIERARCHY_UNIQUE_NAME", hierarchyUniqueName);
			}
			else if (null != dimensionUniqueName)
			{
				xmlaRestrictions.add("HIERARCHY_UNIQUE_NAME", dimensionUniqueName);
			}
		}
		else
		{
			if (null != dimensionUniqueName)
			{
				xmlaRestrictions.add("DIMENSION_UNIQUE_NAME", dimensionUniqueName);
			}
			if (null != hierarchyUniqueName)
			{
				xmlaRestrictions.add("HIERARCHY_UNIQUE_NAME", hierarchyUniqueName);
			}
		}

		if (null != levelUniqueName)
		{
			xmlaRestrictions.add("LEVEL_UNIQUE_NAME", levelUniqueName);
		}

		// The log context must be exited on every path, including the early returns and
		// missing-column exceptions, hence the finally.
		XMLALogContext logCtx = XMLALogContext.enter();
		logCtx.setEnvironment(executionEnvironment);
		logCtx.setMetadataOp(MetadataOperation.LEVELS);
		try
		{
			XMLARowset rowset = connection.performDiscoverRequest(executionEnvironment,
					"MDSCHEMA_LEVELS", xmlaRestrictions, xmlaProperties);

			int cubeNameOrd = rowset.getColumnOrdinal("CUBE_NAME");
			int levelNameOrd = rowset.getColumnOrdinal("LEVEL_NAME");
			int levelUniqueNameOrd = rowset.getColumnOrdinal("LEVEL_UNIQUE_NAME");
			int levelCaptionOrd = rowset.getColumnOrdinal("LEVEL_CAPTION");
			int levelNumberOrd = rowset.getColumnOrdinal("LEVEL_NUMBER");
			int dimensionUniqueNameOrd = rowset.getColumnOrdinal("DIMENSION_UNIQUE_NAME");
			int hierarchyUniqueNameOrd = rowset.getColumnOrdinal("HIERARCHY_UNIQUE_NAME");
			int levelCardinalityOrd = rowset.getColumnOrdinal("LEVEL_CARDINALITY");
			int schemaNameOrd = rowset.getColumnOrdinal("SCHEMA_NAME");
			int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");
			int levelUniqueSettingsOrd = rowset.getColumnOrdinal("LEVEL_UNIQUE_SETTINGS");
			int levelAttributeHierarchyNameOrd = rowset
					.getColumnOrdinal("LEVEL_ATTRIBUTE_HIERARCHY_NAME");

			String currentHierarchy = null;

			boolean createFakeLevelForPC = capabilities.canFakeExtraLevelForParentChildHierarchy();

			for (int i = 0; i < rowset.numRows(); i++)
			{
				XMLARow currentRow = rowset.getRow(i);
				LevelRecord levelRec = new LevelRecord();
				XMLAValue value = null;

				value = currentRow.getValue(levelNameOrd);
				if (!value.isNull())
				{
					levelRec.setName(value.getString());
				}
				else
				{
					throwMissingColumnException("LEVEL_NAME");
				}

				value = currentRow.getValue(levelUniqueNameOrd);
				if (!value.isNull())
				{
					levelRec.setUniqueName(value.getString());
				}
				else
				{
					throwMissingColumnException("LEVEL_UNIQUE_NAME");
				}

				value = currentRow.getValue(levelCaptionOrd);
				if (!value.isNull())
				{
					// The caption is passed through localization for this connection; the name and
					// unique name stay as the server returns them.
					levelRec.setCaption(getLocalizedString(connection, value.getString()));
				}
				else
				{
					throwMissingColumnException("LEVEL_CAPTION");
				}

				value = currentRow.getValue(descriptionOrd);
				if (!value.isNull())
				{
					levelRec.setDescription(value.getString());
				}

				levelRec.setCatalogName(getCatalogNameFromConnection(connection));

				value = currentRow.getValue(schemaNameOrd);
				if (!value.isNull())
				{
					levelRec.setSchemaName(value.getString());
				}

				value = currentRow.getValue(cubeNameOrd);
				if (!value.isNull())
				{
					levelRec.setCubeName(value.getString());
				}
				else
				{
					throwMissingColumnException("CUBE_NAME");
				}

				// When hierarchies are exposed as dimensions, the server's dimension name is still
				// required but ignored. The hierarchy unique name is used as the dimension
				// instead.
				value = currentRow.getValue(dimensionUniqueNameOrd);
				if (!value.isNull())
				{
					if (!capabilities.canReturnHierarchiesAsDimensions())
					{
						levelRec.setDimensionUniqueName(value.getString());
					}

				}
				else
				{
					throwMissingColumnException("DIMENSION_UNIQUE_NAME");
				}

				value = currentRow.getValue(hierarchyUniqueNameOrd);
				if (!value.isNull())
				{
					levelRec.setHierarchyUniqueName(value.getString());
					if (capabilities.canReturnHierarchiesAsDimensions())
					{
						levelRec.setDimensionUniqueName(value.getString());
					}
				}
				else
				{
					throwMissingColumnException("HIERARCHY_UNIQUE_NAME");
				}

				value = currentRow.getValue(levelNumberOrd);
				if (!value.isNull())
				{
					levelRec.setLevelNumber(value.getInteger());
				}
				else
				{
					throwMissingColumnException("LEVEL_NUMBER");
				}

				value = currentRow.getValue(levelCardinalityOrd);
				if (!value.isNull())
				{
					levelRec.setCardinality(value.getInteger());
				}
				else
				{
					throwMissingColumnException("LEVEL_CARDINALITY");
				}

				value = currentRow.getValue(levelUniqueSettingsOrd);
				if (!value.isNull())
				{
					int intValue = value.getInteger();
					// bitmask of 2 means the member names are unique
					if ((2 & intValue) != 0)
					{
						levelRec.setUniqueMemberNames(true);
					}
					else
					{
						levelRec.setUniqueMemberNames(false);
					}
				}

				value = currentRow.getValue(levelAttributeHierarchyNameOrd);
				if (!value.isNull())
				{
					levelRec.setAttributeHierarchyName(value.getString());
				}

				// The level's unique name is its identity, so two rows with the same unique name
				// get the same id.
				levelRec.setUniqueId(RecordType.LEVEL, levelRec.getUniqueName());

				// For parent-child hierarchies, a hidden extra level is appended after the last
				// level of each hierarchy. A hierarchy is only checked once a row from a different
				// hierarchy appears, or at the final row, so rows must arrive grouped by
				// hierarchy.
				if (createFakeLevelForPC)
				{
					String hun = levelRec.getHierarchyUniqueName();

					if (currentHierarchy == null)
					{
						currentHierarchy = hun;
					}
					else if (!currentHierarchy.equals(hun) || i == rowset.numRows() - 1)
					{
						// Looked up with the possibly widened restrictions, so the hierarchy
						// record comes from the same scope as the levels being built.
						HierarchyRecord hierRec = getHierarchyRecord(executionEnvironment, connection, newRestrictions,
								currentHierarchy);

						boolean isProviderParentChild = hierRec.getDynamicField(
								"isFakeLevelBasedHierarchy") != null
								&& hierRec.getDynamicFieldAsBoolean("isFakeLevelBasedHierarchy");

						if (isProviderParentChild)
						{
							// On the last row of a hierarchy that is still current, this row must
							// be added before the copy, so the hidden level duplicates the deepest
							// real level rather than the one before it.
							if (currentHierarchy.equals(hun))
								levelRecords.add(levelRec);
							// This is the last level already collected for currentHierarchy, which
							// is the deepest one when rows are ordered by level within a
							// hierarchy.
							LevelRecord toCopy = levelRecords.get(levelRecords.size() - 1);
							LevelRecord fakeLevelRec = new LevelRecord();
							toCopy.copyTo(fakeLevelRec);
							// copy everything, and adjust the level
							// number, goofy name and goofy unique name
							fakeLevelRec.setLevelNumber(toCopy.getLevelNumber() + 1);
							fakeLevelRec.setName(toCopy.getName() + "_2");
							// Replaces the closing bracket, e.g. "[Geo].[City]" becomes
							// "[Geo].[City_2]". This assumes the unique name ends in ']'.
							fakeLevelRec
									.setUniqueName(toCopy.getUniqueName().substring(0, toCopy.getUniqueName().length()
											- 1)
											+ "_2]");

							fakeLevelRec.setHidden(true);
							levelRecords.add(fakeLevelRec);

							if (currentHierarchy.equals(hun))
							{
								// The row was already added above, so falling through would add it
								// twice.
								continue;
							}
						}
						// Also reached when the hierarchy is not parent-child, so tracking moves
						// on to the new hierarchy either way.
						currentHierarchy = hun;
					}
				}

				levelRecords.add(levelRec);
			}
			if (useCache)
			{
				// Cached under the restrictions actually sent, which may be broader than the
				// request. It is then looked up again under the original restrictions before
				// falling back to local filtering.
				putCachedMetadata(MetadataOperation.LEVELS, newRestrictions, levelRecords);

				List<LevelRecord> cachedAnswer = getCachedMetadata(MetadataOperation.LEVELS, restrictions);
				if (null != cachedAnswer)
				{
					return cachedAnswer;
				}
				// Needed when the request was widened for prefetch, so only the levels matching
				// the caller's own restrictions are returned.
				levelRecords = filterLevelRecords(levelRecords, dunRes, hunRes, lunRes, resLevelNumber);

			}
			else if (-1 != resLevelNumber)
			{
				// The level number is never sent to the server, so without the cache it is the
				// only filter applied locally.
				levelRecords = filterLevelRecords(levelRecords, null, null, null, resLevelNumber);
			}

			int from = restrictions.getValueOf(RestrictionType.FROM, 0);
			int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);
			// A zero offset returns the full list and ignores SIZE.
			if (0 == from)
			{
				return levelRecords;
			}
			int toIndex = levelRecords.size();
			// A size of 0 means no limit, so the page runs to the end of the list.
			if (0 != size)
			{
				// computed in long so that a large size does not overflow
				toIndex = (int) Math.min((long) from + size, levelRecords.size());
			}
			// Returns a view backed by levelRecords, not a separate copy.
			return levelRecords.subList(from, toIndex);

		}
		finally
		{
			logCtx.exit();
		}
	}

	private List<LevelRecord> filterLevelRecords(List<LevelRecord> cachedAnswer, String dunRes, String hunRes,
			String lunRes, int resLevelNumber)
	{
		// With no restriction at all, the list is returned as is, and a null list becomes an empty
		// one.
		if (dunRes == null && hunRes == null && lunRes == null && resLevelNumber == -1)
		{
			if (cachedAnswer == null)
				return Collections.emptyList();
			return cachedAnswer;
		}
		List<LevelRecord> answer = new ArrayList<LevelRecord>();
		for (LevelRecord levelRec : cachedAnswer)
		{
			// A null restriction matches every record, and the restrictions that are set must all
			// match. Level number -1 means no level number restriction.
			if ((dunRes == null || dunRes.equals(levelRec.getDimensionUniqueName()))
					&& (hunRes == null || hunRes.equals(levelRec.getHierarchyUniqueName()))
					&& (lunRes == null || lunRes.equals(levelRec.getUniqueName()))
					&& (resLevelNumber == -1 || resLevelNumber == levelRec.getLevelNumber()))
			{
				answer.add(levelRec);
			}
		}
		return answer;
	}

	private List<PropertyRecord> filterPropertyRecords(List<PropertyRecord> cachedAnswer, String dunRes, String hunRes,
			String lunRes)
	{
		if (dunRes == null && hunRes == null && lunRes == null)
		{
			if (cachedAnswer == null)
				return Collections.emptyList();
			return cachedAnswer;
		}
		List<PropertyRecord> answer = new ArrayList<PropertyRecord>();
		for (PropertyRecord propRec : cachedAnswer)
		{
			// Same matching rule as for levels, without a level number. The level restriction is
			// compared with the property's own unique name.
			if ((dunRes == null || dunRes.equals(propRec.getDimensionUniqueName()))
					&& (hunRes == null || hunRes.equals(propRec.getHierarchyUniqueName()))
					&& (lunRes == null || lunRes.equals(propRec.getUniqueName())))
			{
				answer.add(propRec);
			}
		}
		return answer;
	}

	@Override
	protected List<MacroRecord> getMacros(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
			IRestrictions restrictions)
	{
		XMLALogContext logCtx = XMLALogContext.enter();
		logCtx.setEnvironment(executionEnvironment);
		logCtx.setMetadataOp(MetadataOperation.MACROS);
		try
		{
			// Checked first so the warning is only built when this level is logged. The result is
			// always an empty list.
			if (XMLALog.isOn("Metadata", LogLevel.WARN))
			{
				XMLALog.getLogger("Metadata").log(LogLevel.WARN,
						"Macros are not supported in XMLA.");
			}
			return Collections.emptyList();
		}
		finally
		{
			logCtx.exit();
		}
	}

}
