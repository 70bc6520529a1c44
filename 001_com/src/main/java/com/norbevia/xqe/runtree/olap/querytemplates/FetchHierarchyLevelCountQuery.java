/*
 * Fills a Velocity context with a hierarchy name and the referenced cube's name, and gives the
 * template path to pair with it. The hierarchy name is set either by setHierarchyName or by
 * capture, and whichever runs last wins.
 */
package com.norbevia.xqe.runtree.olap.querytemplates;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.apache.velocity.VelocityContext;
import org.dom4j.Element;

/** 
 * FetchHierarchyLevelCountQuery is a CustomQuery used to fetch the
 * number of levels in a hierarchy.
 */
public class FetchHierarchyLevelCountQuery extends CustomQuery {
    
    public static final String TYPE_NAME = "FetchHierarchyLevelCountQuery";
    private static final String TEMPLATE_PATH = "com/norbevia/xqe/runtree/olap/querytemplates/FetchHierarchyLevelCountQuery";    
    private String hierarchyName = null;
    
    public FetchHierarchyLevelCountQuery(ICube aCube) {
        super(aCube);
    }
    
    public String getHierarchyName() {
        return hierarchyName;
    }
    
    public void setHierarchyName(String theHierarchyName) {
        hierarchyName = theHierarchyName;
    }
    
    /**
     * env is ignored, and a missing targetName attribute makes attributeValue return null, which
     * resets hierarchyName.
     */
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Capture the hierarchy name off this node
        hierarchyName = inputNode.attributeValue("targetName");
    }

    protected VelocityContext constructContext() {
        VelocityContext context = new VelocityContext();
        // hierarchyName starts null, so capture or the setter must run before this.
        context.put("HIERARCHY_NAME", hierarchyName);
        context.put("CUBE_NAME", getReferencedCube().getName());
        return context;
    }

    protected String getTemplateName() {
        return TEMPLATE_PATH;
    }

}
