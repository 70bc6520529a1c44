package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

/**
 * Planner rule that runs in pass 11 on nodes of type 101055 (query result definitions). It splits
 * the referenced query so that LiteralSpecials are replaced by 0 only in the most downstream
 * query.
 */
public class DecomposeV5LiteralSpecial extends Transformation {
    public DecomposeV5LiteralSpecial() {
        mName = "V5 Literal Special Logical Decomposition.";
        mPassNumbers = new int[] {11};
        mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
    }

	/**
	* Reference to query that this query result definition references gets pushdown 
	* under a new query reference.
	* 
	* @param node The node this rule is being applied to.
	* @param environment The parameter environment settings. 
	*/
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // Get the Query Set and the referenced query
    	V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        // The node's own type was registered through mTypes, so this cast matches what the planner
        // passes in.
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;
        String queryName = qrd.getRefQueryProperty();
        V5Query query = querySet.getV5Query(queryName);
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // Deep copy the reference query.
        V5Query referencingQuery = (V5Query)nodeFactory.deepCopyNode(query);
        // The copy keeps the original name until the next line renames the original. The copy then
        // takes over the name the QRD already refers to.
        querySet.addChild(referencingQuery);
        // Rename the reference as the query name with __VED_tr__ 
        String subQueryName = (String)query.getPropertyValue("name") + "__VED_tr__";
        // Renaming the original, not the copy, means the QRD's ref-query property needs no update.
        query.setPropertyValue("name", subQueryName);
        // The reference query becomes the referencing query which take care of the data items in its sub query
        setUpReferencingQuery(referencingQuery, subQueryName, environment);        
        // decompose the query.
        decompose(querySet, query, environment);        
    } 
        
	/**
	* Set up the referencing query for all non special literal decomposition
	*  
	* @param query parameter V5Query type of referencing query.
	* @param subQueryName String type of sub query name.
	* @param environment parameter for this function.
	*/
    private void setUpReferencingQuery(V5Query query, String subQueryName, PlanningEnvironment environment) {
        // The copy now reads from the renamed original through its source's queryRef.
        V5Source source = (V5Source)query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
        source.setQueryRef(subQueryName);
        // Marking the query as tabular makes passesQueryCondition fail for it, so the rule does
        // not fire again on the new referencing query.
        query.setPropertyValue("isTabular", Boolean.TRUE);
        V5Selection selection = (V5Selection)query.getFirstChildByType(V5NodeTypeEnum.SELECTION);
        // The dataItem is not going to be returned directly, so autoSummary is turned off
        selection.setPropertyValue("autoSummary", false); 
        // data items of the referencing query point back to the sub query
        IXQEQueryNode[] v5DataItems = query.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
        for(int i=0; i<v5DataItems.length; i++) {
            String oldName = (String)v5DataItems[i].getPropertyValue("name");
            StringBuffer newName = new StringBuffer();
            // Example: with subQueryName "Q__VED_tr__" and item "Sales", this builds
            // "[Q__VED_tr__].[Sales]".
            newName.append("[").append(subQueryName).append("].[").append(oldName).append("]");
            // Only non LiteralSpecial expression needs to change the expression
            IXQEQueryNode[] literalSpecials = v5DataItems[i].getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_LITERAL_SPECIAL, false);
            // Items that contain a LiteralSpecial keep their own expression. Every other item is
            // rewritten as a plain reference to the same-named item in the sub query.
            if(literalSpecials.length == 0) {
                IXQENodeFactory nodeFactory = environment.getNodeFactory();
                V5MultiPartIdentifier newNode = (V5MultiPartIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
                newNode.setIdentifier(newName.toString());
                // get the expression child under data item
                V5Expression expression = (V5Expression)v5DataItems[i].getFirstChildByType(V5NodeTypeEnum.EXPRESSION);
                // Use detach children rather than extract because the refQueryNode gets lost if extract is performed
                expression.detachChildren();
                // The expression now holds only the new identifier, which replaces whatever
                // children it had.
                expression.addChild(newNode);
            }
        }
    }
    
	/**
	* The LiteralSpecial gets decomposed. Recurse through the referenced queries
	* and replace each LiteralSpecial in the most downstream query with the
	* integer literal 0.
	*
	* @param querySet parameter V5QuerySet type
	* @param query parameter V5Query type
	* @param environment parameter for this function.
	*/
    private void decompose(V5QuerySet querySet, V5Query query, PlanningEnvironment environment) {
        // Only a source with no child nodes is followed. A source that holds an inline query is
        // left untouched.
        V5Source source = (V5Source)query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
        if(source.getNumberChildren() == 0) {
            // The referenced names are read as the set that setQueryRef and capture fill.
            Set<String> queryRefs = source.getReferencedQueries();
            if(queryRefs != null) {
                for(String queryRef : queryRefs) {
                    // Recurses depth-first through every referenced query until it reaches one
                    // with no queryRef.
                    decompose(querySet, querySet.getV5Query(queryRef), environment);
                }
            } else {
                // query is the most downstream. Replace each Literal Special
                IXQEQueryNode[] literalSpecials = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_LITERAL_SPECIAL, false);
                for(int i=0; i<literalSpecials.length; i++) {
                    // Create V5LiteralValue "0"
                    IXQENodeFactory nodeFactory = environment.getNodeFactory();
                    // The integer 0 takes the place of each LiteralSpecial, with its data type
                    // copied from the created Value.
                    V5LiteralValue newNode = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
                    Value val = DataValueFactory.createIntegerValue(0);
                    newNode.setDataType(val.getDataType());
                    newNode.setValue(val.toString());
                    literalSpecials[i].exchange(newNode);
                }
            }
        }
    }
    
	/**
	* Applies only if the referenced query is not tabular and one of its
	* LiteralSpecials is under a data item whose expression has a single child.
	*
	* @param node The node this rule is being applied to.
	* @param environment The parameter environment settings.
	* @return true if the Literal Special will be decomposed.
	*/
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        // Only a QRD with at most one child qualifies. Otherwise the method returns false without
        // tracing.
        XQETrace trace = environment.getTrace();
        boolean status = false;
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;
        if(qrd.getNumberChildren()> 1) {
            return status;
        }
    	V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        String queryName = qrd.getRefQueryProperty();
        V5Query query = querySet.getV5Query(queryName);
        if(!query.isTabular()) {
            IXQEQueryNode[] literalSpecials = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_LITERAL_SPECIAL, false);
            if(literalSpecials.length > 0) {
                for(int i=0; i<literalSpecials.length; i++) {
                    // This assumes every LiteralSpecial sits under a data item whose first child
                    // is its expression.
                    V5DataItem dataItem = (V5DataItem)literalSpecials[i].getAncestorOfType(V5NodeTypeEnum.DATAITEM);
                    V5Expression expression = (V5Expression)dataItem.getChild(0);
                    // A single match is enough to apply the rule. The loop does not stop after the
                    // first match, but the result is the same.
                    if(expression.getNumberChildren() == 1) {
                        status = true;
                    }
                }
            }
        }
        if(status) {
            traceQueryCondition(status, "The V5 Literal Special will be decomposed.", trace);
        }
        return status;
    }
}
