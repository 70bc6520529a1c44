/*
 * Builds a hierarchy from the fields of a HierarchyRecord, then fills its levels, root member,
 * default member and multi-root flag on first use by querying metadata. Levels wrap each
 * LevelRecord in an MFWVirtualLevel. Root members come from an OLAP metadata provider, restricted
 * to this catalog, cube, dimension and hierarchy. Each member is placed on the level whose number
 * its record reports. Each lazily found value is cached in an inherited field, so later calls skip
 * the query.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A hierarchy built from a physical hierarchy record but treated like a virtual one.
 * This class extends MFWHierarchy, not MFWVirtualHierarchy. Levels, root and default
 * members are queried from the data source on first use.
 */
class MFWVirtualDefaultHierarchy extends MFWHierarchy {

    private String validFrom = null;
    private String validTo = null;

    MFWVirtualDefaultHierarchy (MFWDimension mfwDimension,HierarchyRecord hierarchyRecord){

        // No model handle is passed, so every descriptive field below is copied from the record
        // instead of being read from the model.
        super(mfwDimension.getConnection(),null);

        this.uniqueName = hierarchyRecord.getUniqueName();

        this.name = hierarchyRecord.getName();

        this.uniqueID = hierarchyRecord.getUniqueId();

        this.dimension = mfwDimension;

        this.cardinality = new Integer (hierarchyRecord.getCardinality());

        this.balanced = new Boolean(hierarchyRecord.isBalanced());

        this.ragged = new Boolean(hierarchyRecord.isRagged());

        // Parent-child is fixed to false whatever the record says.
        this.parentChild = new Boolean (false);

        this.validFrom = hierarchyRecord.getValidFrom();

        this.validTo = hierarchyRecord.getValidTo();
    }


    @Override
    public String getID() {
        // The ID extends the dimension's ID with this hierarchy's name, e.g. dimension ID "D1" and
        // name "Years" give "D1/Years".
        return ((MFWDimension) getDimension()).getID() + "/" + getName();
    }


    /**
     * Levels are built lazily from the hierarchy's level records.
     */
    @Override
    public List<ILevel> getLevels() {
        // The check is not synchronized, so two threads may both query; setLevels keeps only the
        // first result.
        if (levels == null)
        {
            queryLevels();
        }

        return levels;
    }

    private void queryLevels()
    {
        List<ILevel> queryLevels;

        List<LevelRecord> levelRecords = queryLevelRecords();

        // A null record list still yields a non-null empty list, so levels count as loaded and are
        // not queried again.
        if (levelRecords == null)
        {
            queryLevels = Collections.emptyList();
        }
        else
        {
            queryLevels = new ArrayList<ILevel>(levelRecords.size());

            for (LevelRecord levelRecord:levelRecords)
            {
                ILevel level = new MFWVirtualLevel( this,levelRecord);

                queryLevels.add(level);
            }

            // The cached list is unmodifiable, so callers cannot change the hierarchy's levels
            // through it.
            queryLevels = Collections.unmodifiableList(queryLevels);
        }

        setLevels(queryLevels);
    }

    private synchronized void setLevels(List<ILevel> queryLevels) {

        // Only the first assignment sticks, so every caller sees the same list even if several
        // queries ran at once.
        if (this.levels == null)
        {
            this.levels = queryLevels;
        }
    }


    @Override
    public String getValidFrom() {
        return this.validFrom;
    }


    @Override
    public String getValidTo() {
        return this.validTo;
    }


    @Override
    public IMember getRootMember() {

        if (rootMember ==null)
        {
            IMember rootMemberOfHierarchy = null;

            List<MemberRecord> rootMemberRecords = queryRootMemberRecords();

            // A root member is built only when exactly one root record exists; with zero or
            // several, rootMember stays null and the query runs again on the next call.
            if (rootMemberRecords.size() ==1)
            {
                MemberRecord memberRecord = rootMemberRecords.get(0);

                String memberUniqueName = memberRecord.getUniqueName();

                // The member's level is looked up by the level number stored in its record.
                MFWLevel level = (MFWLevel)getLevel(memberRecord.getLevelNumber());

                rootMemberOfHierarchy = new MFWMember(memberUniqueName,level);

                rootMember = rootMemberOfHierarchy;
            }
        }

        return rootMember;
    }

    List<MemberRecord> queryRootMemberRecords (){

        ICube cube = getDimension().getCube();
        IModelDataSource modelDS = cube.getModelDataSource();

        ExecutionEnvironment executionEnvironment = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
        IDataSource ds = executionEnvironment.getOrAddDataSource(modelDS);
        IOLAPDataProvider dataProvider= ProviderManager.getInstance().getOLAPProvider(ds.getType());
        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(ds, executionEnvironment, modelDS.getConnection().getExpressionLocale());
        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);
        MetadataRestriction restrictions= new MetadataRestriction();
        // The catalog restriction is added only when the model data source has a catalog.
        if (modelDS.getCatalog()!= null) {
            restrictions.add(RestrictionType.CATALOG, modelDS.getCatalog().getUniqueName());
        }
        restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getDimension().getUniqueName());
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());

        List<MemberRecord> records=null;
        try
        {
            records = metadataProvider.getHierarchyRootMembers(restrictions);

        } finally {
            // The provider is released in finally, so it is freed even when the root-member query
            // throws.
            metadataProvider.release();
        }

        return records;
    }




    @Override
    public IMember getDefaultMember() {

        if (defaultMember ==null)
        {
            HierarchyRecord hierarchyRecord = queryHierarchyRecord();

            // The default member's unique name comes from a freshly queried hierarchy record, and
            // its level from that member's own record.
            String defaultMUN = hierarchyRecord.getDefaultMemberUniqueName();

            MemberRecord memberRecord = queryMemberRecord(defaultMUN);

            MFWLevel level = (MFWLevel)getLevel(memberRecord.getLevelNumber());

            IMember defaultMemberOfHierarchy = new MFWMember(defaultMUN,level);

            defaultMember = defaultMemberOfHierarchy;
        }

        return defaultMember;
    }



    @Override
    public boolean isMultiRoot() {

        if (multiRoot == null)
        {
            // More than one root record means multi-root; the result is cached as a Boolean, so
            // the root query runs once for this flag.
            boolean hasMultiRoot = queryRootMemberRecords().size() > 1;

            multiRoot = new Boolean (hasMultiRoot);
        }

        return multiRoot;
    }

}
