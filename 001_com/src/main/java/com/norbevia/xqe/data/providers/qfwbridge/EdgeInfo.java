/*
 * Describes one edge of a dataset. The name, coordinate count and rowset count are cached after
 * the first native read, and each getRowsetInfo call builds a new RowsetInfo parented to this
 * edge.
 */
package com.norbevia.xqe.data.providers.qfwbridge;

import java.util.Locale;

public class EdgeInfo extends QFWObject{
	
	/**
	 * These fields are protected, and -1 or null marks a value as not yet fetched, so a subclass
	 * that presets a field skips the native read.
	 */
	protected String name = null;
	protected int numCoordinates = -1;
	protected int numRowsets = -1;

	EdgeInfo(DatasetInfo myParent, 
			long myHandle, 
			Locale myErrorLocale){

		super(myParent, QFWHandle.TYPE_NONE, myHandle, myErrorLocale);	
		
	}

	public String getName(){
		
		if (name == null){
			name = cGetName(getNativeHandle()); 
		}
		
		return name;
	}
	
	public int getNumCoordinates(){
		
		if (numCoordinates == -1){
			numCoordinates = cGetNumCoordinates(getNativeHandle()); 
		}
		
		return numCoordinates;
	}
	
	public int getNumRowsets(){
		
		if (numRowsets == -1){
			numRowsets = cGetNumRowsets(getNativeHandle()); 
		}
		
		return numRowsets;
	}

	public RowsetInfo getRowsetInfo(int index){
		
		return new RowsetInfo(this, cGetRowsetInfo(getNativeHandle(), index), getErrorLocale());
	}

	private native int cGetNumCoordinates(long handle) throws QFWException;
	private native int cGetNumRowsets(long handle) throws QFWException;
	private native long cGetRowsetInfo(long handle, int index) throws QFWException;
	private native String cGetName(long handle) throws QFWException;

}
