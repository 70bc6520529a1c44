package com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.record.DimensionRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Get a range of dimension records for the given cube name. Results can be limited by a range of
 * dimensions.
 * 
 */
public class DimensionRecordQuery extends MetadataQuery<DimensionRecord>
{
    private String mCubeName = null; ///< Restrict results to this cube by name
    private String mDUN = null; ///< The dimension unique name set by the caller.

    /**
     * Create an instance from the session.
     * 
     * @param session
     */
    public DimensionRecordQuery( TM1RESTMetadataSession session )
    {
        super(session);
    }

    /**
     * Set the cube name.
     * 
     * @param cubeName
     *            The cube to find dimension records for.
     */
    public void setCubeName( String cubeName )
    {
        mCubeName = cubeName;
    }

    /**
     * Set the dimension unique name.
     * 
     * @param dun
     *            The dimension unique name.
     */
    public void setDUN( String dun )
    {
        mDUN = dun;
    }

    /**
     * Returns the slice [mRangeFrom, mRangeFrom + mRangeSize) of the cube's dimensions in cube
     * order. When mDUN is set, only the dimension with that unique name is considered.
     */
    @Override
    public List<DimensionRecord> execute()
    {
        checkRangeRestrictions();

        if (null == mCubeName)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "A cube name was not specified.");
        }

        // A zero or negative range size returns an empty list before the cube is loaded, so a
        // missing cube goes unreported then.
        if (mRangeSize < 1)
        {
            return Collections.emptyList();
        }

        TM1Cube cube = getLoader(getCubeLocales()).loadCube(mCubeName, getCubeCache());
        if (null == cube)
        {
            throw new TM1RESTODPException(TM1RESTMessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
        }

        List<TM1Dimension> dimensionsFound = new ArrayList<TM1Dimension>();
        for (TM1Dimension dim : cube.getDimensions())
        {
            if (null == mDUN || mDUN.equals(dim.getUniqueName()))
            {
                dimensionsFound.add(dim);
            }
        }

        // Clips the range to what exists. With 5 dimensions, from 3 and size 10, effective size is
        // min(10, 2) = 2, giving indexes 3 and 4; from 7 gives -2, so the result is empty.
        int effectiveSize = Math.min(mRangeSize, dimensionsFound.size() - mRangeFrom);
        if (effectiveSize <= 0)
        {
            return Collections.emptyList();
        }
        List<DimensionRecord> records = new ArrayList<DimensionRecord>(effectiveSize);

        for (int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i)
        {
            records.add(buildRecord(dimensionsFound.get(i)));
        }
        return records;
    }

    /**
     * build a dimension record from a TM1Dimension.
     * 
     * @param dim
     *            The TM1Dimension to build a record from.
     * @return a DimensionRecord with the attributes of the provided dimension.
     */
    private DimensionRecord buildRecord( TM1Dimension dim )
    {
        TM1Cube cube = dim.getCube();
        DimensionRecord rec = new DimensionRecord();
        rec.setCatalogName("CATALOG");
        rec.setCubeName(cube.getName());
        rec.setName(dim.getName());
        rec.setCaption(dim.getLocalizedCaption());
        rec.setUniqueName(dim.getUniqueName());
        rec.setDescription(dim.getCaption());
        // Cardinality is narrowed to int; larger values wrap.
        rec.setCardinality((int) dim.getCardinality());
        rec.setDefaultHierarchyUniqueName(dim.getDefaultHierarchy().getUniqueName());
        // Measure takes precedence over time if a dimension reports both.
        if (dim.isMeasureDimension())
        {
            rec.setType(DimensionTypeEnum.MEASURE);
        }
        else if (dim.isTimeDimension())
        {
            rec.setType(DimensionTypeEnum.TIME);
        }
        else
        {
            rec.setType(DimensionTypeEnum.REGULAR);
        }
        rec.setHidden(false);
        rec.setUniqueId(dim.getName());
        rec.setDynamicField("PPDS_KEY", dim.getName());
        return rec;
    }
}
