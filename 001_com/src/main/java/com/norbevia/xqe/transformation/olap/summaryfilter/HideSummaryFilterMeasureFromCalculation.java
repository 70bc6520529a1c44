package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Compensates for a summary filter when the query projects post summary
 * filter measures.
 * 
 * Upon application, the definition of the target calculated measure is
 * placed under an if-member node together with a copy of each projected
 * post summary filter measure and a copy of the definition that has the
 * matching pre summary filter measure added to its context.
 */
public class HideSummaryFilterMeasureFromCalculation extends Transformation
{
    /**
     * This property is set on the target node once the transformation has run, and
     * passesNodeCondition reads it to stop a second run.
     */
    public final static String PROP_BOOLEAN_SUMMARY_FILTER_HIDDEN= "summaryFilterHidden";
    
    /**
     * Constructor
     */
    public HideSummaryFilterMeasureFromCalculation( )
    {
        mName = "Hide Summary Filter Measure From Calculation";
        mPassNumbers = new int[] {23};
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        IXQENodeFactory factory = planningEnv.getNodeFactory();
        
        // Collect all summary filter measures in a query.
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXEdge [] edges = mdxQuery.getEdges();
        List<MDXCalculatedMemberReference> measures = new ArrayList<MDXCalculatedMemberReference>();
        for(MDXEdge edge : edges)
        {
            List<IXQEQueryNode> calcRefs = new ArrayList<IXQEQueryNode>();
            IsProjectedDescendant isProjCalcRef = new IsProjectedDescendant(edge);
            int[] nodeTypes = {OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
            isProjCalcRef.setNodeTypes(nodeTypes);
            edge.getDescendantsForCondition(calcRefs, isProjCalcRef, false);       
            for(IXQEQueryNode calcRef : calcRefs)
            {
                if(SFUtil.isPostSummaryFilterMeasure(calcRef))
                {
                    measures.add((MDXCalculatedMemberReference)calcRef);
                }
            }
        }
        // Get the definition of the target calculated measure
        MDXCalculatedMemberReference targetRef = (MDXCalculatedMemberReference)node;
        AbstractMDXNode definition = 
            (AbstractMDXNode)targetRef.getDefinition().getChild(0);
        
        // For each post summary filter measure, place a copy of it and a copy of the definition
        // evaluated in the context of the pre summary filter measure above the definition.
        for(Iterator<MDXCalculatedMemberReference> it = measures.iterator(); it.hasNext(); )
        {
            MDXCalculatedMemberReference next = it.next();
            // A projected post summary filter measure must not solve after this calculated
            // measure. Equal solve orders are allowed; a greater one raises an
            // unsupported-combination error.
            if(next.getSolveOrder() > ((MDXCalculatedMemberReference)node).getSolveOrder()) 
            {
                // Check to see if the solve order of any projected summary filter measures are greater than 
                // the solve order of this summary filter
                throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedSummaryFilterAndLowerSolveOrderCalc);
            }
            
            // Copy the post summary filter measure without its definition
            Object originalSetting = next.getPropertyValue("copyDefinition");
            // copyDefinition is switched off only for the copy and then put back. If the property
            // was absent before, it is removed again, so the original node ends up exactly as it
            // started.
            next.setPropertyValue("copyDefinition", false);
            IXQEQueryNode copyNext = factory.copyNode(next);
            if (originalSetting == null)
            {
                next.removeProperty("copyDefinition");
            }
            else
            {
                next.setPropertyValue("copyDefinition", originalSetting);
            }
            
            // Calculated measures which are context dependent on a measure that participates in the
            // summary filter need to have those measures added as members to the context so that the
            // summary filter measure and the measure participating in the summary filter evaluate
            // separately
            AbstractMDXMember measure = 
                SFUtil.getPreSummaryFilterMeasureFromPostSummaryFilterMeasureExpression(next);
            AbstractMDXNode copyDefinition = (AbstractMDXNode)factory.deepCopyNode(definition);
            
            // Insert an if-member node above the definition.
            IXQEQueryNode tNodeIfMember = factory.createNode(OLAPNodeTypeEnum.TNODE_IF_CURRENTMEMBER_IS_MEMBER);
            
            // Each pass puts a new if-member above the current definition. With two measures, the
            // definition ends up under two if-members stacked one on the other, and each one has
            // its own copy of the measure and its own copy of the definition.
            definition.insertParent(tNodeIfMember);
            
            tNodeIfMember.addChild(copyDefinition, 0);
            // Inserting at index 0 after the definition copy gives the order copied measure, then
            // definition copy, then the original definition.
            tNodeIfMember.addChild(copyNext, 0);
            
            List<IXQEQueryNode> summaryFunctions = 
                copyDefinition.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, false);
            
            for(IXQEQueryNode summaryFn : summaryFunctions)
            {              
                MDXSummaryFunction mdxSummaryFn = (MDXSummaryFunction)summaryFn;
                if(mdxSummaryFn.isWithinDetailCalc() && 
                   mdxSummaryFn.isContextDependent(mdxQuery.getMeasuresHierarchy()))
                {
                    // This changes the original measure node, not its copy, before it is added to
                    // the context of summary functions that are within detail and depend on the
                    // measures context.
                    next.setCopyDefinition(false);
                    mdxSummaryFn.addMemberToContext(factory,next, true);
                }
            }       
            copyDefinition.addMemberToContext(factory,measure, true);
        }        
        node.setPropertyValue(PROP_BOOLEAN_SUMMARY_FILTER_HIDDEN, Boolean.TRUE);
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        XQETrace trace = planningEnv.getTrace();
        // Don't apply the transformation if this transformation has already been applied to the target node
        if (node.getPropertyValue(PROP_BOOLEAN_SUMMARY_FILTER_HIDDEN) == Boolean.TRUE)
        {
            this.traceNodeCondition(false, "Transformation already applied.", trace);
            return false;
        }

        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if ( mdxQuery == null) {
            traceNodeCondition(false, 
                               "There is no MDXQuery above the node.",
                               trace);
            return false;
        }

