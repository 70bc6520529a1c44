package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXHierarchy;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * Rewrites Extract(Crossjoin(A, B), h) as the crossjoin operand that projects h.
 */
public final class OptimizeExtractOnCrossjoin extends Transformation {

    public OptimizeExtractOnCrossjoin(QTESharedPassNumbers passNumbers) {
        super(passNumbers);
        mName = "Optimize Extract On Crossjoin.";
        // A transformation may happen to an MDXExtractFunction.
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_EXTRACT};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        IXQENodeFactory nf = env.getNodeFactory();
        // Get the hierarchy projected by the MDXExtract function
        // We already know that we are extracting a single hierarchy so no
        // need to check if the hierarchy info exist.
        MDXHierInfo extractHierInfo = ((AbstractMDXHierarchy)node.getChild(1)).getHierarchyInfo();
        // Index 0 is safe here because nodeCondition required exactly one hierarchy.
        IHierarchy hierarchy = extractHierInfo.getProjectedHierarchy(0);
        // No need to validate the hierarchy category because if there was
        // an error, it would have been caught in passesNodeCondition method.
        
        // Get the crossjoin operand of the MDXExtract function
        MDXCrossjoin mdxCrossjoin = (MDXCrossjoin)node.getChild(0);
        AbstractMDXSet op1 = (AbstractMDXSet)mdxCrossjoin.getChild(0);
        MDXHierInfo op1HierInfo = op1.getHierarchyInfo();
        // When A projects h, A is taken; otherwise B must project it, since the crossjoin was
        // known to project h.
        if ( op1HierInfo.projectsHierarchy(hierarchy) ) {
            mdxCrossjoin.detachChild(op1);            
            // An operand with several hierarchies replaces only the crossjoin and stays under the
            // Extract. A single-hierarchy operand already equals h, so the Extract is replaced by
            // Distinct(operand) to match Extract's removal of duplicates.
            if (op1HierInfo.getNumProjectedHierarchies() > 1){
                node.exchangeChildNode(mdxCrossjoin, op1);
            }else{
                // MDXDistinct
                IXQEQueryNode mdxDistinct = nf.createNode(OLAPNodeTypeEnum.MDX_DISTINCT);
                mdxDistinct.addChild(op1);
                node.getParent().exchangeChildNode(node, mdxDistinct);
            }
        }else {
            AbstractMDXSet op2 = (AbstractMDXSet)mdxCrossjoin.getChild(1);
            MDXHierInfo op2HierInfo = op2.getHierarchyInfo();
            mdxCrossjoin.detachChild(op2);
            if (op2HierInfo.getNumProjectedHierarchies() > 1){
                node.exchangeChildNode(mdxCrossjoin, op2);
            }else{
                // MDXDistinct
                IXQEQueryNode mdxDistinct = nf.createNode(OLAPNodeTypeEnum.MDX_DISTINCT);
                mdxDistinct.addChild(op2);
                node.getParent().exchangeChildNode(node, mdxDistinct);
            }
        }
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        StringBuilder traceMsg = new StringBuilder();
        boolean result = nodeCondition(node, traceMsg);
        traceNodeCondition(result, traceMsg.toString(), trace);
        return result;
    }
    
    static public boolean nodeCondition(IXQEQueryNode node, StringBuilder traceMsg) {
        // make sure that the node has the right number of children
        if(!node.validateChildCategories()){
            if(traceMsg != null){
                traceMsg.append("The child nodes of the target MDXExtract node are invalid.");
            }
            return false;
        }

        // The extract function used in the pattern has a single hierarchy
        if (node.getNumberChildren() > 2) {
            if(traceMsg != null){
                traceMsg.append("The MDXExtract function is applied to more than a single hierarchy.");
            }
            return false;
        }
        // Make sure that we have an MDXCrossjoin 
        if (node.getChild(0).getType() != OLAPNodeTypeEnum.MDX_CROSSJOIN) {
            if(traceMsg != null){
                traceMsg.append("The first operand of the target MDXExtract node is not an MDXCrossjoin node.");
            }
            return false;
        }
        // Make sure that the children of the MDXCrossjoin node are valid.
        MDXCrossjoin mdxCrossjoin = (MDXCrossjoin)node.getChild(0);
        if(!mdxCrossjoin.validateChildCategories()){
            if(traceMsg != null){
                traceMsg.append("The child nodes of the MDXCrossjoin node are invalid.");
            }
            return false;
        }
        // Make sure that the MDXCrossjoin projects at least one hierarchy.
        MDXHierInfo setHierInfo = mdxCrossjoin.getHierarchyInfo();
        if (setHierInfo.getNumProjectedHierarchies() == 0) {
            if(traceMsg != null){
                traceMsg.append("The first operand of the MDXExtract function does not project at least one hierarchy.");
            }
            return false;
        }
        // Get the hierarchy projected by the MDXExtract function
        AbstractMDXHierarchy extractHierarachy = (AbstractMDXHierarchy)node.getChild(1);
        MDXHierInfo hierInfo = extractHierarachy.getHierarchyInfo();
        // Check if the hierarchy of the second extract operand can be determined
        // Check if the second MDXExtract hierarchy is projected by the first MDXExtract operand
        if ( hierInfo.getNumProjectedHierarchies() == 1 
        	 && setHierInfo.projectsHierarchy(hierInfo.getProjectedHierarchy(0)) ) {
            if(traceMsg != null){
                traceMsg.append("The transformation is applicable to the target node.");
            }
            return true;
        }else{
            // The hierarchy cannot be determined or is not projected by the crossjoin
            if(traceMsg != null){
                traceMsg.append("Either the hierarchy of the second MDXExtract function cannot be determined, ");
                traceMsg.append("or the specified hierarchy is not projected by the first set operand.");
            }
            return false;
        }
    }
}
