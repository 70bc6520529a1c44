/*
 * Gives a dimension a scope relationship that ignores the measure and level it is asked about: the
 * lowest level always comes from the dimension's default hierarchy, and the non-measure dimension
 * is the one supplied at construction.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;

public class ScopeRelationshipOfQueryItem extends ScopeRelationshipWrapper
{
    private IDimension dimension;
    ScopeRelationshipOfQueryItem(CubeWrapper cWrapper, IDimension dim)
    {
        super(null, cWrapper);
        this.dimension = dim;
    }
    @Override
    public ILevel getLowestLevel(IMeasure measure, ILevel level){
    	// The level count is one past the last index, so with four levels this returns the level
    	// at index 3, the deepest level of the default hierarchy.
    	int index = dimension.getDefaultHierarchy().getLevelCount();
        return dimension.getDefaultHierarchy().getLevel(index - 1);
    }

    @Override
    public IDimension getNonMeasureDimension(){
        return dimension;
    }
}
