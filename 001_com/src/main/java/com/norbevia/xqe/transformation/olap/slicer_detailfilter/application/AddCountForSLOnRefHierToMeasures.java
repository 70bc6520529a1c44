package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This transformation extends existing calculated measures with a count over the slicer set
 * of a slicer on a referenced hierarchy, so that each measure evaluates to null where that
 * count is not greater than zero.
 *
 */
public final class AddCountForSLOnRefHierToMeasures extends Transformation
{  
    /**
     * This property must be set on the tree whenever this transformation is applied. This property
     * is purely meant for guarding against the infinite application of this transformation.
     */
    protected static final String PROP_COUNT_FOR_SLICER_ON_REF_HIER_APPLIED = "AddCountForSLOnRefHierToMeasuresApplied";
    
    /**
     * Runs in pass 18 on nodes of type 1098; the apply method treats that node as the slicer whose
     * first child is the slicer set.
     */
    public AddCountForSLOnRefHierToMeasures()
    {
        mName = "Add Count for V5 Slicer On Referenced Hierarchy To Measures."; //$NON-NLS-1$
        mPassNumbers = new int[] {18};
        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY};
    }

    /**
     * Implements the transformation.
     * 
     * @param node
     *            the slicer node being processed.
     * @param env
     *            PlanningEnvironment
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        
        // Insert master set-node creation node.
        if(!(node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)))
        {            
            // A node of category 1039 is inserted above a first child that is not a set, so that
            // the cast to AbstractMDXSet below holds.
            node.getChild(0).insertParent(nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET));            
        }
        
        MDXQuery query = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        // Collect calculated measures.
        List<MDXCalculatedMemberDefinition> calculatedMeasures = new ArrayList<MDXCalculatedMemberDefinition>();
        MDXCalculatedMemberDefinition[] defs = query.getCalcMemberDefinitions();
        
        for(int i = 0; i < defs.length; i++)
        {
            MDXCalculatedMemberDefinition calcDef = defs[i];
            // the dimension is the measures dimension and the definition does not consist of a single child of type 1089
            if(calcDef.getHierarchy().getDimension().isMeasuresDimension() && 
               !(calcDef.getChildren().length == 1 && calcDef.getChildren()[0].getType() == OLAPNodeTypeEnum.MDX_NULL)) 
            {
                calculatedMeasures.add(calcDef);
            }
        }
        
        // The flag is set before the empty check so that even a query with no calculated measures
        // is marked, and passesNodeCondition rejects this node from then on instead of matching it
        // forever.
        node.setPropertyValue(PROP_COUNT_FOR_SLICER_ON_REF_HIER_APPLIED, Boolean.TRUE);
        
        // If there are no calculated measures, there is nothing more to do.
        // Otherwise, process each calculated member.
        if(calculatedMeasures.isEmpty())
        {
            return;
        }
        else
        {
            // create the adjusted slicer set
            AbstractMDXSet slicerSet = (AbstractMDXSet)node.getChild(0);
            MDXHierInfo slicerSetHierInfo = slicerSet.getHierarchyInfo();
            
            IHierarchy slicerHierarchy = slicerSetHierInfo.getProjectedHierarchy(0);
            
            // find the lowest level referenced in the query for the given slicer. 
            ILevel lowestReferencedLevel = query.getLowestReferencedLevel(slicerHierarchy);
            
            // create aggregated slicer set expression
            // 1. Generate the leaf members of the slicer set down to the lowest referenced level.
            slicerSet = MDXBuilder.generateLeafMembersToLevel(nodeFactory, query, slicerSet, lowestReferencedLevel);
            
            // The aggregated slicer set is tagged before wrapping, so the tag stays on the inner
            // set when a named set is built around it.
            slicerSet.setPropertyValue("DFSLAggrSet", Boolean.TRUE); //$NON-NLS-1$
            
            // This is read before the named-set wrapping, while slicerSet is still the generated
            // leaf set, since the wrapper may not answer the same way.
            boolean slOrMDFOnhigherLevel = slicerSet.slicerOrMDFOnHigherlevelOnly();
            
            // 2. wrap the resultant MDX function in a named set.
            if(slicerSet.getType() != OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE)
            {
                // Type 1014 sets are used as they are; anything else is wrapped so the count
                // refers to one shared set expression.
                slicerSet = MDXBuilder.buildMDXNamedSet(nodeFactory, query, "", slicerSet); //$NON-NLS-1$
            }
            
            // 3. intersect the resultant set with the ancestors or the descendants of the current member.
            AbstractMDXSet aggrSet = null;
            
            if(slOrMDFOnhigherLevel)
            {
                // When the slicer or member filter sits only on a higher level, the set is
                // intersected with the ancestors of the current member; otherwise a deep copy is
                // intersected with its descendants, leaving slicerSet itself unchanged.
                aggrSet = MDXBuilder.intersectSetWithAncestorsOfCurrentMember(nodeFactory, slicerSet);
            }
            else
            {
                aggrSet  = MDXBuilder.intersectSetWithDescendantsOfCurrentMember(nodeFactory, (AbstractMDXSet)nodeFactory.deepCopyNode(slicerSet));
            }
            
            MDXCount mdxCount = MDXBuilder.buildMDXCountExpr(nodeFactory, aggrSet, true);
            
            for(Iterator<MDXCalculatedMemberDefinition> calcMeasureIt = calculatedMeasures.iterator(); calcMeasureIt.hasNext();)
            {
                MDXCalculatedMemberDefinition calcDef = calcMeasureIt.next();
                
                // Each measure gets its own deep copy of the count, since one node instance cannot
                // be a child in several places of the tree.
                IXQEQueryNode calcRef = MDXBuilder.buildMDXCalculatedMemberReference(nodeFactory, query, 
                                                                                     calcDef.getHierarchy(), 
                                                                                     "_SL", //$NON-NLS-1$
                                                                                     (MDXCount)nodeFactory.deepCopyNode(mdxCount), 
                                                                                     SolveOrderUtil.getCubeCalcSolveOrder());
                
                // build predicate: count(...) > 0
                MDXComparisonOperator gtExpr = MDXBuilder.buildMDXComparisonExpr(nodeFactory, 3, 
                                                                          MDXBuilder.coerceToNumericValueExpression(calcRef, nodeFactory),
                                                                          MDXBuilder.buildMDXNumericConstant(nodeFactory, 0));
                
                // detach the existing child formula from the calculated measure.
                AbstractMDXNumericValueExpression defChild = 
                    (AbstractMDXNumericValueExpression)calcDef.detachFirstChild();
                
                // The old formula becomes the true branch of the IIF, so a measure yields its
                // former value where the count is above zero and null where it is not.
                MDXNumericIIF iifExpr = MDXBuilder.buildMDXNumericIIFExprWithNull(nodeFactory, gtExpr, defChild);
                iifExpr.setPropertyValue("DFSLAggrIIF", Boolean.TRUE); //$NON-NLS-1$
                calcDef.addChild(iifExpr);
            }
        }
    }
    /**
     * Tests whether this transformation can be applied to the tree.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace tracer = env.getTrace();
        node.throwOnInvalidChildCategories();
        
        MDXQuery query = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        if(query == null)
        {
            node.throwInternalError("Internal Error."); //$NON-NLS-1$
        }
        
        // The applied flag is the only thing that stops this transformation from running again on
        // the same slicer node.
        if(node.getPropertyValue(PROP_COUNT_FOR_SLICER_ON_REF_HIER_APPLIED) != null) 
        {
            traceNodeCondition(false, "The transformation has already been applied.", tracer); //$NON-NLS-1$
            return false;
        }
        
        // Slicers on unreferenced hierarchies (type 1097) must be gone first; while any remain,
        // this transformation waits.
        if(query.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY, false).length > 0)
        {
            traceNodeCondition(false, 
                               "There are TNodeSlicerOnUnReferencedHierarchy nodes in the query that must be processed before this transformation can be applied.",  //$NON-NLS-1$
                               tracer);
            return false;
        }
        
        traceNodeCondition(true, "Go.", tracer); //$NON-NLS-1$
        return true;
    }
}
