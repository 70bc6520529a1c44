package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeYukonAddMemberToSummarySet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;
import com.norbevia.xqe.transformation.olap.util.CalcMemberReferencePrefixes;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * This class, AddImplicitMemberToSummarySet, adds the multiple hierarchy implicit members
 * to the context of the summary set of an MDXSummaryFunction.<br>
 * <p>
 * YukonHierarchyRelationshipsApplied is set when this 
 * transform is applied.  This value can be used to determine if hierarchy
 * relationship compensation has already been done for this tree. 
 */
public final class AddImplicitMemberToSummarySet extends YukonTransformation
{
    /**
     * Creates a AddImplicitMemberToSummarySet object.
     * 
     * @pre none
     * @post A AddImplicitMemberToSummarySet object has been created.
     */
	public AddImplicitMemberToSummarySet()
    {
		super();
        
		mName = "Add Multiple Hierarchy Implicit Member To Context Of Summary Set.";
		mPassNumbers = new int[] {44};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION};
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.ITransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        
        MDXSummaryFunction summaryFn = (MDXSummaryFunction)node;
        MDXQuery mdxQueryNode = (MDXQuery)summaryFn.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IXQEQueryNode tNode = mdxQueryNode.getFirstChildByType(OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS);

        // only keep the enclosing definition if the summary function is its projected expression
        MDXCalculatedMemberDefinition summaryCalcmDef = 
            (MDXCalculatedMemberDefinition )summaryFn.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
        
        if (summaryCalcmDef != null)
        {
            if (summaryCalcmDef.getChild(0) != summaryFn && 
                !((AbstractMDXNode)summaryCalcmDef.getChild(0)).isProjectedDescendant(summaryFn))
            {
                summaryCalcmDef = null;
            }
        }
                
