/*
 * Turns a fact data item in a relational crosstab into a measure with automatic aggregation. It
 * runs in pass 7 on data items whose wrapTo property is the string "summarize" and removes the
 * flag so each item is handled once. The measure is named after the data item and wraps the item's
 * expression.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;

public final class WrapV5DataItemToMeasure
        extends Transformation
{
    public WrapV5DataItemToMeasure()
    {
        mName = "Wrap fact V5DataItem in Relational CrossTab to a measure.";
        mPassNumbers = new int[] { 7 };
        mTypes = new int[] { V5NodeTypeEnum.DATAITEM };
    }

    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aEnv)
    {
        // Removing the flag stops passesNodeCondition from selecting this item again.
        aNode.removeProperty("wrapTo");

        V5DataItem v5DataItem = (V5DataItem) aNode;
        TabStreamUtil.WrapCommonObjects env = TabStreamUtil.createCommonObjectsWrapper(
                aEnv, (V5Query) v5DataItem.getAncestorOfType(V5NodeTypeEnum.QUERY));
        V5DataItemToMeasureWrapper measure = TabStreamUtil.createMeasureWrapper(
                env, v5DataItem, v5DataItem.getNameProperty(), RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
        // Child 0 is the data item's expression, which the measure wraps.
        TabStreamUtil.wrapExprWithMeasure(env, aNode.getChild(0), measure, false);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aEnv)
    {
        XQETrace trace = aEnv.getTrace();
        boolean status = false;
        // Here wrapTo is read as a String, unlike the Boolean used for group bodies; only
        // "summarize" passes.
        String flag = (String) aNode.getPropertyValue("wrapTo");
        if (flag != null && flag.equals("summarize"))
        {
            status = true;
        }
        if (status)
        {
            traceNodeCondition(status, "need to wrap fact V5DataItem in relatioanl " +
                    "crosstab to measure.", trace);
        }
        else
        {
            traceNodeCondition(status, "don't wrap fact V5DataItem to measure.", trace);
        }
        return status;
    }

}
