/*
 * Converts a projection into a vectorized projection runtime node. apply detaches the projection's
 * output list and copies its already converted expressions into an array. It makes the new node
 * their parent and gives it a fresh vector context sized to the number of outputs, then exchanges
 * it for the projection.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorProject;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * Generate XVectorProject relational runtime tree node.
 *
 */
public final class GenerateXVectorProject extends RQEVectorTransformation {

    /**
     * Constructor.
     *
     */
    public GenerateXVectorProject() {

        mName = "Generate XVectorProject node.";

        mTypes = new int[] {
            SQLNodeTypeEnum.SQLPROJECT,
        };
    }

    /**
     * @see com.norbevia.xqe.transformation.relational.RQEVectorTransformation#apply(
     *      com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.IPlanningEnvironment)
     */
    @Override
    public void apply(
            final IXQEQueryNode    node,
            final IPlanningEnvironment env) {

        IXQENodeFactory nodeFactory = env.getNodeFactory();

        SQLProject project = (SQLProject) node;
        SQLValueList vList = (SQLValueList)project.getOutputList().detach();

        XVectorProject xProject = (XVectorProject) nodeFactory.createXNode(XNodeTypeEnum.XVECTORPROJECT);

        XVectorExpression[] outputList = new XVectorExpression[vList.getNumberChildren()];
        // System.arraycopy throws ArrayStoreException if any child is not an XVectorExpression, so
        // each output expression must be converted before this rule runs.
        System.arraycopy(vList.getChildren(), 0, outputList, 0, vList.getNumberChildren()); 
        for (int i=0; i<outputList.length; i++) {
            // Each expression's parent now points at the new node, because the expressions belong
            // to the runtime projection rather than to the detached list.
            outputList[i].setParent(xProject);
        }
            
        xProject.setOutputList(outputList);
        // For example, a projection of three expressions gets a context of three columns,
        // independent of its input's context.
        xProject.setVectorizationContext(new XVectorContext(outputList.length));

        node.exchange(xProject, true);
    }
}
