/*
 * Lists hierarchy records for one cube, one page at a time, using the inherited mRangeFrom and
 * mRangeSize fields. execute checks the range and the cube name, then loads the cube. It gathers
 * candidate hierarchies using the most specific restriction set: hierarchy unique name first, then
 * dimension unique name, then none. buildRecord turns only the requested window of that list into
 * records. Values given to the setters stay in place across later execute calls.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.HierarchyRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HierarchyRecordQuery extends MetadataQuery<HierarchyRecord>
{
    private String mCubeName = null; ///< Restrict to this cube by name.
    private String mDUN = null; ///< Restrict to hierarchies in this dimension.
    private String mHUN = null; ///< Restrict to this hierarchy.

    public HierarchyRecordQuery( TM1RESTMetadataSession session )
    {
        super(session);
    }

    /**
     * Set the cube name for the query.
     * 
     * @param cubeName
     */
    public void setCubeName( String cubeName )
    {
        mCubeName = cubeName;
    }

    /**
     * Set the dimension name to restrict the result set to.
     * 
     * @param dun
     */
    public void setDUN( String dun )
    {
        mDUN = dun;
    }

    /**
     * Set the hierarchy unique name to restrict the result set to.
     * 
     * @param hun
     */
    public void setHUN( String hun )
    {
        mHUN = hun;
    }

    @Override
    public List<HierarchyRecord> execute()
    {
        checkRangeRestrictions();

        if (null == mCubeName)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "A cube name was not specified.");
        }

        // A range size below one returns an empty list before the cube is loaded.
        if (mRangeSize < 1)
        {
            return Collections.emptyList();
        }

        TM1Cube cube = getLoader(getCubeLocales()).loadCube(mCubeName, getCubeCache());
        if (null == cube)
        {
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
        }

        List<TM1Hierarchy> hierarchiesFound = new ArrayList<TM1Hierarchy>();

        // mHUN wins over mDUN; when both are set, mDUN is ignored. A name that matches nothing
        // gives an empty result, not an error.
        if (null != mHUN)
        {
            TM1Hierarchy findHier = TM1Utils.findHierarchy(cube, mHUN, false);
            if (null != findHier)
            {
                hierarchiesFound.add(findHier);
            }
        }
        else if (null != mDUN)
        {
            TM1Dimension findDim = TM1Utils.findDimension(cube, mDUN, false);
            if (null != findDim)
            {
                hierarchiesFound.addAll(findDim.getHierarchies());
            }
        }
        else
        {
            // With no restriction, hierarchies are concatenated dimension by dimension in cube
            // order, and range offsets index this combined list.
            for (TM1Dimension dim : cube.getDimensions())
            {
                hierarchiesFound.addAll(dim.getHierarchies());
            }
        }

        // The window is cut short at the list's end. For example, with 5 hierarchies, mRangeFrom 3
        // and mRangeSize 10, min(10, 2) gives 2, so indices 3 and 4 are returned. With mRangeFrom
        // 7 the result is -2, so the list is empty.
        int effectiveSize = Math.min(mRangeSize, hierarchiesFound.size() - mRangeFrom);
        if (effectiveSize <= 0)
        {
            return Collections.emptyList();
        }
        List<HierarchyRecord> records = new ArrayList<HierarchyRecord>(effectiveSize);

        for (int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i)
        {
            records.add(buildRecord(hierarchiesFound.get(i)));
        }
        return records;
    }

    private HierarchyRecord buildRecord( TM1Hierarchy hier )
    {
        TM1Dimension d = hier.getDimension();
        TM1Cube c = d.getCube();

        HierarchyRecord rec = new HierarchyRecord();
        rec.setCatalogName("CATALOG");
        rec.setCubeName(c.getName());
        rec.setDimensionUniqueName(d.getUniqueName());
        rec.setName(hier.getName());
        rec.setCaption(hier.getLocalizedCaption());
        rec.setUniqueName(hier.getUniqueName());
        rec.setDescription(hier.getCaption());
        rec.setCardinality((int) hier.getCardinality());
        rec.setRagged(hier.isRagged());
        rec.setBalanced(hier.isBalanced());
        rec.setParentChild(hier.isParentChild());
        String defaultMemberUniqueName = hier.getDefaultMemberUN();
        // Only null is skipped; an empty default member name is still copied.
        if (defaultMemberUniqueName != null)
        {
            rec.setDefaultMemberUniqueName(hier.getDefaultMemberUN());
        }
        // An empty all-member name leaves the highest rollup member unset.
        if (hier.getAllMemberUN().length() > 0)
        {
            rec.setHighestRollupMemberUniqueName(hier.getAllMemberUN());
        }
        // Hidden is the inverse of the hierarchy's visibility flag.
        rec.setHidden(!hier.isVisible());
        // The hierarchy name serves as both the unique id and the PPDS_KEY field.
        rec.setUniqueId(hier.getName());
        rec.setDynamicField("PPDS_KEY", hier.getName());
        return rec;
    }

    /**
     * The query holds no resources of its own, so release does nothing.
     */
    @Override
    public void release()
    {
    }
}
