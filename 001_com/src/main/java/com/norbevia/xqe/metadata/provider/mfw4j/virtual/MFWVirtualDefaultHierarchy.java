package com.norbevia.xqe.metadata.provider.mfw4j.virtual;

import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWDimension;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWHierarchy;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWLevel;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWMember;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This hierarchy is a virtual entity that is used to represent the default hierarchy
 */
public class MFWVirtualDefaultHierarchy extends MFWHierarchy {

    private String validFrom = null;

    private String validTo = null;

    public MFWVirtualDefaultHierarchy(
            MFWDimension mfwDimension,
            HierarchyRecord hierarchyRecord) {

        // The hierarchy record is not passed to the superclass; every field the superclass would
        // fill is copied below instead.
        super(mfwDimension.getConnection(), null);

        // Copy the values from the hierarchy record
        this.uniqueName = hierarchyRecord.getUniqueName();
        this.name = hierarchyRecord.getName();
        this.uniqueID = hierarchyRecord.getUniqueId();
        this.dimension = mfwDimension;
        this.cardinality = new Integer(hierarchyRecord.getCardinality());
        this.balanced = new Boolean(hierarchyRecord.isBalanced());
        this.ragged = new Boolean(hierarchyRecord.isRagged());
        // A virtual default hierarchy is never treated as parent-child, whatever the record says.
        this.parentChild = new Boolean(false);
        this.validFrom = hierarchyRecord.getValidFrom();
        this.validTo = hierarchyRecord.getValidTo();

    }

    /**
     * @return hierarchy id, built from the dimension id and the hierarchy name
     */
    public String getID() {
        // For example, a dimension id "D1" and the name "Years" give "D1/Years"; the levels build
        // on this id the same way.
        return ((MFWDimension) getDimension()).getID() + "/" + getName();
    }

    /**
     * @return list of levels in this hierarchy
     */
    public List<ILevel> getLevels() {

        // If levels are null, retrieve them
        if (levels == null) {

            // The null check here is unsynchronized; queryLevels checks again under the lock, so
            // at most one thread runs the query.
            queryLevels();

        }

        return levels;

    }

    /**
     * This call is synchronized because it can be called by multiple threads.
     * This prevents repeated queries of the metdata for the levels.
     */
    synchronized void queryLevels() {

        // This is the second check; a thread that waited on the lock finds the levels already set
        // and returns without querying.
        if (levels == null) {

            List<LevelRecord> levelRecords = queryLevelRecords();

            if (levelRecords == null) {
                // A null result is stored as an empty list, so a later call does not query again
                // and callers never see null.
                levels = Collections.unmodifiableList(new ArrayList<ILevel>());
            } else {

                // Create new array list for levels
                List<ILevel> queryLevels = new ArrayList<ILevel>(levelRecords.size());

                // Iterate through level records
                for (LevelRecord levelRecord : levelRecords) {

                    // Create the level
                    ILevel level = new MFWVirtualLevel(this, levelRecord);

                    // Add the level to the array
                    queryLevels.add(level);

                }

                // Levels are published only once the list is fully built, and the list is
                // read-only, so callers cannot change the cached levels.
                levels = Collections.unmodifiableList(queryLevels);
            }

        }

    }

    /**
     * @return  date the hierarchy node became valid
     */
    public String getValidFrom() {
        return validFrom;
    }

    /**
     * @return date the hierarchy node becomes invalid
     */
    public String getValidTo() {
        return validTo;
    }

    /**
     * Get the Root Member if the hierarchy has a single root
     * @return The root member if there is one, null otherwise
     */
    public IMember getRootMember() {

        // Only a single root is cached; with zero or several roots this stays null and every call
        // queries the provider again.
        if (rootMember == null) {

            IMember rootMemberOfHierarchy = null;

            // Get the root member records
            List<MemberRecord> rootMemberRecords = queryRootMemberRecords();

            // If there is a single root
            if (rootMemberRecords.size() == 1) {

                // Get the member record
                MemberRecord memberRecord = (MemberRecord) rootMemberRecords.get(0);

                // Create the root member
                rootMemberOfHierarchy = new MFWMember(
                        memberRecord.getUniqueName(),
                        (MFWLevel) getLevel(memberRecord.getLevelUniqueName()));

                // Set the root member
                rootMember = rootMemberOfHierarchy;

            }

        }

        // This is null when the hierarchy has no root or more than one.
        return rootMember;

    }

    /**
     * Queries the metadata provider for the root member records of this hierarchy.
     */
    List<MemberRecord> queryRootMemberRecords() {

        // The restrictions below narrow the query from catalog to cube, dimension and hierarchy,
        // in that order.
        ICube cube = getDimension().getCube();

        IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(
                cube.getDatasource().getInterface());
        ExecutionEnvironment executionEnvironment = ExecutionEnvironmentContext.getExecutionEnvironment();
        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(
                executionEnvironment.getDataSource(cube), executionEnvironment, cube.getDatasource().getConnection()
                        .getExpressionLocale());
        // The provider is acquired here and must be released; the finally block below releases it
        // even when the query throws.
        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);

        MetadataRestriction restrictions = new MetadataRestriction();

        // Only add the catalog to the list of restrictions if it has been set
        if (cube.getDatasource().getCatalog() != null) {
            restrictions.add(RestrictionType.CATALOG, cube.getDatasource().getCatalog().getUniqueName());
        }

        // Add the cube name to the restrictions
        restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
        
        // Add the dimension name to the restrictions
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getDimension().getUniqueName());

        // Add the fully qualified hierarchy name to the restrictions
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());

        List<MemberRecord> records = null;

        try {
            records = metadataProvider.getHierarchyRootMembers(restrictions);
        } finally {
            // This runs on every path, so no metadata provider is left held after a failed query.
            metadataProvider.release();
        }

        return records;
    }

    /**
     * Get the default member in the hierarchy
     * @return  default member of this hierarchy
     */
    public IMember getDefaultMember() {

        // The default member is taken from a fresh hierarchy record and is always placed on the
        // first level, whatever level its unique name points to.
        if (defaultMember == null) {

            IMember defaultMemberOfHierarchy = null;

            // Get the hierarchy record
            HierarchyRecord hierarchyRecord = queryHierarchyRecord();

            // Get the default member unique name
            String defaultMemberUniqueName = hierarchyRecord.getDefaultMemberUniqueName();

            // Create the default member on the first level
            defaultMemberOfHierarchy = new MFWMember(defaultMemberUniqueName, (MFWLevel) getLevels().get(0));

            // Save off the default member
            defaultMember = defaultMemberOfHierarchy;

        }

        return defaultMember;

    }

    /**
     * @return  true if hierarchy has multiple root members
     */
    public boolean isMultiRoot() {

        // The answer is cached after the first query; a single root or no root gives false.
        if (multiRoot == null) {

            boolean hasMultiRoot = queryRootMemberRecords().size() > 1;
            multiRoot = new Boolean(hasMultiRoot);

        }

        return multiRoot.booleanValue();

    }

}
