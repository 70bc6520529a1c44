/*
 * Finds the dimension a period-style MDX function should work on, for any metadata object it
 * receives. Dimensions are returned as they are; levels, hierarchies and members give their owning
 * dimension; cubes are searched for a dimension flagged as time.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.member;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.trace.XQEDebugLog;

public abstract class PeriodFunction implements Function {
  
    protected IDimension getTimeDimension(IMetadata metadata) {
    	MetadataType metadataType = metadata.getObjectType();
    	switch (metadataType) {
    	    case DIMENSION:
    	        return  (IDimension)metadata;
    	    case LEVEL:
    	        return ((ILevel)metadata).getDimension();
    	    case HIERARCHY:
    	        return ((IHierarchy)metadata).getDimension();
    	    case MEMBER:
    	        return  ((IMember)metadata).getDimension();
    	    case CUBE:
    	        ICube cube = (ICube)metadata;
        	    // Returns the first time dimension in the cube's iteration order; if there is
        	    // none, it logs the cube name and returns null.
        	    for (IDimension dim: cube.getDimensions()) {
        	        if (dim.isTimeDimension()) {
        	            return dim;
        	        }
    	    	}
    	        XQEDebugLog.out.println(" Error getting time dimension of cube "
    	        		+ cube.getName());
    	        return null;
    	}
    	// Any other metadata type gives null without logging, so callers must handle null from
    	// both paths.
    	return null;
    }
}
