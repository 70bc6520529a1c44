package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformation detects a join operation with a join filter type
 * and saves a copy of the initial querySet in a property of the querySet.
 */
public final class DetectFilterJoinOptimization extends Transformation {
    public DetectFilterJoinOptimization(int passNumber){
        super();
        this.mName              = "Detect Filter Join Optimization";
        this.mPassNumbers       = new int[] {passNumber};
        this.mTypes             = new int[] {V5NodeTypeEnum.JOINOPERATION};
        // Restricted to the initial iteration so the saved copy reflects the querySet before other
        // transformations change it.
        this.mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
        this.mMode = QTEAbstractTransformation.Mode.INDEXED;
    }

    /**
     * Saves a deep copy of the enclosing querySet.
     *
     * @param node  The node to be transformed.
     * @param planEnv  PlanningEnvironment
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment planEnv) {
        // save initial V5QuerySet in query node property
        IXQEQueryNode initialQuerySetNode = node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        // The node always has an enclosing querySet, so the ancestor is never null here; apply
        // runs only after passesNodeCondition has already cast and read it.
        V5QuerySet initialQuerySet = (V5QuerySet)initialQuerySetNode;
        XQENodeFactory nodeFactory = planEnv.getNodeFactory();
        // The copy is stored on the querySet itself, so later passes can read the state before any
        // join filter rewriting; passesNodeCondition checks this same property, so the save
        // happens only once.
        initialQuerySet.setPropertyValue("initialQuerySet", nodeFactory.deepCopyNode(initialQuerySet));
    }

    /**
     * Node condition determines if this transformation is applicable.
     *
     *  Node condition:
     *    1. the join operation has a join filter type other than none
     *    2. the initial querySet has not been saved yet
     *
     *  @param node  The node to be tested.
     *  @param planEnv  PlanningEnvironment
     * @return boolean
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planEnv ) {

        //trace
        XQETrace trace = planEnv.getTrace();

        V5JoinOperation joinOperation = (V5JoinOperation)node;
        IRelationship.JoinFilterType joinFilterType = (IRelationship.JoinFilterType)joinOperation.getPropertyValue("joinFilterType");

        // A missing property and FILTER_TYPE_NONE are treated alike: neither needs a saved copy.
        if (null == joinFilterType || joinFilterType == IRelationship.JoinFilterType.FILTER_TYPE_NONE){
            //trace
            String strTrace = "Not applicable, no join filter type defined.";
            traceNodeCondition(false, strTrace, trace);
            return false;
        }

        IXQEQueryNode initialQuerySetNode = node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5QuerySet initialQuerySet = (V5QuerySet)initialQuerySetNode;
        Object initialQuerySetOrig = initialQuerySet.getPropertyValue("initialQuerySet");
        // Any non-null value counts as already saved, so a second join with a filter type in the
        // same querySet does not overwrite the first copy.
        if (null != initialQuerySetOrig){
            // this transformation is applicable only once
            //trace
            String strTrace = "Initial querySet for JoinFilterType=table already saved.";
            traceNodeCondition(false, strTrace, trace);
            return false;
        }

        //trace
        String strTrace = "Passes: must save initial querySet for JoinFilterType.";
        traceNodeCondition(true, strTrace, trace);
        return true;
    }
}