        // create member nodes and add to query
        for (int i = 0; i < tNode.getNumberChildren(); ++i)
        {
            AbstractMDXMember member = (AbstractMDXMember)tNode.getChild(i);

            // Don't add to summary if the member is a descendant
            if (member.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE && 
                member.isDescendantNode(summaryFn, true, true, true, false, true))
            {
                continue;
            }

            // if the member's hierarchy is on the slicer, 
            // see whether the context already supplies it
            if (mdxQueryNode.getDimensionLine() != null &&
                (member.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER))
            {
                if (mdxQueryNode.getDimensionLine().getHierarchyInfo().projectsHierarchy(member.getHierarchy()))
                {                
                    // Starts true, so a slicer member is skipped unless the context checks below
                    // show otherwise.
                    boolean msasCURRENTMEMBERError = true;
                    if(summaryCalcmDef != null)
                    {
                        List<MDXCalculatedMemberReference> calcMemberRefs = 
                            summaryCalcmDef.getCalcMemberRefs();
                        // Any reference on an edge makes the result true at once; otherwise the
                        // value from the last reference checked wins, and earlier results are
                        // overwritten.
                        for(MDXCalculatedMemberReference calcMemberRef : calcMemberRefs)
                        {
                            MDXEdge mdxEdge = 
                                (MDXEdge)calcMemberRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
                            if(mdxEdge != null)
                            {
                                msasCURRENTMEMBERError = true;
                                break;
                            }
                            
                            // With no references the loop does not run and the result stays true.
                            msasCURRENTMEMBERError = hasAncestorReportSummary(calcMemberRef);
                        }
                        
                    } 
                    else
                    {
                        MDXEdge mdxEdge = 
                            (MDXEdge)summaryFn.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
                        // Without a definition the member is kept only when the summary function
                        // is not on an edge.
                        if(mdxEdge == null)
                        {
                            msasCURRENTMEMBERError = false;
                        }
                    }
                    
                    // Even when the checks above cleared the member, an aggregation set in the
                    // context that projects its hierarchy skips it again.
                    msasCURRENTMEMBERError = checkAggregationSetsInContext(summaryFn, member, msasCURRENTMEMBERError);
                    if(msasCURRENTMEMBERError)
                    {
                        continue;
                    }
                }
            }

            // If the member is a default member and a similar calc mem
            // on the context is there, don't add this to the expr
            if(!AddImplicitMemberToVETuple.insertMDF(mdxQueryNode,member))
            {
                continue;
            }
            
            // Re-read each iteration because earlier insertions replace the summary function's
            // child 0 with a wrapper node.
            AbstractMDXSet summarySet = (AbstractMDXSet)summaryFn.getChild(0);
                
            MDXHierInfo hierInfo = summarySet.getHierarchyInfo();
            if (!hierInfo.projectsHierarchy(member.getHierarchy()) && 
                hierInfo.projectsSameDimensionDiffHierarchy(member.getHierarchy()))
            {
                boolean addTNode = true;
                
                boolean allowAutoExistsInSlicer = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).
                getBooleanProperty("queryPlanning.AllowAutoexistsWithSlicer[@enabled]",false);

                // Check for hierarchies in the calc mem definition and ensure that this hierarchy 
                // does not get used. If it does get used, then we don't add it to make sure we
                // respect the context.
                if(member.isCalculatedMember() && allowAutoExistsInSlicer)
                {
                    MDXCalculatedMemberDefinition memberdef = ((MDXCalculatedMemberReference)member).getDefinition();
                    
                    // Insertion-ordered sets keep the hierarchy scan deterministic; visited stops
                    // repeated walks of shared nodes.
                    Set<IHierarchy> hierarchies = new LinkedHashSet<IHierarchy>();
                    Set<AbstractMDXNode> visited = new LinkedHashSet<AbstractMDXNode>();
                    memberdef.getReferencedHierarchies(hierarchies, visited);
                    
                    Iterator<IHierarchy> it = hierarchies.iterator();
                    
                    // Keeps scanning after a match; the result is the same, as addTNode is never
                    // set back to true.
                    while( it.hasNext())
                    {
                        IHierarchy n = it.next();
                        if(mdxQueryNode.getDimensionLine() != null && 
                           mdxQueryNode.getDimensionLine().getHierarchyInfo().projectsHierarchy(n))
                        {
                            addTNode = false; // Cannot add this as the hierarchy in the defn is present on slicer.
                        }
                    }
                }                        

                if(addTNode)
                {                
                    // insert normal MDF in our expression.
                    IXQEQueryNode tNodeAddMember = factory.createNode(OLAPNodeTypeEnum.TNODE_YUKON_ADD_MEMBER_TO_SUMMARY_SET);
                    // Each added member wraps the set again, innermost first.
                    summarySet.insertParent(tNodeAddMember);
                    tNodeAddMember.addChild(factory.deepCopyNode(member));
                    ((TNodeYukonAddMemberToSummarySet)tNodeAddMember).initializeMDXHierInfo();

                }                
            }
        }
        
        // record that multi-hier relationship transformations have been done
        summaryFn.setYukonHierarchyRelationshipsApplied();
    }
    
    /**
     * 
     * This method is used to check for the existence some ancestor calc mem definition
     * of type RS, either directly or through the references of the ancestor definitions.
     * 
     * @param calcMemberRef the calc member reference whose ancestors are checked
     * 
     * @post: return true if there exists an ancestor RS calc mem ref. Return false otherwise.
     */
    
    public static boolean  hasAncestorReportSummary(MDXCalculatedMemberReference calcMemberRef)
    {
        // Only the nearest enclosing definition is checked directly; others are reached through
        // its references.
        MDXCalculatedMemberDefinition definitionAncestor = 
            (MDXCalculatedMemberDefinition)calcMemberRef
            .getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
        if(definitionAncestor == null)
        {
            return false;
        }
        
        // Definitions prefixed "_RS" are the report summary case.
        if(definitionAncestor.getPrefix().equals("_RS"))
        {
            return true;
        }
        
        List<MDXCalculatedMemberReference> references = 
            definitionAncestor.getCalcMemberRefs();
        // Recursion follows the references that use each definition; a cycle of references would
        // not end.
        for(MDXCalculatedMemberReference reference : references)
        {
            if(hasAncestorReportSummary(reference))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * This method is used to check for an aggregation set in the context, reached through
     * the MDF members of the context tuple, that projects the same hierarchy as the member.
     * 
     * @param   summaryFn   summary function.
     * @param   member      the member for the hier that we are checking for in the aggr set in the context.
     * @param   msasCURRENTMEMBERError  the result so far; the check is only made when it is false.
     * 
     * @post: return true if the above case is present. False otherwise.
     */
    
    public static boolean  checkAggregationSetsInContext(MDXSummaryFunction summaryFn,
                                                        AbstractMDXMember member,
                                                        boolean msasCURRENTMEMBERError)
    {
      // Once the flag is true it is returned as it is; the search only runs to change false into
      // true.
      if(!msasCURRENTMEMBERError)
      {
        // The context must be exactly child 1 of type 1059 holding a tuple of type 1069; any other
        // shape returns the input unchanged.
        if(summaryFn.getNumberChildren() == 2 )
        {
            if(summaryFn.getChild(1).getType() == OLAPNodeTypeEnum.MDX_VALUE &&
               summaryFn.getChild(1).getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE)
            {
                // Retrieve the tuple comprising the context            
                MDXTuple tuple = (MDXTuple)summaryFn.getChild(1).getChild(0);
                IXQEQueryNode[] tupleMembers = tuple.getChildren();
                    
                for(IXQEQueryNode tupleMember : tupleMembers)
                {
                   // Only MDF calculated-member references in the context tuple are followed.
                   if(tupleMember.getType() ==  OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE &&
                      CalcMemberReferencePrefixes.isMDF((MDXCalculatedMemberReference)tupleMember))
                   {	
                        MDXCalculatedMemberDefinition mdfDef =
                            ((MDXCalculatedMemberReference)tupleMember).getDefinition();
                                                    
                        //If we find a context calc mem of type aggregation then check 
                        //if that aggregation set refers to the member we are dealing with.
                        if(mdfDef.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION)
                        {                        
                            MDXSummaryFunction summFn = (MDXSummaryFunction)mdfDef.getChild(0);
                            
                            // Retrieve the aggregation set.
                            AbstractMDXSet  aggrSet   = 
                                (AbstractMDXSet)summFn.getChild(0);
                            
                            // Ensure that the hierarchy info of the aggregation set contains the 
                            // member that we are checking for. If it does then set msasCURRENTMEMBERError
                            // to true.
                            msasCURRENTMEMBERError  = aggrSet.getHierarchyInfo().projectsHierarchy(member.getHierarchy());
                            
                            // Repeat for the context of the nested summary function.
                            msasCURRENTMEMBERError = checkAggregationSetsInContext(summFn,member,
                                                        msasCURRENTMEMBERError);
                            
                            // If we have found the conditions mentioned in the method description
                            // then avoid recursing further and return true
                            if(msasCURRENTMEMBERError)
                                return msasCURRENTMEMBERError;
                            
                        } 
                   }
                  
                }
            }
        }
      }            
       return msasCURRENTMEMBERError;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.query.engine.ITransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        MDXSummaryFunction summaryFn = (MDXSummaryFunction)node;

        // only perform if not been performed already
        if (summaryFn.getYukonHierarchyRelationshipsApplied())
        {
            traceNodeCondition(false,
                "The MDXSummaryFunction has already been updated for hierarchy relationships.",
                trace);
            return false;
        }

        IXQEQueryNode mdxqueryNode = summaryFn.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IXQEQueryNode tNode = mdxqueryNode.getFirstChildByType(OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS);
        if (tNode == null)
        {
            traceNodeCondition(false, "The MDXQuery does not have TNodeYukonImplicitMembers node.", trace);
            return false;
        }

        boolean allowAutoExistsInSlicer = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).

        getBooleanProperty("queryPlanning.AllowAutoexistsWithSlicer[@enabled]",false);

        if(allowAutoExistsInSlicer)
        {
            if( ((MDXQuery)mdxqueryNode).getDimensionLine() != null)
            {
                //Wait for the removal of the select memeber functions in cases where autoexists in slicer is allowed.
                if(tNode.getPropertyValue("RemoveUnnecessaryMDFForAllowAutoexistsWithSlicerApplied") != Boolean.TRUE)
                {
                    traceNodeCondition(false, "Wait for this other transformation to be applied.", trace);
                    return false;
                }
            }
        }
                
        traceNodeCondition(true,
            "The MDXSummaryFunction expression needs hierarchy relationship compensation.", trace);

        return true;
    }
}
