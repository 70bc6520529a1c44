/*
 * Names a level property for the server-side interface, returning its level and hierarchy cast to
 * server types and carrying column info that starts as VARCHAR until set.
 */
package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.zalnenex.mdx.sql.ColumnInfo;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;

public class VirtualPropertyName extends Property implements IServerPropertyName {

	
	public VirtualPropertyName(String name)
	{
		super(name);
	}
	
	public VirtualPropertyName(String name, ILevel level)
	{
		super(name);
		super.setLevel(level);	
	}


	public IServerHierarchy getCSHierarchy()
	{
		return (IServerHierarchy) this.getHierarchy();
	}

	public IServerLevel getCSLevel()
	{
		// The cast passes a null level through, but throws ClassCastException when the stored
		// level does not implement IServerLevel.
		return (IServerLevel) this.getLevel();
	}
	
	ColumnInfo columnInfo = ColumnInfo.VARCHAR;

	public void setCSColumnInfo(ColumnInfo ci) {
		columnInfo = ci;
	}

	public ColumnInfo getCSColumnInfo() {
		return columnInfo;
	}
}
