/*
 * Inlines a referenced query into a query result definition that sits directly under a data set.
 * The referenced query's first child is moved under the definition's parent, the parent's first
 * child is detached, and the query is removed from the query set. passesQueryCondition requires
 * the data-set parent and a query set that resolves the reference, so apply can dereference both
 * without null checks.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class ReplaceV5QueryResultDefinition extends Transformation {

    public ReplaceV5QueryResultDefinition() {
        mName = "Replace V5 Query Result Definition.";
        mPassNumbers = new int[] { 1 };
        mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
    }
    
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5QueryResultDefinition v5Qrd = (V5QueryResultDefinition) node;
        // The reference property names the query to look up in the enclosing query set;
        // passesQueryCondition has already confirmed that it resolves.
        V5Query v5Query = v5QuerySet.getV5Query(v5Qrd.getRefQueryProperty());
        IXQEQueryNode parent = node.getParent();
        // The query's first child is moved under the parent before the parent's first child is
        // detached; the query itself is then removed from the set.
        v5Query.getChild(0).move(parent);        	
        parent.detachFirstChild();        	
        v5QuerySet.detachChild(v5Query);
        
    }

    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        // Accepts only a definition whose parent is a data set, and only when an enclosing query
        // set exists and resolves the referenced query; any other case leaves status false.
        if (node.getParent().getType() == RSAPINodeTypeEnum.DATASET) {
        	V5QueryResultDefinition v5Qrd = (V5QueryResultDefinition) node;
            V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
            if (v5QuerySet != null && v5QuerySet.getV5Query(v5Qrd.getRefQueryProperty()) != null){
            	status = true;
            }
        }
        if (status) {
        	traceQueryCondition(status, "The V5 Query Result Definition can be removed.", trace);
        } else {
        	traceQueryCondition(status, "The V5 Query Result Definition cannot be removed.", trace);
        }
        return status;
    }

}
