package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Assigns a hierarchy to a non-projected calculated member in the context of V5 set function.
 */
public class AssignHierarchyToCalculatedMemberSiblingInSet extends Transformation
{
    /**
     * Constructs a AssignHierarchyToCalculatedMemberSiblingInSet transformation.
     */
    public AssignHierarchyToCalculatedMemberSiblingInSet()
    {
        super();
        mName = "Assign a hierarchy to calculated member in the context of V5 set function.";
        mPassNumbers = new int[]{3};
        mTypes = new int[]{OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Invalid child categories in the definition make apply throw before any hierarchy is set.
        MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition = ((MDXCalculatedMemberReference)node).getDefinition();
        mdxCalculatedMemberDefinition.throwOnInvalidChildCategories();
        
        IHierarchy hierarchy = null;
        
        // Assign the hierarchy of a sibling in the parent set.
        IXQEQueryNode setParent = node.getParent();
        // The first sibling whose first projected hierarchy is not a shell is used; siblings are
        // checked in child order.
        for (int i = 0; i < setParent.getNumberChildren(); i++)
        {
            AbstractMDXNode sibling = (AbstractMDXNode)setParent.getChild(i);
            if (sibling != node)
            {
                // Return the first hierarchies that is not a shell hiearchy.
                IHierarchy currHierarchy = sibling.getHierarchyInfo().getProjectedHierarchy(0);
                if (!currHierarchy.isShell())
                {
                  hierarchy = currHierarchy;

                  // Assign proposed hierarchy 
                  break;
                }
            }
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
       {
          // The hierarchy of the MDXCalculatedMemberReference object must 
          // in shell hierarchy state.
          MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)node;
          String reason = "The hierarchy of the MDXCalculatedMemberReference node has already been resolved.";
          // A null hierarchy is still treated as unresolved and passes this check.
          if (calcRef.getHierarchy() != null && !calcRef.getHierarchy().isShell())
          {
             this.traceQueryCondition(false, reason, trace);
             return false;
          }           
       }
       
       // Make sure the target calculated reference is valid.
       if (!AbstractAssignHierToCalcMemberInValueSet.validateCalcDefinition((MDXCalculatedMemberReference)node, environment))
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
            this.traceNodeCondition(false, "The hierarchy of the calculated member has been resolved already.", trace);
            return false;
        }
        
        // The direct parent must be a set node with more than one child.
        if ((node.getParent().getType() != V5ExpNodeTypeEnum.V5_EXP_SET_FCN) || (node.getParent().getNumberChildren() <= 1))
        {
            this.traceNodeCondition(false, "The target node is not one of the many children of an V5FuntionSet.", trace);
            return false;
        }

        // The siblings of the target MDXCalculatedMemberReference object under 
        // the set must be AbstractMDXNode objects.
        // Must have a real hierarchy..
        IXQEQueryNode setParent = node.getParent();
        boolean foundNonShellSibling = false;
        for (int i = 0; i < setParent.getNumberChildren(); i++)
        {
            // Every child, including the target itself, must be of category 1001, because apply
            // casts each one to AbstractMDXNode.
            if (!setParent.getChild(i).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
            {
                this.traceNodeCondition(false, "Found a sibling that is not yet an AbstractMDXNode.", trace);      
                return false;
            }
            if (!foundNonShellSibling) {
                // The target itself is included in this scan, but it projects a shell and so
                // cannot set the flag.
                foundNonShellSibling = !((AbstractMDXNode)setParent.getChild(i)).getHierarchyInfo().projectsShellHierarchy();
            }
        }
        //quit if all the siblings project shell hierarchies.
        if (!foundNonShellSibling) {
            this.traceNodeCondition(false, "All the siblings project shell hierarchies", trace);
            return false;
        }
        
        this.traceNodeCondition(true, "Hierarchy can be assigned to a sibling hierarchy", trace);
        return true;
    }
}
