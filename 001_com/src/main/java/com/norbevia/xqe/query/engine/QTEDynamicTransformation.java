/*
 * Subclasses QTETransformation and overrides apply, which receives a query node with its planning
 * environment; it also adds a name setter plus parameterless setters for pass numbers and for
 * query and node preconditions.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;

public class QTEDynamicTransformation extends QTETransformation {
        
    public void setName(String name) {
        
    }
    
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment ) { 
        
    }
    
    public  void setPassNumbers() {
        
    }

    public void setQueryPreCondition() {
        
    }

    public void setNodePreCondition() {
        
    }

}
