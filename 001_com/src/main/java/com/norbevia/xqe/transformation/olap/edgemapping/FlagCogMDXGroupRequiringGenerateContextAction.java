/*
 * Marks CogMDX groups that need a generate-context action, in pass 20. passesNodeCondition picks a
 * nested-level group that is projected on its edge, is innermost for its hierarchy and is not on
 * the measures dimension. Its enclosing group must be on the same hierarchy, and neither group may
 * project the current member. apply sets the flag on that group and carries it up through
 * enclosing groups of the same hierarchy. The flag also makes passesNodeCondition reject the group
 * on later visits.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

public class FlagCogMDXGroupRequiringGenerateContextAction extends Transformation
{
    public FlagCogMDXGroupRequiringGenerateContextAction()
    {
        mName = "Flag any CogMDXGroup requiring GenerateContext action.";
        mPassNumbers = new int[] { 20 };        
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        CogMDXGroup targetGroup = (CogMDXGroup)node;
        IHierarchy targetHierarchy = targetGroup.getFirstSetHierarchy();
        // Once this is set, passesNodeCondition returns false for this node.
        targetGroup.setGenerateContextIsRequired(true);

        // continue propagating this flag to the ancestor groups
        IXQEQueryNode[] ancestorGroups = targetGroup.getAncestorsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        for (IXQEQueryNode ancestorGroup : ancestorGroups)
        {
            CogMDXGroup ancestor = (CogMDXGroup)ancestorGroup;
            IHierarchy ancestorHierarchy = ancestor.getFirstSetHierarchy();
            // Propagation stops at the first ancestor on a different hierarchy or one that
            // projects the current member. Ancestors beyond it are left unchanged, even if they
            // match the hierarchy again.
            if (!ancestorHierarchy.equals(targetHierarchy) || ancestor.getGenerateProjCurrentMember())
            {
                break;
            }
            ancestor.setGenerateContextIsRequired(true);
        }
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        XQETrace trace = planningEnv.getTrace();
        CogMDXGroup cogMDXGroup = (CogMDXGroup) node;
        if (cogMDXGroup.isGenerateContextRequired())
        {
            traceNodeCondition(false, "The transfromation was applied already.", trace);
            return false;
        }
        
        if (cogMDXGroup.getGenerateProjCurrentMember())
        {
            traceNodeCondition(false, "Property 'generateProjCurrentMember' value is 'true'.", trace);
            return false;
        }

        // Groups that do not report nested levels are rejected here.
        if (!cogMDXGroup.isNestedLevels())
        {
            traceNodeCondition(false, "The target CogMDXGroup node is part of a nested level structure.", trace);
            return false;
        }
        
        // Only the ancestor found by getAncestorOfType is compared here; apply walks further up.
        CogMDXGroup ancestorGroup = (CogMDXGroup)cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        if (ancestorGroup == null)
        {
            traceNodeCondition(false, "The target CogMDXGroup has no ancestor CogMDXGroup.", trace);
            return false;
        }
        
        if (ancestorGroup.getGenerateProjCurrentMember())
        {
            traceNodeCondition(false, "The ancestor CogMDXGroup requires requires Projected current member.", trace);
            return false;
        } 
        
        IHierarchy targetHierarchy = cogMDXGroup.getFirstSetHierarchy();
        if (targetHierarchy.getDimension().isMeasuresDimension())
        {
            traceNodeCondition(false, "The target CogMDXGroup belongs to the measures.", trace);
            return false;
        }
        
        IHierarchy ancestorHierarchy = ancestorGroup.getFirstSetHierarchy();
        if( !ancestorHierarchy.equals(targetHierarchy) )
        {
            traceNodeCondition(false, "The ancestor CogMDXGroup belongs to a different hierarchy.", trace);
            return false;
        }
        
        MDXEdge edge = (MDXEdge)cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        // A group outside any edge, or under an edge that does not list it as projected, is
        // rejected.
        if( edge == null || !edge.isProjectedDescendant(cogMDXGroup) )
        {
            traceNodeCondition(false, "The target CogMDXGroup node is not projected on an edge.", trace);
            return false;
        }
        
        if (!isInnermostForHierarchy(cogMDXGroup))
        {
            traceNodeCondition(false, "The target CogMDXGroup node is not the innermost for its hierarchy.", trace);
            return false;
        }

        traceNodeCondition(true, "The target CogMDXGroup node requires a OLAPNestedLevelDecoration.", trace);
        return true;
    }
    
    
    /**
     * Compares only the first group projected at the next depth. It returns false when that
     * group's hierarchy equals the target's, and true when there is no such group or its hierarchy
     * is null or different. For example, a group on hierarchy H whose first next-depth group is
     * also on H is not innermost; later next-depth groups are not examined.
     */
    public static boolean isInnermostForHierarchy(CogMDXGroup targetGroup)
    {
        List<CogMDXGroup> nextLevelNestedGroups = targetGroup.getGroupsPrjAtNextDepthOrdered();
        IHierarchy targetHierarchy = targetGroup.getFirstSetHierarchy();
        if( !nextLevelNestedGroups.isEmpty() )
        {
            IHierarchy nextLevelHierarchy = nextLevelNestedGroups.get(0).getFirstSetHierarchy();
            if( nextLevelHierarchy != null && nextLevelHierarchy.equals(targetHierarchy) )
            {
                return false;
            }
        }
        return true;
    }
}
