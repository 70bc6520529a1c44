package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;
import java.util.Set;

/**
 * Assigns a hierarchy to a non-projected calculated member in the context of a tuple already containing a measure.
 */
public class AssignHierarchyToCalculatedMemberSiblingInTuple extends Transformation
{
    /**
     * Constructs a AssignHierarchyToCalculatedMemberSiblingInTuple transformation.
     */
    public AssignHierarchyToCalculatedMemberSiblingInTuple()
    {
        super();
        mName = "Assign a hierarchy to non-projected calculated member in the context of a tuple already containing a measure.";
        mPassNumbers = new int[]{3};
        mTypes = new int[]{OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Invalid child categories in the definition make apply throw before any hierarchy is
        // chosen.
        MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition = ((MDXCalculatedMemberReference)node).getDefinition();
        mdxCalculatedMemberDefinition.throwOnInvalidChildCategories();
        
        // Collect the hierarchies referenced by the query and those projected by the parent tuple.
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Hierarchies already projected by the tuple are excluded, so the calculation never
        // repeats a hierarchy the tuple already holds.
        Set<IHierarchy> queryHierarchies = AbstractAssignHierToCalcMemberInValueSet.getReferencedHierarchies(mdxQuery);
        MDXTuple parentTuple = (MDXTuple)node.getParent();
        MDXHierInfo tupleHierInfo = parentTuple.getHierarchyInfo();
        List<IHierarchy> tupleHierarchies = tupleHierInfo.getProjectedHierarchies();

        IHierarchy hierarchy = null;
        MDXHierInfo calcRealHierInfo = AbstractAssignHierToCalcMemberInValueSet.resolveMDXHierInfoForCalculation((MDXCalculatedMemberReference)node);
        
        // Prefer a query hierarchy outside the tuple that the calculation projects.
        for (IHierarchy currHierarchy : queryHierarchies)
        { 
            // The order of picks follows the iteration order of the referenced-hierarchy set.
            if (!tupleHierarchies.contains(currHierarchy) && calcRealHierInfo.projectsHierarchy(currHierarchy))
            {
                hierarchy = currHierarchy;

                 // Assign proposed hierarchy 
                 break;
            }
        }
        
        if (hierarchy != null)
        {
            // Ensure that the target calculated member has a hierarchy
            mdxCalculatedMemberDefinition.setHierarchy(hierarchy);
            return;
        }
        
        // Otherwise take any query hierarchy outside the tuple.
        for (IHierarchy currHierarchy : queryHierarchies)
        {
            if (!tupleHierarchies.contains(currHierarchy))
            {
                hierarchy = currHierarchy;

                 // Assign proposed hierarchy 
                 break;
            }
        }
        
        // Fall back to a hierarchy the query does not reference.
        if (hierarchy == null)
            hierarchy = AbstractAssignHierToCalcMemberInValueSet.getUnreferencedHierarchy(mdxQuery);

        // Cannot move forward if no hierarchy has been found.
        if (hierarchy == null)  {
            // If all three choices fail, planning stops with an error naming the node id.
            Integer nodeId = node.getId();
            throw new XQERuntimeException(XQEMessageKeys.PLN_AssignHierarchyToCalculatedMemberFail, nodeId.toString());
        }
        
        // Ensure that the target calculated member has a hierarchy
        mdxCalculatedMemberDefinition.setHierarchy(hierarchy);
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
       XQETrace trace = environment.getTrace();
       
       // The parent node must be an MDXTuple.
       if (node.getParent().getType() != OLAPNodeTypeEnum.MDX_TUPLE)
       {
          this.traceNodeCondition(false, "The parent node is not an MDXTuple.", trace);      
          return false;
       }
        
       // The parent tuple must project measures.
       MDXHierInfo tupleMDXHierInfo = ((MDXTuple)node.getParent()).getHierarchyInfo();
       // The tuple must already project measures, so the calculation has to take some other
       // hierarchy.
       if (!tupleMDXHierInfo.projectsMeasures())
       {
          this.traceNodeCondition(false, "The parent tuple does not project measures.", trace);      
          return false;
       }
       
        // Make sure the target calculated reference is valid.
       boolean status = AbstractAssignHierToCalcMemberInValueSet.validateCalcDefinition((MDXCalculatedMemberReference)node, environment);
       if (!status)
       {
          this.traceQueryCondition(false, "The target node is not a valid planned node yet.", trace);
          return false; 
       }
       
       // The ancestor node MDXQuery must exist.
       MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
       if (mdxQuery == null)
       {
           this.traceNodeCondition(false, "The MDXCalculatedMemberReference node is not within an MDXQuery node.", trace);
           return false;
       }

       // The hierarchy info object of the MDXCalculatedMemberReference object must 
       // still project a shell hierarchy.
       MDXHierInfo mdxHierInfo = ((MDXCalculatedMemberReference)node).getHierarchyInfo();
       
       // This transformation is about calculated members that project a shell hierarchy.
       // Targets that project real hierarchies are ignored.
       if (!mdxHierInfo.projectsShellHierarchy())
       {
           // status is always true at this point, so this trace reports a passing condition even
           // though the method returns false.
           this.traceNodeCondition(status, "The hierarchy of the calculated member has been resolved already.", trace);
           return false;
       }
       
       // The node must not be within a V5Edge.
       IXQEQueryNode v5Edge = node.getAncestorOfType(V5NodeTypeEnum.EDGE);
       // Calculations under a V5Edge are left to the value-set transformations.
       if (v5Edge != null)
       {
           this.traceNodeCondition(false, "The MDXCalculatedMemberReference node is within an V5Edge node.", trace);
           return false;
       }
        
       // We should not attempt to assign a hierarchy if the edge is projected.
       MDXEdge mdxEdge = (MDXEdge)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
       // Projected descendants of an MDXEdge are left alone.
       if (mdxEdge != null && mdxEdge.isProjectedDescendant((MDXCalculatedMemberReference)node))
       {
           this.traceNodeCondition(status, "The node is projected.", trace);
           return false;
       }
       
       // Check if the ancestor crossing definition (if any) has assigned a hierarchy to the 
       // calculation. If it has, then punt.
       MDXCalculatedMemberDefinition definition = (MDXCalculatedMemberDefinition)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
       // Stops when an enclosing definition with projected references still shares this
       // reference's shell hierarchy, so this calculation is not resolved before that definition.
       if (definition != null && 
           !mdxQuery.getProjectedReferences(definition).isEmpty() &&
           definition.getHierarchy() == ((MDXCalculatedMemberReference)node).getHierarchy())
       {
           this.traceNodeCondition(status, "The ancestor MDXCalculatedMemberDefinition is using the same shell hierarchy.", trace);
           return false;
       }

       this.traceNodeCondition(true, "The parent tuple does project measures.", trace);      
       return true; 
    }
}
