package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * This transformation is used to identify V5Expressions with within aggregate clause that are not
 * supported in CogMDX, so that we throw an user friendly error message instead of an internal
 * error.
 *
 */
public final class IdentifyV5UnsupportedWithinAggregateClause extends Transformation
{
    /**
     * Default constructor.
     */
    public IdentifyV5UnsupportedWithinAggregateClause()
    {
        // The name is only used for tracing and identification; it does not affect when the
        // transformation fires.
        mName = "Identify unsupported aggregate within aggregate clause";
        mPassNumbers = new int[] { 0 };
        // Only within clause nodes are visited; the query and node conditions narrow them further.
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE };
    }

    /**
     * Throws an unsupported query exception naming the data item of the enclosing V5ValueSet.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        // The query condition already required a V5ValueSet ancestor, so this cast result is not
        // null when apply runs.
        V5ValueSet v5ValueSet = ((V5ValueSet) node.getAncestorOfType(V5NodeTypeEnum.VALUESET));
        // Apply never changes the tree; it always throws, so any within aggregate clause that
        // passes both conditions stops planning with this message.
        throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsuppWithinAggregate,
                (String) v5ValueSet.getPropertyValue("refDataItem"));
    }

    /**
     * This transformation applies to expressions within a CogMDX query and a V5ValueSet.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        XQETrace trace = planningEnv.getTrace();
        boolean status = false;
        // Both ancestors must be present; a within clause outside a value set or outside a CogMDX
        // query is left to other transformations.
        V5ValueSet v5ValueSet = ((V5ValueSet) node.getAncestorOfType(V5NodeTypeEnum.VALUESET));
        if ((node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) != null) && (v5ValueSet != null))
        {
            status = true;
            traceQueryCondition(status, "The V5 Value Expression is within a CogMDX query and a V5ValueSet.", trace);
        }
        else
        {
            traceQueryCondition(status, "The V5 Value Expression is not within a CogMDX query or a V5ValueSet.", trace);
        }
        return status;
    }

    /**
     * The transformation is applicable only for within clauses of the within aggregate type.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        XQETrace trace = planningEnv.getTrace();
        V5AggregateWithinClause within = (V5AggregateWithinClause) node;
        // Only within clause type 2 is rejected here; every other within clause type passes
        // through untouched.
        if(within.getWithinClauseType() != V5AggregateWithinClause.SUBTYPE_WITHIN_AGGREGATE) {
            traceNodeCondition(false, "The type of the within clause is not within aggregate.", trace);
            return false;
        }

        traceNodeCondition(true, "It is not a supported within aggregate expression.", trace);
        return true;
    }
}
