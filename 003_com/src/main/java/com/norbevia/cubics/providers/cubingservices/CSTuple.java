/*
 * Extends the interpreter tuple so its members can be returned as server members, rebuilding plain
 * calculated members as CSCalculatedMember.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.virtual.VirtualCalculatedMember;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.sapi.IServerTuple;

public class CSTuple extends Tuple implements IServerTuple {

	public CSTuple(IMember[] mems, boolean checkTuple) {
		super(mems, checkTuple);
	}

	public IServerMember[] getCSMembers(){
		int sz = size();
		IServerMember[] result = new IServerMember[sz];
		for (int i=0; i<result.length; i++) {
			// Server-type calculated members are tested first, so they pass through unchanged and
			// are never rebuilt.
			if(getMember(i) instanceof CSCalculatedMember || getMember(i) instanceof VirtualCalculatedMember){
				result[i] = (IServerMember)getMember(i);
			}
			else if (getMember(i) instanceof CalculatedMember){
				CalculatedMember cm = (CalculatedMember) getMember(i);
				// The rebuilt member takes the name, level and calculation string, then receives
				// the source member's id.
				CSCalculatedMember cscm = new CSCalculatedMember(cm.getName(), cm.getLevel(), cm.getCalculationString());
				result[i]=(IServerMember)cscm;
				// Set the member id in the calcmembers
				((IMemberCubics)result[i]).setMemberId(((IMemberCubics)getMember(i)).getMemberId());
			} else {
				// Any other member is cast directly and must already implement IServerMember.
				result[i] =  (IServerMember)getMember(i);
			}
		}


		return result;
	}
}
