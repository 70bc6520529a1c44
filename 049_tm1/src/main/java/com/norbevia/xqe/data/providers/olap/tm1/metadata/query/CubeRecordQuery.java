package com.norbevia.xqe.data.providers.olap.tm1.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.util.LocalizedString;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data provider query class used to query {@link CubeRecord}s.
 * @see CubeRecord
 */
public class CubeRecordQuery
        extends MetadataQuery<CubeRecord>
{
	/**
	 * The cube name to search on (optional).
	 */
	private String mCubeName = null;
	
	/**
	 * Construct a CubeRecordQuery
	 */
	public CubeRecordQuery (TM1MetadataSession session)
	{
		super(session);
	}
	
	/**
	 * Set the cube name to search on (optional).
	 * @param name
	 * 		The name of the cube to search on.
	 */
	public void setCubeName (String name)
	{
		mCubeName = name;
	}

	/**
	 * Executes the given cube query and returns the results.
	 * @return The list of acquired cube records.
	 * @throws TM1Exception
	 * 		Thrown if a fatal error occurred during the query.
	 */
	@Override
	public List<CubeRecord> execute ()
			throws TM1Exception
	{
		checkRangeRestrictions();
		if (mRangeSize < 1)
			return Collections.<CubeRecord>emptyList();
		// A named cube is only shallow-loaded, and a missing cube yields an empty list rather than
		// the "cannot find cube" error used elsewhere.
		if (null != mCubeName)
		{
			// If there is only one cube, we have to either return that one cube or nothing.
			TM1Cube cube = getLoader().shallowLoadCube(mCubeName);
			if (null == cube)
				return Collections.<CubeRecord>emptyList();
			// The single cube sits at position 0, so it is returned only when the requested range
			// covers index 0.
			if (isInRange(0))
				return Collections.<CubeRecord>singletonList(buildRecord(cube));
			else
				return Collections.<CubeRecord>emptyList();
		}
		else
		{
			List<TM1Cube> allCubes = getLoader().shallowLoadAllCubes();
			// With 4 cubes, from 1 and size 2, effectiveSize is min(2, 3) = 2, giving cubes 1 and
			// 2.
			int effectiveSize = Math.min(mRangeSize, allCubes.size() - mRangeFrom);
			if (effectiveSize <= 0)
				return Collections.<CubeRecord>emptyList();
			List<CubeRecord> records = new ArrayList<CubeRecord>(effectiveSize);
			for (int i = mRangeFrom; i < mRangeFrom + effectiveSize; ++i)
			{
				records.add(buildRecord(allCubes.get(i)));
			}
			return records;
		}
	}
	/**
	 * @param cube
	 * 		The TM1 cube object.
	 * @return The constructed cube record.
	 */
	private CubeRecord buildRecord (TM1Cube cube)
	{
        // Create a cube record and fill it in with data.
        CubeRecord record = new CubeRecord();
        record.setCatalogName("CATALOG");
        record.setName(cube.getName());
        record.setUniqueName(cube.getName());
        record.setDescription(cube.getName());
        record.setCaption(new LocalizedString(mLocale, cube.getCaption()));
        // The created date is the last schema update time, the same value used for the schema
        // update date.
        record.setCreatedDate(TM1Utils.getTimestampValue(cube.getLastSchemaUpdate()));
        record.setDataUpdateDate(TM1Utils.getTimestampValue(cube.getLastDataUpdate()));
        record.setSchemaUpdateDate(TM1Utils.getTimestampValue(cube.getLastSchemaUpdate()));
		// IsUnderFed is carried as a dynamic field because the record has no dedicated setter for
		// it.
		record.setDynamicFieldAsBoolean("IsUnderFed", cube.isUnderFed());
        return record;
	}

	@Override
	public void release ()
	{
		super.release();
	}
}
