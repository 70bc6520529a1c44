package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5Suppress;
import com.norbevia.xqe.ast.localprocessing.v5.V5SuppressRule;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeSuppression;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.util.V5QueryTypeCheck;

/**
 *  Determines if there are local suppressions in the query, and if so, inserts the local suppression
 *  node into the RSAPIDataset. Adds rules to the local suppression node corresponding to the
 *  V5EdgeSuppression nodes.
 *  Actions
 *  1. If there are local suppressions in this query, finds or creates the local suppression node.
 *  2. Creates suppression rules for each edge suppression and sets
 *  them on the local suppression node.
 */
public class ConvertV5EdgeSuppressionToV5Suppress extends Transformation {

    /**
     * Constructor
     */
    public ConvertV5EdgeSuppressionToV5Suppress() {
        super();
        // The description is only for display; mPassNumbers and mTypes below decide when apply
        // runs.
        mName = "Create the local processing node V5Suppress.";
        mPassNumbers = new int[] { 0 };
        // Node type 101066 is the V5EdgeSuppression node this transformation acts on; the cast in
        // apply relies on it.
        mTypes = new int[] { V5NodeTypeEnum.EDGESUPPRESSION };
    }

    /**
     * Apply the action on the child node(s).
     *
     * @param node              The query node to act in.
     * @param planningEnv       The planning environment.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv) {

        // If this is the parent's only child, just detach the node
        if (node.getParent().getNumberChildren() == 1) {
            // An only child is detached whole rather than extracted, and no suppression rule is
            // created for it, even if its properties ask for suppression.
            node.detach();
            return;
        }

        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        V5EdgeSuppression v5EdgeSuppression = (V5EdgeSuppression)node;

        // get all the information on this particular suppression's properties
        Object nullsProp = v5EdgeSuppression.getPropertyValue("nulls");
        // Each flag is true only when its property is present and its string form is exactly
        // "true"; a missing property or "TRUE" leaves it false.
        boolean isNulls = false;
        if (nullsProp!=null) {
            String strNulls = nullsProp.toString();
            isNulls = (strNulls.compareTo("true") == 0) ? true : false;
        }
        Object zeroProp = v5EdgeSuppression.getPropertyValue("zero");
        boolean isZero = false;
        if (zeroProp!=null) {
            String strZero = zeroProp.toString();
            isZero = (strZero.compareTo("true") == 0) ? true : false;
        }
        Object divByZeroProp = v5EdgeSuppression.getPropertyValue("divByZero");
        boolean isDivByZero = false;
        if (divByZeroProp!=null) {
            String strDivByZero = divByZeroProp.toString();
            isDivByZero = (strDivByZero.compareTo("true") == 0) ? true : false;
        }
        Object overflowProp = v5EdgeSuppression.getPropertyValue("overflow");
        boolean isOverflow = false;
        if (overflowProp!=null) {
            String strOverflow = overflowProp.toString();
            isOverflow = (strOverflow.compareTo("true") == 0) ? true : false;
        }
        // At least one flag must be set for a rule to be worth adding; with none, the node is just
        // removed.
        boolean isSuppressed = isNulls || isZero || isDivByZero || isOverflow;

        if (isSuppressed) {
            createLocalProcessingNode(node,nodeFactory, isNulls, isZero, isDivByZero, isOverflow);
        }

        // The edge suppression node is removed whether or not a rule was created, so it reaches no
        // later pass.
        node.extract();
    }

    private void createLocalProcessingNode(IXQEQueryNode node, IXQENodeFactory nodeFactory,
                                            boolean isNulls, boolean isZero, boolean isDivByZero, boolean isOverflow) {

        // Find the RSAPIDataset node
        RSAPIDataset rsapiDataset = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        // Taken before any V5Suppress is inserted, so that insertParent wraps the dataset's
        // original first child.
        IXQEQueryNode topNode = rsapiDataset.getChild(0);

        // we look for an existing V5Suppress node, just in case
        // there is another suppression.
        V5Suppress localProcessingNode = (V5Suppress) node.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_SUPPRESS);
        if (localProcessingNode == null) {
            localProcessingNode = (V5Suppress) rsapiDataset.getFirstChildByType(LocalProcessingNodeTypeEnum.V5_SUPPRESS);
        }
        if (localProcessingNode == null) {
           // Create the LP node
            localProcessingNode = (V5Suppress) nodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_SUPPRESS);

            // Relational queries get the V5Suppress as a child of the RSAPIDataset,
            // otherwise it is inserted above the dataset's first child
            V5QueryResultDefinition qrd = (V5QueryResultDefinition) rsapiDataset.getFirstChildByType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
            // Relational queries get the node appended as a dataset child; all others get it as
            // the new parent of the first child.
            if (qrd != null && V5QueryTypeCheck.isRelationalQuery(qrd)) {
                rsapiDataset.addChild(localProcessingNode);
            }
            else {
                topNode.insertParent(localProcessingNode);
            }

            // With a query result definition we can look for spacers, since
            // spacers need special suppressions.
            if (qrd != null) {
                // Spacer checking is decided once, when the node is created; a match on any value
                // set is enough, so the loop stops at the first.
                for (IXQEQueryNode valueSetNode : qrd.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false)) {
                    V5ValueSet valueSet = (V5ValueSet) valueSetNode;
                    if (valueSet.isSpacerNoCellValue()) {
                        localProcessingNode.setCheckForSpacers(true);
                        break;
                    }
                }
            }
        }

        // Create the Suppression Rule
        V5Edge edge = (V5Edge) node.getAncestorOfType(V5NodeTypeEnum.EDGE);

        // Find the edge number associated with this edge name.
        String sEdge = edge.getPropertyValue("name").toString();

        // If no dataset edge has this name, edgeNum ends equal to getNumEdges(), one past the last
        // valid index.
        int edgeNum;
        for (edgeNum = 0;edgeNum < rsapiDataset.getNumEdges(); edgeNum++) {
            if (rsapiDataset.getEdge(edgeNum).getName().equals(sEdge))
                        break;
        }

        // Create the local processing suppression rule.
        V5SuppressRule rule = (V5SuppressRule) nodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_SUPPRESS_RULE);
        // Both the index and the name are stored on the rule.
        rule.setEdgeNum(edgeNum);
        rule.setEdgeName(sEdge);
        rule.setNulls(isNulls);
        rule.setZero(isZero);
        rule.setDivByZero(isDivByZero);
        rule.setOverflow(isOverflow);

        // Add the rule to the creation node
        localProcessingNode.addChild(rule);

        // Set this new property at edge level for nulls and zero, because these cannot be evaluated
        // at dataset level evaluation.
        if (isNulls) {
            // These edge flags are set in addition to the rule, because nulls and zeros cannot be
            // evaluated at dataset level.
            edge.setNullVisualSuppression();
        }
        if (isZero) {
            edge.setZeroVisualSuppression();
        }
    }

    /**
     * Checks if the node meets this transformations initial conditions.
     *
     * @param node              The node to check.
     * @param planningEnv       The planning environment.
     * @return boolean          True if the node passes, false if it fails.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment planningEnv) {

        XQETrace oTrace = planningEnv.getTrace();

        // Check for local suppression configuration; if disabled, skip this transform
        boolean configEnabled = isLocalSuppressionConfigurationEnabled(planningEnv);
        // The configuration defaults to enabled when the setting is absent.
        if (!configEnabled) {
            traceQueryCondition(false, "Local suppression is not enabled", oTrace);
            return false;
        }

        // Find the RSAPIDataset node
        RSAPIDataset rsapiDataset = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        // apply depends on this dataset ancestor existing; without it the rule would have no edges
        // to resolve against.
        if (rsapiDataset == null) {
            traceQueryCondition(false, "No rsapiDataset node is found.", oTrace);
            return false;
        }

        traceNodeCondition(true, "A V5Suppress local processing node  is created.", oTrace);
        return true;
    }

    /**
     * @return true if local suppression is enabled in the multi-request context.
     */
    private boolean isLocalSuppressionConfigurationEnabled(PlanningEnvironment planningEnv) {

        boolean configEnabled = planningEnv.getMultiRequestContext().
                                fetchBooleanConfiguration("queryPlanning.suppression.local[@enabled]", true);

        return configEnabled;
    }
}
