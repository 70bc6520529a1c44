/*
 * Compensates an MDXCount for multiple-hierarchy implicit members. Each member listed under the
 * query's TNODE_YUKON_IMPLICIT_MEMBERS node is tested against the count's set. When the set
 * projects another hierarchy of the member's dimension but not the member's own, the set is
 * wrapped in a TNODE_YUKON_ADD_MEMBER_TO_SUMMARY_SET node that holds a copy of the member.
 * passesNodeCondition must succeed before apply runs. apply then sets the count's applied flag,
 * and passesNodeCondition rejects any count that already has it, so a count is compensated once.
 */
package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeYukonAddMemberToSummarySet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;
import com.norbevia.xqe.transformation.olap.util.CMSolveOrderTiesComparator;

/**
 * This class, AddImplicitMemberToCount, adds the multiple hierarchy implicit members
 * to the context of an MDXCount expression.<br>
 * <p>
 * YukonHierarchyRelationshipsApplied is set when this 
 * transform is applied.  This value can be used to determine if hierarchy
 * relationship compensation has already been done for this tree. 
 */
public final class AddImplicitMemberToCount extends YukonTransformation
{      
    /**
     * Creates a AddImplicitMemberToCount object.
     * 
     * @pre none
     * @post A AddImplicitMemberToCount object has been created.
     */
	public AddImplicitMemberToCount()
    {
		super();
        
		mName = "Add Multiple Hierarchy Implicit Member To Context Of MDXCount.";
		// Registers the transformation for pass 44 and for MDX_COUNT nodes, which is why apply and
		// passesNodeCondition can cast their node to MDXCount.
		mPassNumbers = new int[] {44};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_COUNT};
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.ITransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        
        MDXCount count = (MDXCount)node;
        IXQEQueryNode mdxQueryNode = count.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // No null check here because passesNodeCondition rejects a query that lacks this node.
        IXQEQueryNode tNode = mdxQueryNode.getFirstChildByType(OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS);
        
        // create member nodes and add to query
        for (int i = 0; i < tNode.getNumberChildren(); ++i)
        {
            // Every child of the implicit-members node is cast to AbstractMDXMember.
            AbstractMDXMember member = (AbstractMDXMember)tNode.getChild(i);

            // Don't add to count if the member is a descendant. 
            if (member.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE && 
                member.isDescendantNode(count, true, true, true, false, true))
            {
                // A calculated member reference for which isDescendantNode reports a relation to
                // this count is not added to it.
                continue;
            }

            // Child 0 is read again on each pass because an earlier insertion makes the new
            // wrapper node child 0. Later members are therefore tested against, and wrapped
            // around, the already wrapped set, so one nested wrapper builds up per added member.
            AbstractMDXSet countSet = (AbstractMDXSet)count.getChild(0);
                
            MDXHierInfo hierInfo = countSet.getHierarchyInfo();
            // Example: if the set projects hierarchy B of dimension D and the member is on
            // hierarchy A of D, the member is added. If the set already projects A, or projects no
            // hierarchy of D, it is skipped.
            if (!hierInfo.projectsHierarchy(member.getHierarchy()) && 
                hierInfo.projectsSameDimensionDiffHierarchy(member.getHierarchy()))
            {
                // With includeEmpty set, the member is kept only if the surrounding context
                // projects its hierarchy.
                if(count.includeEmpty())
                {
                    // Only add the member when its hierarchy is projected by the context.
                    MDXCalculatedMemberDefinition definition = (MDXCalculatedMemberDefinition)
                        count.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
                    MDXHierInfo context = null;
                    if(definition != null)
                    {
                        // The context is taken first from the enclosing definition. If that misses
                        // the hierarchy, it falls back to the reference found by findCalcRef, or
                        // to the count's own context when there is none.
                        context = count.getContextHierarchyInfo(definition);
                        if(!context.projectsHierarchy(member.getHierarchy()))
                        {
                            MDXCalculatedMemberReference calcRef =
                                CMSolveOrderTiesComparator.findCalcRef(definition);
                            if(calcRef != null)
                            {
                                context = calcRef.getContextHierarchyInfo();
                            }
                            else
                            {
                                context = count.getContextHierarchyInfo();
                            }
                        }   
                    }
                    else
                    {
                        context = count.getContextHierarchyInfo();
                    }
                                            
                    // Neither context projects the hierarchy, so the member is not added.
                    if(!context.projectsHierarchy(member.getHierarchy()))
                    {
                        continue;
                    }
                }
                                
                // insert normal MDF in our expression.
                IXQEQueryNode tNodeAddMember = factory.createNode(OLAPNodeTypeEnum.TNODE_YUKON_ADD_MEMBER_TO_SUMMARY_SET);
                // The wrapper takes the set's place under the count. The member copy is attached
                // before initializeMDXHierInfo runs.
                countSet.insertParent(tNodeAddMember);
                tNodeAddMember.addChild(factory.deepCopyNode(member));
                ((TNodeYukonAddMemberToSummarySet)tNodeAddMember).initializeMDXHierInfo();
            }
        }

        // record that multi-hier relationship transformations have beeen done
        count.setYukonHierarchyRelationshipsApplied();
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.ITransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        MDXCount count = (MDXCount)node;

        // only perform if not been performed already
        if (count.getYukonHierarchyRelationshipsApplied())
        {
            // apply sets this flag at its end, so this check keeps a count from being compensated
            // twice.
            traceNodeCondition(false, "The MDXCount has already been updated for hierarchy relationships.", trace);
            return false;
        }
        
        IXQEQueryNode mdxqueryNode = count.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IXQEQueryNode tNode = mdxqueryNode.getFirstChildByType(OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS);
        if (tNode == null)
        {
            traceNodeCondition(false, "The MDQuery does not have a TNodeYukonImplicitMembers node.", trace);
            return false;
        }

        // Read on every call and false when the setting is absent.
        boolean allowAutoExistsInSlicer = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).

        getBooleanProperty("queryPlanning.AllowAutoexistsWithSlicer[@enabled]",false);

        if(allowAutoExistsInSlicer)
        {
            if( ((MDXQuery)mdxqueryNode).getDimensionLine() != null)
            {
                //Wait for the removal of the select memeber functions in cases where autoexists in slicer is allowed.
                if(tNode.getPropertyValue("RemoveUnnecessaryMDFForAllowAutoexistsWithSlicerApplied") != Boolean.TRUE)
                {
                    // Until another transformation sets this property on the implicit-members
                    // node, the count is deferred. An absent property counts as not yet applied.
                    traceNodeCondition(false, "Wait for this other transformation to be applied.", trace);
                    return false;
                }
            }
        }
        
        traceNodeCondition(true, "The MDXCount expression needs hierarchy relationship compensation.", trace);
        
        return true;
    }
    
}
