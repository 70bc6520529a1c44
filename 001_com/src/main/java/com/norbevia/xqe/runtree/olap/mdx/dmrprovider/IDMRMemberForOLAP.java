package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.metadata.IMember;

/**
 * Exposes the member that this OLAP-side member was built from.
 */
public interface IDMRMemberForOLAP {
	
	/**
	 * returns the original member
	 */
	public IMember getOriginalMember();

}