        // If the MDXQuery contains TNodeApplySummaryFilterToProjectedMeasure nodes do not apply.
        IXQEQueryNode [] tnodes = 
            mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_PROJECTED_MEASURE, false);
        // When TNodeApplySummaryFilterToProjectedMeasure nodes are present, that other mechanism
        // is in use and this one does not apply.
        if (tnodes.length > 0) {
            traceNodeCondition(false, 
                               "The MDXQuery contains a descendant " +
                               "TNodeApplySummaryFilterToProjectedMeasure node.",
                               trace);
            return false;
        }

        // If target measure's calculation is not context dependent on a measure in the query then
        // this transformation should not be applied.
        MDXCalculatedMemberReference targetRef = (MDXCalculatedMemberReference)node;
        AbstractMDXNode definition = (AbstractMDXNode)targetRef.getDefinition().getChild(0);
        
        if(!definition.isContextDependent(mdxQuery.getMeasuresHierarchy()))
        {
            traceNodeCondition(false, 
                               "The definition of the target node is not context dependent on the " +
                               "measures hierarchy.", 
                               trace);
            return false;            
        }      

        // If the target summary filter measure is not projected fail the condition.
        if (!mdxQuery.isProjectedDescendant((AbstractMDXNode)node))
        {
            traceNodeCondition(false, 
                               "The target node is not projected on an edge.", 
                               trace);
            return false;
        }       
        // If the target summary filter measure is part of a detail calculation fail the condition.
        else if (definition.isOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION) && 
                 ((MDXSummaryFunction)definition).isWithinDetailCalc()) {
            traceNodeCondition(false, 
                               "The target node is a within detail calculation.", 
                               trace);
            return false;
        }
        else if (definition.isOfCategory(OLAPNodeTypeEnum.MDX_COUNT) && 
                 ((MDXCount)definition).isWithinDetailCalc()) {
            traceNodeCondition(false, 
                               "The target node is a within detail calculation. ", 
                               trace);
            return false;
        }
        
        // If there are post summary filter measures projected in the query pass the condition,
        // otherwise fail condition and use normal summary filter transformation
        MDXEdge [] edges = mdxQuery.getEdges();
        for(MDXEdge edge : edges)
        {
            List<IXQEQueryNode> calcRefs = new ArrayList<IXQEQueryNode>();
            IsProjectedDescendant isProjCalcRef = new IsProjectedDescendant(edge);
            int[] nodeTypes = {OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
            isProjCalcRef.setNodeTypes(nodeTypes);
            edge.getDescendantsForCondition(calcRefs, isProjCalcRef, false);
            for(IXQEQueryNode calcRef : calcRefs)
            {
                if(SFUtil.isPostSummaryFilterMeasure(calcRef))
                {
                    traceNodeCondition(true, 
                                       "The MDXQuery contains a post summary filter measure.", 
                                       trace);
                    return true;
                }
            }
        }
        // When no post summary filter measure is projected, the condition fails, so the normal
        // summary filter path handles the query.
        traceNodeCondition(false, 
                           "Summary filter can be applied to projected measures in query.",
                           trace);
        return false;
    }
}
