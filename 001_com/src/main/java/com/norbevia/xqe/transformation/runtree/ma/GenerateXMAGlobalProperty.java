/*
 * Converts an MA global property node into an executable XMAGlobalProperty that carries only its
 * "name" property. It qualifies only once its parent is an executable metadata query or function
 * query node. Unlike collections, a global property under an executable collection never passes
 * the condition. The swap happens first, and the name is then read from the original node.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMAGlobalProperty;
import com.norbevia.xqe.trace.XQETrace;

public class GenerateXMAGlobalProperty extends Transformation {

    public GenerateXMAGlobalProperty() {
        mName = "Genarate an executable global property node.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { MANodeTypeEnum.MA_GLOBAL_PROPERTY };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        int parentType = node.getParent().getType();
        // The parent must already be converted: an MA parent type, or an XMACOLLECTION parent,
        // fails the test.
        boolean status = parentType == XNodeTypeEnum.XMAMETADATAQUERY || parentType == XNodeTypeEnum.XMAFUNCTIONQUERY;

        if (status) {
            traceQueryCondition(status, "The parent is an executable MA node.", trace);
        } else {
            traceQueryCondition(status, "The parent is not an executable MA node.", trace);
        }
        return status;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        XMAGlobalProperty xProperty =
            (XMAGlobalProperty) nodeFactory.createXNode(XNodeTypeEnum.XMAGLOBALPROPERTY);

        // The new node takes the original's place under the parent before its name is set.
        node.getParent().exchangeChildNode(node, xProperty, true);

        String propertyName = (String) node.getPropertyValue("name");
        xProperty.setName(propertyName);
    }
}
