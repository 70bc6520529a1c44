/*
 * Defines a member-summary aggregate node that reports its own type and category and always counts
 * as an OLAP construct. getSetHierarchyInfo chooses where the hierarchy info comes from. For a
 * within-set clause, unless the caller forces the clause, it uses the shell info. Otherwise it
 * reads the within clause's first child after unwrapping decoration and data-item layers.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;

public class V5MemberSummaryFunction extends V5AggregateFunction {
	
	public static final String NODE_TYPE_NAME = "V5MemberSummaryFunction";
	
	@Override
	public boolean isOfCategory(int category) {
		// A match on this category returns true; any other category is answered by the parent
		// class.
		if (category==EXP_V5_MEMBER_SUMMARY_FUNCTION) {
			return true;
		}
		return super.isOfCategory(category);
	}
	
	@Override
	public int getType() {
		return EXP_V5_MEMBER_SUMMARY_FUNCTION;
	}
	
	@Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }
	
	
	public MDXHierInfo getSetHierarchyInfo(boolean alwaysFromWithinClause) {
		int type = EXP_V5_AGGREGATE_WITHIN_CLAUSE;
		MDXHierInfo hierInfo = null;
        // Expects at least one within-clause child and uses only the first.
        V5AggregateWithinClause withinClause = (V5AggregateWithinClause) getChildrenOfType(type)[0];
        // Passing true skips the shell path even for a within-set clause.
        if (!alwaysFromWithinClause && withinClause.getWithinClauseType()==V5AggregateWithinClause.SUBTYPE_WITHIN_SET) {
        	hierInfo = AbstractV5ValueExpression.getShellHierarchyInfo(V5MemberSummaryFunction.this);
        } else {
        	IXQEQueryNode simpleNode = withinClause.getChild(0);
        	// unwrap a relational OLAP decoration node
        	if (simpleNode.getType()==LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION) {
        		simpleNode = ((RelationalOlapDecorationNode)simpleNode).getExpression();
        	}
        	// Descends through each nested data item by its first child until a non-data-item node
        	// is reached.
        	while (simpleNode.getType() == V5NodeTypeEnum.DATAITEM) {
        		simpleNode = simpleNode.getChild(0);
        	}
        	
            if (simpleNode.isOfCategory(EXP_V5_SIMPLE_NODE)) {
            	hierInfo = ((V5SimpleNode)simpleNode).getHierarchyInfo();
            } else if (simpleNode.isOfCategory(AST_OLAP_NODE)) {
            	hierInfo = ((AbstractMDXNode) simpleNode).getHierarchyInfo();
            } else {
            	// A node that is neither a simple node nor an OLAP node raises an internal error.
            	throwInternalError(" ");
            }
        }
        return hierInfo;
	}
	
	/**
	 * This function will return if the function only makes sense against an OLAP data source.
	 * 
	 * @return Returns whether the function is an OLAP construct or not.
	 */
	@Override
	public boolean isOLAPConstruct() {
		return true;
	}


}
