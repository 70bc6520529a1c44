/*
 * Builds property records from the attributes of a cube's dimensions, hierarchies and levels.
 * execute picks one scope from the restrictions, collects TM1Attribute objects into a single list,
 * slices it by mRangeFrom and mRangeSize, and converts each through buildRecord. buildRecord fills
 * cube, dimension, hierarchy and level names according to what the attribute belongs to. In the
 * level, hierarchy and dimension scopes, measure dimensions and parent-child hierarchies
 * contribute fewer attributes.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Attribute;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Level;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1NamedSet;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.util.LocalizedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertyRecordQuery extends MetadataQuery<PropertyRecord>
{
    /**
     * A mPUN equal to this value is not looked up as an attribute; the query then falls through to
     * the level, hierarchy, named set, dimension or cube scope.
     */
    public static final String MEMBER_KEY = "MEMBER_KEY";

    private String mCubeName = null;
    private String mDUN = null;
    private String mHUN = null;
    private String mLUN = null;
    private String mPUN = null;
    private String mNUN = null;

    public PropertyRecordQuery(TM1RESTMetadataSession session)
    {
        super(session);
    }

    public void setCubeName(String cubeName)
    {
        mCubeName = cubeName;
    }

    public void setDUN(String dun)
    {
        mDUN = dun;
    }

    public void setHUN(String hun)
    {
        mHUN = hun;
    }

    public void setLUN(String lun)
    {
        mLUN = lun;
    }

    public void setPUN(String pun)
    {
        mPUN = pun;
    }

    public void setNUN(String nun)
    {
        mNUN = nun;
    }

    public List<PropertyRecord> execute()
    {
        checkRangeRestrictions();

        if (null == mCubeName)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "A cube name was not specified.");
        }

        // Checked before the cube is loaded, so a size of 0 returns at once.
        if (mRangeSize < 1)
        {
            return Collections.emptyList();
        }

        TM1Cube cube = getLoader(getCubeLocales()).loadCube(mCubeName, getCubeCache());
        if (null == cube)
        {
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
        }

        List<TM1Attribute> attributesFound = new ArrayList<TM1Attribute>();
        // Branches are tried in the order mPUN, mLUN, mHUN or mNUN, mDUN, then the whole cube;
        // only the first matching branch runs, so once an earlier restriction is set a later one
        // narrows nothing.
        if (null != mPUN && !MEMBER_KEY.equals(mPUN))
        {
            // An attribute not found in the cube leaves the list empty, so the result is empty.
            TM1Attribute attribute = TM1Utils.findAttribute(cube, mPUN);
            if (null != attribute)
            {
                attributesFound.add(attribute);
            }
        }
        else if (null != mLUN)
        {
            TM1Level level = TM1Utils.findLevel(cube, mLUN, false);
            if (null != level)
            {
                final TM1Hierarchy hierarchy = level.getHierarchy();
                // A level in a measure dimension or a parent-child hierarchy yields an empty
                // result, not an error.
                if (hierarchy.getDimension().isMeasureDimension() || hierarchy.isParentChild())
                {
                    // no level attributes for measures or parent-child
                }
                else
                {
                    attributesFound.addAll(level.getAttributes());
                }
            }
        }
        else if (null != mHUN || null != mNUN)
        {
            // mNUN is preferred over mHUN when both are given; a named set that is not found
            // leaves the hierarchy null and the result empty.
            TM1Hierarchy hierarchy;
            if(mNUN != null) // Use the parent hierarchy, then the lookup below will get attributes for all levels in the hierarchy.
            {
                final TM1NamedSet namedSet = TM1Utils.findNamedSet(cube, mNUN, false);
                hierarchy = (null != namedSet) ? namedSet.getHierarchy() : null;
            }
            else
            {
                hierarchy = TM1Utils.findHierarchy(cube, mHUN, false);
            }
            
            if (null != hierarchy)
            {
                if (hierarchy.getDimension().isMeasureDimension())
                {
                    // no attributes
                }
                else
                {
                    // Hierarchy attributes come first, then those of each level in level order,
                    // and range indexes count through them in that sequence.
                    attributesFound.addAll(hierarchy.getAttributes());
                    if (hierarchy.isParentChild())
                    {
                        // no attributes for levels
                    }
                    else
                    {
                        for (TM1Level level : hierarchy.getLevels())
                        {
                            attributesFound.addAll(level.getAttributes());
                        }
                    }
                }
            }
        }
        else if (null != mDUN)
        {
            TM1Dimension dimension = TM1Utils.findDimension(cube, mDUN, false);
            if (null != dimension)
            {
                if (dimension.isMeasureDimension())
                {
                    // no dimension or hierarchy attributes
                }
                else
                {
                    // Order is dimension attributes, then for each hierarchy its own attributes
                    // followed by its levels' attributes; e.g. a dimension with 2 attributes and
                    // one hierarchy with 1 attribute puts the hierarchy attribute at index 2.
                    attributesFound.addAll(dimension.getAttributes());

                    for (TM1Hierarchy hierarchy : dimension.getHierarchies())
                    {
                        attributesFound.addAll(hierarchy.getAttributes());
                        if (hierarchy.isParentChild())
                        {
                            // no attributes for levels
                        }
                        else
                        {
                            for (TM1Level level : hierarchy.getLevels())
                            {
                                attributesFound.addAll(level.getAttributes());
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // With no restriction every dimension of the cube is walked in the same dimension,
            // hierarchy, level order, and measure dimensions are walked like any other.
            for (TM1Dimension dimension : cube.getDimensions())
            {
                attributesFound.addAll(dimension.getAttributes());

                for (TM1Hierarchy hierarchy : dimension.getHierarchies())
                {
                    attributesFound.addAll(hierarchy.getAttributes());
                    if (hierarchy.isParentChild())
                    {
                        // no attributes for levels
                    }
                    else
                    {
                        for (TM1Level level : hierarchy.getLevels())
                        {
                            attributesFound.addAll(level.getAttributes());
                        }
                    }
                }
            }
        }

        // Clipped to the list end: 8 attributes with from 6 and size 5 give min(5, 2) = 2 records,
        // indexes 6 and 7; a start past the end gives an empty result.
        final int effectiveSize = Math.min(mRangeSize, attributesFound.size() - mRangeFrom);
        if (effectiveSize <= 0)
        {
            return Collections.emptyList();
        }

        List<PropertyRecord> records = new ArrayList<PropertyRecord>(effectiveSize);
        for (int i = mRangeFrom; i < (mRangeFrom + effectiveSize); i++)
        {
            records.add(buildRecord(attributesFound.get(i)));
        }

        return records;
    }

    private PropertyRecord buildRecord(TM1Attribute attribute)
    {
        PropertyRecord record = new PropertyRecord();
        // The catalog name is the fixed string CATALOG, as in the named set records.
        record.setCatalogName("CATALOG");

        record.setUniqueName(attribute.getUniqueName());
        record.setName(attribute.getName());

        LocalizedString caption = attribute.getLocalizedCaption();
        // A null or empty localized caption falls back to the plain caption tagged with the query
        // locale, so every record gets a caption object.
        if(caption == null || caption.toString().isEmpty())
        {
	        caption = new LocalizedString(mLocale, attribute.getCaption());
        }
        record.setCaption(caption);
        
        record.setRoleType(attribute.getRoleType());
        record.setDescription(attribute.getDescription());

        // The owner decides which names are filled: a dimension attribute sets cube and dimension,
        // a hierarchy attribute adds the hierarchy, and any other attribute is treated as a level
        // attribute and also gets the level.
        if (attribute.isDimensionAttribute())
        {
            final TM1Dimension dimension = attribute.getDimension();
            final TM1Cube cube = dimension.getCube();
            record.setCubeName(cube.getName());
            record.setDimensionUniqueName(dimension.getUniqueName());
        }
        else if (attribute.isHierarchyAttribute())
        {
            final TM1Hierarchy hierarchy = attribute.getHierarchy();
            final TM1Dimension dimension = hierarchy.getDimension();
            final TM1Cube cube = dimension.getCube();
            record.setCubeName(cube.getName());
            record.setDimensionUniqueName(dimension.getUniqueName());
            record.setHierarchyUniqueName(hierarchy.getUniqueName());
        }
        else
        {
            final TM1Level level = attribute.getLevel();
            final TM1Hierarchy hierarchy = level.getHierarchy();
            final TM1Dimension dimension = hierarchy.getDimension();
            final TM1Cube cube = dimension.getCube();
            record.setCubeName(cube.getName());
            record.setDimensionUniqueName(dimension.getUniqueName());
            record.setHierarchyUniqueName(hierarchy.getUniqueName());
            record.setLevelUniqueName(level.getUniqueName());
        }

        record.setDataType(attribute.getDataType());

        // The unique id is built from the plain name, not the unique name set above.
        record.setUniqueId(attribute.getName());

        return record;
    }
}
