/*
 * Defines a metadata member that never has child members: either a placeholder named "(Not
 * Specified)" on a given level, or a named member placed one level below its parent.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.util.OrderedMap;

public class SimpleMember extends Member {

	public SimpleMember(Level topLevel) {
		super("(Not Specified)", topLevel);
	}
	
	public SimpleMember(IMember parent, String memberName) {
		super(memberName, (Level) parent.getLevel().getNextLevel());
		
		this.setParentMember(parent);
	}
	
	@Override
	public OrderedMap<IMember> fetchChildMembers() {
		return new OrderedMap<IMember>();
	}
}
