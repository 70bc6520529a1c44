package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * This transformation facilitates query patterns.
 */
public class CloneQueryUsedInMultipleQRDs extends Transformation
{
    private static final String QUERY_NAME_MARKER = "_ForQrd_";

    public CloneQueryUsedInMultipleQRDs()
    {
        mName = "Clone Query Used In Multiple QRDs"; //$NON-NLS-1$
        mPassNumbers = new int[] { 13 };
        mTypes = new int[] { V5NodeTypeEnum.QUERY };
    }

    /**
     * For each of query referenced by more than one QRD, clones the query and
     * creates a new query with unique name and
     * updates the rootQRD to point to the cloned query.
     *
     * {@inheritDoc}
     */
    public void apply(IXQEQueryNode node, 
            PlanningEnvironment environment)
    {
        XQENodeFactory factory = environment.getNodeFactory();
        V5Query query = (V5Query) node;
        V5QuerySet qs = (V5QuerySet) node.getParent();
        List<V5QueryResultDefinition> qrds = qs.getReferencedQRDs(query);
        // The first referencing result definition keeps the original query; every later one gets
        // its own deep copy.
        for (int i = 1; i < qrds.size(); i++)
        {
            V5QueryResultDefinition qrd = qrds.get(i);
            V5Query clone = (V5Query) factory.deepCopyNode(query);

            // The clone's name joins the query name, the marker and the result definition name,
            // e.g. Q1_ForQrd_R2, and the result definition is then pointed at it.
            clone.setStringPropertyValue("name", //$NON-NLS-1$
                    query.getV5QueryName() + QUERY_NAME_MARKER +
                    qrd.getName());
            qrd.setRefQueryProperty(clone.getV5QueryName());

            // The clone is inserted before its result definition, so it precedes that definition
            // in the query set.
            query.getParent().addChildBeforeNode(clone, qrd);
        }
    }

    /**
     * Conditions that should be satisfied for this node to be transformed:
     * <ul>
     * <li>The node should be in Query Set.</li>
     * <li>If there is only one QRD referencing the query then do nothing.</li>
     * </ul>
     *
     * {@inheritDoc}
     */
    public boolean passesQueryCondition(IXQEQueryNode node, 
            PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        V5Query query = (V5Query) node;
        if (node.getParent().getType() != V5NodeTypeEnum.QUERYSET)
        {
            traceQueryCondition(false, "Query is not within querySet.", trace); //$NON-NLS-1$
            return false;
        }

        V5QuerySet qs = (V5QuerySet) node.getParent();
        List<V5QueryResultDefinition> qrds = qs.getReferencedQRDs(query);
        // After cloning, each copy is referenced by a single result definition, so this no longer
        // passes and the clone does not repeat.
        if (qrds.size() > 1)
        {
            traceQueryCondition(true, "Query is used in multiple QRDs will be cloned.", trace); //$NON-NLS-1$
            return true;
        }
        else
        {
            traceQueryCondition(false, "Query is used in single QRD, no need to clone.", trace); //$NON-NLS-1$
            return false;
        }
    }
}
