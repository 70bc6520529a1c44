/*
 * Builds a block-constraint node from an XML element during planning. capture first reads how the
 * children combine, then walks the child elements in document order. Nested Blockconstraint
 * elements become block nodes made by the environment's node factory and are captured recursively.
 * Constraint elements have their Condition expression parsed into a node that gets a
 * case-sensitivity flag. The operation lives in the node's property map, so getOperation returns
 * null until capture or setOperation has run.
 */
package com.norbevia.xqe.ast.maExp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MAQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Element;

public class MABlockConstraint extends MASimpleNode {

	private static final String CONDITION = "Condition"; //$NON-NLS-1$
	private static final String CASE_SENSITIVE = "CaseSensitive"; //$NON-NLS-1$
	
	public enum Operation {
		AND, OR, NOT_DEFINED
	};

	@Override
	public int getType() {
		return MANodeTypeEnum.MA_BLOCK_CONSTRAINT;
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		XQENodeFactory factory = env.getNodeFactory();
		
		MAExpressionProcessor maProcessor = new MAExpressionProcessor();
		
		// This attribute may not be specified, then the default is and.
		String operation = inputNode
				.attributeValue(MAKeyword.MA_OPEARATION);
		// A missing attribute means AND, and matching ignores case, so "Or" gives OR; any other
		// text such as "xor" raises an internal error.
		if (operation == null) {
			setOperation(Operation.AND);
		} else if (operation.compareToIgnoreCase("or") == 0) { //$NON-NLS-1$
			setOperation(Operation.OR);
		} else if (operation.compareToIgnoreCase("and") == 0) { //$NON-NLS-1$
			setOperation(Operation.AND);
		} else {
			throwInternalError("Operation " + operation //$NON-NLS-1$
					+ "is invalid for node " + inputNode.getName()); //$NON-NLS-1$
		}

		// Loop though the children
		@SuppressWarnings("unchecked")
		List<Element> children = inputNode.elements();
		for (Element child : children) {
			String childname = child.getName();
			MAQueryNode node = null;
			if (childname.equals("Blockconstraint")) { //$NON-NLS-1$
				// The nested node is attached to this block before its own capture runs, so child
				// order follows element order.
				node = (MAQueryNode) factory
						.createNode(MANodeTypeEnum.MA_BLOCK_CONSTRAINT);
				// Add child to the collection.
				addChild(node);

				// Capture the block constraint
				node.capture(env, child);
			} else if (childname.equals("Constraint")) { //$NON-NLS-1$
				String expression = child.attributeValue(CONDITION);
				
				IXQEQueryNode constraintNode = maProcessor.process(expression, factory);
				setCaseSensitivity(child,constraintNode);
				addChild(constraintNode);
			} else {
				throwInternalError("Expecting Blockconstraint or Constraint element found " //$NON-NLS-1$
						+ childname);

			}

		}
	}
	
	public void setOperation(Operation operation) {
		setPropertyValue(MAKeyword.MA_OPEARATION, operation);
	}

	public Operation getOperation() {
		return (Operation) getPropertyValue(MAKeyword.MA_OPEARATION);
	}
	private void setCaseSensitivity(Element  inputConstraintNode, IXQEQueryNode queryNode ) {
		String caseSensitive = inputConstraintNode.attributeValue(CASE_SENSITIVE);
		boolean caseSensitivity = Boolean.valueOf(caseSensitive);
		// Boolean.valueOf gives true only for "true" in any case and gives false for null, so this
		// check turns a missing attribute into true; values such as "no" or "1" give false.
		if (caseSensitive == null) caseSensitivity=true;
		MAConstraint constraintNode = (MAConstraint)queryNode;
		constraintNode.setCaseSensitive(caseSensitivity);
	}
	

}
