/*
 * Rewrites the measures on the measures edge of a crosstab MDX query so that the query can be
 * reformed. passesNodeCondition only accepts the query when several checks pass: it must not be in
 * reporter mode or a list report, no master-detail step may be pending, every edge group must have
 * a property hierarchy, and ReformInfo must report a reform caused by measures on edges. apply
 * then rebuilds the same ReformInfo and rewrites the measures edge with the lowest edge id. It
 * also strips the edge groups' property hierarchies and flags the node so that a second apply
 * throws.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.querynormalization.ReformInfo;

import java.util.List;

public final class NormalizeMeasuresOnMultipleEdges extends Transformation
{
    private final static String TRANSFORMATION_APPLIED = "appliedNormalizeMeasuresOnMultipleEdges";
    public NormalizeMeasuresOnMultipleEdges()
    {
        mName = "Normalize measures on multiple edges.";

        mPassNumbers = new int[] { 8 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY }; // MDXQuery
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if (Boolean.TRUE.equals(node.getPropertyValue(TRANSFORMATION_APPLIED)))
        {
            // the transformation must not be applied twice to the same query
            throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedMeasureMultiEdges);
        }

        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        MDXQuery mdxQuery = (MDXQuery) node;
        IXQEQueryNode[] edges = mdxQuery.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGE);
        // The same construction and needReform call as in passesNodeCondition, repeated because
        // apply receives no state from the condition check; getMeasuresEdges is read only after
        // needReform has run.
        ReformInfo reformInfo = new ReformInfo(mdxQuery, edges);
        reformInfo.needReform(environment, mdxQuery);
        List <V5Edge> measuresEdges = reformInfo.getMeasuresEdges();
        V5Edge edge = null;
        Integer edgeId = null;
        // pick the measures edge with the lowest edge id
        for (V5Edge measuresEdge : measuresEdges)
        {
            // With edge ids 2, 0, 1 in list order: the null check picks 2, then 0 < 2 picks 0,
            // then 1 is not below 0, so the edge with id 0 is kept.
            if (edgeId == null || measuresEdge.getEdgeID() < edgeId)
            {
                edge = measuresEdge;
                edgeId = measuresEdge.getEdgeID();
            }
        }

        IXQEQueryNode[] measures = edge.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        for (IXQEQueryNode measure : measures)
        {
            V5BoundModelIdentifier identifier = (V5BoundModelIdentifier) measure;
            // Only measure identifiers placed directly in a set function whose parent is a value
            // set are replaced; others on the edge stay as they are.
            if (identifier.isMeasure() && measure.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN
                    && measure.getParent().getParent().getType() == V5NodeTypeEnum.VALUESET)
            {
                IXQEQueryNode nullLiteral = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL);
                measure.exchange(nullLiteral);
                // The null literal is a placeholder that the member expression is built on, with
                // the identifier's native name passed for both name arguments.
                V5ToCogMDXUtilities.createV5MemberExpression(nullLiteral, environment, identifier.getNativeName(),
                        identifier.getNativeName());
            }
        }
        IXQEQueryNode[] calcMeasures = edge.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, false);
        for (IXQEQueryNode calcMeasure : calcMeasures)
        {
            V5MemberFunction v5MemberFunction = (V5MemberFunction)calcMeasure;
            // This targets calculated members of at least four children whose first projected
            // hierarchy lies in the measures dimension, with the same set-in-value-set placement
            // as above.
            if (v5MemberFunction.getNumberChildren() >= 4 &&
                        ((V5MemberFunction)calcMeasure).getHierarchyInfo().getProjectedHierarchy(0)
                                .getDimension().isMeasuresDimension()
                        && calcMeasure.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN
                        && calcMeasure.getParent().getParent().getType() == V5NodeTypeEnum.VALUESET)
            {

                IXQEQueryNode nullLiteral = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL);
                // Exchanging child 0 keeps child positions unchanged, so child 3 is still the node
                // detached and removed from the index next.
                calcMeasure.getChild(0).exchange(nullLiteral);
                calcMeasure.getChild(3).detach().removeFromIndex();
            }
        }
        IXQEQueryNode[] v5Groups = node.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
        for (int i = 0; i < v5Groups.length; i++)
        {
            if (((V5EdgeGroup)v5Groups[i]).hasPropertyHierarchy())
            {
                ((V5EdgeGroup)v5Groups[i]).removePropertyHierarchy();
            }
        }
        // The flag is set only after every rewrite, and passesNodeCondition does not read it; a
        // repeated apply is stopped only by the throw at the top.
        node.setPropertyValue(TRANSFORMATION_APPLIED, Boolean.TRUE);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = (MDXQuery)node;

        // Reporter mode handles projected measures by itself, so this transformation backs off.
        if (mdxQuery.getCapabilities().isSupported("v5.reportermode.measureOnMultipleEdges"))
        {
            this.traceQueryCondition(false, "Reporter mode transformations will handle the projected measures.", trace);
            return false;
        }
        if (((MDXQuery)node).isListReport())
        {
            this.traceQueryCondition(false, "This transformation just handles MDXQuery for xtab.", trace);
            return false;
        }
        // Inside a master-detail window, this transformation waits whenever
        // DisableMasterDetailOptimizationWhenV5Reform would still apply to that window.
        IXQEQueryNode mdw = node.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW);
        if (mdw != null)
        {
            Transformation transformation = new DisableMasterDetailOptimizationWhenV5Reform();

            if (transformation.passesQueryCondition(mdw, environment) &&
                        transformation.passesNodeCondition(mdw, environment))
            {
                this.traceQueryCondition(false, "Awaiting DisableMasterDetailOptimization.", trace);
                return false;
            }
        }
        IXQEQueryNode[] v5Groups = node.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
        for (int i = 0; i < v5Groups.length; i++)
        {
            if (!((V5EdgeGroup)v5Groups[i]).hasPropertyHierarchy())
            {
                this.traceQueryCondition(false, "This transformation needs V5EdgeGroup property hierarchy.", trace);
                return false;
            }
        }
        IXQEQueryNode[] edges = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGE);
        if (edges.length == 0)
        {
            this.traceQueryCondition(false, "No V5Edge nodes found for the query.", trace);
            return false;
        }
        ReformInfo reformInfo = new ReformInfo((MDXQuery) node, edges);
        reformInfo.needReform(environment, mdxQuery);
        // A positive state means some reform is needed, but only the measures-on-edges kind is
        // handled here; other reforms are left to other transformations.
        if (reformInfo.getState() > 0)
        {
            if (reformInfo.measureOnEdges())
            {
                this.traceNodeCondition(true, "The MXDQuery needs reform on measures.", trace);
                return true;
            }
            else
            {
                this.traceNodeCondition(false, "The MXDQuery needs reform.", trace);
                return false;
            }
        }
        this.traceQueryCondition(false, "The MDXQuery does not need reform.", trace);
        return false;
    }
}
