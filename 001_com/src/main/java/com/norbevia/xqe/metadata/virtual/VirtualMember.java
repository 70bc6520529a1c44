package com.norbevia.xqe.metadata.virtual;

import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.util.UniqueNameGenerator;

/**
 * This represents a virtual member obtained from a shell level.
 */
public class VirtualMember extends Member implements IMember {
	// Stays null when the member is created without a query
	private V5QuerySet v5Query = null;
	
	/**
	 * Creates a virtual member with the specified name and level.
	 */
	public VirtualMember(String memberName, ILevel aLevel) {
		this.name = memberName;
		this.level = aLevel;
	}
	
	/**
	 * Creates a virtual member with the specified name, level and V5Query.
	 */
	public VirtualMember(String memberName, ILevel aLevel, V5QuerySet query) {
		this.name = memberName;
		this.level = aLevel;
		this.v5Query = query;
	}
	
	public V5QuerySet getV5Query() {
		return this.v5Query;
	}
	
	/**
	 * @see com.norbevia.xqe.metadata.provider.Member#isRelational()
	 */
	public boolean isRelational() {
		return true;
	}

	/**
	 * @see com.norbevia.xqe.metadata.IMetadata#getUniqueName()
	 */
	public String getUniqueName() {
		if (uniqueName == null) {
			StringBuilder sb = new StringBuilder();
			// The format is hierarchy.level.member, each part passed through createUniqueName and
			// joined with ".". Both getHierarchy and getLevel must be non-null.
			sb.append(UniqueNameGenerator.createUniqueName(getHierarchy().getName()));
			sb.append(".");
			sb.append(UniqueNameGenerator.createUniqueName(getLevel().getName()));
			sb.append(".");
			sb.append(UniqueNameGenerator.createUniqueName(getName()));
			// Cached after the first call, so renaming the member afterwards leaves the old unique
			// name in place.
			uniqueName = sb.toString();
		}
		return uniqueName;
	}
}
