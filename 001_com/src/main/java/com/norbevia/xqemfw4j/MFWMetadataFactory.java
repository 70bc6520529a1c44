/*
 * Maps the resource ID of a metadata node to a factory that builds the matching wrapper, then uses
 * that map to create wrappers on demand. Callers pass a connection and an array of request handles
 * to newInstance. The last handle's name RID selects a factory from an unmodifiable table built
 * once during class initialization. Most entries construct a fixed wrapper class. The dimension,
 * hierarchy, query item, calculation and property entries first query the connection or walk the
 * handle's parents to choose a subclass. Unknown RIDs fall through to a default factory, so a null
 * result, not an exception, marks an unsupported node.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.DimensionTypeEnum;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Each concrete subclass is an anonymous one-method strategy registered in FACTORY or as DEFAULT.
 * The class holds no instance state, so one shared instance per RID is reused for every creation.
 */
public abstract class MFWMetadataFactory
{
    /**
     * Definition-type value that selects MFWDbMeasureDimension or MFWDbDimension over their plain
     * counterparts. It is compared with equals on the queried value, so a null or differently
     * cased value picks the plain class.
     */
    private static String dbQuery = "dbQuery";
    
    /**
     * Lookup table from name RID to factory. The anonymous HashMap subclass is filled in its
     * instance initializer and then wrapped read-only, so no entry can be added or removed after
     * class initialization. Each RID must be distinct, because a second put with an equal key
     * would replace the earlier factory. Reads through the unmodifiable wrapper still reach the
     * overridden get below, which is what turns missing keys into DEFAULT.
     */
    private static final Map<Short, MFWMetadataFactory> FACTORY =
        Collections.unmodifiableMap(new HashMap<Short, MFWMetadataFactory>()
        {
            // Field initializers of the anonymous map run before its initializer block, so
            // modelRes is already set when the puts below read the RID fields from it. The
            // query-item factory also reads it later through the enclosing map instance.
            MFWModelRes modelRes = MFWModelRes.getInstance();

            {
                // RID fields are shorts, so each key is autoboxed to Short, matching the map's key
                // type.
                put(modelRes.RID_project, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        // Simple entries like this one read nothing from the connection and always
                        // build the same class, passing the connection and handles on unchanged.
                        return new MFWProject(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_folder, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWFolder(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_namespace, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWNamespace(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_dataSource, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWDataSource(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_dimension, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        // Every branch below assigns this variable, so this entry never returns
                        // null.
                        MFWDimension dimension = null;

                        // Both properties are read from the last handle, the same node whose RID
                        // chose this factory.
                        String type =
                            mfwConnection.queryValue(
                                mfwHandles[mfwHandles.length - 1],
                                MFWModelRes.getInstance().RID_type);
                        // Only MEASURE is tested below, so every other dimension type takes the
                        // same branch.
                        DimensionTypeEnum dimensionType =
                            DimensionTypeEnum.fromFMDimensionTypeString(type);
                        String queryType =
                            mfwConnection.queryValue(
                                mfwHandles[mfwHandles.length - 1],
                                MFWModelRes.getInstance().RID_definitionType);
                        // Four-way choice on two independent tests. Example: a MEASURE type whose
                        // definition type equals dbQuery yields MFWDbMeasureDimension. A
                        // non-measure type whose definition type is null fails the equals test and
                        // yields plain MFWDimension.
                        if (dimensionType == DimensionTypeEnum.MEASURE)
                        {
                            // equals is called on the field, not on queryType, so a null queryType
                            // just fails the test.
                            if (MFWMetadataFactory.dbQuery.equals(queryType))
                            {
                                dimension =
                                    new MFWDbMeasureDimension(
                                        mfwConnection,
                                        mfwHandles);
                            }
                            else
                            {
                                dimension =
                                    new MFWMeasureDimension(
                                        mfwConnection,
                                        mfwHandles);
                            }
                        }
                        else
                        {
                            if (MFWMetadataFactory.dbQuery.equals(queryType))
                            {
                                dimension =
                                    new MFWDbDimension(
                                        mfwConnection,
                                        mfwHandles);
                            }
                            else
                            {
                                dimension =
                                    new MFWDimension(mfwConnection, mfwHandles);
                            }
                        }

                        return dimension;
                    }
                });

                put(modelRes.RID_hierarchy, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        MFWHierarchy hierarchy = null;

                        // Only the exact string true selects the parent-child class. Null, an
                        // empty value, or a differently cased value such as TRUE all fall to
                        // MFWHierarchy.
                        boolean parentChild =
                            "true".equals(mfwConnection
                                .queryValue(
                                    mfwHandles[mfwHandles.length - 1],
                                    MFWModelRes.getInstance().RID_parentChild));
                        if (parentChild)
                        {
                            hierarchy =
                                new MFWParentChildHierarchy(
                                    mfwConnection,
                                    mfwHandles);
                        }

                        else
                        {
                            hierarchy = new MFWHierarchy(mfwConnection, mfwHandles);
                        }

                        return hierarchy;
                    }
                });

                put(modelRes.RID_level, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWLevel(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_member, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWMember(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_calculatedMember, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWCalculatedMember(
                            mfwConnection,
                            mfwHandles);
                    }
                });

                put(modelRes.RID_measure, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWMeasure(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_relationship, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWRelationship(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_scopeRelationship, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWScopeRelationship(
                            mfwConnection,
                            mfwHandles);
                    }
                });

                put(modelRes.RID_querySubject, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWQuerySubject(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_updateSubject, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        // Update subjects get the same wrapper class as query subjects; only the
                        // RID of the wrapped handle differs.
                        return new MFWQuerySubject(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_queryItem, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        // Stays null unless the nearest non-folder ancestor is one of the four
                        // recognised kinds, so this entry can return null.
                        MFWQueryItem queryItem = null;

                        // The search starts at the parent of the last handle, not at the handle
                        // itself.
                        MFWMultiRequestHandle parent =
                            mfwHandles[mfwHandles.length - 1].getParent();
                        // Skips any number of nested query item folders, so the wrapper depends on
                        // the real owner. Example: a query item under two folders inside a level
                        // walks folder, folder, then stops at the level and builds
                        // MFWQueryItemOfLevel.
                        while ((parent != null)
                            && (parent.getNameRID() == modelRes.RID_queryItemFolder))
                        {
                            parent = parent.getParent();
                        }
                        // A null here means no owner exists above the folders, and the method
                        // returns null.
                        if (parent != null)
                        {
                            short parentRID = parent.getNameRID();
                            // RIDs are primitive shorts, so == compares values. An owner of any
                            // other kind, such as a namespace, matches no branch.
                            if (modelRes.RID_dimension == parentRID)
                            {
                                queryItem =
                                    new MFWQueryItemOfDimension(
                                        mfwConnection,
                                        mfwHandles);
                            }

                            else if (modelRes.RID_hierarchy == parentRID)
                            {
                                queryItem =
                                    new MFWQueryItemOfHierarchy(
                                        mfwConnection,
                                        mfwHandles);
                            }

                            else if (modelRes.RID_level == parentRID)
                            {
                                queryItem =
                                    new MFWQueryItemOfLevel(
                                        mfwConnection,
                                        mfwHandles);
                            }

                            else if (modelRes.RID_querySubject == parentRID)
                            {
                                queryItem =
                                    new MFWQueryItemOfQuerySubject(
                                        mfwConnection,
                                        mfwHandles);
                            }
                        }

                        return queryItem;
                    }
                });

                put(modelRes.RID_shortcut, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWShortcut(mfwConnection, mfwHandles);
                    }
                });

                // This key is resolved by name through getResourceID while the table is built,
                // rather than read from a RID field.
                put(modelRes.getResourceID("dimensionFolder"), new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWProject(mfwConnection, mfwHandles);
                    }
                });

                // Hierarchy and measure folders share the generic MFWFolder wrapper; only query
                // item folders get their own class.
                put(modelRes.RID_hierarchyFolder, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWFolder(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_measureFolder, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWFolder(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_queryItemFolder, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWQueryItemFolder(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_calculation, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        // Unlike the dimension entry, this one leaves the result null when no
                        // branch matches.
                        MFWCalculation calculation = null;
                        // The calculation kind is read from the last handle and matched
                        // case-sensitively against three fixed strings.
                        String calcType =
                            mfwConnection
                                .queryValue(mfwHandles[mfwHandles.length - 1],
                                    MFWModelRes.getInstance().RID_calcType);
                        // The constant is the receiver of equals, so a null calcType skips all
                        // three branches.
                        if ("unknown".equals(calcType))
                        {
                            calculation =
                                new MFWCalculationUnknown(mfwConnection, mfwHandles);
                        }
                        else if ("namedSet".equals(calcType))
                        {
                            calculation =
                                new MFWCalculationNamedSet(mfwConnection, mfwHandles);
                        }
                        else if ("macros".equals(calcType))
                        {
                            calculation =
                                new MFWCalculationMacros(mfwConnection, mfwHandles);
                        }
                        // Null when calcType is null or any other value, for example NamedSet with
                        // a capital N.
                        return calculation;
                    }
                });
                put(modelRes.RID_hierarchyNamedSet, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWHierarchyNamedSet(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_parameterMap, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        // Parameter maps and their entries are exposed through the alias wrapper
                        // classes.
                        return new MFWAlias(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_parameterMapEntry, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWAliasEntry(mfwConnection, mfwHandles);
                    }
                });

                // Plain, preview and security filter definitions all produce MFWEmbeddedFilter.
                put(modelRes.RID_filterDefinition, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWEmbeddedFilter(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_previewFilter, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWEmbeddedFilter(mfwConnection, mfwHandles);
                    }

                });

                put(modelRes.RID_securityFilterDefinition, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWEmbeddedFilter(mfwConnection, mfwHandles);
                    }

                });
                
                put(modelRes.RID_securityObject, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWSecurityObject(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_basedOn, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWSecurityFilterBasedOn(mfwConnection, mfwHandles);
                    }
                });
                
                put(modelRes.RID_modelDataSecurityObjects, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWModelDataSecurityObject(mfwConnection, mfwHandles);
                    }
                });
                
                put(modelRes.RID_modelDataViewrefObjects, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWModelDataSecurityViewrefObject(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_filter, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWFilter(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_cube, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWCube(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_property, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        // A property yields a wrapper only when it sits directly under another
                        // property carrying a fixed name string. That name is queried from the
                        // parent handle, not from the property itself.
                        MFWMultiRequestHandle parent =
                            mfwHandles[mfwHandles.length - 1].getParent();
                        // The && chain short-circuits, so the name query runs only when a parent
                        // exists and is itself a property; a null parent never reaches queryValue.
                        boolean isVariable =
                            parent != null
                                    && parent.getNameRID() == MFWModelRes.getInstance().RID_property
                                    && "SAP BW Variables"
                                            .equals(mfwConnection.queryValue(parent, MFWModelRes.getInstance().RID_name));
                        if (isVariable)
                        {
                            return new MFWVariable(mfwConnection, mfwHandles);
                        }
                        // Every other property, including one with no parent, maps to null, the
                        // same outcome as an unregistered RID.
                        return null;
                    }
                });

                put(modelRes.RID_relationshipShortcut, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWRelationshipShortcut(
                            mfwConnection,
                            mfwHandles);
                    }

                });

                // This entry and those after it each map one RID to one wrapper class, with no
                // queries.
                put(modelRes.RID_determinant, new MFWMetadataFactory()
                {

                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWDeterminant(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_columnDependency, new MFWMetadataFactory()
                {

                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWColumnDependency(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_index, new MFWMetadataFactory()
                {

                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWIndex(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_physicalSource, new MFWMetadataFactory()
                {

                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWPhysicalSource(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_table, new MFWMetadataFactory()
                {

                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWPhysicalTable(mfwConnection, mfwHandles);
                    }
                });
                put(modelRes.RID_column, new MFWMetadataFactory()
                {

                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWPhysicalColumn(mfwConnection, mfwHandles);
                    }
                });
                put(modelRes.RID_subroutine, new MFWMetadataFactory()
                {

                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWPhysicalSubroutine(mfwConnection, mfwHandles);
                    }
                });
                put(modelRes.RID_procArgument, new MFWMetadataFactory()
                {

                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWPhysicalProcArgument(mfwConnection, mfwHandles);
                    }
                });
                put(modelRes.RID_procResult, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWPhysicalProcResult(mfwConnection, mfwHandles);
                    }
                });

                put(modelRes.RID_procParameter, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWProcParameter(mfwConnection, mfwHandles);
                    }
                });
                put(modelRes.RID_result, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(
                        MFWMetadataConnection mfwConnection,
                        MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWProcResult(mfwConnection, mfwHandles);
                    }
                });
                put(modelRes.RID_function, new MFWMetadataFactory()
                {
                    @Override
                    protected MFWMetadata newMfwInstance(MFWMetadataConnection mfwConnection,
                                                         MFWMultiRequestHandle[] mfwHandles)
                    {
                        return new MFWFunction(mfwConnection, mfwHandles);
                    }
                });
            }

            // Overriding get makes every lookup, including those through the read-only wrapper,
            // return DEFAULT for an unknown or null key instead of null. That lets newInstance
            // call newMfwInstance without a null check.
            @Override
            public MFWMetadataFactory get(Object objResourceNameRID)
            {
                // super.get does the real HashMap lookup; calling get here would recurse into this
                // override.
                MFWMetadataFactory factory = super.get(objResourceNameRID);

                // DEFAULT is read when get runs, not when the map is built. FACTORY is initialized
                // before DEFAULT, so lookups must happen after this class's static initialization
                // has finished.
                if (factory == null)
                {
                    factory = DEFAULT;
                }

                return factory;
            }
        });

    /**
     * Requires a non-empty handle array, because its last element is indexed directly: an empty
     * array throws ArrayIndexOutOfBoundsException and a null array throws NullPointerException.
     * Returns null for unregistered RIDs and for entries that decline a node; otherwise it returns
     * a newly constructed wrapper on each call.
     */
    public static MFWMetadata newInstance(
        MFWMetadataConnection mfwConnection,
        MFWMultiRequestHandle[] mfwHandles)
    {
        // The short from getNameRID is boxed to Short so it equals the stored keys. The whole
        // handle array, not just the last handle, is handed on to the chosen factory.
        return FACTORY
            .get(mfwHandles[mfwHandles.length - 1].getNameRID())
            .newMfwInstance(mfwConnection, mfwHandles);
    }

    /**
     * Ensures that this class has been loaded (static initializer)
     */
    public static void initialize()
    {
        MFWModelRes modelRes = MFWModelRes.getInstance();

        // The lookup result is discarded. Reaching this line already means the class is
        // initialized and FACTORY is filled, and the get itself does not change the table.
        FACTORY.get(modelRes.RID_project);
    }

    /**
     * Implementations receive the same connection and handle array as newInstance and may query
     * the last handle before choosing a class. Returning null means no wrapper exists for that
     * node.
     */
    protected abstract MFWMetadata newMfwInstance(
        MFWMetadataConnection mfwConnection,
        MFWMultiRequestHandle[] mfwHandles);

    /**
     * Fallback returned by FACTORY.get for any RID without its own entry.
     */
    private static final MFWMetadataFactory DEFAULT =
        new MFWMetadataFactory()
        {
            @Override
            protected MFWMetadata newMfwInstance(
                MFWMetadataConnection mfwConnection,
                MFWMultiRequestHandle[] mfwHandles)
            {
                // Callers of newInstance see this null for every unregistered node type.
                return null;
            }
        };
}
