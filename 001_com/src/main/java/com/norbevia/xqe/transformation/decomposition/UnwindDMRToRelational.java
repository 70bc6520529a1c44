/*
 * Rewrites a query result definition whose referenced query holds DMR object items that need
 * unwinding into relational form, in pass 8 and only on the initial iteration. Both the node
 * condition and apply find the query by the QRD's refQuery name in the enclosing query set. The
 * condition asks DMRToRelUtil whether unwinding is needed. Apply unwinds and then runs
 * InitializeDMRQuery's apply on the changed query.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.InitializeDMRQuery;
import com.norbevia.xqe.transformation.v5.tabstream.dmrtorel.DMRToRelUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class UnwindDMRToRelational extends Transformation
{
    public UnwindDMRToRelational()
    {
        mName  = "Unwind DMR Objects.";
        mPassNumbers = new int[] { 8 };
        // Only QRD nodes are visited, so the query is reached through the QRD's refQuery name
        // rather than through the QRD's own children.
        mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;
        String qName = qrd.getRefQueryProperty();
        // The cast assumes the QRD sits under a QUERYSET; the query is then looked up by name in
        // that set.
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query query = querySet.getV5Query(qName);

        if (DMRToRelUtil.needUnwindDMRToRelational(qrd, query))
        {
            traceNodeCondition(true, "need to unwind some DMR objects items in the query.", trace);
            return true;
        }
        traceNodeCondition(false, "Can't unwind DMR objects.", trace);
        return false;
    }

    @Override
    public void apply( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        V5QueryResultDefinition qrd = (V5QueryResultDefinition) node;
        String qName = qrd.getRefQueryProperty();
        // The lookup is repeated here because the result of passesNodeCondition is not carried
        // over into apply.
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType( V5NodeTypeEnum.QUERYSET );
        V5Query query = querySet.getV5Query(qName);
        DMRToRelUtil.unwindDMRToRelational(environment, qrd, query);

        // Run InitializeDMRQuery on the query again after the unwind.
        Transformation reinitFlags = new InitializeDMRQuery(mPassNumbers);
        // The new InitializeDMRQuery shares this transformation's pass numbers, and calling its
        // apply directly skips any conditions it would check when scheduled by the engine.
        reinitFlags.apply(query, environment);
    }

}
