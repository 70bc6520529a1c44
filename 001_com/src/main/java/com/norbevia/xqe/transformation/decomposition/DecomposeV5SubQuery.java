package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Arrays;

/**
 * Pass-15 rule for V5 queries (type 101006) nested under a V5 source. It wraps each such query in
 * its own query set with a generated QRD so the query can be planned on its own. UNLIMITED
 * iterations let the rule fire once for every nested subquery.
 */
public class DecomposeV5SubQuery extends Transformation {
    
    /**
     * This holds the node types treated as set functions when choosing which data items get a data
     * item reference.
     */
    private int[] setTypes;
    
    public DecomposeV5SubQuery() {
        this.setTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_SET_FCN};
        mName = "Decompose V5 Subquery.";
        mPassNumbers = new int[] {15};
        mTypes = new int[] { V5NodeTypeEnum.QUERY };
        mApplicableIterations = ApplicableIterations.UNLIMITED;
    }
    
    /**
     * Place the v5 subquery under a new query set together with a query
     * result definition that references it.
     * 
     * @param node Is the subquery
     * @param environment Contains the node factory and session params
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        V5Query subQuery = (V5Query) node;
        String subQueryName = subQuery.getV5QueryName();
        
        // create a root qrd for the query tree of the v5 subquery
        V5QueryResultDefinition qrdForSubQuery = (V5QueryResultDefinition) nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        
        
        // create the qrd edge group value set group body subnodes
        IXQEQueryNode nodeEdge = nodeFactory.createNode(V5NodeTypeEnum.EDGE);
        // The QRD is built as edge > edge group > value set > group body. The data item references
        // are attached to the group body.
        qrdForSubQuery.addChild(nodeEdge);
        IXQEQueryNode nodeEdgeGroup = nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        nodeEdge.addChild(nodeEdgeGroup);
        V5ValueSet nodeValueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
        nodeEdgeGroup.addChild(nodeValueSet);
        IXQEQueryNode nodeGroupBody = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
        nodeValueSet.addChild(nodeGroupBody);
        
        // create name properties to satisfy qrd
        nodeEdge.setPropertyValue("name", "_edge");
        nodeValueSet.setNameProperty("_vs");
        nodeGroupBody.setPropertyValue("name", "_gb");
        qrdForSubQuery.setPropertyValue("name", "_subQueryQrd");
        
        // reference query name that is depended on
        qrdForSubQuery.setRefQueryProperty(subQueryName);
        
        // For each data Item in subquery
        V5Selection selection = subQuery.getV5Selection();
        
        IXQEQueryNode[] v5DataItems = selection.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEM);
        boolean addChild = false;
        // This caches the ids of data items that set functions refer to. It starts with five slots
        // and grows as needed, and index j in the loop below writes into slot j.
        int[] idRefs = {0,0,0,0,0};
        for (int i=0; i<v5DataItems.length; i++) {
            // add dataitemref for each member set
            IXQEQueryNode nodeDataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
            addChild = false;
            
            // data items with a within clause of type "detail" get no dataitemref
            boolean bWithinDetail = false;
            IXQEQueryNode[] withinClauses = v5DataItems[i].getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE, false);
            if (withinClauses.length > 0) {
                for (IXQEQueryNode withinclause : withinClauses) {
                    int whichType = ((V5AggregateWithinClause)withinclause).getWithinClauseType();
                    // Within-clause type 1 is treated as "detail", and such items get no
                    // reference.
                    if (whichType == 1){
                        bWithinDetail = true;
                        break;
                    }
                }
            }
            if (!bWithinDetail) {
                // we need to check and leave out dataitemref used in set functions
                IXQEQueryNode[] setFunctions = null;
                setFunctions = v5DataItems[i].getDescendantsOfTypes(setTypes, false);
                if (setFunctions.length <= 0){
                    // if no set type functions are in the dataitem, check for previous dependencies
                    for (int j=0; j<idRefs.length; j++){
                        // addChild turns false only when the item's own id matches a cached set
                        // dependency. Slots left at 0 never match unless an id is 0.
                        addChild = true;
                        // dont include this dependency if previously a set is used on the same dataitem
                        if (v5DataItems[i].getId() == idRefs[j]){
                            addChild = false;
                            break;
                        }
                    }
                }
                else{
                    // cache the dependency
                    IXQEQueryNode[] setItemRefs = v5DataItems[i].getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
                    for (int j=0; j<setItemRefs.length; j++){
                        IXQEQueryNode setItemRef = ((V5BoundDataItemReference)setItemRefs[j]).getRefDataItem();
                        if (setItemRef != null){
                          // idRefs grows when a set function has more bound references than slots.
                          if (j >= idRefs.length) {
                              idRefs = Arrays.copyOf(idRefs, j + 1);
                          }
                          idRefs[j] = setItemRef.getId();
                        }
                    }
                    addChild = true;
                }
                if (addChild) {
                    nodeGroupBody.addChild(nodeDataItemRef);
                    String dataItemName = (String)v5DataItems[i].getPropertyValue("name");
                    nodeDataItemRef.setPropertyValue("refDataItem", dataItemName);
                }
            }
        }
        // insert new qrd under a v5queryset which reference new qrd node
        V5QuerySet querySetForSubQuery = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
        // The new query set takes the subquery's place under its V5 source, so the subquery is
        // moved, not copied.
        node.insertParent(querySetForSubQuery);
        querySetForSubQuery.addChild(qrdForSubQuery);
    }

    /**
     * Condition that checks that the query is under the query referenced by the
     * root QRD and that its parent is a V5 source.
     * 
     * @param node Is a valid query.
     * @param environment Contains session parameters
     */

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        // the node must be under the query referenced by the root QRD
        if (!DecomposeQueryOperation.nodeIsUnderQueryReferencedByRootQRD(node)) {
            traceQueryCondition(false, "The referenced query is not yet under the rootQRD.", trace);
            return false;
        }

        // The parent must be a V5 source
        if (node.getParent().getType() == V5NodeTypeEnum.SOURCE) {
            traceNodeCondition(true, "The V5 subquery will be decomposed.", trace);
            return true;
        }
        // Query is not a subquery
        traceNodeCondition(false, "The V5 query is not subquery.", trace);
        return false;
    }

}
