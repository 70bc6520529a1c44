package com.norbevia.xqe.resultset.interfaces;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.util.xml.XMLWriter;

/**
 * A representation of a multidimensional cursor position. See RSAPITuple for a more detailed description
 **/
public interface ITuple
{
    /**
     * Returns true if this tuple contains the dimension specified, false otherwise.
     **/
    public boolean contains(IDimension dimension);
    /**
     * Returns true if this tuple contains the hierarchy specified, false otherwise.
     **/
    public boolean contains(IHierarchy hierarchy);
    /**
     * Returns true if this tuple contains the member specified, false otherwise.
     **/
    public boolean contains(IMember member);
    /**
     * Returns true if this tuple contains the tuple specified, false otherwise.
     **/
    public boolean contains(ITuple tuple);
    
    /**
	 * Returns the IMember of the dimension specified
	 * @param dimension
	 * @return the IMember
	 */
	public IMember getMember(IDimension dimension);
	
	/**
	 * Returns the IMember of the hierarchy specified
	 * @param hierarchy
	 * @return the IMember
	 */
	public IMember getMember(IHierarchy hierarchy);
    
	/**
	 * Returns every member in the tuple, in the order used by getMember(int).
	 */
	public IMember[] getMembers();
	
	/**
	 * Returns the tuple derived by removing from this tuple the dimension specified 
	 * @param dimension
	 * @return the ITuple
	 */
	public ITuple remove(IDimension dimension);
	
	/**
	 * Returns the tuple derived by removing from this tuple the hierarchy specified 
	 * @param hierarchy
	 * @return the ITuple
	 */
	public ITuple remove(IHierarchy hierarchy);
    
    /**
	 * 
	 * @return the array of dimensions for the tuple
	 */
	public IDimension[] getDimensions();
	
	/**
	 * 
	 * @return the array of hierarchies for the tuple
	 */
	public IHierarchy[] getHierarchies();
	
	/**
	 * Returns the IMember for the dimension at ordinal
	 * @param ordinal
	 * @return the IMember
	 */
	public IMember getMember(int ordinal);
	
	/**
	 * 
	 * @return the size of the tuple
	 */
	public int size();
    
    /**
     * Writes the tuple to the given writer as XML elements.
     */
    public void toXML(XMLWriter writer);
    
    /**
     * Returns an untyped copy; callers cast it back to ITuple.
     */
    public Object copy();
    
    /**
     * The cube this tuple belongs to, which setCube may replace.
     */
    public ICube getCube();

    public void setCube(ICube cube);
}
