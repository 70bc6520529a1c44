/*
 * Lists the members of a cube's measure dimension as MeasureRecords and pages them by the
 * inherited from/size range. The caller sets the cube name and, optionally, a member unique name
 * with self/children flags, a roots-only flag and an alias table, then calls execute. execute
 * loads the cube and requires it to have a measure dimension with a default hierarchy. It collects
 * TM1Member objects through the session loader or from the hierarchy's accessible roots, slices
 * them by the range, and builds each record, converting provider unique names to MDDS form and
 * building captions with the alias table.
 */
package com.norbevia.xqe.data.providers.olap.tm1.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Level;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Member;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1AliasTable;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.util.LocalizedString;
import com.ibm.norbevia.tm1.TM1Exception;
import com.ibm.norbevia.tm1.TreeOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

// TM1Members to MeasureRecord's
public class MeasureRecordQuery extends MetadataQuery<MeasureRecord> {
    /**
     * Required before execute; if it is null, execute throws an internal error.
     */
    private String mCubeName = null;
    /**
     * Member unique name in MDDS form; when set, it takes precedence over mRootsOnly and is
     * converted to provider form before loading.
     */
    private String mMUN = null;
    private boolean mRootsOnly = false;
    /**
     * By default, a member name requests only the Self tree operator.
     */
    private boolean mIncludeSelf = true;
    private boolean mIncludeChildren = false;
    
    // optional alias table
    private TM1AliasTable mAliasTable = null;
    
    public MeasureRecordQuery(final TM1MetadataSession session) {
        super(session);
    }
    
    public void setCubeName(final String cubeName) {
        mCubeName = cubeName;
    }
    
    public void setMUN(final String mun) {
        mMUN = mun;
    }
    
    public void setRootsOnly(final boolean isRootsOnly) {
        mRootsOnly = isRootsOnly;
    }
    
    public void setIncludeSelf(final boolean includeSelf) {
        mIncludeSelf = includeSelf;
    }
    
    public void setIncludeChildren(final boolean includeChildren) {
        mIncludeChildren = includeChildren;
    }
    
    /**
     * Null is accepted, and the value is passed as is to TM1Utils.buildLocalizedCaption when
     * captions are built.
     */
    public void setAliasTable(final TM1AliasTable aliasTable) {
        mAliasTable = aliasTable;
    }
    
