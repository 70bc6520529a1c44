/*
 * Wraps another dimension wrapper under a new name and never claims to directly wrap a unique
 * name.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;

public class DynamicDimensionWrapper extends AbstractDimensionWrapper {
	
	DynamicDimensionWrapper(String dimName, CubeWrapper cube, AbstractDimensionWrapper dimWrapper) {
	    super(cube, dimWrapper);
	    this.name = dimName;
	}	
	
    public boolean isDirectWrapping(String uniqueName) {
    	return false;
    }

    /**
     * Returns the first level in the default hierarchy named levName, or null if there is no
     * default hierarchy or no match.
     */
    public ILevel getLevel(String levName) 
    {
        IHierarchy hier = getDefaultHierarchy();
        if (hier == null) 
            return null;
        for(ILevel lvl:hier.getLevels()){
        	if(levName.equals(lvl.getName())){
        		return lvl;
        	}
        }
        return null;
    }   
}
