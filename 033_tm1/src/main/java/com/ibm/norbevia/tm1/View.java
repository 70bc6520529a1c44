/*
 * Represents a cube view through a native handle: the constructor passes the pointer to Peer and
 * records the owning Cube, and every other member except getCube is a native method that can throw
 * TM1Exception. Callers obtain a Cellset from one of the execute overloads. They can adjust title
 * elements, per-axis subsets and empty suppression, recalculation, format and extract constraint,
 * and persist changes with save or saveAs.
 */
package com.ibm.norbevia.tm1;

public class View extends Peer
{
	/**
	 * Set only by the constructor and returned unchanged by getCube.
	 */
	private Cube m_Cube;

	/**
	 * Protected, so views are built only within this package or by subclasses; ptr goes straight
	 * to Peer.
	 */
	protected View(long ptr, Cube cube)
	{
		super(ptr);
		m_Cube = cube;
	}

	public Cube getCube()
	{
		return m_Cube;
	}
	
	public native String getName() throws TM1Exception;

	public native Cellset execute() throws TM1Exception;
	
	public native Cellset execute(String[] titleElements) throws TM1Exception;
	
	public native Cellset execute( String[] titleElements, long[] bounds, boolean idx) throws TM1Exception;
	
	public native void setTitleElements( String[] titleElements) throws TM1Exception;

	public native DimensionElement[] listTitleElements() throws TM1Exception;
	
	public native Subset[] listSubsets(ViewAxis axis) throws TM1Exception;
	
	public native long getNumSubsets(ViewAxis axis) throws TM1Exception;
	
	public native Subset getSubset(ViewAxis axis, long index) throws TM1Exception;
	
	public native void setSubset(ViewAxis axis, long index, Subset subset) throws TM1Exception;

	public native void setSubsets(ViewAxis axis, Subset[] subsets) throws TM1Exception;
	
	public native boolean getSuppressEmpty(ViewAxis axis) throws TM1Exception;
	
	public native void setSuppressEmpty(boolean state) throws TM1Exception;
	
	public native void setSuppressEmpty(ViewAxis axis, boolean state) throws TM1Exception;

	public native boolean getRecalculate() throws TM1Exception;
	
	public native void setRecalculate(boolean state) throws TM1Exception;

	public native String getViewFormat() throws TM1Exception;
	
	public native void setViewFormat(String format) throws TM1Exception;
	
	public native ExtractConstraint getExtractConstraint() throws TM1Exception;
	
	public native void setExtractConstraint( ExtractConstraint extractConstraint) throws TM1Exception;
	
	public native void clearData() throws TM1Exception;
	
	public native void save() throws TM1Exception;
	
	public native void saveAs(String newViewName, boolean overwrite) throws TM1Exception;
	
	public native void edit() throws TM1Exception;
	
	/**
	* Returns an estimate of the memory used by the view and cellset
	*/
	public native long getMemoryUsage() throws TM1Exception;	
}
