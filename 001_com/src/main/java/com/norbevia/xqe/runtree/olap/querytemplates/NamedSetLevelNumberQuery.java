/*
 * Supplies a query template path and a Velocity context for a named-set query, where the hierarchy
 * and named-set names come from the setters or from attributes of an XML input element, and the
 * cube names come from the referenced cube.
 */
package com.norbevia.xqe.runtree.olap.querytemplates;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.apache.velocity.VelocityContext;
import org.dom4j.Element;

/**
 * Generates the query used to get the level number of a named set.
 */

public class NamedSetLevelNumberQuery extends CustomQuery
{
    public static final String TYPE_NAME = "NamedSetLevelNumberQuery";
    private static final String TEMPLATE_PATH = "com/norbevia/xqe/runtree/olap/querytemplates/NamedSetLevelNumberQuery";

    private String hierarchyName;
    private String namedSetName;
    
    protected NamedSetLevelNumberQuery(ICube aCube)
    {
        super(aCube);
    }

    public void setHierarchyName(String aHierarchyName)
    {
        hierarchyName = aHierarchyName;
    }

    public void setNamedSetName(String aNamedSetName)
    {
        namedSetName = aNamedSetName;
    }
    
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // Overwrites any values given through the setters; dom4j returns null for an absent
        // attribute, so a missing attribute puts null into the context.
        this.hierarchyName = inputNode.attributeValue("hierarchyName");
        this.namedSetName = inputNode.attributeValue("namedSetName");
    }
    
    protected String getTemplateName()
    {
        return TEMPLATE_PATH;
    }

    protected VelocityContext constructContext()
    {
        VelocityContext context = new VelocityContext();
        // The cube-derived values are read from the referenced cube on each call rather than
        // stored.
        context.put("MEASURE_HIERARCHY_NAME", getReferencedCube().getMeasuresHierarchy().getUniqueName());
        // These keys are the variable names the template sees.
        context.put("NAMED_SET_NAME", namedSetName);
        context.put("HIERARCHY_NAME", hierarchyName);
        context.put("CUBE_NAME", getReferencedCube().getName());
        return context;
    }
}
