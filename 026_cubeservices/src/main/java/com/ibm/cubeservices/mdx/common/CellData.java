package com.ibm.cubeservices.mdx.common;

import com.ibm.cubeservices.mdx.protocol.Message;

import java.util.HashMap;

/**
 * CellData.java uses a HashMap so that only the cells that are included in NON_EMPTY are kept
 * 
 */
public class CellData {

	// the cell values are stored in this map, keyed by cell ordinal
	private HashMap mData=null; 
	
	// the axis lengths are stored in this array
	private int[] mAxisLengths; 
	
	/**
	 * Stays -1 only until the constructor sets it; pack() writes exactly this many values,
	 * whatever unpack() read.
	 */
	private int numCells = -1;  
	
	// axis lengths are given in the same order as the location indices passed to add()
	public CellData(int[] axisLengths){
		mData=new HashMap();
		this.mAxisLengths=axisLengths;
		assert (mAxisLengths != null);
		
		numCells = 1;
		for (int i=0; i<mAxisLengths.length; i++)
		{
			// The product of all axis lengths; with no axes it stays 1, and an axis of length 0
			// makes it 0.
			numCells *= mAxisLengths[i];
		}
	}
	
	public void add ( int[] location, Object val ){
		
		// the location is linearised into a single key, with location[0] as the outermost index:
		// ((location[0] * L1 + location[1]) * L2 + location[2]) ... * Ln + location[n]
		// where Lj is mAxisLengths[j]; mAxisLengths[0] is therefore not used here
		
		int loc = location[0];
		for (int j=1; j<mAxisLengths.length; j++)
		{
			loc *= mAxisLengths[j];
			loc += location[j];
		}
		
		// A second add() at the same location replaces the earlier value.
		mData.put(new Integer(loc),val);
	}

	public void unpack( Message msg ) throws Exception{
		// This local count hides the field, so getNumCells() and pack() still use the count from
		// the axis lengths.
		int numCells = msg.readInt();
		
		for(int i=0;i< numCells; i++)
		{
			Object value=msg.readObject();
			// Null cells leave no entry, so getCellValue() gives null for them just as for cells
			// never added.
			if(value != null) //don't store null values!
				mData.put(new Integer(i),value);
		}

	}	
	
	/**
	 * store all the values in order of ordinal.
	 * Cells without a value are written as Java null.
	 * @param msg
	 * @throws Exception
	 */
	public void pack( Message msg ) throws Exception
	{
		msg.writeInt(numCells);
		for(int ix=0;ix<numCells;ix++)
		{
			
			//empty cells are written as Java null, not as an empty string
			Object val = mData.get(new Integer(ix));
			msg.writeObject(val);
		}
	}

	public int getNumCells(){
		return numCells;
	}
	
	public Object getCellValue( int ordinal )
	{
		return mData.get(new Integer(ordinal));
	}
}
