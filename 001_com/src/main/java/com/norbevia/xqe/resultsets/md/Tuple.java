/*
 * Represents a tuple as an array of members, one per hierarchy, with lookups by position,
 * dimension or hierarchy and removal that yields new tuples. Member-containment tests compare by
 * identity, unwrapping ContextMember on either side, while equals and hashCode use the members'
 * own equals and hash. The hash is memoized, and the owning cube is found lazily from the members
 * and then cached.
 */
package com.norbevia.xqe.resultsets.md;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.Arrays;

public class Tuple implements ITuple {
	private static final String CLOSE_BRACKET = ")";

	private static final String OPEN_BRACKET = "(";

	private static final int HASHING_PRIME_37 = 37;

	private static final int HASHING_PRIME_17 = 17;

	static final long serialVersionUID = 1L;
	private IMember[] members;
	/**
	 * -1 means not yet computed; a real hash of -1 is simply recomputed on every call.
	 */
	private int hashCode = -1;
	private ICube cube;

/**
 * Create a tuple for each member
 */
	public static Tuple[] createTuplePerMember(IMember[] members) {
		Tuple[] tuples = new Tuple[members.length];
		for (int i = 0; i < members.length; i++) {
			tuples[i] = new Tuple(members[i]);
		}
		return tuples;
	}

	public Tuple(IMember member) {
		this(new IMember[] { member }, false);
	}

	public Tuple(IMember[] pMembers) {
		this(pMembers, true);
	}

	/**
	 * Stores the given array itself, which later callers such as SetBase's iterator overwrite in
	 * place.
	 */
	public Tuple(IMember[] pMembers, boolean checkDimensionality) {
		members = pMembers;
	}

	public int compareTo(Object o) {
		// Orders by hash, then by string form for unequal tuples that share a hash.
		int h = hashCode();
		int oh = o.hashCode();
		if (h != oh)
			return h < oh ? -1 : 1;
		if (equals(o))
			return 0;
		return toString().compareTo(o.toString());
	}

public boolean contains(IDimension d) {
		return getMember(d) != null;
	}

	public boolean contains(IHierarchy h) {
		return getMember(h) != null;
	}

	/**
	 * Example: a ContextMember wrapping m matches a plain m here, and two wrappers match when they
	 * wrap the same object.
	 */
	public boolean contains(IMember m) {
		for (int i = 0; i < members.length; i++) {
			if (m instanceof ContextMember) {
				ContextMember cm = (ContextMember) m;
				if (members[i] instanceof ContextMember) {
					if (cm.getMember() == ((ContextMember) members[i])
							.getMember())
						return true;
				} else if (cm.getMember() == members[i])
					return true;
			} else if (members[i] instanceof ContextMember) {
				if (((ContextMember) members[i]).getMember() == m)
					return true;
			} else if (members[i] == m)
				return true;
		}
		return false;
	}

	/**
	 * True when every member of t is found here; an empty t is always contained.
	 */
	public boolean contains(ITuple t) {
		for (int i = 0; i < t.size(); i++) {
			if (!contains(t.getMember(i)))
				return false;
		}
		return true;
	}

	public IMember getMember(int index) {
		  // -1 is accepted as a not-found index and maps to null.
		  if (index == -1) return null;
		    return members[index];
	}
	
	/**
	 * Returns the first member whose dimension is d by identity, or null.
	 */
	public IMember getMember(IDimension d) {
		IMember result = null;
		boolean found = false;
		for (int i = 0; i < this.members.length && !found; i++) {
			if (this.members[i].getLevel().getHierarchy().getDimension() == d) {
				found = true;
				result = this.members[i];
			}
		}
		return result;
	}

	/**
	 * Unlike the dimension lookup, hierarchies are matched with equals.
	 */
	public IMember getMember(IHierarchy h) {
		IMember result = null;
		boolean found = false;
		for (int i = 0; (i < this.members.length) && (!found); i++) {
			if (this.members[i].getHierarchy().equals(h)) {
				found = true;
				result = this.members[i];
			}
		}
		return result;
	}

