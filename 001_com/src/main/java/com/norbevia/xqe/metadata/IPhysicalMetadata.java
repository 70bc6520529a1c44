package com.norbevia.xqe.metadata;

/**
 * At the physical level, each object has a unary (one way) relationship
 * with its parent, i.e. a child object can only have one parent.  Thus,
 * names can be used to create unique names as well as connection names
 * 
 */
public interface IPhysicalMetadata extends IMetadata {
	    
    /**
     * Physical objects have exactly one parent, so the name together with the parent chain is
     * enough to make a unique name.
     */
    @Override
	String getName();	    
}
