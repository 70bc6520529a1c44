package com.norbevia.xqe.metadata.provider.mfw4j.virtual;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.util.UniqueNameGenerator;

/**
 * A relational Member in a Hierarchy.
 */
public class VirtualMember extends Member implements IMember {

	/**
	 * Constructor
	 * 
	 * @param memberName
	 *            name of member
	 * @param aLevel
	 *            level of the member
	 */
	public VirtualMember(String memberName, ILevel aLevel) {
		this.name = memberName;
		this.level = aLevel;
	}

	/**
	 * @return always true
	 */
	public boolean isRelational() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getUniqueName() {
		// The name has the form hierarchy.level.member, built and cached on the first call, so
		// later renames are not picked up.
		if (uniqueName == null) {
			StringBuffer sb = new StringBuffer();
			sb.append(UniqueNameGenerator.createUniqueName(getHierarchy()
					.getName()));
			sb.append(".");
			sb.append(UniqueNameGenerator.createUniqueName(getLevel().getName()));
			sb.append(".");
			sb.append(UniqueNameGenerator.createUniqueName(getName()));
			uniqueName = sb.toString();
		}
		return uniqueName;
	}

}
