/*
 * Identifies a meta object by its cube model name, the type and name of its parent, and its own
 * type and name. All five are set only in the constructor.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaObjectKey
{
	protected String cubeModelName = null;
	protected String name = null;
	protected String parentName = null;
	protected Class type = null;
	protected Class parentType = null;
	
	public ROLAPMetaObjectKey(String cModelName, Class ptype, String pname, Class otype, String oname)
	{
		cubeModelName = cModelName;
		name = oname;
		parentName = pname;
		type = otype;
		parentType = ptype;
	}
	
	public String getCubeModelName()
	{
		return cubeModelName;
	}

	public String getName()
	{
		return name;
	}
	
	public String getParentName()
	{
		return parentName;
	}
	
	public Class getType()
	{
		return type;
	}

	public Class getParentType()
	{
		return parentType;
	}
	
	/* equal when cube model, parent type and name, and own type and name all match */
	@Override
	public boolean equals(Object object)
	{
		if(!(object instanceof ROLAPMetaObjectKey))
			return false;
		
		ROLAPMetaObjectKey that = (ROLAPMetaObjectKey) object;
		
        // Only cubeModelName may be null, and then it matches only another null. The other four
        // fields are called on this side, so they must be non-null.
        if(
        		(  ((this.cubeModelName == null) && ( that.getCubeModelName() == null) )
        		|| ( (this.cubeModelName != null) && (this.cubeModelName.equals( that.getCubeModelName() )) ) )
        	&& 		(this.parentType.equals( that.getParentType() ))
        		&& 	(this.parentName.equals( that.getParentName() ))
        		&& 		(this.type.equals( that.getType() ))
        			&& (this.name.equals( that.getName() )) 
          ) 
        {
          	return true;
		}
    
		return false;
	}

	/* constant hash; equals decides */
	@Override
	public int hashCode() {
		// Returning one value for every key keeps hashCode consistent with equals. Hash-based maps
		// then tell keys apart only through equals.
		return 1;
	}
}
