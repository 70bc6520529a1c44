package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * Replaces an MDXDefaultMember node corresponding to a NoMember hierarchy with the
 * implicitl hierarchy defualt member with a measure variable which returns
 * legacy-like null. This transformation is only of limited value but it does avoid
 * reporting a Dimension as having NoMember when it really has a calculated measure
 * which happens to be null.
 * <br><br>
 * <b> NoMember default measure </b> ---> <b> calculated measure return null or cnull </b>
 * <pre>
 * Tuple		        Measures.Member(ssas_iif(0=0, [Account].[Year].[None], null)
 *     |                \
 *     |                 \
 *     | Parameters        \ Expression
 *     |                   |
 *     |                   |
 *    [Account].[Year]-[None]
 * </pre>
 */
public final class ReplaceNoMemberMeasureDefaultMemberWithNullMeasure extends Transformation {
	/**
	 * Constructor.
	 * @param sharedPassNumbers QTESharedPassnumbers object.
	 */
	public ReplaceNoMemberMeasureDefaultMemberWithNullMeasure(QTESharedPassNumbers sharedPassNumbers) {
		super(sharedPassNumbers);
		mName = "Replace no member measure default member with a null calculated measure.";
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_DEFAULTMEMBER};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void apply(IXQEQueryNode currentNode, PlanningEnvironment environment) {
		IXQENodeFactory factory = environment.getNodeFactory();
        
        // The enclosing query is needed to build the filler measure.
        MDXQuery theQuery = (MDXQuery)currentNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // The measure takes the solve order of an enclosing calculation. If there is none, it
        // falls back to the cube calculation solve order.
        int measureSolveOrder = SolveOrderUtil.findSolveOrderOfAncestorCalc(currentNode);
        if (measureSolveOrder == SolveOrderUtil.getUndefinedMDXSolveOrder()){
        	measureSolveOrder = SolveOrderUtil.getCubeCalcSolveOrder();
        }
        
        // Only the first projected hierarchy of the default member is used to build the null
        // measure.
        MDXCalculatedMemberReference mdxNullMeasure = MDXBuilder.buildMDXFillerMeasureExpr(factory,
                ((MDXDefaultMember)currentNode).getHierarchyInfo().getProjectedHierarchy(0),
                theQuery, 
                measureSolveOrder);
        
        currentNode.getParent().exchangeChildNode(currentNode, mdxNullMeasure, false);        
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode currentNode, PlanningEnvironment environment) {
        
        XQETrace trace = environment.getTrace();
        //if children are not valid then return false.
        if(!currentNode.validateChildCategories()){
            traceNodeCondition(false, "The operands of the target MDXDefaultMember node are invalid.", trace);
            return false;   
        }
        
        //if node isn't a NoMember default member of the measures dimension, return false.
        MDXDefaultMember mdxDefMem = (MDXDefaultMember) currentNode;
        // These two early rejections are traced through traceQueryCondition with true, unlike the
        // other rejections, which use traceNodeCondition with false.
        if(!mdxDefMem.getPropertyIsNoMember()){
            traceQueryCondition(true, "The node is not NoMember", trace);
            return false;
        }
        if(!mdxDefMem.getHierarchyInfo().getProjectedHierarchy(0).getDimension().isMeasuresDimension()){
            traceQueryCondition(true, "The node is not a measure", trace);
            return false;
        }
        
        // Only default members projected on a query edge are replaced; a member elsewhere in the
        // tree is left alone.
        MDXEdge edge = (MDXEdge)currentNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        //if node isn't projected on edge, return false.
        if(edge == null || !edge.isProjectedDescendant(mdxDefMem)){
            traceNodeCondition(false, "The node is not projected on the edge.", trace);
            return false;
        }
        
        ///////////////////////////////////////////////
        // Bailout conditions
        //////////////////////////////////////////////
        
        MDXQuery theQuery = (MDXQuery)currentNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // The transformation waits until the query hints have been propagated, so it can match on
        // a later pass.
        if(!theQuery.isV5QueryHintPropagated()){
            // wait until the query hints have been propagated
            traceNodeCondition(false, "MDXEdge.PROP_BOOLEAN_MDX_NON_EMPTY is not set yet.", trace);
            return false;
        }
        
        // List reports are not handled.
        RSAPIDataset dataSet = (RSAPIDataset)currentNode.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        if (dataSet.isListReport()){
            traceNodeCondition(false, "The transformation is not applicable foe LIST cases for now.", trace);
            return false;
        }
        
		// Do not replace a default measure that is a child of a tuple function
		// whose parent also has children of type 1013.
		if (mdxDefMem.getParent() != null && mdxDefMem.getParent().isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE) &&
			currentNode.getParent().getNumberChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) > 0) {
                traceNodeCondition(false, "The transformation is not applicable for TUPLE children for now.", trace);
                return false;
            
		}
        
        traceQueryCondition(true, "Node is a NoMember default measure.", trace);
        return true;
	}

}
