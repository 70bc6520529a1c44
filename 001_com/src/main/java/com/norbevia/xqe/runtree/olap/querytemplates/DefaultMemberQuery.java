/*
 * Fills a Velocity context with a hierarchy name and the referenced cube's name, and gives the
 * template path to pair with that context. The hierarchy name comes only from setHierarchyName.
 */
package com.norbevia.xqe.runtree.olap.querytemplates;

import com.norbevia.xqe.metadata.ICube;

import org.apache.velocity.VelocityContext;

public class DefaultMemberQuery extends CustomQuery {
    
    private static final String TEMPLATE_PATH = "com/norbevia/xqe/runtree/olap/querytemplates/DefaultMemberQuery";
    public static final String TYPE_NAME = "DefaultMemberQuery";
    private String hierarchyName;

    protected DefaultMemberQuery(ICube aCube) {
        super(aCube);
    }

    protected VelocityContext constructContext() {
        VelocityContext context = new VelocityContext();
        // hierarchyName has no default, so setHierarchyName should run before the context is
        // built.
        context.put("HIERARCHY_NAME", hierarchyName);
        context.put("CUBE_NAME", getReferencedCube().getName());
        return context;
    }
    
    
    /**
     * Sets the hierarchy name for the MDX to be compiled
     * 
     * @param hierarchyUniqueName
     */
    public void setHierarchyName(String hierarchyUniqueName) {
        hierarchyName = hierarchyUniqueName;
    }
    
    
    protected String getTemplateName() {
        return TEMPLATE_PATH;
    }

}
