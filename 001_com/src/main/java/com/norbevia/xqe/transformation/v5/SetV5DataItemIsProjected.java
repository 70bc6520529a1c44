package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * 
 * If there is a valueSet or dataItemRef in oldQRD, set flag isProjected on
 * the project V5DataItem to be true.
 * 
 */
public class SetV5DataItemIsProjected extends Transformation {

    /**
     * Constructor
     */
    public SetV5DataItemIsProjected() {
        mName = "Set isProjected property on V5DataItem";
        mPassNumbers = new int[]    {0};
        mTypes       = new int[]    {V5NodeTypeEnum.DATAITEMREF,
                                     V5NodeTypeEnum.VALUESET};
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        String dataItemName = getDataItemName(node);
        V5DataItem v5DataItem = getV5DataItem(node, dataItemName);
        // Relies on passesNodeCondition having found a non-null data item for the same name.
        v5DataItem.setIsProjected();
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace xqeTrace = environment.getTrace();
        String dataItemName = getDataItemName(node);
        if (dataItemName != null) {
            V5DataItem v5DataItem = getV5DataItem(node, dataItemName);
            if (v5DataItem != null &&
                v5DataItem.getIsProjected() == false) {
                traceNodeCondition(true, "The isProjected property will be set.", xqeTrace);
                return true;
            }
        }
        traceNodeCondition(false, "The isProjected property will NOT be set.", xqeTrace);
        return false;
    }

    /**
     * From the node which is V5DataItemRef or V5ValueSet,
     * we get the dataItemName.
     * 
     * @param node  V5DataItemRef or V5ValueSet
     * @return The property dataItemName on the V5DataItemRef or V5ValueSet,
     * which is the name of project V5DataItem.
     */
    public static String getDataItemName(IXQEQueryNode node) {
        String dataItemName = null;
        if (node.getType() == V5NodeTypeEnum.DATAITEMREF) {
            // A data item ref yields a name only under one of these three ancestor types;
            // elsewhere it returns null and the node is skipped.
            int[] types = new int[]{V5NodeTypeEnum.GROUPBODY, V5NodeTypeEnum.GROUPFOOTER, V5NodeTypeEnum.GROUPHEADER};
            IXQEQueryNode[] ancestors = node.getAncestorsOfTypes(types);
            if (ancestors != null && ancestors.length > 0) {
                dataItemName = ((V5DataItemRef)node).getDataItemRefProperty();
            }
        }
        if (node.getType() == V5NodeTypeEnum.VALUESET) {
            dataItemName = ((V5ValueSet)node).getRefDataItemProperty();
        }
        return dataItemName;
    }

    /**
     * Get the V5DataItem in the V5Selection of the query referenced by the QRD
     * according to the dataItemName found from the V5DataItemRef or V5ValueSet
     * @param node The V5DataItemRef or V5ValueSet under a V5QuerySet
     * @param dataItemName The dataItemName retrived from the V5DataItemRef or
     * V5ValueSet
     * @return The V5DataItem in the V5Selection of the referenced query, or null
     */
    private V5DataItem getV5DataItem(IXQEQueryNode node, String dataItemName) {
        // The parent QRD node
        V5QueryResultDefinition qrd =
            (V5QueryResultDefinition)node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        // Each missing link in the chain from QRD to query set to referenced query yields null,
        // which makes the node fail its condition rather than throw.
        if (qrd == null) {
            return null;
        }
        V5QuerySet v5QuerySet = (V5QuerySet)qrd.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        if (v5QuerySet == null) {
            return null;
        }
        String refQuery = qrd.getRefQueryProperty();
        V5Query v5Query = v5QuerySet.getV5Query(refQuery);
        if (v5Query == null) {
            return null;
        }
        V5Selection v5Selection = v5Query.getV5Selection();
        // Looked up by ref name in the referenced query's selection, not in the QRD.
        V5DataItem v5DataItem = v5Selection.getDataItemByRefName(dataItemName);
        return v5DataItem;
    }

}
