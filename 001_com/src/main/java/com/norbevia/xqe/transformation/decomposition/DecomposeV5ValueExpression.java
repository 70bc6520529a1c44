package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

/**
 * Moves the query into a sub query without its value expressions and lets the
 * original query reference the sub query's data items.
 */
public class DecomposeV5ValueExpression extends Transformation {
    
    /**
     * Runs in pass 11 on QRDs, the same pass and node type as the LiteralSpecial rule.
     */
    public DecomposeV5ValueExpression() {
        mName = "V5 Value Expression Logical Decomposition.";
        mPassNumbers = new int[] {11};
        mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // Get the Query Set and the referenced query
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;
        String queryName = qrd.getRefQueryProperty();
        V5Query query = querySet.getV5Query(queryName);
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // Deep copy the reference query.
        V5Query subQuery = (V5Query)nodeFactory.deepCopyNode(query);
        // Rename the copy as the query name with __VED_tr__ 
        String subQueryName = (String)query.getPropertyValue("name") + "__VED_tr__";
        // Unlike the LiteralSpecial rule, here the copy is renamed and the original keeps the name
        // the QRD refers to.
        subQuery.setPropertyValue("name", subQueryName);
        // The reference query becomes the referencing query which take care of the data items in its sub query
        setUpReferencingQuery(query, subQueryName,environment);
        // The subquery is nested inside the referencing query's source, as in
        // DecomposeAnalyticFunction.
        query.getV5Source().addChild(subQuery);
        // decompose the query
        decompose(querySet, subQuery);
    }

    private void setUpReferencingQuery(V5Query query, String subQueryName, PlanningEnvironment environment) {
        V5Source source = (V5Source)query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
        source.setQueryRef(subQueryName);
        // Tabular stops passesQueryCondition from matching this query again.
        query.setPropertyValue("isTabular", Boolean.TRUE);
        // data items of the referencing query point back to the sub query
        IXQEQueryNode[] v5DataItems = query.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
        for(int i=0; i<v5DataItems.length; i++) {
            String oldName = (String)v5DataItems[i].getPropertyValue("name");
            StringBuffer newName = new StringBuffer();
            newName.append("[").append(subQueryName).append("].[").append(oldName).append("]");
            // Only non value Expression needs to change the expression
            IXQENodeFactory nodeFactory = environment.getNodeFactory();
            IXQEQueryNode[] valueExpressions = v5DataItems[i].getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, false);
            if(valueExpressions.length == 0) {
                V5MultiPartIdentifier newNode = (V5MultiPartIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
                newNode.setIdentifier(newName.toString());
                // get the expression child under data item
                V5Expression expression = (V5Expression)v5DataItems[i].getFirstChildByType(V5NodeTypeEnum.EXPRESSION);
                // Use detach children rather than extract  because the refQueryNode gets lost if extract is performed
                expression.detachChildren();
                expression.addChild(newNode);
            } else {
                // Items that contain value expressions keep them. Each bound reference inside is
                // requalified with the sub query's name.
                IXQEQueryNode[] dataItemReferences = v5DataItems[i].getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
                for(int j=0; j<dataItemReferences.length; j++) {
                    String oldIdentifier = ((V5BoundDataItemReference)dataItemReferences[j]).getIdentifier();
                    StringBuffer newIdentifier = new StringBuffer();
                    // Example: the identifier "[Sales]" becomes "[Q__VED_tr__].[Sales]".
                    newIdentifier.append("[").append(subQueryName).append("].").append(oldIdentifier);
                    V5MultiPartIdentifier newNode = (V5MultiPartIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
                    newNode.setIdentifier(newIdentifier.toString());  
                    dataItemReferences[j].exchange(newNode);
                }                
            }
        }
    }

    private void decompose(V5QuerySet querySet, V5Query query) {
        V5Source source = (V5Source)query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
        if(source.getNumberChildren() == 0) {
            Set<String> queryRefs = source.getReferencedQueries();
            if(queryRefs != null) {
                for(String queryRef : queryRefs) {
                    decompose(querySet, querySet.getV5Query(queryRef));
                }
            } else {
                // query is the most downstream. Remove its ValueExpressions
                IXQEQueryNode[] valueExpressions = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, false);
                for(int i=0; i<valueExpressions.length; i++) {
                	// Checking validation of the tree. It could be detached during the previous iterations.
                	V5DataItem dataItem = (V5DataItem)valueExpressions[i].getAncestorOfType(V5NodeTypeEnum.DATAITEM);
                    V5Expression expression = (V5Expression)valueExpressions[i].getAncestorOfType(V5NodeTypeEnum.EXPRESSION);
                    // remove the value expression from the tree
                    valueExpressions[i].detachChildren();
                    valueExpressions[i].extract();
                    // if the data Item is null then the data Item is removed. No need to remove the expression
                    if(expression != null && dataItem != null && expression.getNumberChildren() == 0) {
                    	expression.extract();
                    	dataItem.extract();
                    }                    
                }
            }
        }
    }
    
    /*
     * Applies when the referenced query is not tabular and contains
     * a value expression of the normal subtype.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        // The QRD should acts like a leaf
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;
        if(qrd.getNumberChildren()> 1) {
            return status;
        }
    	V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        String queryName = qrd.getRefQueryProperty();
        V5Query query = querySet.getV5Query(queryName);
        if(!query.isTabular()) {
            IXQEQueryNode[] valueExpressions = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, false);
            if(valueExpressions.length > 0) {
                for(int i=0; i<valueExpressions.length; i++) {
                    V5ValueExpression exp = (V5ValueExpression)valueExpressions[i];
                    // Only value expressions of the normal subtype qualify
                    if(exp.getSubType() == V5ValueExpression.SUBTYPE_CONCATENATE) {
                        status = true; // One value Expression is encountered
                        break;
                    }
                }
            }
        }
        if(status){
            traceQueryCondition(status, "The V5 Value Expression Logical Decomposition will be applied.", trace);
        }
        return status;
    }

}
