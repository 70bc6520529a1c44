/*
 * Lists the attribute metadata of one cube as PropertyRecords, filtered by the most specific
 * unique name set and paged by the inherited range. execute loads the cube and collects
 * TM1Attribute objects from dimensions, hierarchies and levels, in that nesting order. Outside the
 * property-name lookup, it skips the measure dimension and the levels of parent-child hierarchies.
 * It then slices the list and converts each attribute. buildRecord fills in cube, dimension,
 * hierarchy and level names depending on whether a dimension, a hierarchy or a level owns the
 * attribute.
 */
package com.norbevia.xqe.data.providers.olap.tm1.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Attribute;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Level;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.util.LocalizedString;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertyRecordQuery extends MetadataQuery<PropertyRecord> {
    /**
     * Required before execute; if it is null, execute throws an internal error.
     */
    private String mCubeName = null;
    private String mDUN = null;
    private String mHUN = null;
    private String mLUN = null;
    /**
     * Property unique name; it takes precedence over the level, hierarchy and dimension names,
     * except that the value MEMBER_KEY is treated as if unset.
     */
    private String mPUN = null;
    
    public PropertyRecordQuery(final TM1MetadataSession session) {
        super(session);
    }
    
    public void setCubeName(final String cubeName) {
        mCubeName = cubeName;
    }
    
    public void setDUN(final String dun) {
        mDUN = dun;
    }

    public void setHUN(final String hun) {
        mHUN  = hun;
    }

    public void setLUN(final String lun) {
        mLUN = lun;
    }

    public void setPUN(final String pun) {
        mPUN = pun;
    }

    @Override
    public List<PropertyRecord> execute() throws TM1Exception {
        // Negative range values throw before the cube-name check runs.
        checkRangeRestrictions();
        
        if(null == mCubeName) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                                          "A cube name was not specified.");
        }
        
        // A size of zero returns an empty list without loading the cube.
        if(mRangeSize < 1) {
            return Collections.emptyList();
        }
        
        final TM1Cube cube = getLoader().loadCube(mCubeName, getCubeCache());
        if(null == cube) {
            throw new TM1ODPException(TM1MessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
        }
        
        final List<TM1Attribute> attributesFound = new ArrayList<TM1Attribute>();
        // MEMBER_KEY is not looked up as an attribute; it falls through to the broader filters
        // below, so with no other name set, every non-measure attribute of the cube is returned.
        if(null != mPUN && !"MEMBER_KEY".equals(mPUN)) {
            final TM1Attribute attribute = TM1Utils.findAttribute(cube, mPUN);
            if(null != attribute) {
                attributesFound.add(attribute);
            }
        } else if(null != mLUN) {
            // A level in the measure dimension or in a parent-child hierarchy contributes nothing,
            // even when it is found.
            final TM1Level level = TM1Utils.findLevel(cube, mLUN, false);
            if(null != level) {
                final TM1Hierarchy hierarchy = level.getHierarchy();
                if(!hierarchy.getDimension().isMeasureDimension() && !hierarchy.isParentChild()) {
                    attributesFound.addAll(level.getAttributes());
                }
            }
        } else if(null != mHUN) {
            // A hierarchy's own attributes come first, followed by those of each of its levels
            // unless the hierarchy is parent-child.
            final TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube, mHUN, false);
            if(null != hierarchy && !hierarchy.getDimension().isMeasureDimension()) {
                attributesFound.addAll(hierarchy.getAttributes());
                if(!hierarchy.isParentChild()) {
                    for(final TM1Level level : hierarchy.getLevels()) {
                        attributesFound.addAll(level.getAttributes());
                    }
                }
            }
        } else if(null != mDUN) {
            // Dimension attributes come first, then each hierarchy's, then that hierarchy's
            // levels'; the range offsets index into this order.
            final TM1Dimension dimension = TM1Utils.findDimension(cube, mDUN, false);
            if(null != dimension && !dimension.isMeasureDimension()) {
                attributesFound.addAll(dimension.getAttributes());
                for(final TM1Hierarchy hierarchy : dimension.getHierarchies()) {
                    attributesFound.addAll(hierarchy.getAttributes());
                    if(!hierarchy.isParentChild()) {
                        for(final TM1Level level : hierarchy.getLevels()) {
                            attributesFound.addAll(level.getAttributes());
                        }
                    }
                }
            }
        } else {
            // Full scan over every non-measure dimension, in the same nesting order as the
            // dimension branch.
            for(final TM1Dimension dimension : cube.getDimensions()) {
                if(!dimension.isMeasureDimension()) {
                    attributesFound.addAll(dimension.getAttributes());
                    for(final TM1Hierarchy hierarchy : dimension.getHierarchies()) {
                        attributesFound.addAll(hierarchy.getAttributes());
                        if(!hierarchy.isParentChild()) {
                            for(final TM1Level level : hierarchy.getLevels()) {
                                attributesFound.addAll(level.getAttributes());
                            }
                        }
                    }
                }
            }
        }
        
        // With 10 attributes, from 8 and size 5, effectiveSize is min(5, 2) = 2, so indexes 8 and
        // 9 are returned; from 10 gives 0 and an empty list.
        final int effectiveSize = Math.min(mRangeSize, attributesFound.size() - mRangeFrom);
        if(effectiveSize <= 0) {
            return Collections.emptyList();
        }
        
        final List<PropertyRecord> records = new ArrayList<PropertyRecord>(effectiveSize);
        for(int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i) {
            records.add(buildRecord(attributesFound.get(i)));
        }
        
        return records;
    }

    /**
     * The owner is tested as dimension first, then hierarchy, otherwise level; only the level case
     * sets a level unique name, and the dimension case sets no hierarchy unique name.
     */
    private PropertyRecord buildRecord(final TM1Attribute attribute) {
        final PropertyRecord record = new PropertyRecord();
        record.setCatalogName("CATALOG");
        record.setUniqueName(attribute.getUniqueName());
        record.setName(attribute.getName());
        // Uses this query's locale, which falls back to en-us.
        record.setCaption(new LocalizedString(mLocale, attribute.getCaption()));
        record.setRoleType(attribute.getRoleType());
        record.setDescription(attribute.getDescription());
        
        if(attribute.isDimensionAttribute()) {
            final TM1Dimension dimension = attribute.getDimension();
            final TM1Cube cube = dimension.getCube();

            record.setCubeName(cube.getName());
            record.setDimensionUniqueName(dimension.getUniqueName());
        } else if(attribute.isHierarchyAttribute()) {
            final TM1Hierarchy hierarchy = attribute.getHierarchy();
            final TM1Dimension dimension = hierarchy.getDimension();
            final TM1Cube cube = dimension.getCube();

            record.setCubeName(cube.getName());
            record.setDimensionUniqueName(dimension.getUniqueName());
            record.setHierarchyUniqueName(hierarchy.getUniqueName());
        } else {
            final TM1Level level = attribute.getLevel();
            final TM1Hierarchy hierarchy = level.getHierarchy();
            final TM1Dimension dimension = hierarchy.getDimension();
            final TM1Cube cube = dimension.getCube();
            
            record.setCubeName(cube.getName());
            record.setDimensionUniqueName(dimension.getUniqueName());
            record.setHierarchyUniqueName(hierarchy.getUniqueName());
            record.setLevelUniqueName(level.getUniqueName());
        }
        
        // The attribute's field type is mapped to a data type by TM1Utils, and the unique id
        // reuses the attribute name.
        record.setDataType(TM1Utils.convertFieldTypeToDataType(attribute.getDataType()));
        record.setUniqueId(attribute.getName());

        return record;
    }
}
