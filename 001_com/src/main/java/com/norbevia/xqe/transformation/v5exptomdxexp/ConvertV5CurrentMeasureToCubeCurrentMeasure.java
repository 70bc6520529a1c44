package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This transformation converts a V5CurrentMeasure into a CurrentMember().
 *
 */
public final class ConvertV5CurrentMeasureToCubeCurrentMeasure extends AbstractV5ToCogMDXTransformation {

    /**
     * Constructor for this transformation.  Sets the pass number, type, and trace string 
     * so that it should be invoked on the correct nodes and written correctly to the trace,
     * respectively.
     */
    public ConvertV5CurrentMeasureToCubeCurrentMeasure() {
        // The transformation runs in pass 3 on type 201058 nodes that have no children.
        mName = "Convert V5 CurrentMeasure keyword to MDX cube current measure: [Measure].CURRENTMEMBER.";
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_CURRENTMEASURE_FCN };
    }

    /**
     * Creates the CurrentMember() node under which the Hierarchy node will be added.
     * 
     * This removes the V5CurrentMeasure from the v5 query tree and replaces it with the new
     * section of MDX tree
     * 
     * This is the method invoked during the transformation process if the rules about node types
     * defined in the head of this class are valid for the node and its environment
     */
    public void apply (IXQEQueryNode v5Node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        // first put the current member node in place of the V5 node
        IXQEQueryNode newNode = nodeFactory.createNode (OLAPNodeTypeEnum.MDX_CURRENTMEMBER);
        // The new node is swapped in first so that the ancestor lookup below can find the
        // enclosing MDXQuery.
        v5Node.getParent().exchangeChildNode (v5Node, newNode, false);

        // This assumes an MDXQuery ancestor that has a referenced cube; without one, the code
        // dereferences null.
        MDXQuery mdxQuery = (MDXQuery)newNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        ICube cube = mdxQuery.getReferencedCube();
        IHierarchy measureHierarchy = cube.getMeasuresHierarchy();
        
        BaseHierarchy baseHierarchy = (BaseHierarchy)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
        baseHierarchy.bind(measureHierarchy);
        
        // The measures hierarchy becomes the only child of the current member node.
        newNode.addChild(baseHierarchy);

        // Set the rollup aggregate expression onto the target node
        ((AbstractMDXNode)newNode).setRollupAggregate(((V5SimpleNode)v5Node).getRollupAggregate());
    }

    public boolean passesNodeCondition (IXQEQueryNode v5Node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace ();
        boolean status = false;

        // check to see if there are no children
        if (v5Node.getNumberChildren() == 0) {
            status = true;
            traceNodeCondition(status, "The V5 expression function is CurrentMeasure.", trace);
        }

        if (!status) {
            traceNodeCondition(status, "The V5 expression function is not CurrentMeasure.", trace);
        }
        return status;
    }
}
