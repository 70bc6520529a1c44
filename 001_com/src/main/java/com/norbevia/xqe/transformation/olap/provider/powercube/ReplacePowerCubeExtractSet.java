package com.norbevia.xqe.transformation.olap.provider.powercube;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXHierarchy;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXDistinct;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.optimization.MergeGenerateForCrossoin;
import com.norbevia.xqe.transformation.olap.optimization.OptimizeExtractOnCrossjoin;

/**
 * Replaces the Extract operator with
 * <pre><code> Extract(&lt;set&gt;,&lt;hier&gt;) 
 *    &lt;=&gt; Distinct(Generate(&lt;set&gt;,&lt;hier&gt;.CurrentMember)). 
 * </code></pre>
 * 
 * PowerCube does not support the Extract operator.
 * 
 *
 */
public class ReplacePowerCubeExtractSet  extends PowerCubeTransformation {
			
	public ReplacePowerCubeExtractSet() {
		mName = "Replace ExtractSet(<Set>,<Hier>) by Distinct(Generate(<Set>,<Hier>.CurrentMember)).";
		mPassNumbers = new int[]{ 41, 52 };
		mTypes = new int[]{ OLAPNodeTypeEnum.MDX_EXTRACT };
	}
	
    /**
     * If OptimizeExtractOnCrossjoin or MergeGenerateForCrossoin should process
     * the node, this transformation does not apply.
     */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        if (!super.passesNodeCondition(node, environment))
        	return false;
        
        // check number of children
        if (!node.validateChildCategories()) {
            traceNodeCondition(false, "The child nodes of the target MDXExtract node are invalid.", trace);
            return false;
        }
        
        // Allow Extract if the filter pushdown rule should trigger on it. 
        // In other words, make sure that this transformation only applies
        // if the filter condition cannot be pushed down into the left input.
        if (OptimizeExtractOnCrossjoin.nodeCondition(node, null)) {
             traceNodeCondition(false, "OptimizeExtractOnCrossjoin should process this node.", trace);
             return false;
        }
        // The merge check runs only when the first child is a generate (type 1057) whose second
        // child is of type 1030.
        if ((node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_GENERATE) 
                && (node.getChild(0).getChild(1).getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)) {
            if (MergeGenerateForCrossoin.checkNodeCondition(node.getChild(0).getChild(1), null)) {
                traceNodeCondition(false, "MergeGenerateForCrossoin should process a child node.", trace);
                return false;
            }
        }
            
            
        traceNodeCondition(true, "Extract operator will be translated.", trace);
        return true;
    }

	
	/**
	 * <pre><code> Extract(&lt;set&gt;,&lt;hier&gt;) 
	 *         &lt;=&gt; Distinct(Generate(&lt;set&gt;,&lt;hier&gt;.CurrentMember)). 
	 * </code></pre>
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {		       
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
        // detach the hier node 
        AbstractMDXHierarchy hierNode = (AbstractMDXHierarchy) node.detachChild(1);
        // detach the original set from the Extract node
        AbstractMDXSet setNode = (AbstractMDXSet)node.detachChild(0);
        
        MDXDistinct distinctNode = (MDXDistinct)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_DISTINCT);
        MDXGenerate generateNode = (MDXGenerate)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_GENERATE);
        
        // replaces the MDXExtract operator with Distinct(Generate(<set>, <hier>.CurrentMember))
        distinctNode.addChild(generateNode);
        // The set is the generate's first child and the CurrentMember set its second; later rules
        // depend on that child order.
        generateNode.addChild(setNode);
        
        MDXCurrentMember currentMemberNode = (MDXCurrentMember)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CURRENTMEMBER);
        currentMemberNode.addChild(hierNode);
        MDXTuple tupleNode = (MDXTuple)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
        tupleNode.addChild(currentMemberNode);
        MDXSet setNode2 = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
        
        // add the MDXTuple node (<hier>.CurrentMember) to a set
        setNode2.addChild(tupleNode);
        
        // set the range expression of the MDXGenerate node
        generateNode.addChild(setNode2);
        
        // add the distinct expression in the place of the target MDXExtract node
        node.addChild(distinctNode);
        node.extract();       
        
	}	
}
