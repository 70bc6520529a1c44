package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Rewrites Generate(S, Crossjoin(A, B)) as Crossjoin(Generate(S, A), B) when S and A project the
 * same single hierarchy and B does not depend on its current member.
 */
public final class MergeGenerateForCrossoin extends Transformation {

    public MergeGenerateForCrossoin() {
        mName = "Merge Generate for Crossjoin";
        mPassNumbers = new int[] {41, 46};
        // MDXCrossjoin
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_CROSSJOIN};
    }

    /**
     * Relies on passesNodeCondition having confirmed that the parent is an MDXGenerate; without
     * that check the casts below would fail.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        // source: Generate( , X) or Generate(CurrentMember, X)
        MDXGenerate generate = (MDXGenerate)node.getParent();
        // target node: MDXCrossjoin
        MDXCrossjoin crossjoin = (MDXCrossjoin)node;

        // get the first operand of the MDXCrossjoin function
        AbstractMDXSet firstCossjoinChild = (AbstractMDXSet)node.getChild(0);
        
        // move the first operand of the crossjoin under the MDXGenerate function
        firstCossjoinChild.move(generate);
        
        // remove the MDXCrossjoin function from the tree
        crossjoin.detach();

        // put the crossjoin in place of the generate and attach the generate below it
        generate.exchange(crossjoin);
        // The generate goes in at index 0, so it takes the slot of the first operand that was
        // moved under it, and the remaining operand stays second.
        crossjoin.addChild(generate, 0);
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        StringBuilder traceMsg = new StringBuilder();
        boolean status = true;

        status = checkNodeCondition(node, traceMsg);
        if (false == status) {
            traceNodeCondition(false, traceMsg.toString(), trace);
            return status;
        }
        
        traceNodeCondition(status, "The parent MDXGenerate can be moved to the first child of the traget node.", trace);
        return status;
    }
    
    /**
     * Static so that other code can run the same test; traceMsg may be null when no reason text is
     * wanted.
     */
    static public boolean checkNodeCondition(IXQEQueryNode node, StringBuilder traceMsg) {
        // the parent must be an MDXGenerate
        if (node.getParent().getType() != OLAPNodeTypeEnum.MDX_GENERATE) {
            if (traceMsg != null) {
                traceMsg.append("The parent node is not an MDXGenerate node.");
            }
            return false;
        }
        
        // source: Generate( , X) or Generate(CurrentMember, X)
        MDXGenerate generate = (MDXGenerate)node.getParent();
        
        // the number of hierarchies projected by the first child of 
        // the MDXGenerate function must be 1.
        MDXHierInfo genSetHierInfo = ((AbstractMDXSet)generate.getChild(0)).getHierarchyInfo();
        
        // Get the hierarchy info of the first operand of the crossjoin
        MDXHierInfo firstCrossjoinSetHierInfo = ((AbstractMDXSet)node.getChild(0)).getHierarchyInfo();
        
        // compare the hierarchies projected by the first operand of the 
        // crossjoin and the first operand of the generate
        if (!genSetHierInfo.compareProjectedHierarchies(firstCrossjoinSetHierInfo) || 
             genSetHierInfo.getNumProjectedHierarchies() != 1) {
            
            if (traceMsg != null) {
                traceMsg.append("The first child of the parent MDXGenerate does not project ");
                traceMsg.append("the same hierarchy as the first set of the MDXCrossjoin.");
            }
            return false;
        }
        
        // The set operand of the MDXCrossjoin cannot be context dependent 
        // on the hierarchy of the first operand of the MDXGenerate function.
        if (((AbstractMDXSet)node.getChild(1)).isContextDependent(genSetHierInfo.getProjectedHierarchy(0))) {
            if (traceMsg != null) {
                traceMsg.append("The second set of the MDXCrossjoin is context dependent on the hierarchy ");
                traceMsg.append("projected in the first set of the parent MDXGenerate.");
            }
            return false;
        }
        return true;
    }

}
