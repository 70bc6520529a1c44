/*
 * Finds the default measure of one named cube and returns it as a list of at most one member
 * unique name. execute loads the cube through the session loader, then goes to its measure
 * dimension and that dimension's default hierarchy. It takes the hierarchy's default member, or
 * the first accessible root when no default is set. setCubeName must be called before execute,
 * because the name is read only there.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query;

import com.ibm.norbevia.aurora.core.util.UniqueNameGenerator;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Cube;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Dimension;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Hierarchy;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Member;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataSession;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.Collections;
import java.util.List;

public class CubeDefaultMeasureQuery extends MetadataQuery<String> {
	private String mCubeName;
	
	public CubeDefaultMeasureQuery(TM1MetadataSession session) {
		super(session);
	}

	public void setCubeName(String cubeName) {
		mCubeName = cubeName;
	}
	
	@Override
	public List<String> execute() throws TM1Exception {
		TM1Cube cube = getLoader().loadCube(mCubeName);
		if (null == cube) {
			// A missing cube is an error here, while a cube without a measure dimension below only
			// yields an empty list.
			throw new QLSRuntimeException(TM1MessageKeys.MET_CubeNotFound,mCubeName);
		}
		
		// Find the measure dimension.
		TM1Dimension measureDimension = cube.getMeasureDimension();
		if (null == measureDimension) {
			// The cube must have no measures.
			return Collections.emptyList();
		}
		
		// Find the default hierarchy.
		TM1Hierarchy measureHier = measureDimension.getDefaultHierarchy();
		// A measure dimension without a default hierarchy is reported as an error. The error names
		// the dimension and its default hierarchy name, joined by UniqueNameGenerator.
		if (null == measureHier) {
			throw new QLSRuntimeException(TM1MessageKeys.MET_HierarchyNotFound,
					UniqueNameGenerator.createUniqueName(measureDimension.getName(), measureDimension.getDefaultHierarchyName()));
		}
		
		// Find the default member unique name for this hierarchy.
		String measureUN = measureHier.getDefaultMemberUN();
		// Null and empty default member names are both treated as unset. When the hierarchy has no
		// accessible roots the fallback leaves measureUN unset, so the check below falls through
		// to an empty list.
		if (null == measureUN || measureUN.length() == 0) {
			// Take the first accessible root of the hierarchy.
			List<TM1Member> roots = measureHier.getAccessibleRoots();
			if (!roots.isEmpty()) {
				measureUN = roots.get(0).getProviderUniqueName();
			}
		}
		if (null != measureUN && measureUN.length() > 0) {
			// Convert MUN to MDDS format and insert prefix.
			measureUN = TM1Utils.convertProviderMUNToMDDSMUN(measureHier.getCommonMUNPrefix(), measureUN);
			return Collections.singletonList(measureUN);
		}
		
		return Collections.emptyList();
	}

}
