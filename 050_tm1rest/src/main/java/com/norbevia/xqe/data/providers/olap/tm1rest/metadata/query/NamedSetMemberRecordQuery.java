/*
 * Lists the members of one named set in a cube as member records. After the range and cube checks
 * it loads the cube and resolves the set by mNSUN within the hierarchy in mHUN, else the dimension
 * in mDUN, else across the cube. It then asks the loader for members from mRangeFrom with the
 * ascendants flag and converts at most mRangeSize of them through MemberRecordQuery.buildRecord.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query;

import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Member;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1NamedSet;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TM1Utils;
import com.norbevia.xqe.metadata.record.MemberRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NamedSetMemberRecordQuery extends MetadataQuery<MemberRecord>
{

    private String mCubeName = null;
    private String mDUN = null;
    private String mHUN = null;
    private String mNSUN = null;
    /**
     * Passed straight to the loader's member fetch; its effect is decided there.
     */
    private boolean mAscendants = false;

    public NamedSetMemberRecordQuery(TM1RESTMetadataSession session)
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

    public void setAscendants(boolean ascendants)
    {
        mAscendants = ascendants;
    }

    public List<MemberRecord> execute()
    {
        checkRangeRestrictions();

        if (null == mCubeName)
        {
            throwRestrictionMissing(RestrictionType.CUBE);
        }

        // A zero size ends the query before the cube is loaded.
        if (mRangeSize < 1)
        {
            return Collections.emptyList();
        }

        TM1Cube cube = getLoader(getCubeLocales()).loadCube(mCubeName, getCubeCache());
        if (null == cube)
        {
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
        }
        // Checked only after the cube lookup, so an unknown cube is reported first.
        if (null == mNSUN)
        {
            throwRestrictionMissing(RestrictionType.SET);
        }

        TM1NamedSet namedSet = null;
        // When mHUN or mDUN is set but not found in the cube, the set stays null and the result is
        // empty; there is no fallback to the cube-wide search.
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

        if (null == namedSet)
        {
            return Collections.emptyList();
        }

        // The loader applies the range start, so records are taken from the beginning of the result.
        List<TM1Member> membersFound = new ArrayList<TM1Member>();
        getLoader(getCubeLocales()).loadNamedSetMembersEx(namedSet, mRangeFrom, mRangeSize, mAscendants, membersFound);

        // An empty fetch returns the immutable empty list rather than a new ArrayList.
        if (membersFound.isEmpty())
        {
            return Collections.emptyList();
        }

        // The loader's output is trimmed to the requested size, e.g. 12 members found with a size
        // of 10 yields records for the first 10.
        final int effectiveSize = Math.min(mRangeSize, membersFound.size());

        List<MemberRecord> records = new ArrayList<MemberRecord>(effectiveSize);
        for (int i = 0; i < effectiveSize; i++)
        {
            records.add(MemberRecordQuery.buildRecord(membersFound.get(i)));
        }
        return records;
    }
}
