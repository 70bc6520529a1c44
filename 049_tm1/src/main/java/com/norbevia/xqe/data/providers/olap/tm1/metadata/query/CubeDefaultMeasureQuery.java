package com.norbevia.xqe.data.providers.olap.tm1.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1Member;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.Collections;
import java.util.List;

/**
 * The data provider query class used to query Default Measure for a Cube.
 */
public class CubeDefaultMeasureQuery
        extends MetadataQuery<String>
{
	/**
	 * The cube name to search on (required).
	 */
	private String mCubeName;

	/**
	 * Construct a CubeDefaultMeasureQuery.
	 */
	public CubeDefaultMeasureQuery (TM1MetadataSession session)
	{
		super(session);
	}

	/**
	 * Set the cube name to search on (required).
	 * 
	 * @param name
	 *        The name of the cube to search on.
	 */
	public void setCubeName (String name)
	{
		mCubeName = name;
	}

	/**
	 * Executes the given measure query and returns the results.
	 * 
	 * @return The list of acquired measure MUNs.
	 * @throws TM1Exception
	 *         Thrown if a fatal error occurred during the query.
	 */
	@Override
	public List<String> execute ()
			throws TM1Exception
	{
		// No range check or null cube name check is made here; at most one measure is ever
		// returned.
		TM1Cube cube = getLoader().loadCube(mCubeName, getCubeCache());
		if (null == cube)
			throw new TM1ODPException(TM1MessageKeys.MET_CANNOT_FIND_CUBE, mCubeName);
		TM1Dimension measureDimension = cube.getMeasureDimension();
		if (null == measureDimension)
			throw new TM1ODPException(TM1MessageKeys.MET_NO_MEASURE_DIMENSION, mCubeName);
		// Get the default hierarchy.
		TM1Hierarchy measureHier = measureDimension.getDefaultHierarchy();
		if (null == measureHier)
			throw new TM1ODPException(TM1MessageKeys.MET_NONEXISTANT_HIERARCHY, measureDimension.getDefaultHierarchyName());
		// A null or empty default member falls back to the first accessible root of the measure
		// hierarchy.
		String measureUN = measureHier.getDefaultMemberUN();
		if (null == measureUN || measureUN.length() == 0)
		{
			// No default member available; pick the first accessible root as default.
			List<TM1Member> roots = measureHier.getAccessibleRoots();
			if (!roots.isEmpty())
			{
				measureUN = roots.get(0).getProviderUniqueName();
			}
		}
		// If there is neither a default member nor an accessible root, the result is an empty list
		// rather than an error.
		if (null != measureUN && measureUN.length() > 0)
		{
			// Convert the provider UN to the MDDS form.
			measureUN = TM1Utils.convertProviderMUNToMDDSMUN(measureHier.getCommonMUNPrefix(), measureUN);
			return Collections.singletonList(measureUN);
		}
		return Collections.<String>emptyList();
	}
}
