/*
 * Describes a metadata determinant: its key and attribute query items, plus grouping and
 * row-identity flags.
 */
package com.norbevia.xqe.metadata;

import java.util.List;

public interface IDeterminant extends IMetadata {

	public List<IQueryItem> getKeys();
	
	public List<IQueryItem> getAttributes(); 
	
    public boolean getCanGroup();
    	
    public boolean getIdentifiesRow(); 
    	
}
