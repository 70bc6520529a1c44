package com.norbevia.xqe.runtree.olap.mdx.functions.set;

/**
 * Implementation of the DrillDownLevelBottom(&lt;set&gt;,&lt;number&gt;[,&lt;level&gt;]... )
 * 
 */
public class DrillDownLevelBottom extends DrillDownLevelTop {
    /**
     * Every behavior is inherited from DrillDownLevelTop; this name alone causes rank to select
     * the bottom variant.
     */
    private static final String DRILL_DOWN_LEVEL_BOTTOM= "DrillDownLevelBottom";
    
    /** ******* Implementation of Function interface ******* */
    
    /**
     * Name of the function
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
     */
    @Override
    public String getName() {
        return DRILL_DOWN_LEVEL_BOTTOM;
    }
}
