/*
 * Turns an MA collection node into an executable XMACollection, but only after its parent has
 * become an executable metadata query, function query or collection node. Because of that parent
 * test, a parent must be converted before its collection children qualify, so nested collections
 * are converted from the outside in. apply swaps the new node into the parent's place and copies
 * the "name" property and the collection's set of required properties.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMACollection;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.Set;

public class GenerateXMACollection extends Transformation {

    public GenerateXMACollection() {
        mName = "Genarate an executable collection node.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { MANodeTypeEnum.MA_COLLECTION };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        int parentType = node.getParent().getType();
        // The parent's type is compared with XNodeTypeEnum values, not MA types, so the test fails
        // while the parent is still an unconverted MA node.
        boolean status =
            parentType == XNodeTypeEnum.XMAMETADATAQUERY || parentType == XNodeTypeEnum.XMAFUNCTIONQUERY
                || parentType == XNodeTypeEnum.XMACOLLECTION;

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
        // Kept as MACollection because the required-property set is read through that type after
        // the swap.
        MACollection collection = (MACollection) node;

        XMACollection xCollection = (XMACollection) nodeFactory.createXNode(XNodeTypeEnum.XMACOLLECTION);

        node.getParent().exchangeChildNode(node, xCollection, true);

        // The name is read from the original node, which keeps its properties after being
        // exchanged out.
        String collectionName = (String) node.getPropertyValue("name");
        xCollection.setName(collectionName);

        Set<String> requiredProperties = collection.getRequiredProperties();
        // A null set becomes an empty HashSet, so the executable collection never receives null.
        if (requiredProperties == null) {
            requiredProperties = new HashSet<String>();
        }

        xCollection.setRequiredProperties(requiredProperties);
    }
}
