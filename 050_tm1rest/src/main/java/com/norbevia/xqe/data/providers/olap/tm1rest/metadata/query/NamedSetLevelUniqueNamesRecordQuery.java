/*
 * Returns the level unique names of one named set in a cube. execute validates the range and cube
 * name, loads the cube through the locale-specific loader, finds the named set by mNSUN within the
 * hierarchy in mHUN, else the dimension in mDUN, else the whole cube, and lets the loader fill the
 * name list.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query;

import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1NamedSet;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TM1Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NamedSetLevelUniqueNamesRecordQuery extends MetadataQuery<String>
{
    private String mCubeName = null;
    private String mDUN = null;
    private String mHUN = null;
    private String mNSUN = null;

    public NamedSetLevelUniqueNamesRecordQuery(TM1RESTMetadataSession session)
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

    public List<String> execute()
    {
        checkRangeRestrictions();

        if (null == mCubeName)
        {
            throwRestrictionMissing(RestrictionType.CUBE);
        }

        // Checked after the cube name but before loading, so a zero size returns nothing without
        // loading the cube.
        if (mRangeSize < 1)
        {
            return Collections.emptyList();
        }

        TM1Cube cube = getLoader(getCubeLocales()).loadCube(mCubeName, getCubeCache());
        if (null == cube)
        {
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
        }
        // The cube is loaded before this check, so an unknown cube is reported ahead of a missing
        // set restriction.
        if (null == mNSUN)
        {
            throwRestrictionMissing(RestrictionType.SET);
        }

        TM1NamedSet namedSet = null;
        // mHUN takes precedence over mDUN; when the named hierarchy or dimension is not in the
        // cube the set stays null rather than falling back to a cube-wide search.
        if(mHUN != null)
        {
            final TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube, mHUN, false);
            if (null != hierarchy)
            {
                namedSet = hierarchy.getNamedSet(mNSUN);
            }
        }
        else if(mDUN != null)
        {
            TM1Dimension dimension = TM1Utils.findDimension(cube, mDUN, false);
            if (null != dimension)
            {
                namedSet = dimension.getNamedSet(mNSUN);
            }
        }
        else
        {
            namedSet = TM1Utils.findNamedSet(cube, mNSUN, false);
        }

        // A set that cannot be found yields an empty list instead of an error, unlike a missing
        // cube.
        if (null == namedSet)
        {
            return Collections.emptyList();
        }

        List<String> levelUniqueNames = new ArrayList<String>();
        // Beyond the zero-size check, the range start and size are not applied to this list.
        getLoader(getCubeLocales()).loadNamedSetLevelsEx(namedSet, levelUniqueNames);

        return levelUniqueNames;
    }
}
