/*
 * Runs once, in the initial iteration of pass 0, on a non-list result definition whose query reads
 * a tabular stream and is tabular or relational style, and records on the query whether it joins
 * through a bridge query subject. The query subjects come from an unwound copy of the query.
 * queryUsesBridge then finds the join paths between them and picks one. It reports a bridge when a
 * relationship on that path references a query subject whose usage is BRIDGE. The boolean
 * "queryUsesBridge" property it sets makes passesNodeCondition reject the node afterwards.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.unwinding.UnwindV5BoundModelId;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.SummaryQuerySubjectUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathSelector;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Detect Bridge in Query Result Definition
 *
 */
public class DetectBridgeInRelationalXtab extends Transformation {

    public DetectBridgeInRelationalXtab()
    {
        mName  = "Detect Bridge in Relational XTab";
        mPassNumbers = new int[]{0};
        mTypes = new int[]{V5NodeTypeEnum.QUERYRESULTDEFINITION};
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node;

        V5Query  v5Query = v5QRD.getV5Query();

        MetadataConnectionContext metadataConnectionContext = null;
        // A model-specific metadata context is pushed only when multi-model querying is enabled,
        // so metadata lookups during detection resolve against the query's own model path.
        if(environment.isMultiModelForQueryEnabled() && v5Query != null){
            metadataConnectionContext = environment.pushMetadataConnectionContext(v5Query.getMetadataPath());
        }

        try {
            List<IMetadata> querySubjects = getQuerySubjectsInvolved(v5Query, environment);
            // The context is closed once detection ends, on every path; v5Query is
            // dereferenced here even though the push above allows for null.
            if (queryUsesBridge(querySubjects, v5Query.getGovernors(), environment)) {
                // Both outcomes store a non-null value, and passesNodeCondition uses that value to
                // skip this query from then on.
                v5Query.setPropertyValue("queryUsesBridge", true);
            } else {
                v5Query.setPropertyValue("queryUsesBridge", false);
            }
        } finally {
            if (metadataConnectionContext != null) {
                metadataConnectionContext.close();
            }
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;

        // Combined result definitions produced by the multidimensional transform are skipped
        // before any cast or query access.
        if(node.getPropertyValue("mdQueryTransformed") != null)
        {
            traceNodeCondition(false, "Plan combined QRD.", trace);
            return false;
        }

        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node;
        if(v5QRD.isMixedDMRRelational() == Boolean.TRUE)
        {
            traceNodeCondition(false, "handled as mixed DMR and relational.", trace);
            return false;
        }

        V5Query v5Query = v5QRD.getV5Query();
        // Because of this check, detection runs at most once per query, whichever result
        // definition reaches it first.
        if (v5Query.getPropertyValue("queryUsesBridge") != null)
        {
            traceNodeCondition(false, "Already detected if this uses a Bridge.", trace);
            return false;
        }

        V5Source v5Source = v5Query.getV5Source();

        // The source property must be exactly Boolean.TRUE; any other value, including a
        // non-Boolean object, leaves status false.
        if(!v5QRD.isList() && v5Source != null
            && Boolean.TRUE == v5Source.getPropertyValue("needTabularStream")
            && (v5Query.isTabular() || v5Query.isRelStyle()))
        {
            status = true;
        }

        if(status)
        {
            traceNodeCondition(status, "Detect if this relational crosstab uses a bridge.",trace);
        }
        else
        {
            traceNodeCondition(status, "This is not a relational crosstab.",trace);
        }

        return status;
    }

    /**
     * The result is false when there are fewer than two query subjects, when any of them is a
     * dynamic summary query subject, or when no join path is found. Otherwise it is true only if a
     * relationship on the chosen path has an expression that references a bridge query subject.
     */
    public static boolean queryUsesBridge(List<IMetadata> querySubjects, Governors governors, PlanningEnvironment environment) {
        // If we have less than 2, then definitely no bridge being used
        if (querySubjects.size() < 2) {
            return false;
        }

        for (IMetadata m : querySubjects)
        {
            // A single dynamic summary query subject anywhere in the list ends detection with
            // false, before any join path search.
            if (m instanceof IQuerySubject && SummaryQuerySubjectUtilities.isDynamicSQS((IQuerySubject)m))
            {
                return false;
            }
        }

        RQPJoinPathFinder joinPathFinder = new RQPJoinPathFinder(querySubjects, governors, environment);
        List<List<IMetadata>> allJoinPaths = joinPathFinder.getAllJoinPaths();

        List<IMetadata> joinPath = null;
        if(allJoinPaths != null) {
            // One candidate path is used as is. Several are handed to RQPJoinPathSelector, and a
            // null result from either route falls through to false.
            if (allJoinPaths.size() == 1) {
                joinPath = allJoinPaths.get(0);
            } else {
                RQPJoinPathSelector joinSelector =  new RQPJoinPathSelector();
                joinPath = joinSelector.selectBestJoinPath(allJoinPaths);
            }
        }

        if(joinPath == null)
        {
            return false;
        }

        for(IMetadata q : joinPath)
        {
            // Every element of the chosen join path is cast to IRelationship. A relationship with
            // no bound expression is skipped and does not count as a bridge.
            IRelationship relationship = (IRelationship) q;
            IXQEQueryNode expression = RQPUtilities.getV5BoundRelationshipExpression(relationship, environment);
            if (expression != null)
            {
                if (usesBridgeQS(expression, environment)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The query subjects come back in first-seen order with no duplicates. Because all work is
     * done on a deep copy, unwinding never changes the caller's query tree.
     */
    public static List<IMetadata> getQuerySubjectsInvolved(IXQEQueryNode node, PlanningEnvironment environment) {
        List<IMetadata> list = new ArrayList<>();

        // Deep copy the node to not change the original
        IXQEQueryNode nodeClone = environment.getNodeFactory().deepCopyNode(node);

        // Unwind the bound model identifiers in the copy
        int[] passNumber = {1};
        // UnwindV5BoundModelId is built for pass 1 and applied only to identifiers that pass its
        // query condition, so identifiers it would not handle stay unchanged.
        Transformation transformation = new UnwindV5BoundModelId(passNumber);

        // fetch all bound model identifiers in the copy
        IXQEQueryNode[] nodesToProcess = nodeClone.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
        for (IXQEQueryNode v5Node : nodesToProcess) {
            if (transformation.passesQueryCondition(v5Node, environment)) {
                transformation.apply(v5Node, environment);
            }
        }
        // Now lookup for all boundmodelid in the copy & add the qs to list. These will be used to build the join path.
        nodesToProcess = nodeClone.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
        for (IXQEQueryNode v5Node : nodesToProcess) {
            V5BoundModelIdentifier bId = (V5BoundModelIdentifier) v5Node;
            IQuerySubject qs = bId.getQuerySubject();
            if (qs != null){
                // The duplicate check uses List.contains, so a query subject reached through
                // several identifiers is added once. The check is linear, which makes the whole
                // collection quadratic in the number of identifiers.
                if (!list.contains(qs)) {
                    list.add(qs);
                }
            }
        }

        return list;
    }

    /**
     * Every bound model identifier under the relationship expression is scanned, and identifiers
     * without a query subject are ignored. The scan stops at the first query subject whose usage
     * is BRIDGE.
     */
    private static boolean usesBridgeQS(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQEQueryNode[] identifiers = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
        for (IXQEQueryNode identifier:identifiers) {
            V5BoundModelIdentifier bId = (V5BoundModelIdentifier) identifier;
            IQuerySubject qs = bId.getQuerySubject();
            if (qs != null){
                // Return true on the first qs which is of type bridge
                if (qs.getQuerySubjectUsage().equals(IQuerySubject.QuerySubjectUsageEnum.BRIDGE))
                {
                    return true;
                }
            }
        }
        return false;
    }

}
