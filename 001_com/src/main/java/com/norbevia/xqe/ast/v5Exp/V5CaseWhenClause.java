package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.types.IDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * One when/then pair of a case expression. Child 0 is the when condition or value and child 1 is
 * the then result.
 */
public class V5CaseWhenClause extends V5SimpleNode {
	
	public static final String NODE_TYPE_NAME = "V5CaseWhenClause";	
	public static final String WHEN = "when";
	public static final String THEN = "then";
	public static final String SPACE = " ";
	
	public V5CaseWhenClause() {
	}

	
	//Override and return true for the category of this node
	public boolean isOfCategory( int category ) {
		if( category == V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE ) {
			return true;
		}
		return super.isOfCategory( category );
	}
	
	//Tag of this class
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE;
	}
    
    //used by marshaller/unmarshaller
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
	
	public IDataType getDataType() {
		IXQEQueryNode child = getChild(1);
		// This walks down through single-child wrappers until it reaches a node of category
		// 201120. It stops at a node with zero or several children.
		while( !child.isOfCategory( V5ExpNodeTypeEnum.V5_SIMPLE_NODE ) && child.getNumberChildren() == 1 ) {
			child = child.getChild(0);
		}
		return getNodeDataType( child );
	}
	
	public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
		List<IXQEQueryNode> otherSideNodes = getV5ParameterChildAtIndexForCaseExpr(index);
		for( IXQEQueryNode otherNode : otherSideNodes ) {
			// Nodes of type 201024 are skipped, so the first sibling with a known non-null type
			// decides the result.
			if( otherNode.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER ) {
				continue;
			}
			IDataType otherNodeDT = ((V5SimpleNode)otherNode).getDataType();
			if (otherNodeDT != null) {
				return otherNodeDT;
			}
		}
		return null;
	}
	
	
	/**
	 * Helper function that does the right thing for a given argument in a 5.0 function 
	 * 
	 * --The case expressions return values are stored as the else value and then value of 
	 * case when clauses, we need for the the values to match each other in order to set 
	 * the right data item data type.
	 * 
	 * --Case expressions allow null as well as a value return types for then/else values.
	 * i.e example: 
	 *--				case <expression>	when <expression>	then null else null end
	 
	 * --Function expressions do not allow a null in a corresponding position. If we encounter
	 * a null, we want to look at the other arguments of the function and use their data types
	 * 
	 * Algorithm:
	 * 		For a given Case When Clause node, scan for other corresponding then/else values in the 
	 * 		case and find one that is either non-null or has metadata data type.
	 *@return
	 */
	private List<IXQEQueryNode> getV5ParameterChildAtIndexForCaseExpr(int index) {

		List<IXQEQueryNode> otherNodes = new ArrayList<IXQEQueryNode>(); 
		IXQEQueryNode parentNode = this.getParent();
		int i = 0;
		int firstWhenThenIndex = 0;
		// In a simple case the parent's child 0 is the case value, so the scan over the clauses
		// starts at 1.
		if (((parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_CASE_EXP) && (((V5CaseExpression) parentNode).getSubType() == V5CaseExpression.SUBTYPE_SIMPLE_CASE ))) {
			firstWhenThenIndex = 1;
		}
		
		int numberChildren = parentNode.getNumberChildren();
		if (index == 0) {
			//If this is simple case, the first child is an expresssion and includes case column value
			if( firstWhenThenIndex == 1 ){
				otherNodes.add( skipUnrelatedNodes( parentNode.getChild(0) ) );
			}
			for (i = firstWhenThenIndex; i < numberChildren; i ++) {
				IXQEQueryNode child = skipUnrelatedNodes(parentNode.getChild(i));;
				// Only other when clauses have a when operand. The else node is left out for index
				// 0.
				if( child != this && child.getType() == V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE ) {
					otherNodes.add( skipUnrelatedNodes( child.getChild(0) ) );
				}
			}
		} else {
			for (i = firstWhenThenIndex; i < numberChildren; i ++) {
				IXQEQueryNode child = skipUnrelatedNodes(parentNode.getChild(i));;
				if( child != this ) {
					if( child.getType() == V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE ) {
						otherNodes.add( skipUnrelatedNodes( child.getChild(1) ) );
					} else {
						// A child that is not a when clause is the else value, which counts as a
						// then-side peer.
						otherNodes.add( child );
					}
				}
			}
		}
		return otherNodes;
	}
	
	
	public boolean isLiteral() {
		IXQEQueryNode thenClause = skipUnrelatedNodes(getChild(1));
		return ( ( V5SimpleNode )thenClause ).isLiteral();
	}
    
	
	/**
	 * Get the native text for this object. The entire tree is walked.
	 * @param buffer appended to
	 */
	
	public void writeFormattedText(StringBuilder buffer) {
        buffer.append(SPACE);
        buffer.append(WHEN);
        buffer.append(SPACE);
        IXQEQueryNode[] children = getChildren();
		children[0].writeFormattedText(buffer);
        buffer.append(SPACE);
        buffer.append(THEN);
        buffer.append(SPACE);
		children[1].writeFormattedText(buffer);
	}
	
}
