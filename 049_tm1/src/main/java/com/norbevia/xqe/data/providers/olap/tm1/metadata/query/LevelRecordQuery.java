/*
 * Lists level metadata records for one cube and pages them by the inherited from/size range. The
 * caller sets a cube name and, optionally, a level, hierarchy or dimension unique name and a level
 * number through the setters, then calls execute. execute loads the cube through the session's
 * loader and the connection's cube cache. It then gathers the matching TM1Level objects in
 * traversal order, slices that list by the range, and turns each selected level into a LevelRecord
 * by walking up from the level to its hierarchy, dimension and cube.
 */
package com.norbevia.xqe.data.providers.olap.tm1.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Level;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.util.LocalizedString;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LevelRecordQuery extends MetadataQuery<LevelRecord> {
    /**
     * Required before execute; if it is still null, execute throws an internal error.
     */
    private String mCubeName = null;
    /**
     * Unique-name filters: execute uses only the most specific non-null one, checking level first,
     * then hierarchy, then dimension.
     */
    private String mDUN = null;
    private String mHUN = null;
    private String mLUN = null;
    /**
     * When non-null, only the level with this number is kept from each visited hierarchy;
     * addLevelsFromHierarchy applies it, so it has no effect when a level unique name is set.
     */
    private Integer mLevelNumber = null;

    public LevelRecordQuery(final TM1MetadataSession session) {
        super(session);
    }
    
    public void setCubeName(final String cubeName) {
        mCubeName = cubeName;
    }

    public void setDUN(final String dun) {
        mDUN = dun;
    }

    public void setHUN(final String hun) {
        mHUN = hun;
    }

    public void setLUN(final String lun) {
        mLUN = lun;
    }

    public void setLevelNumber(final Integer levelNumber) {
        mLevelNumber = levelNumber;
    }

    @Override
    public List<LevelRecord> execute() throws TM1Exception {
        // The range is checked before the cube name, so a negative from or size is reported even
        // when no cube was set.
        checkRangeRestrictions();
        
        if(null == mCubeName) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                                          "A cube name was not specified.");
        }
        
        // A size of zero returns an empty list without loading the cube.
        if(mRangeSize < 1) {
            return Collections.emptyList();
        }
        
        // A null cube means the name is unknown, and it is reported as a provider error rather
        // than as an empty list.
        final TM1Cube cube = getLoader().loadCube(mCubeName, getCubeCache());
        if(null == cube) {
            throw new TM1ODPException(TM1MessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
        }
        
        final List<TM1Level> levelsFound = new ArrayList<TM1Level>();
        // An unresolved name at the chosen tier gives an empty result; the code does not fall back
        // to a broader tier.
        if(null != mLUN) {
            final TM1Level level = TM1Utils.findLevel(cube, mLUN, false);
            if(null != level) {
                levelsFound.add(level);
            }
        } else if(null != mHUN) {
            final TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube, mHUN, false);
            if(null != hierarchy) {
                addLevelsFromHierarchy(hierarchy, levelsFound);
            }
        } else if(null != mDUN) {
            final TM1Dimension dimension = TM1Utils.findDimension(cube, mDUN, false);
            if(null != dimension) {
                for(final TM1Hierarchy hierarchy : dimension.getHierarchies()) {
                    addLevelsFromHierarchy(hierarchy, levelsFound);
                }
            }
        } else {
            for(final TM1Dimension dimension : cube.getDimensions()) {
                for(final TM1Hierarchy hierarchy : dimension.getHierarchies()) {
                    addLevelsFromHierarchy(hierarchy, levelsFound);
                }
            }
        }
        
        // With 5 levels, from 3 and the default size Integer.MAX_VALUE, effectiveSize is min(MAX,
        // 2) = 2, so indexes 3 and 4 are returned; with from 7 it is -2 and the empty list comes
        // back, so a start past the end is not an error.
        final int effectiveSize = Math.min(mRangeSize, levelsFound.size() - mRangeFrom);
        if(effectiveSize <= 0) {
            return Collections.emptyList();
        }
        
        final List<LevelRecord> records = new ArrayList<LevelRecord>(effectiveSize);
        for(int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i) {
            records.add(buildRecord(levelsFound.get(i)));
        }
        
        return records;
    }
    
    /**
     * Appends to result in the hierarchy's own order; with a level number set, it adds at most one
     * level per hierarchy and skips any hierarchy that lacks that number.
     */
    private void addLevelsFromHierarchy(final TM1Hierarchy hierarchy, final List<TM1Level> result) {
        if(null != mLevelNumber) {
            final TM1Level level = hierarchy.findLevel(mLevelNumber.intValue());
            if(null != level) {
                result.add(level);
            }
        } else {
            result.addAll(hierarchy.getLevels());
        }
    }
    
    /**
     * The catalog name is a fixed literal, and the description, unique id and PPDS_KEY dynamic
     * field all reuse the level name.
     */
    private LevelRecord buildRecord(final TM1Level level) {
        final TM1Hierarchy hierarchy = level.getHierarchy();
        final TM1Dimension dimension = hierarchy.getDimension();
        final TM1Cube cube = dimension.getCube();
        
        final LevelRecord record = new LevelRecord();
        record.setCatalogName("CATALOG");
        record.setCubeName(cube.getName());
        record.setDimensionUniqueName(dimension.getUniqueName());
        record.setHierarchyUniqueName(hierarchy.getUniqueName());
        record.setUniqueName(level.getUniqueName());
        record.setName(level.getName());
        // The caption is tagged with this query's locale, which falls back to en-us.
        record.setCaption(new LocalizedString(mLocale, level.getCaption()));
        record.setDescription(record.getName());
        record.setCardinality((int)level.getCardinality()); // hard-coded cast
        record.setUniqueMemberNames(false);
        record.setLevelNumber(level.getLevelNumber());
        // Levels of parent-child hierarchies are reported as hidden.
        record.setHidden(hierarchy.isParentChild());
        record.setUniqueId(record.getName());
        record.setDynamicField("PPDS_KEY", record.getName());

        return record;
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    public void release() {
    }
}
