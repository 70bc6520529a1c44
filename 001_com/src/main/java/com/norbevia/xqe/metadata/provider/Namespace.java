/*
 * Namespace metadata object that reports NAMESPACE as its type, is never a cube, and derives its
 * V5 unique name from its name on demand.
 */
package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.UniqueNameGenerator;

/**
 * A namespace metadata object.
 */
public class Namespace extends Metadata implements INamespace
{
	static final long serialVersionUID = 7647274105530911872L;

    @Override
    public String getV5UniqueName()
	{
    	// Computed once, on first call, from getName(); a value already set with setV5UniqueName
    	// is kept.
    	if ( null == v5UniqueName )
    	{
            v5UniqueName = UniqueNameGenerator.createUniqueName( getName() );
    	}
    	return v5UniqueName;
	}
   
	@Override
	public MetadataType getObjectType()
	{
		// Metadata.equals, compareTo and hashCode use this type together with the unique name.
		return MetadataType.NAMESPACE;
	}
	@Override
	public boolean isCube()
	{
		boolean flg = false;
		return flg;
	}
}
