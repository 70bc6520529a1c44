/*
 * Returns member records for the accessible root members of one hierarchy in a named cube.
 * setCubeName and setHUN must both be set before execute. execute loads the cube, finds the
 * hierarchy and turns each accessible root into a record at depth 0. Unlike the other metadata
 * queries here, it neither calls checkRangeRestrictions nor reads the range fields, so all roots
 * come back in one list.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query;

import com.ibm.cognos.aurora.api.query.provider.dim.IMemberRecord;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.metadata.MemberRecord;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.MetadataRecordBuilder;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Cube;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Hierarchy;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Member;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataSession;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Query for finding the accessible root members of a hierarchy.
 * 
 *
 */
public class HierarchyRootMembersQuery extends MetadataQuery<IMemberRecord> {
	private String mCubeName = null;
	private String mHUN = null;

	
	public HierarchyRootMembersQuery(TM1MetadataSession session) {
		super(session);
	}
	
	public void setCubeName(String cubeName) {
		mCubeName = cubeName;
	}
	
	public void setHUN(String hun) {
		mHUN = hun;
	}
	

	@Override
	public List<IMemberRecord> execute() throws TM1Exception {
		// Ranges not supported here. Root members will always be returned in one big chunk.
		
		if (null == mCubeName) {
			throw new IllegalArgumentException("A cube name was not specified.");
		}
		// The HUN is looked up only inside the loaded cube, so both names are checked before
		// anything is loaded.
		if (null == mHUN) {
			throw new IllegalArgumentException("A Hierarchy Unique Name was not specified.");
		}
		
		TM1Cube cube = getLoader().loadCube(mCubeName);
		if (null == cube) {
			throw new QLSRuntimeException(TM1MessageKeys.MET_CubeNotFound,mCubeName);
		}
		
		TM1Hierarchy hierarchy = TM1Utils.findHierarchy(cube, mHUN, true);
		List<TM1Member> accessibleRoots = hierarchy.getAccessibleRoots();
		// The list is sized to the number of roots up front, and records keep the order returned
		// by getAccessibleRoots.
		List<IMemberRecord> records = new ArrayList<IMemberRecord>(accessibleRoots.size());
		for (TM1Member member : accessibleRoots) {
			MemberRecord rec = MetadataRecordBuilder.buildMember(member, mSharedFieldIndex);
			// Every record built here is a root, so each one gets depth 0 whatever buildMember
			// set.
			rec.setDepth(0);
			records.add(rec);
		}
		return records;
	}
}