    @Override
    public List<MeasureRecord> execute() throws TM1Exception {
        // Negative range values throw before any other check; a size of zero returns empty below
        // without loading the cube.
        checkRangeRestrictions();
        
        if(null == mCubeName) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                                          "A cube name was not specified.");
        }
        
        if(mRangeSize < 1) {
            return Collections.emptyList();
        }
        
        final TM1Cube cube = getLoader().loadCube(mCubeName, getCubeCache());
        if(null == cube) {
            throw new TM1ODPException(TM1MessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
        }
        
        // A cube with no measure dimension is an error here, unlike an unmatched filter, which
        // would give an empty list.
        final TM1Dimension measureDim = cube.getMeasureDimension();
        if(null == measureDim) {
            throw new TM1ODPException(TM1MessageKeys.MET_NO_MEASURE_DIMENSION, mCubeName);
        }
        
        final List<TM1Member> measuresFound = new ArrayList<TM1Member>();
        findMeasures(measureDim, measuresFound);
        
        // With 4 measures, from 1 and size 2, effectiveSize is min(2, 3) = 2, so indexes 1 and 2
        // are returned; from 4 or more gives 0 or less and an empty list.
        final int effectiveSize = Math.min(mRangeSize, measuresFound.size() - mRangeFrom);
        if(effectiveSize <= 0) {
            return Collections.emptyList();
        }
        
        final List<MeasureRecord> records = new ArrayList<MeasureRecord>(effectiveSize);
        for(int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i) {
            records.add(buildRecord(measuresFound.get(i)));
        }
        
        return records;
    }
    
    /**
     * Only the dimension's default hierarchy is searched; other hierarchies of the measure
     * dimension are not visited.
     */
    private void findMeasures(final TM1Dimension dimension, final List<TM1Member> result) 
            throws TM1Exception {
        final TM1Hierarchy hierarchy = dimension.getDefaultHierarchy();
        if(null == hierarchy) {
            throw new TM1ODPException(TM1MessageKeys.MET_NO_HIEARCHY_DIMENSION, 
                                      dimension.getProviderUniqueName());
        }
        
        if(null != mMUN) {
            // The filter arrives in MDDS form and the loader works with provider names, so it is
            // converted first.
            final String providerMUN = TM1Utils.convertMDDSMUNToProviderMUN(mMUN);
            
            // Built from the two include flags; when both are false, an empty set is passed on.
            final EnumSet<TreeOperator> treeOps = EnumSet.noneOf(TreeOperator.class);
            if(mIncludeSelf) {
                treeOps.add(TreeOperator.Self);
            }
            if(mIncludeChildren) {
                treeOps.add(TreeOperator.Children);
            }
            getLoader().loadMembersTreeOp(hierarchy, providerMUN, treeOps, EMPTY_PROPERTY_ARRAY, result);
        } else if(mRootsOnly) {
            // Roots-only takes the hierarchy's accessible roots directly, with no loader call.
            result.addAll(hierarchy.getAccessibleRoots());
        } else {
            // With no member name and no roots-only flag, null is passed for both the member and
            // the operator set, unlike the empty set used in the member branch.
            getLoader().loadMembersTreeOp(hierarchy, null, null, EMPTY_PROPERTY_ARRAY, result);
        }
    }
    
    /**
     * Walks from the member to its level, hierarchy, dimension and cube. The hierarchy and level
     * names are joined with the dimension's provider unique name, and the member name is converted
     * using the hierarchy's common MUN prefix, so the record carries MDDS-form names while the
     * dimension unique name stays in provider form.
     */
    private MeasureRecord buildRecord(final TM1Member measure) {
        final TM1Level level = measure.getLevel();
        final TM1Hierarchy hierarchy = level.getHierarchy();
        final TM1Dimension dimension = hierarchy.getDimension();
        final TM1Cube cube = dimension.getCube();

        final MeasureRecord record = new MeasureRecord();
        
        final String mddsHUN = TM1Utils.joinUniqueNames(dimension.getProviderUniqueName(), 
                                                        hierarchy.getProviderUniqueName());
        final String mddsLUN = TM1Utils.joinUniqueNames(dimension.getProviderUniqueName(), 
                                                        level.getProviderUniqueName());
        final String mddsMUN = TM1Utils.convertProviderMUNToMDDSMUN(hierarchy.getCommonMUNPrefix(), 
                                                                    measure.getProviderUniqueName());
        
        record.setCatalogName("CATALOG");
        record.setCubeName(cube.getName());
        record.setDimensionUniqueName(dimension.getProviderUniqueName());
        record.setHierarchyUniqueName(mddsHUN);
        record.setLevelUniqueName(mddsLUN);
        // Every measure is reported as a double with an unknown regular aggregate, whatever its
        // member type.
        record.setDataType(DataTypeFactory.getDoubleType());
        record.setRegularAggregate(AggregateTypeEnum.UNKNOWN);
        record.setName(measure.getName());
        record.setUniqueName(mddsMUN);
        record.setDescription(measure.getDescription());
        record.setUniqueId(measure.getName()); // pass through
        record.setDynamicField("PPDS_KEY", measure.getName());
        
        // The caption uses the session's locale rather than this query's mLocale, together with
        // the alias table, the dimension name and the member's alias values.
        final LocalizedString caption = 
            TM1Utils.buildLocalizedCaption(getSession().getLocale(), measure.getCaption(), 
                                           mAliasTable, dimension.getName(), measure.getAliasValues());
        record.setCaption(caption);

        return record;
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    public void release() {
    }
}
