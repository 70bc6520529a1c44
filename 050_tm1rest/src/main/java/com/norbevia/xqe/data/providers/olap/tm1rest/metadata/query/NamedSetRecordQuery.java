/*
 * Builds named set records for a cube: one set, the sets of a hierarchy or dimension, or every set
 * of every dimension. execute checks the range, requires a cube name, loads the cube and gathers
 * TM1NamedSet objects into one list in lookup order. It then cuts the window from mRangeFrom to
 * mRangeFrom + mRangeSize out of that list and maps each set through buildRecord, which takes
 * cube, dimension and hierarchy names by walking up from the set's hierarchy.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1NamedSet;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.HierarchyNamedSetRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.util.LocalizedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NamedSetRecordQuery extends MetadataQuery<HierarchyNamedSetRecord>
{

    private String mCubeName = null;
    private String mDUN = null;
    private String mHUN = null;
    private String mNSUN = null;

    public NamedSetRecordQuery(TM1RESTMetadataSession session)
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

    public void setNSUN(String nsun)
    {
        mNSUN = nsun;
    }

    public List<HierarchyNamedSetRecord> execute()
    {
        checkRangeRestrictions();

        // Unlike the other named set queries, a missing cube name raises an internal error here
        // rather than a restriction-missing error.
        if (null == mCubeName)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "A cube name was not specified.");
        }

        if (mRangeSize < 1)
        {
            return Collections.emptyList();
        }

        TM1Cube cube = getLoader(getCubeLocales()).loadCube(mCubeName, getCubeCache());
        if (null == cube)
        {
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
        }

        List<TM1NamedSet> namedsetsFound = new ArrayList<TM1NamedSet>();
        // Restrictions are tried in the order mNSUN, mHUN, mDUN; the first one set decides the
        // branch and the rest are ignored, so mNSUN is searched across the whole cube even when
        // mHUN or mDUN is also given.
        if (null != mNSUN)
        {
            TM1NamedSet namedSet = TM1Utils.findNamedSet(cube, mNSUN, false);
            if (null != namedSet)
            {
                namedsetsFound.add(namedSet);
            }
        }
        else if (null != mHUN)
        {
            TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube, mHUN, false);
            if (null != hierarchy)
            {
                namedsetsFound.addAll(hierarchy.getNamedSets());
            }
        }
        else if (null != mDUN)
        {
            TM1Dimension dimension = TM1Utils.findDimension(cube, mDUN, false);
            if(null != dimension)
            {
                namedsetsFound.addAll(dimension.getNamedSets());
            }
        }
        else
        {
            // With no restriction, sets are gathered dimension by dimension in the cube's
            // dimension order, which fixes the indexes the range applies to.
            for (TM1Dimension dimension : cube.getDimensions())
            {
                namedsetsFound.addAll(dimension.getNamedSets());
            }
        }

        // The window is clipped to the list end, e.g. 5 sets with from 3 and size 10 give min(10,
        // 2) = 2 records, indexes 3 and 4; a start of 7 gives -2 and an empty result.
        int effectiveSize = Math.min(mRangeSize, namedsetsFound.size() - mRangeFrom);
        if (effectiveSize <= 0)
        {
            return Collections.emptyList();
        }

        List<HierarchyNamedSetRecord> records = new ArrayList<HierarchyNamedSetRecord>(effectiveSize);
        for (int i = mRangeFrom; i < (mRangeFrom + effectiveSize); i++)
        {
            records.add(buildRecord(namedsetsFound.get(i)));
        }

        return records;
    }

    private HierarchyNamedSetRecord buildRecord(TM1NamedSet namedSet)
    {
        final TM1Hierarchy hierarchy = namedSet.getHierarchy();
        final TM1Dimension dimension = hierarchy.getDimension();
        final TM1Cube cube = dimension.getCube();

        HierarchyNamedSetRecord record = new HierarchyNamedSetRecord();

        // TODO find/save catalog name?      
        record.setCatalogName("CATALOG");
        record.setCubeName(cube.getName());

        record.setUniqueName(namedSet.getUniqueName());
        // The name is filled from the unique name too, so both fields hold the same value.
        record.setName(namedSet.getUniqueName());
        // The caption uses the query locale, while the display path below uses the connection's
        // product locale.
        record.setCaption(new LocalizedString(mLocale, namedSet.getCaption()));
        record.setExpression(namedSet.getExpression());

        // TODO localize!!!
        record.setLocalizedDisplayPath(new LocalizedString(getConnection().getProductLocale1(), "Sets")); 

        record.setUniqueId(RecordType.NAMEDSET, namedSet.getUniqueName());

        record.setDimensionName(dimension.getUniqueName());
        record.setHierarchyName(hierarchy.getUniqueName());

        return record;
    }

}
