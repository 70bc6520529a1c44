/*
 * Flags, in pass 3, hierarchy normalization groups that add nothing. A CogMDXGroup marked for
 * normalization is redundant when its first set projects the same leading hierarchy as an
 * enclosing CogMDXGroup's first set, or as its own nested second child. passesQueryCondition
 * limits the check to nodes under an MDX edge, passesNodeCondition decides redundancy, and apply
 * turns any match into an internal error naming the edge, so an unneeded normalization group stops
 * planning.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class DetectUnnecessaryNormalizationGroups extends Transformation
{

    /**
     * Lists only CogMDX group nodes as targets, so passesNodeCondition can cast its target to
     * CogMDXGroup.
     */
    public DetectUnnecessaryNormalizationGroups()
    {
        mName = "Detect hierarchy normalizations groups that are no longer required.";
        mPassNumbers = new int[] {3};
        mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_GROUP};
    }
    
    /**
     * Applies only to nodes within an MDXEdge.
     * 
     * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode queryRoot, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // A null result means no MDX edge lies above the node, and the transformation is skipped
        // for it.
        IXQEQueryNode mdxEdge= queryRoot.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        if(mdxEdge==null)
        {
            traceQueryCondition(false, "the target node is not within an MDXEdge node.", trace);
            return false;
        }
        
        traceQueryCondition(true, "the target node is within an MDXEdge node.", trace);
        return true;
    }

    @Override
    public void apply(IXQEQueryNode target, PlanningEnvironment environment)
    {
        // The edge id is read from the target's own MDX edge ancestor and passed, with a fixed
        // message, as arguments of the internal error key.
        IXQEQueryNode mdxEdge= target.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        Integer mdxEdgeId=mdxEdge.getId();

        String msg = "Found unrequired normalization node.";

        throw new XQERuntimeException(
                XQEMessageKeys.PLN_FailNormalizeEdgeHierarchies_INTERNAL,
                mdxEdgeId.toString(), msg);
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode target, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        String failMsg = "The hierarchy normalization CogMDXGroup is required.";
        
        CogMDXGroup currMDXGroup = (CogMDXGroup) target;
        // Only groups marked for normalization are examined; any other group fails at once.
        if (!currMDXGroup.isNormalizationGroup())
        {
            String msg = "Target CogMDXGroup is not a normalization node.";
            traceNodeCondition(false, msg, trace);
            return false;
        }

        // Child 0 is cast to a set carrying hierarchy info; its first projected hierarchy is the
        // value both checks below compare against.
        MDXHierInfo currGroupNdHier = ((AbstractMDXSet) currMDXGroup.getChild(0)).getHierarchyInfo();
        
        //look for an ancestor MDXGroup
        CogMDXGroup mdxGroupAntNode = (CogMDXGroup) currMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);

        // For example, if this group's first set projects Store first and the nearest enclosing
        // group's first set also projects Store first, the enclosing group already covers Store,
        // so this group is reported as not required.
        if(mdxGroupAntNode != null)
        {
            MDXHierInfo ancMDXGroupHier = ((AbstractMDXSet) mdxGroupAntNode.getChild(0)).getHierarchyInfo();

            //if current hierarchy and ancestor MDXGroups have same first projected hierarchy, this normalization node is redundant
            if (currGroupNdHier.getProjectedHierarchy(0).equals(ancMDXGroupHier.getProjectedHierarchy(0)))
            {
                String msg = "The hierarchy normalization CogMDXGroup is not required.";
                traceNodeCondition(true, msg, trace);
                return true;
            }
        }
        
        //check if this normalization group has a nested MDXGroup with the same hierarchy as this normalization
        if(currMDXGroup.getNumberChildren()==2)
        {
            MDXHierInfo nestedGroupHier = ((AbstractMDXSet) currMDXGroup.getChild(1)).getHierarchyInfo();
            if (currGroupNdHier.getProjectedHierarchy(0).equals(nestedGroupHier.getProjectedHierarchy(0)))
            {
                String msg = "The hierarchy normalization CogMDXGroup is not required.";
                traceNodeCondition(true, msg, trace);
                return true;
            }
        }
       
        //if no condition for transform was met, fail
        traceNodeCondition(false, failMsg, trace);
        return false;
    }
}
