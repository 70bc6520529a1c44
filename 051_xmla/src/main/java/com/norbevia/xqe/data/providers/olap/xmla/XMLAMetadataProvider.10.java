package com.norbevia.xqe.data.providers.olap.xmla;
import com.norbevia.xqe.data.olap.common.MSASCommonDatatypes;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARow;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARowset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.LocalizedString;
import java.util.List;

final class XMLAMetadataProvider extends MetadataProviderEnvironmentHelper<XMLAConnection> implements
        IOLAPMetadataProvider
{

    /**
     * Resolves the level named by the restrictions, or by the prefix of a full property unique
     * name, and rewrites the PROPERTY and LEVEL_UNIQUE_NAME restrictions in place to match.
     * Returns null when no level applies, which a parent-child hierarchy allows.
     */
    private LevelRecord getLevelRecordFromPropRestrictions(ExecutionEnvironment executionEnvironment,
                                                           XMLAConnection connection,
                                                           IRestrictions restrictions,
                                                           HierarchyRecord hierRec,
                                                           String originalPUN)
    {
        LevelRecord levelRec = null;

        String originalLUN = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
        String sLUNRes = originalLUN;
        if (null != sLUNRes)
        {
            levelRec = getLevelRecord(connection, restrictions, sLUNRes);
            if (null == levelRec)
            {
                // If you asked for properties of a level we must find that level.
                throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_LEVEL, sLUNRes);
            }
        }

        String propertyRestriction = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
        if (null != propertyRestriction)
        {
            // The split uses the last "[" so that brackets inside the level part are kept. For
            // example, "[Geo].[City].[Pop]" gives the property "Pop" and the level "[Geo].[City]".
            int lastLeftBracket = originalPUN.lastIndexOf("[");
            if (lastLeftBracket >= 0)
            {
                // A full property unique name was sent.
                // Update PROPERTY restriction and LEVEL_UNIQUE_NAME restriction
                // accordingly.
                String tempRes = originalPUN;
                // This drops the final character, taken as the closing "]", and the opening "[".
                // The split reads originalPUN, not the PROPERTY restriction itself.
                originalPUN = tempRes.substring(lastLeftBracket + 1, tempRes.length() - 1);
                // Stopping at lastLeftBracket - 1 also drops the "." that joins the level name to
                // the property name.
                sLUNRes = tempRes.substring(0, lastLeftBracket - 1);
                // This level rec could be null if querying a parent child hiearchy.
                levelRec = getLevelRecord(connection, restrictions, sLUNRes);
                if (null != levelRec)
                {
                    // The PROPERTY restriction is narrowed to the bare property name only once the
                    // prefix is known to be a level. Otherwise the full name stays in place for
                    // the hierarchy check.
                    restrictions.replace(RestrictionType.PROPERTY, originalPUN);
                    if (null != originalLUN)
                    {
                        // An explicit LEVEL_UNIQUE_NAME restriction must agree with the level
                        // taken from the property name.
                        if (!originalLUN.equals(levelRec.getUniqueName()))
                        {
                            throw new XMLAException(XMLAMessageKeys.MET_LUN_AND_PUN_MISMATCH, levelRec
                                    .getUniqueName(), originalLUN);
                        }
                    }
                    else
                    {
                        restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, levelRec.getUniqueName());
                    }

                }
                else
                {
                    // Without a level record the name may still be valid for a
                    // parent-child hierarchy.
                    if (null != originalLUN)
                    {
                        // With no level record, a mismatch is only an error when the hierarchy is
                        // known and is not parent-child. With a null hierRec this check is
                        // skipped, and the hierarchy restriction is checked below instead.
                        if (null != hierRec && !hierRec.isParentChild())
                        {
                            throw new XMLAException(XMLAMessageKeys.MET_LUN_AND_PUN_MISMATCH, originalLUN, sLUNRes);
                        }
                    }
                    if (null == hierRec)
                    {
                        String originalHUN = (String) restrictions
                                .getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
                        String val = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
                        if (null != originalHUN)
                        {
                            // This throws whenever a hierarchy restriction exists but no hierarchy
                            // record was passed in.
                            throw new XMLAException(XMLAMessageKeys.MET_HUN_AND_PUN_MISMATCH, originalHUN, val);
                        }
                    }
                }
            }
        }
        return levelRec;

    }

    /**
     * Resolves the hierarchy named by HIERARCHY_UNIQUE_NAME, or by the prefix of a full PROPERTY
     * name. When that prefix is a hierarchy, the PROPERTY restriction is reduced to the bare name
     * and the hierarchy restriction is added or checked. Returns null when neither names a
     * hierarchy.
     */
    private HierarchyRecord getHierarchyRecordFromPropRestrictions(ExecutionEnvironment executionEnvironment,
                                                                   XMLAConnection connection,
                                                                   IRestrictions restrictions)
    {
        HierarchyRecord hierRec = null;

        String originalHUN = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        String sHUNRes = originalHUN;
        if (null != sHUNRes)
        {
            hierRec = getHierarchyRecord(executionEnvironment, connection, restrictions, sHUNRes);
            if (null == hierRec)
            {
                // If you asked for properties of a hierarchy we must find that hierarchy.
                throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_HIERARCHY, sHUNRes, restrictions
                        .getTypedValueOf(RestrictionType.CUBE, String.class), restrictions.getTypedValueOf(
                        RestrictionType.CATALOG, String.class));
            }
        }

        String propertyRestriction = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
        if (null != propertyRestriction)
        {
            int lastLeftBracket = propertyRestriction.lastIndexOf("[");

            if (lastLeftBracket >= 0)
            {
                // A full property unique name was sent.
                // Update PROPERTY restriction and HIERARCHY_UNIQUE_NAME restriction
                // accordingly.
                String tempRes = propertyRestriction;
                // For example, "[Org].[Emp].[Title]" becomes the property "Title" and the
                // candidate hierarchy "[Org].[Emp]". The character before the last "[" is dropped
                // as the separator.
                propertyRestriction = tempRes.substring(lastLeftBracket + 1, tempRes.length() - 1);
                sHUNRes = tempRes.substring(0, lastLeftBracket - 1);
                // This hier rec could be null if the prefix is not a hierarchy.
                hierRec = getHierarchyRecord(executionEnvironment, connection, restrictions, sHUNRes);
                // If the prefix is not a hierarchy, the restrictions are left untouched so that
                // the level-based resolution can try it.
                if (null != hierRec)
                {
                    restrictions.replace(RestrictionType.PROPERTY, propertyRestriction);
                    if (null != originalHUN)
                    {
                        // An explicit hierarchy restriction must equal the hierarchy taken from
                        // the property name.
                        if (!originalHUN.equals(hierRec.getUniqueName()))
                        {
                            throw new XMLAException(XMLAMessageKeys.MET_HUN_AND_PUN_MISMATCH, originalHUN, hierRec
                                    .getUniqueName());
                        }
                    }
                    else
                    {
                        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierRec.getUniqueName());
                    }
                }
            }
        }
        return hierRec;
    }

    /**
     * The Measures hierarchy yields no properties here; it is skipped by its exact unique name
     * "[Measures]". hierRec must be non-null.
     */
    private void getPropertiesForHierarchy(ExecutionEnvironment executionEnvironment,
                                           XMLAConnection connection,
                                           IRestrictions restrictions,
                                           List<PropertyRecord> propertyRecords,
                                           HierarchyRecord hierRec)
    {

        if (!hierRec.getUniqueName().equals("[Measures]"))
        {
            getPropertiesInternal(executionEnvironment, connection, restrictions, propertyRecords, hierRec, null);
            // Generate some extra properties that let you browse the inherent
            // properties of the hierarchy.
            addFakeIntrinsicHierProperties(executionEnvironment, connection, propertyRecords, restrictions, hierRec);
        }
    }

    /**
     * Runs one MDSCHEMA_PROPERTIES discover request for hierRec and appends a PropertyRecord per
     * returned row, skipping filtered and duplicate names. This overwrites the
     * HIERARCHY_UNIQUE_NAME restriction with hierRec's name, so the caller's restrictions object
     * is changed.
     */
    private void getPropertiesInternal(ExecutionEnvironment executionEnvironment,
                                       XMLAConnection connection,
                                       IRestrictions restrictions,
                                       List<PropertyRecord> propertyRecords,
                                       HierarchyRecord hierRec,
                                       LevelRecord levelRec)
    {
        // Get the discover request params.
        XMLACapabilities capabilities = connection.getCapabilities();
        // Restrict the request to the given hierarchy.
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierRec.getUniqueName());

        // xmlaProperties stays empty; only restrictions shape the request.
        KeyValueList xmlaProperties = new KeyValueList();
        KeyValueList xmlaRestrictions = new KeyValueList();
        // Fill in xmlaRestrictions
        String propertyRestriction = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
        String hierarchyUniqueName = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        String dimensionUniqueName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String levelUniqueName = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
        String memberUniqueName = (String) restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);

        // Catalog and cube are always sent, even when null. Schema is sent only when present.
        xmlaRestrictions.add("CATALOG_NAME", catalogName);
        if (null != schemaName)
        {
            xmlaRestrictions.add("SCHEMA_NAME", schemaName);
        }
        xmlaRestrictions.add("CUBE_NAME", cubeName);

        // Providers that return hierarchies as dimensions get the hierarchy
        // restriction only.
        if (capabilities.canReturnHierarchiesAsDimensions())
        {
            // A dimension name stands in for the hierarchy here, since such providers treat each
            // hierarchy as a dimension.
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
        if (null != memberUniqueName)
        {
            xmlaRestrictions.add("MEMBER_UNIQUE_NAME", memberUniqueName);
        }

        // A MEMBER_KEY restriction is only sent when the provider supports it.
        if (null != propertyRestriction)
        {
            // A MEMBER_KEY restriction is dropped when the provider cannot handle it. The request
            // is then unfiltered on property name, and skipProperty is left to filter the results.
            if (propertyRestriction.equals("MEMBER_KEY"))
            {
                if (capabilities.canUseMEMBERKEYRestriction())
                {
                    xmlaRestrictions.add("PROPERTY_NAME", propertyRestriction);
                }
            }
            else
            {
                xmlaRestrictions.add("PROPERTY_NAME", propertyRestriction);
            }
        }
        XMLARowset rowset = connection.performDiscoverRequest(executionEnvironment, "MDSCHEMA_PROPERTIES",
                xmlaRestrictions, xmlaProperties);

        // Look up the columns we need, then build a record from each row.

        int cubeNameOrd = rowset.getColumnOrdinal("CUBE_NAME");
        int propertyNameOrd = rowset.getColumnOrdinal("PROPERTY_NAME");
        int dimensionUniqueNameOrd = rowset.getColumnOrdinal("DIMENSION_UNIQUE_NAME");
        int levelUniqueNameOrd = rowset.getColumnOrdinal("LEVEL_UNIQUE_NAME");
        int propertyCaptionOrd = rowset.getColumnOrdinal("PROPERTY_CAPTION");
        int dataTypeOrd = rowset.getColumnOrdinal("DATA_TYPE");
        int descriptionOrd = rowset.getColumnOrdinal("DESCRIPTION");
        int schemaNameOrd = rowset.getColumnOrdinal("SCHEMA_NAME");
        int numericScaleOrd = rowset.getColumnOrdinal("NUMERIC_SCALE");
        int numericPrecisionOrd = rowset.getColumnOrdinal("NUMERIC_PRECISION");

        // These hold values across rows. sDUN in particular can keep the previous row's value when
        // a row's DIMENSION_UNIQUE_NAME is null.
        String propertyName = null;
        String sDUN = null;
        String sLUN = null;

        for (int i = 0; i < rowset.numRows(); i++)
        {
            XMLARow currentRow = rowset.getRow(i);
            XMLAValue value = currentRow.getValue(propertyNameOrd);
            if (!value.isNull())
            {
                propertyName = value.getString();
            }
            else
            {
                // PROPERTY_NAME and LEVEL_UNIQUE_NAME are required on every row, so a null in
                // either fails the whole request.
                throwMissingColumnException("PROPERTY_NAME");
            }

            value = currentRow.getValue(levelUniqueNameOrd);
            if (!value.isNull())
            {
                sLUN = value.getString();
            }
            else
            {
                throwMissingColumnException("LEVEL_UNIQUE_NAME");
            }

            if (capabilities.canReturnHierarchiesAsDimensions())
            {
                // Here the hierarchy itself acts as the dimension, so its name is used instead of
                // the row's column.
                sDUN = hierRec.getUniqueName();
            }
            else
            {
                value = currentRow.getValue(dimensionUniqueNameOrd);
                if (!value.isNull())
                {
                    sDUN = value.getString();
                }
            }

            // If the provider cannot fake member keys, a KEY0 property creates a
            // MEMBER_KEY property for the level and a KEY1 property marks it as a
            // multi-part key.
            if (!capabilities.canFakeMemberKey())
            {
                // KEY0 and KEY1 are checked before skipProperty, so they drive key creation even
                // when they are not themselves returned as properties.
                if (propertyName.equals("KEY0"))
                {
                    createKey0Property(connection, restrictions, propertyRecords, hierRec, levelRec, sDUN, sLUN);
                }
                else if (propertyName.equals("KEY1"))
                {
                    // This only has an effect if the level's MEMBER_KEY record was already added
                    // by an earlier KEY0 row. Row order therefore matters.
                    updateMultiPartKeyProperty(propertyRecords, hierRec, sLUN);
                }
            }

            if (!skipProperty(executionEnvironment, connection, propertyName, propertyRestriction))
            {

                // UniqueName strategy:
                // Non-parent child will look like [LUN].[<PUN>]
                // Parent child will look like [HUN].[<PUN>]
                String uniqueName = createPropertyUniqueName(hierRec, propertyName, sLUN);

                // Duplicates are only detected for parent-child hierarchies. There every level
                // shares the hierarchy prefix, so the same property name from several levels would
                // collide.
                boolean foundProp = doesPropertyRecordExist(propertyRecords, hierRec, uniqueName);

                if (!foundProp)
                {
                    PropertyRecord propRec = new PropertyRecord();
                    propRec.setUniqueName(uniqueName);
                    propRec.setName(propertyName);
                    propRec.setDimensionUniqueName(sDUN);
                    propRec.setHierarchyUniqueName(hierRec.getUniqueName());
                    // Parent-child properties carry no level, which matches their hierarchy-based
                    // unique name.
                    if (!hierRec.isParentChild())
                    {
                        propRec.setLevelUniqueName(sLUN);
                    }

                    String newCaption = null;
                    // A MEMBER_KEY built without provider support gets a "<caption> - Key" caption
                    // instead of the row's caption. An empty result passes the null check below.
                    if ((!capabilities.canFakeMemberKey()) && propertyName.equals("MEMBER_KEY"))
                    {
                        newCaption = constructMemberKeyCaption(executionEnvironment, connection, restrictions, hierRec,
                                sLUN, levelRec);
                    }
                    else
                    {
                        value = currentRow.getValue(propertyCaptionOrd);
                        if (!value.isNull())
                        {
                            newCaption = value.getString();
                        }
                    }
                    if (null == newCaption)
                    {
                        throwMissingColumnException("PROPERTY_CAPTION");
                    }
                    propRec.setCaption(getLocalizedString(connection, newCaption));

                    value = currentRow.getValue(descriptionOrd);
                    if (!value.isNull())
                    {
                        propRec.setDescription(value.getString());
                    }

                    // The catalog comes from the connection, not from the row.
                    propRec.setCatalogName(getCatalogNameFromConnection(connection));

                    value = currentRow.getValue(schemaNameOrd);
                    if (!value.isNull())
                    {
                        propRec.setSchemaName(value.getString());
                    }

                    value = currentRow.getValue(cubeNameOrd);
                    if (!value.isNull())
                    {
                        propRec.setCubeName(value.getString());
                    }
                    else
                    {
                        throwMissingColumnException("CUBE_NAME");
                    }

                    // Scale and precision default to 0 when the row leaves them null.
                    int dbScale = 0;
                    value = currentRow.getValue(numericScaleOrd);
                    if (!value.isNull())
                    {
                        dbScale = value.getInteger();
                    }

                    int dbPrecision = 0;
                    value = currentRow.getValue(numericPrecisionOrd);
                    if (!value.isNull())
                    {
                        dbPrecision = value.getInteger();
                    }

                    value = currentRow.getValue(dataTypeOrd);
                    if (!value.isNull())
                    {
                        int intValue = value.getInteger();
                        setPropertyDatatypeInfo(propRec, intValue, dbPrecision, dbScale);
                    }
                    else
                    {
                        throwMissingColumnException("DATA_TYPE");
                    }

                    if (propertyName.equals("MEMBER_KEY"))
                    {
                        propRec.setRoleType(RoleTypeEnum.BUSINESS_KEY);
                    }

                    // The unique id is keyed on the unique name, so it must be set after
                    // setUniqueName.
                    propRec.setUniqueId(RecordType.PROPERTY, propRec.getUniqueName());
                    propertyRecords.add(propRec);
                }
            }
        }
    }

    /**
     * This is always false for non-parent-child hierarchies, where level-prefixed names are taken
     * as distinct already.
     */
    private boolean doesPropertyRecordExist(List<PropertyRecord> propertyRecords, HierarchyRecord hierRec, String uniqueName)
    {
        // For parent-child hierarchies, check whether a property with the same
        // unique name already exists for the same hierarchy.
        boolean foundProp = false;
        if (hierRec.isParentChild())
        {
            for (PropertyRecord prop : propertyRecords)
            {
                if (prop.getUniqueName().equals(uniqueName) && prop.getHierarchyUniqueName().equals(hierRec.getUniqueName()))
                {
                    foundProp = true;
                    break;
                }
            }
        }
        return foundProp;
    }

    /**
     * For example, the level "[Geo].[City]" with the property "Pop" gives "[Geo].[City].[Pop]". In
     * a parent-child hierarchy "[Org].[Emp]", it gives "[Org].[Emp].[Pop]".
     */
    private String createPropertyUniqueName(HierarchyRecord hierRec, String propertyName, String sLUN)
    {
        StringBuilder uniqueName = new StringBuilder();
        // Parent-child properties are prefixed with the hierarchy unique name,
        // all others with the level unique name.
        if (!hierRec.isParentChild())
        {
            uniqueName.append(sLUN);
        }
        else
        {
            uniqueName.append(hierRec.getUniqueName());
        }
        uniqueName.append(".[");
        uniqueName.append(propertyName);
        uniqueName.append("]");
        return uniqueName.toString();
    }

    /**
     * The match is by name and level, so every MEMBER_KEY already recorded for sLUN is changed.
     * Parent-child hierarchies are left as they are.
     */
    private void updateMultiPartKeyProperty(List<PropertyRecord> propertyRecords, HierarchyRecord hierRec, String sLUN)
    {
        // Marks the MEMBER_KEY property of the given level as a multi-part business key.

        if (!hierRec.isParentChild())
        {
            for (PropertyRecord prop : propertyRecords)
            {
                if ((prop.getName().equals("MEMBER_KEY")))
                {
                    if (null != prop.getLevelUniqueName())
                    {
                        if (prop.getLevelUniqueName().equals(sLUN))
                        {
                            prop.setRoleType(RoleTypeEnum.MULTI_PART_BUSINESS_KEY);
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Adds a synthetic string MEMBER_KEY property for a level, or one per parent-child hierarchy.
     * It adds nothing when the PROPERTY restriction names some other property.
     */
    private void createKey0Property(XMLAConnection connection,
                                    IRestrictions restrictions,
                                    List<PropertyRecord> propertyRecords,
                                    HierarchyRecord hierRec,
                                    LevelRecord currLevelRec,
                                    String sDUN,
                                    String levelUniqueName)
    {
        String propertyRestriction = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
        // Only add the key property when no other property was asked for.
        if ((null != propertyRestriction) && (!propertyRestriction.equals("MEMBER_KEY")))
        {
            return;
        }

        StringBuilder newCaption = new StringBuilder();
        if (!hierRec.isParentChild())
        {
            if (null == currLevelRec)
            {
                // This lookup is expected to succeed; a null result would fail on the caption read
                // below.
                currLevelRec = getLevelRecord(connection, restrictions, levelUniqueName);
            }
            LocalizedString levelCaption = currLevelRec.getCaption();
            if (levelCaption != null)
            {
                newCaption.append(levelCaption.toString());
            }
            newCaption.append(" - Key");
        }
        else
        {
            // Here we are making sure we only make one of these for a parent child
            // hierarchy on discover properties
            newCaption.append(hierRec.getCaption().toString());
            newCaption.append(" - Key");

            // A parent-child hierarchy gets one key property even though KEY0 arrives once per
            // level. The duplicate test is its caption within the same hierarchy.
            String sCaption = newCaption.toString();
            for (PropertyRecord prop : propertyRecords)
            {
                if (prop.getCaption().equals(sCaption) && prop.getHierarchyUniqueName().equals(hierRec.getUniqueName()))
                {
                    return;
                }
            }
        }

        LocalizedString localizedCaption = getLocalizedString(connection, newCaption.toString());

        String sLUN = null;
        // If parent child we specifically send null as the sLUN to createFakeProperty
        if (!hierRec.isParentChild())
        {
            sLUN = levelUniqueName;
        }

        PropertyRecord property = createFakeProperty("MEMBER_KEY", sDUN, hierRec.getUniqueName(), sLUN,
                RoleTypeEnum.BUSINESS_KEY, StringType.DEFAULTSTRINGTYPE, localizedCaption);

        property.setCatalogName(getCatalogNameFromConnection(connection));
        property.setCubeName((String) restrictions.getValueOf(RestrictionType.CUBE, null));

        propertyRecords.add(property);
    }

    /**
     * Builds "<caption> - Key" from the hierarchy caption for parent-child hierarchies, otherwise
     * from the level caption. It returns an empty string when a level is named but cannot be
     * found.
     */
    private String constructMemberKeyCaption(ExecutionEnvironment executionEnvironment,
                                             XMLAConnection connection,
                                             IRestrictions restrictions,
                                             HierarchyRecord hierRec,
                                             String lunRestriction,
                                             LevelRecord level)
    {
        StringBuilder newCaption = new StringBuilder();
        if ((null != lunRestriction) && (lunRestriction.length() > 0))
        {
            if (null == level)
            {
                level = getLevelRecord(connection, restrictions, lunRestriction);
            }
            if (null != level)
            {
                // A parent-child hierarchy takes priority even when a level is given.
                if (null != hierRec && hierRec.isParentChild())
                {
                    newCaption.append(hierRec.getCaption().toString());
                    newCaption.append(" - Key");
                }
                else
                {
                    newCaption.append(level.getCaption().toString());
                    newCaption.append(" - Key");
                }
            }
        }
        else
        {
            // If I don't have a lun restriction, keep going, attempt to make a caption.
            if (null != hierRec)
            {
                newCaption.append(hierRec.getCaption().toString());
                newCaption.append(" - Key");
            }

        }
        return newCaption.toString();
    }

    /**
     * Captions are tagged with the connection's locale.
     */
    private LocalizedString getLocalizedString(XMLAConnection connection, String value)
    {
        return new LocalizedString(connection.getLocale(), value);
    }

    private void setMeasureDatatypeInfo(MeasureRecord measure, int datatype, int precision, int scale)
    {
        if (shouldCheckPrecisionScale(datatype))
        {
            // Scale 255 and -1 are both treated as unspecified and become 0.
            if ((scale == 255) || (scale == -1)) // 255 (0xff) binary is -1 decimal
            {
                // unspecified scale is 255 but should be (in most cases) 0
                scale = 0;
            }
            if ((scale == 0) && (datatype == 6))
            {
                // currency defaults to a scale of 4
                scale = 4;
            }
            // unspecified precision
            if ((precision == 65535) || (precision == -1)) // 65535 (0xffff) binary is -1 decimal
            {
                precision = 0;
            }
        }
        IDataType dataType = MSASCommonDatatypes.convertMSASDatatype(datatype, precision, scale);
        measure.setDataType(dataType);
    }

    private void setPropertyDatatypeInfo(PropertyRecord property, int datatype, int precision, int scale)
    {
        if (shouldCheckPrecisionScale(datatype))
        {
            // This is the same normalization as for measures: 255 or -1 become 0.
            if ((scale == 255) || (scale == -1)) // 255 (0xff) binary is -1 decimal
            {
                // unspecified scale is 255 but should be (in most cases) 0
                scale = 0;
            }
            if ((scale == 0) && (datatype == 6))
            {
                // currency defaults to a scale of 4
                scale = 4;
            }
            // unspecified precision
            if ((precision == 65535) || (precision == -1)) // 65535 (0xffff) binary is -1 decimal
            {
                precision = 0;
            }
        }
        IDataType dataType = MSASCommonDatatypes.convertMSASDatatype(datatype, precision, scale);
        property.setDataType(dataType);
    }

    /**
     * Returns false for type codes 6, 12, 131, 135 and 139, so their reported precision and scale
     * reach the converter unchanged. All other codes are normalized.
     */
    private boolean shouldCheckPrecisionScale(long datatype)
    {
        // These types keep the precision and scale as reported.
        switch ((int) datatype)
        {
            case 6:
            case 12:
            case 131:
            case 135:
            case 139:
            {
                return false;
            }
            default:
            {
                return true;
            }
        }
    }
}
