/*
 * Runs in pass 8 on data item nodes and turns a fact data item's expression into a
 * calculated-measure decomposition. passesNodeCondition admits a node when its "wrapTo" property
 * is "calculated" or its "needDecompose" property is Boolean.TRUE. apply then drops one of those
 * markers and decomposes child 0 under the data item's own name.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;

/**
 * Decomposing the fact V5DataItem with aggregate=calculated.
 * Runs in pass 8.
 */
public final class DecomposeV5DataItemToMeasureCalculation extends Transformation
{
    public DecomposeV5DataItemToMeasureCalculation()
    {
        mName  = "Decompose the fact V5DataItem with aggregate=calculated.";
        mPassNumbers = new int[]{8};
        mTypes = new int[]{V5NodeTypeEnum.DATAITEM};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The identity test against Boolean.TRUE drops the "needDecompose" marker and leaves
        // "wrapTo" alone. Any other node got here through "wrapTo" == "calculated", so that marker
        // is dropped instead.
        if (node.getPropertyValue("needDecompose") == Boolean.TRUE) {
            node.removeProperty("needDecompose");
        } else {
            node.removeProperty("wrapTo");
        }

        // The node is cast to V5DataItem because mTypes limits this transformation to DATAITEM
        // nodes.
        V5DataItem v5DataItem = (V5DataItem)node;
        TabStreamUtil.WrapCommonObjects env = TabStreamUtil.createCommonObjectsWrapper(environment, (V5Query) v5DataItem.getAncestorOfType(V5NodeTypeEnum.QUERY));
        // decompose the data item's expression as a calculated measure
        TabStreamUtil.decomposeExpression(env, node.getChild(0), false, v5DataItem.getNameProperty(), 1, RefineAutomaticXtab.AggrTypeEnum.CALCULATED);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;

        String flag = (String)node.getPropertyValue("wrapTo");
        // flag.equals is reached only when the property is set, so a node with no "wrapTo" falls
        // through to the "needDecompose" test.
        if(flag != null && flag.equals("calculated"))
        {
            status = true;
        }

        if(!status)
        {
            // The "needDecompose" test uses identity, so only the Boolean.TRUE instance counts.
            status = node.getPropertyValue("needDecompose") == Boolean.TRUE;
        }

        if(status)
        {
            traceNodeCondition(status, "need to decompose the fact V5DataItem in relatioanl crosstab to measure calculation.", trace);
        }
        else
        {
            traceNodeCondition(status, "don't decompose fact V5DataItem to measure calculation.", trace);
        }

        return status;
    }
}