	public IMember[] getMembers() {
		return this.members;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Tuple))
			return false;

		Tuple tuple = (Tuple) o;

		if (!Arrays.equals(members, tuple.members))
			return false;

		return true;
	}

	/**
	 * Seeded with 17, then 37 times the running value plus each member's hash: members with hashes
	 * 1 and 2 give (17*37+1)*37+2 = 23312.
	 */
	public int hashCode() {
		if (hashCode == -1) {
			hashCode = 17;

			for (int i = 0; i < members.length; i++) {
				hashCode = (37 * hashCode + members[i].hashCode());
			}
		}

		return hashCode;
	}

	/**
	 * The result is sized for exactly one removed member, so d is expected to occur once;
	 * Set.removeDimension checks contains first. This tuple's members are not changed.
	 */
	public ITuple remove(IDimension d) {
		this.hashCode = -1;
		IMember[] mems = new IMember[this.members.length - 1];
		int count = 0;
		for (int i = 0; i < this.members.length; i++)
			if (this.members[i].getLevel().getHierarchy().getDimension() != d) {
				mems[(count++)] = this.members[i];
			}
		return new Tuple(mems, false);
	}

	public ITuple remove(IHierarchy h) {
		// clear out the memoized hash
		this.hashCode = -1;
		IMember[] mems = new IMember[this.members.length - 1];
		int count = 0;
		for (int i = 0; i < this.members.length; i++)
			if (!this.members[i].getLevel().getHierarchy().equals(h)) {
				mems[(count++)] = this.members[i];
			}
		return new Tuple(mems, false);
	}

	/**
	 * A member without a level yields a null entry rather than an exception.
	 */
	public IDimension[] getDimensions() {
		IDimension[] result = new IDimension[this.members.length];
		for (int i = 0; i < result.length; i++) {
			ILevel level = this.members[i].getLevel();
			if (level != null)
				result[i] = level.getHierarchy().getDimension();
			else {
				result[i] = null;
			}
		}
		return result;
	}

	public IHierarchy[] getHierarchies() {
		IHierarchy[] result = new IHierarchy[this.members.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = this.members[i].getLevel().getHierarchy();
		}
		return result;
	}

	public int size() {
		return this.members.length;
	}

	/**
	 * Example: members a and b give (a, b); no members give ().
	 */
	public String toString() {
		String s;
		if (this.members.length > 0)
			s = "(" + this.members[0].toString();
		else
			s = "(";
		for (int i = 1; i < this.members.length; i++) {
			s = s + ", " + this.members[i].toString();
		}
		s = s + ")";

		return s;
	}

	public void toXML(XMLWriter xmlWriter) {
		xmlWriter.beginElement("Tuple", -1);
		for (int idx = 0; idx < size(); idx++) {
			IMember member = this.getMember(idx);
			member.toXML(xmlWriter);
		}
		xmlWriter.endElement();
	}

	/**
	 * Builds the new tuple from each member's copy() result and carries the cube over.
	 */
	public Object copy() {
		IMember[] memberArray = new IMember[members.length];
		for (int i = 0; i < this.members.length; i++) {
			memberArray[i] = (IMember) this.members[i].copy();
		}
		Tuple t = new Tuple(memberArray);
		t.setCube(this.cube);
		return t;
	}

	/**
	 * Takes the dimension's cube from the first member that is a measure or whose dimension is not
	 * shareable, caches it, and throws when no member qualifies.
	 */
	public ICube getCube() {
		if (cube != null)
			return this.cube;
		if (members != null) {
			for (IMember member : members) {
				if ((member.isMeasure()) || (!member.getDimension().isShareable())) {
					this.cube = member.getDimension().getCube();
					break;
				}
			}
		}
		if (cube == null) {
			throw new UnsupportedOperationException("Could not determine cube for Tuple.");
		}
		return this.cube;
	}

	public void setCube(ICube c) {
		this.cube = c;
	}
}
