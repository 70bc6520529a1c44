package com.norbevia.xqe.data.providers.olap.tm1.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Attribute;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataSession;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.util.LocalizedString;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data provider query class used to query {@link AliasRecord}s.
 * @see AliasRecord
 */
public class AliasRecordQuery
        extends MetadataQuery<AliasRecord>
{
	/**
	 * The cube name to search on (required).
	 */
	private String mCubeName = null;
	
	/**
	 * Construct an AliasRecordQuery.
	 * @param session
	 * 		The parent session.
	 */
	public AliasRecordQuery (TM1MetadataSession session)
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
	 * Executes the given alias query and returns the results.
	 * @return The list of acquired alias records.
	 * @throws TM1Exception
	 * 		Thrown if a fatal error occurred during the query.
	 */
	@Override
	public List<AliasRecord> execute ()
			throws TM1Exception
	{
		// Range restrictions are checked before the cube name, so a bad range is reported even
		// when no cube name was set.
		checkRangeRestrictions();
		// We must have a cube name.
		if (null == mCubeName)
			throw new TM1ODPException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "A cube name was not specified.");
		
		// A zero or negative range size returns nothing without loading the cube.
		if (mRangeSize < 1)
			return Collections.<AliasRecord>emptyList();
		TM1Cube cube = getLoader().loadCube(mCubeName, getCubeCache());
		if (null == cube)
			throw new TM1ODPException(TM1MessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
		List<TM1Attribute> aliasesFound = new ArrayList<TM1Attribute>();
		for (TM1Dimension dimension : cube.getDimensions())
		{
			for (TM1Attribute attribute : dimension.getAttributes())
			{
				// Only attributes whose description is exactly "alias" are kept; the comparison is
				// case-sensitive and null-tolerant.
				if ("alias".equals(attribute.getDescription()))
					aliasesFound.add(attribute);
			}
		}
		// Limit by range.
		int effectiveSize = Math.min(mRangeSize, aliasesFound.size() - mRangeFrom);
		if (effectiveSize <= 0)
			return Collections.<AliasRecord>emptyList();
		List<AliasRecord> records = new ArrayList<AliasRecord>(effectiveSize);
		for (int i = mRangeFrom; i < mRangeFrom+effectiveSize; ++i)
		{
			records.add(buildRecord(aliasesFound.get(i)));
		}
		return records;
	}
	/**
	 * @param alias
	 * 		The TM1 alias attribute object.
	 * @return The constructed alias record.
	 */
	private AliasRecord buildRecord (TM1Attribute alias)
	{
        // Create an alias record and fill it in with data.
		TM1Dimension dimension = alias.getDimension();
		TM1Cube cube = dimension.getCube();
        AliasRecord record = new AliasRecord();
        record.setCatalogName("CATALOG");
        record.setCubeName(cube.getName());
        record.setDimensionUniqueName(dimension.getUniqueName());
        record.setName(alias.getUniqueName());
		record.setUniqueName(alias.getUniqueName());
		// The caption is the alias unique name, not a localized caption from the server.
		record.setCaption(new LocalizedString(mLocale, alias.getUniqueName()));
        return record;
	}
}
