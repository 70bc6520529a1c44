package com.norbevia.xqe.resultsets.md;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a set of all of the members within the default hierarchy
 * of a particular dimension. 
 * The members are only loaded when first needed.
 *
 */
public class DimensionMembersSet extends SetBase {
	private static final long serialVersionUID = 1L;

	private final IDimension dimension;
	
	private List<IMember> members;
	
	public DimensionMembersSet(IDimension theDimension) {
		this.dimension = theDimension;
	}
	
	@SuppressWarnings("unchecked")
	private void initialise() {
		if (members == null) {
			List<ILevel> levels = dimension.getDefaultHierarchy().getLevels();
			
			members = new ArrayList<IMember>();
			for (ILevel l : levels) {
				members.addAll(l.getMembers());
			}
		}
	}
	/**
	 * This set has just one dimension.
	 * @return For this subclass, just a one-element array holding the single dimension.
	 */
	public IDimension[] getDimensions() {
		return new IDimension[]{this.dimension};
	}
	
	/**
	 * Removing a dimension is not supported by this set.
	 * 
	 * @param dim Dimension to remove.
	 * @param retainDuplicates
	 * 
	 * @return Always null.
	 */
	public ISet removeDimension(IDimension dim, boolean retainDuplicates) {
		// The member list is loaded even though null is returned.
		initialise();
		
		return null;
	}
	
	/**
	 * Removing a hierarchy is not supported by this set.
	 * 
	 * @param h Hierarchy to remove.
	 * @param retainDuplicates
	 * 
	 * @return Always null.
	 */
	public ISet removeHierarchy(IHierarchy h, boolean retainDuplicates) {
		initialise();
		
		return null;
	}	
	
	/**
	 * @param index  The position in the Set whose Tuple is to be retrieved.
	 * @return The Tuple at the specified index in the Set.
	 */
	public ITuple getTuple(long index) {
		initialise();
		
		// The index is cast to int, so positions beyond the int range are not reachable.
		return new Tuple(members.get( (int)index));
	}
	
	/**
	 * Number of tuples in this set.
	 * @return long Number of tuples in this set.
	 */
	public long size() {
		initialise();
		
		return members.size();
	}

}
