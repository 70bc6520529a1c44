package com.norbevia.xqe.data.providers.olap.tm1.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.util.LocalizedString;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data provider query class used to query {@link DimensionRecord}s.
 * @see DimensionRecord
 */
public class DimensionRecordQuery
        extends MetadataQuery<DimensionRecord>
{
	/**
	 * The cube name to search on (required).
	 */
	private String mCubeName = null;
	
	/**
	 * The Dimension Unique Name to search on (optional).
	 */
	private String mDUN = null;
	
	/**
	 * Construct a DimensionRecordQuery.
	 * @param session
	 * 		The parent session.
	 */
	public DimensionRecordQuery (TM1MetadataSession session)
	{
		super(session);
	}
	
	/**
	 * Set the cube name to search on (required).
	 * @param name
	 * 		The name of the cube to search on.
	 */
	public void setCubeName (String name)
	{
		mCubeName = name;
	}
	
	/**
	 * Set the Dimension Unique Name (optional).
	 * @param dun
	 *      The Dimension Unique Name to search on.
	 */
	public void setDUN (String dun)
	{
	    mDUN = dun;
	}

	/**
	 * Executes the given dimension query and returns the results.
	 * @return The list of acquired dimension records.
	 * @throws TM1Exception
	 * 		Thrown if a fatal error occurred during the query.
	 */
	@Override
	public List<DimensionRecord> execute ()
			throws TM1Exception
	{
		checkRangeRestrictions();
		// We must have a cube name.
		if (null == mCubeName)
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "A cube name was not specified.");

		if (mRangeSize < 1)
			return Collections.<DimensionRecord>emptyList();
		TM1Cube cube = getLoader().loadCube(mCubeName, getCubeCache());
		if (null == cube)
			throw new TM1ODPException(TM1MessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
		List<TM1Dimension> dimensionsFound = new ArrayList<TM1Dimension>();
		// When a DUN is given, at most one dimension is collected; an unmatched DUN gives an empty
		// result, not an error.
		if (null != mDUN)
		{
		    // We just want one dimension. Find it, if it exists.
		    TM1Dimension dimension = TM1Utils.findDimension(cube, mDUN, false);
		    if (null != dimension)
		        dimensionsFound.add(dimension);
		}
		else
		    dimensionsFound.addAll(cube.getDimensions());
		// Limit by range.
		int effectiveSize = Math.min(mRangeSize, dimensionsFound.size() - mRangeFrom);
		if (effectiveSize <= 0)
			return Collections.<DimensionRecord>emptyList();
		List<DimensionRecord> records = new ArrayList<DimensionRecord>(effectiveSize);
		for (int i = mRangeFrom; i < mRangeFrom+effectiveSize; ++i)
		{
			records.add(buildRecord(dimensionsFound.get(i)));
		}
		return records;
	}
	/**
	 * @param dimension
	 * 		The TM1 dimension object.
	 * @return The constructed dimension record.
	 */
	private DimensionRecord buildRecord (TM1Dimension dimension)
	{
		TM1Cube cube = dimension.getCube();
        // Create a dimension record and fill it in with data.
        DimensionRecord record = new DimensionRecord();
        record.setCatalogName("CATALOG");
        record.setCubeName(cube.getName());
        record.setName(dimension.getName());
		record.setCaption(new LocalizedString(mLocale, dimension.getCaption()));
        record.setUniqueName(dimension.getUniqueName());
        record.setDescription(dimension.getCaption());
        // The cardinality is narrowed to int, so values above the int range would wrap.
        record.setCardinality((int)dimension.getCardinality());
        // The dimension must have a default hierarchy, since its unique name is read without a
        // null check.
        record.setDefaultHierarchyUniqueName(dimension.getDefaultHierarchy().getUniqueName());
        // Measure is tested before time, so a dimension flagged as both is reported as a measure
        // dimension.
        if (dimension.isMeasureDimension())
        	record.setType(DimensionTypeEnum.MEASURE);
        else if (dimension.isTimeDimension())
        	record.setType(DimensionTypeEnum.TIME);
        else
        	record.setType(DimensionTypeEnum.REGULAR);
        record.setHidden(false);
        // The dimension name serves as both the unique id and the PPDS_KEY dynamic field.
        record.setUniqueId(dimension.getName());
        record.setDynamicField("PPDS_KEY", dimension.getName());
        return record;
	}

	@Override
	public void release ()
	{
	}
}
