package com.ibm.cubeservices.mdx.server;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.protocol.CubeMetaDataMessage;
import com.ibm.cubeservices.mdx.protocol.CubeStatusMessage;
import com.ibm.cubeservices.mdx.protocol.MemberSetMessage;
import com.ibm.cubeservices.mdx.protocol.Message;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;

import java.util.ArrayList;
import java.util.Date;

/**
 * Builds replies for cube status and member-set requests.
 */
public class CubingEngine {
	
	/**
	 * Return the status of the cube
	 * @param cube A ICSCube object.
	 * @param startDateOnClient The cube start date known to the client
	 * @param lastSchemaUpdateOnClient The last schema update date known to the client
	 * @return A status message if the client's cube is current, otherwise the cube meta data message
	 * @throws CubeException
	 * @throws MDXException
	 */
	public static Message getCubeStatus(ICSCube cube, Date startDateOnClient, Date lastSchemaUpdateOnClient) throws CubeException, MDXException {
		// Sanity checking
		if (startDateOnClient == null || lastSchemaUpdateOnClient == null) {
			// Without both client dates the client's copy cannot be checked, so full metadata is
			// sent.
			return new CubeMetaDataMessage(cube);
		}
		
		// Make a decision: do you want to send cube meta data to client?
		if (cube.getStartDate() == null || cube.getLastSchemaUpdate() == null) {
			return new CubeMetaDataMessage(cube);
		} 
		
		// The client is stale if either of its dates is earlier than the cube's. A client date
		// later than the cube's counts as current.
		boolean isCubeAltered = startDateOnClient.before(cube.getStartDate())
										|| lastSchemaUpdateOnClient.before(cube.getLastSchemaUpdate());
		if (isCubeAltered) {
			return new CubeMetaDataMessage(cube);
		}
		
		// Sanity check: must have consistent start date
		assert(startDateOnClient.equals(cube.getStartDate()));
		
		// The client is current, so only the status fields are sent in place of the full metadata.
		CubeStatusMessage statusMsg = new CubeStatusMessage();
		statusMsg.setCubeName( cube.getName() );
		statusMsg.setStatus( cube.getState() );
		statusMsg.setCreateDate( cube.getCreateDate() );
		statusMsg.setStartDate( cube.getStartDate() );
		statusMsg.setStopDate( cube.getStopDate() );
		statusMsg.setLastSchemaUpdate( cube.getLastSchemaUpdate() );
		statusMsg.setLastDataUpdate( cube.getLastDataUpdate() );
		
		return statusMsg;
	}

	/**
	 * Return a set of (level/hierarchy/calculated) members depends on the parameter passed in.
	 * @param cube A ICSCube object.
	 * @param relation The relationship the set of members to be found
	 * @param includeCalcMembers A boolean flag indicates whether calculated members are included in the result set.
	 * @param mdObjName Fully qualified metadata name of a level, hierarchy or member
	 * @return The member set message
	 * @throws Exception
	 */
	public static Message getMemberSet(ICSCube cube, int relation, boolean includeCalcMembers, String mdObjName) throws Exception {
		Message omsg = null;

		Object cs = null;
		ArrayList relationList = new java.util.ArrayList();
		switch (relation) {
		// 64 lists the members of the named level.
		case 64 :
			cs = cube.lookupLevel(mdObjName);
			if (cs == null) {
				String levelId[] = new String[1];
				levelId[0] = mdObjName;
				throw new CubeException.InvalidLevelIdentifier(levelId);
			}
			IServerLevel level = (IServerLevel) cs;
			IServerMember[] levelMembers = level.getCSMembers(includeCalcMembers);
			for (int i = 0; i < levelMembers.length; i++) {
				relationList.add(levelMembers[i]);
			}
			omsg = new MemberSetMessage(cube, mdObjName, relation, relationList);
			break;
		// 128 lists members of the named hierarchy: the measure level for a measure hierarchy,
		// otherwise the root members' relations under code 24.
		case 128 :
			cs = cube.lookupHierarchy(mdObjName);
			if (cs == null) {
				throw new CubeException.NoHierarchyException(mdObjName);
			}
			IServerHierarchy hierarchy = (IServerHierarchy) cs;
			if (hierarchy.isMeasure()) {
				level = hierarchy.getCSLevel(0);
				levelMembers = level.getCSMembers(includeCalcMembers);
				for (int i = 0; i < levelMembers.length; i++) {
					relationList.add(levelMembers[i]);
				}
			} else {
				IServerMember[] rootMembers = hierarchy.getCSRootMembers(false);

				// The reply carries 24, not the 128 that was requested.
				relation = 24;
				ArrayList tmpRelationList = new ArrayList();

				if (rootMembers != null && rootMembers.length > 0) {

					for (int i = 0; i < rootMembers.length; i++) {
						// The same tmpRelationList is passed for every root and added in full each
						// time. Unless getRelationsOf clears it, members from earlier roots are
						// added again.
						rootMembers[i].getRelationsOf(relation, includeCalcMembers, tmpRelationList);
						relationList.addAll(tmpRelationList);
					}
				}
			}
			omsg = new MemberSetMessage(cube, mdObjName, relation, relationList);
			break;
		default :
			// Bit 0x100 asks for the top of a hierarchy. It gives the all member's relations under
			// code 3, or the root members when there is no all member.
			if ((relation & 0x100) != 0) {
				boolean foundHier = false;
				IServerHierarchy hier = null;
				IServerMember allMember = null;
				hier = cube.lookupHierarchy(mdObjName);
				if (hier == null) {
					cs = cube.lookupMember(mdObjName);
					if (cs == null) {
						throw new CubeException.NoHierarchyException(mdObjName);
					}
					hier = ((IServerMember) cs).getCSHierarchy();
				} else {
					foundHier = true;
				}

				allMember = hier.getCSAllMember();
				if (allMember == null) {
					levelMembers = hier.getCSRootMembers(true);
					for (int i = 0; i < levelMembers.length; i++) 
						relationList.add(levelMembers[i]);
				} else {
					allMember.getRelationsOf(3, includeCalcMembers, relationList);
				}

				// When mdObjName named a hierarchy the reply stops here. When it named a member,
				// the bit is cleared and the member's own relations are added to the same list.
				if (foundHier) {
						omsg = new MemberSetMessage(cube, mdObjName, relation, relationList);
						break;
				}
				relation &= ~0x100;
			}
			IServerMember m = cube.lookupMember(mdObjName);
			if (m == null) {
				throw new CubeException.NoSuchMemberException(mdObjName);
			}
			m.getRelationsOf(relation, includeCalcMembers, relationList);
			omsg = new MemberSetMessage(cube, mdObjName, relation, relationList);
		}
		return omsg;
	}
}
