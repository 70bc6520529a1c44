/*
 * Maps a query operator node on an OLAP source to the matching MDX operator node in planning pass
 * 1. Logical AND and OR get their own node types. The six comparisons share a comparison-operator
 * node told apart by its operator type constant. The four arithmetic operators and negation share
 * a numeric-operator node told apart by an integer property. passesNodeCondition checks only the
 * data source; apply picks the node by operator type and exchanges it in, and an operator type
 * with no case raises IllegalStateException.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXComparisonOperator;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXNumericOperator;
import com.ibm.cognos.aurora.qls.query.queryspec.OperatorNode;

public class ConvertOperatorToMDXOperator extends OLAPQueryRule {

	public ConvertOperatorToMDXOperator() {
		mName = "Convert a query operator to an MDX operator.";		
		mPassNumbers = new int[] { 1 };
		mTypes = new int[] { QueryNodeTypeEnum.OPERATOR };

	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();		
		
		if (!hasOLAPDataSource(node)) {
			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
			return false;
		}
	
		traceNodeCondition(true, "The operator needs to be converted to an MDX operator.", trace);
		return true;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		OperatorNode operator = (OperatorNode)node;
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		IXQEQueryNode mdxOperator;
		
		// Every case either assigns mdxOperator or throws, so mdxOperator is always set by the
		// time of the exchange below.
		switch (operator.getOperatorType()) {
			case AND:
				mdxOperator = nodeFactory.createNode(QueryNodeTypeEnum.MDX_AND);
				break;
			case OR:
				mdxOperator = nodeFactory.createNode(QueryNodeTypeEnum.MDX_OR);
				break;
			
			// Each comparison case builds a new comparison node and sets its type constant, for
			// example EQUALS gives COMP_OP_EQ and NOT_EQUALS gives COMP_OP_NEQ.
			case EQUALS: {
				MDXComparisonOperator compOp = (MDXComparisonOperator)nodeFactory.createNode(QueryNodeTypeEnum.MDX_COMPARISONOPERATOR); 
				compOp.setOperatorType(MDXComparisonOperator.COMP_OP_EQ);
				mdxOperator = compOp;
				break;
			}
			case GREATER_THAN: {
				MDXComparisonOperator compOp = (MDXComparisonOperator)nodeFactory.createNode(QueryNodeTypeEnum.MDX_COMPARISONOPERATOR); 
				compOp.setOperatorType(MDXComparisonOperator.COMP_OP_GT);
				mdxOperator = compOp;
				break;
			}
			case GREATER_THAN_OR_EQUAL: {
				MDXComparisonOperator compOp = (MDXComparisonOperator)nodeFactory.createNode(QueryNodeTypeEnum.MDX_COMPARISONOPERATOR); 
				compOp.setOperatorType(MDXComparisonOperator.COMP_OP_GEQ);
				mdxOperator = compOp;
				break;
			}
			case LESS_THAN: {
				MDXComparisonOperator compOp = (MDXComparisonOperator)nodeFactory.createNode(QueryNodeTypeEnum.MDX_COMPARISONOPERATOR); 
				compOp.setOperatorType(MDXComparisonOperator.COMP_OP_LT);
				mdxOperator = compOp;
				break;
			}
			case LESS_THAN_OR_EQUAL: {
				MDXComparisonOperator compOp = (MDXComparisonOperator)nodeFactory.createNode(QueryNodeTypeEnum.MDX_COMPARISONOPERATOR); 
				compOp.setOperatorType(MDXComparisonOperator.COMP_OP_LEQ);
				mdxOperator = compOp;
				break;
			}
			case NOT_EQUALS: {		
				MDXComparisonOperator compOp = (MDXComparisonOperator)nodeFactory.createNode(QueryNodeTypeEnum.MDX_COMPARISONOPERATOR); 
				compOp.setOperatorType(MDXComparisonOperator.COMP_OP_NEQ);
				mdxOperator = compOp;
				break;
			}

			// The integer given to setOperatorProperty is what tells the arithmetic operators
			// apart, and it does not follow case order: PLUS 1, MINUS 0, MULTIPLY 3, DIVIDE 2,
			// NEGATE 5. Each literal must stay paired with its case.
			case PLUS: {
				MDXNumericOperator numOp = (MDXNumericOperator)nodeFactory.createNode(QueryNodeTypeEnum.MDX_NUMERIC_OPERATOR);
				numOp.setOperatorProperty(1);
				mdxOperator = numOp;
				break;
			}
			case MINUS: {
				MDXNumericOperator numOp = (MDXNumericOperator)nodeFactory.createNode(QueryNodeTypeEnum.MDX_NUMERIC_OPERATOR);
				numOp.setOperatorProperty(0);
				mdxOperator = numOp;
				break;
			}
			case MULTIPLY: {
				MDXNumericOperator numOp = (MDXNumericOperator)nodeFactory.createNode(QueryNodeTypeEnum.MDX_NUMERIC_OPERATOR);
				numOp.setOperatorProperty(3);
				mdxOperator = numOp;
				break;
			}
			case DIVIDE: {
				MDXNumericOperator numOp = (MDXNumericOperator)nodeFactory.createNode(QueryNodeTypeEnum.MDX_NUMERIC_OPERATOR);
				numOp.setOperatorProperty(2);
				mdxOperator = numOp;
				break;
			}
			// NEGATE takes one operand but uses the same numeric node type, told apart only by its
			// property value.
			case NEGATE: {
				MDXNumericOperator numOp = (MDXNumericOperator)nodeFactory.createNode(QueryNodeTypeEnum.MDX_NUMERIC_OPERATOR);
				numOp.setOperatorProperty(5);
				mdxOperator = numOp;
				break;
			}


			// Any operator type without a case above stops planning with an IllegalStateException
			// that carries no message.
			default:
				throw new IllegalStateException();
		}

		// The MDX operator was created with no context node, unlike nodes made with
		// createNode(type, node); only this exchange places it in the tree.
		node.exchange(mdxOperator, true);
	}
}
