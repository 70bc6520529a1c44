package com.norbevia.xqe.resultset.interfaces;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;

/**
 * A set is a collection of tuples.
 */
public interface ISet extends Comparable<Object>
{
    /**
     * The column ordinal value used to reference data items that are not associated with per-measure summaries.
     */
	public static final int COLUMN_ORDINAL_REF_DATAITEM = -1;
	
	/**
     * Returns the tuple at position ordinal in this set
     **/
    public ITuple getTuple(long ordinal);

    /**
     * Requests that the dimension specified by dimension be removed from this set. If ignoreDuplicates is true, duplicate removal after
     * removing the dimension is bypassed -- this improves performance but may lead to duplicate tuples in the resulting set.
     **/
    public ISet removeDimension(IDimension dimension,  boolean ignoreDuplicates);

    /**
     * Requests that the hierarchy specified by hierarchy be removed from this set. If ignoreDuplicates is true, duplicate removal after
     * removing the hierarchy is bypassed -- this improves performance but may lead to duplicate tuples in the resulting set.
     **/
    public ISet removeHierarchy(IHierarchy hierarchy, boolean ignoreDuplicates);

    /**
     * Returns the number of distinct tuples in this set
     **/
    public long size();

    /**
	 * 
	 * @return a copy of the set
	 */
    public Object copy();

    /**
     * Returns true if this set contains the dimension specified, false otherwise.
     **/
    public boolean contains(IDimension dimension);

    /**
	 * Returns true if this set contains the hierarchy specified, false otherwise.
	 **/
    public boolean contains(IHierarchy hierarchy);
	
	/**
	 * Return all the dimensions for this set
	 * @return	the dimensions
	 */
	public IDimension[] getDimensions();
	
	/**
	 * Return all the hierarchies for this set.
	 * @return the hierarchies.
	 */
	public IHierarchy[] getHierarchies();
	
	/**
	 * Returns an array of integers which corresponds to a list of distinct
	 * values on each dimension in this set.
	 * @return the array of integers.
	 */
	public int[] getDimensionCardinality();

    /**
     * Returns an array of IMembers which constitute the unique members of this set's dimension specified by dimension or hierarchy. This is
     * the equivalent to iterating through the set and removing duplicate elements of the dimension/hierarchy of interest.
     **/
    public IMember[] getMembers(IDimension dimension);
 
    /**
	 * Returns an array of IMembers which constitute the unique members of this set's hierarchy specified
	 * @param hierarchy
	 * @return the array of IMembers
	 */
	public IMember[] getMembers(IHierarchy hierarchy);
	
	/**
	 * Returns an array of Array of IMembers which constitute the unique members of this set's dimensions specified
	 * @param dimensions
	 * @return the array of IMembers
	 */
    public IMember[][] getMembers(IDimension[] dimensions);
	 
	/**
	 * Returns an array of Array of IMembers which constitute the unique members of this set's hierarchies specified
	 * @param hierarchies
	 * @return the array of IMembers
	 */
    public IMember[][] getMembers(IHierarchy[] hierarchies);
	
    /**
     * Returns the set of ordinals within this set for which tuple occurs. In MDX (and particularly) MDX,there is no
     * concept of duplicate members within a set in MDX so this method will always return a set of ordinals with one element (or yield null
     * as is the case with RSAPIRowsetSet
     **/
    public long[] getOrdinals(ITuple tuple);

    /**
     * An optional optimization, returns a subset of this set such that size() of the result is one. Such a set is necessary for
     * CalculatedMember evaluation
     **/
    public ISet getSingleTupleSet();

    /**
     * An optional optimization, returns a subset of this set such that size() of the result is greater than one. Such a set is necessary for
     * CalculatedMember evaluation
     **/
    public ISet getMultipleTupleSets();

    /**
     * Returns true if this is an empty set, false otherwise
     **/
    public boolean isEmpty();

    /**
     * Returns a subset of this set without the dimensions specified in the array dimensions
     **/
    public ISet removeDimensions(IDimension[] dimensions);

    /**
     * Returns a subset of this set without the dimensions specified in the array dimensions
     * @param dimensions
     * @param ignoreDuplicates
     * @return the set
     */
    public ISet removeDimensions(IDimension[] dimensions, boolean ignoreDuplicates);

    /**
     * Returns a subset of this set without the hierarchies specified in the array hierarchies
     * @param hierarchies
     * @param ignoreDuplicates
     * @return the set
     */
    public ISet removeHierarchies(IHierarchy[] hierarchies, boolean ignoreDuplicates); 

    /**
     * @see removeDimensions()
     */
    public ISet removeDimension(IDimension dimension);

    /**
     * Force recalculation of cardinality on next call to getDimensionCardinality()
     */
    public void resetDimensionCardinality();
    
    /**
     * Returns an IIterator with no defined ordinal range
     */
    public IIterator iterator(); 
    
    /**
     * Returns an IIterator with a defined ordinal range.
     */
    public IIterator iterator(long start, long end);
    
    /**
     * Return an IDataItemInfo array for the specified dimension
     * @param dimension the dimension.
     * @return the IDataItemInfo array.
     */
	public IDataItemInfo[] getDataItemInfo(IDimension dimension);
	
	/**
	 * Return the ILevelInfo array belonging to the axis, for the dimension that is identified by dimensionNum
	 * and the ordinal (in the current set's tuple) for the column value 
	 * @param dimensionNum - Number of the dimension of interest
	 * @return  - the ILevelInfo array belonging to the axis
	 */
	public ILevelInfo[] getLevelInfo(int dimensionNum);
	
	/**
	 * @return true if it is known that the set is large and slow is acceptable
	 */
	public boolean isLargeSet();
}
