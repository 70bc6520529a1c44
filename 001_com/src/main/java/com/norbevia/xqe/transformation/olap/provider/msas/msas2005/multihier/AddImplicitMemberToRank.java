/*
 * Compensates an MDXRank for multiple-hierarchy implicit members. For each member under the
 * query's TNODE_YUKON_IMPLICIT_MEMBERS node, it checks the rank's tuple (child 0). When that tuple
 * projects another hierarchy of the member's dimension but not the member's own, a copy of the
 * member is put at the front of the tuple. The set in child 1 is then wrapped in a
 * TNODE_YUKON_ADD_MEMBER_TO_SUMMARY_SET node holding another copy. passesNodeCondition gates apply
 * on the same flag, node and slicer-setting checks as the count transformation, and apply sets the
 * flag so each rank is handled once.
 */
package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXTuple;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXRank;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeYukonAddMemberToSummarySet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;

public final class AddImplicitMemberToRank extends YukonTransformation
{
    /**
     * Creates a AddImplicitMemberToRank object.
     * 
     * @pre none
     * @post A AddImplicitMemberToRank object has been created.
     */
	public AddImplicitMemberToRank()
    {
		super();
        
		mName = "Add Multiple Hierarchy Implicit Member To Context Of Summary Set.";
		mPassNumbers = new int[] {44};
		// Registers the transformation for pass 44 and MDX_RANK nodes, matching the MDXRank casts
		// below.
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_RANK};
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.ITransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        
        MDXRank rank = (MDXRank)node;
        IXQEQueryNode mdxQueryNode = rank.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Not null-checked because passesNodeCondition requires this node.
        IXQEQueryNode tNode = mdxQueryNode.getFirstChildByType(OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS);

        // create member nodes and add to query
        for (int i = 0; i < tNode.getNumberChildren(); ++i)
        {
            AbstractMDXMember member = (AbstractMDXMember)tNode.getChild(i);
            
            // Don't add to rank if the member is a descendant
            if (member.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE && 
                member.isDescendantNode(rank, true, true, true, false, true))
            {
                // Calculated member references for which isDescendantNode reports a relation to
                // the rank are not added.
                continue;
            }

            AbstractMDXTuple rankTuple = (AbstractMDXTuple)rank.getChild(0);
            
            MDXHierInfo hierInfo = rankTuple.getHierarchyInfo();
            // Example: a tuple on hierarchy B of dimension D gets a member of hierarchy A of D. A
            // member of a hierarchy the tuple already projects, or of a dimension it does not
            // touch, is skipped.
            if (!hierInfo.projectsHierarchy(member.getHierarchy()) && 
                hierInfo.projectsSameDimensionDiffHierarchy(member.getHierarchy()))
            {
                // Index 0 makes the copy the first element of the tuple.
                rankTuple.addChild(factory.deepCopyNode(member), 0);

                // insert normal MDF in our expression.
                IXQEQueryNode tNodeAddMember = factory.createNode(OLAPNodeTypeEnum.TNODE_YUKON_ADD_MEMBER_TO_SUMMARY_SET);
                // Child 1 is read again for each member, so when several members are added, each
                // wrapper is placed around the previous one.
                rank.getChild(1).insertParent(tNodeAddMember);
                tNodeAddMember.addChild(factory.deepCopyNode(member));
                ((TNodeYukonAddMemberToSummarySet)tNodeAddMember).initializeMDXHierInfo();
            }
        }
        
        // record that multi-hier relationship transformations have been done
        rank.setYukonHierarchyRelationshipsApplied();
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.ITransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        MDXRank rank = (MDXRank)node;

        // only perform if not been performed already
        if (rank.getYukonHierarchyRelationshipsApplied())
        {
            // Set at the end of apply; stops repeat compensation.
            traceNodeCondition(false, "The MDXRank has already been updated for hierarchy relationships.", trace);
            return false;
        }
        
        IXQEQueryNode mdxqueryNode = rank.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IXQEQueryNode tNode = mdxqueryNode.getFirstChildByType(OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS);
        if (tNode == null)
        {
            traceNodeCondition(false, "The MDXQuery does not have a TNodeYukonImplicitMembers node.", trace);
            return false;
        }

        // Defaults to false when the setting is absent.
        boolean allowAutoExistsInSlicer = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).

        getBooleanProperty("queryPlanning.AllowAutoexistsWithSlicer[@enabled]",false);

        if(allowAutoExistsInSlicer)
        {
            if( ((MDXQuery)mdxqueryNode).getDimensionLine() != null)
            {
                //Wait for the removal of the select memeber functions in cases where autoexists in slicer is allowed.
                if(tNode.getPropertyValue("RemoveUnnecessaryMDFForAllowAutoexistsWithSlicerApplied") != Boolean.TRUE)
                {
                    // With the slicer setting on and a slicer present, the rank waits until the
                    // implicit-members node carries this property as Boolean.TRUE.
                    traceNodeCondition(false, "Wait for this other transformation to be applied.", trace);
                    return false;
                }
            }
        }
        
        traceNodeCondition(true, "The MDXRank expression needs hierarchy relationship compensation.", trace);
        
        return true;
    }
}
