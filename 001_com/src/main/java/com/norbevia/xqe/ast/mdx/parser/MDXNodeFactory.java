/*
 * Builds MDX syntax tree nodes from the integer node types in MDXNodeTypeEnum, either directly by
 * type or by class name through createNodeByName. componentCreateNodeInternal picks the node class
 * in a switch, and componentCreateNode stamps the type on the new node. createNodeByName then
 * gives the node an id from the inherited id generator, the planning environment and a saved copy
 * of its type. An unknown type or name yields null at each step rather than an exception, so
 * callers have to check the result.
 */
package com.norbevia.xqe.ast.mdx.parser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;

public class MDXNodeFactory extends XQENodeFactory {

	@Override
	protected IXQEQueryNode componentCreateNode(int aNodeType) {
		// The switch result is cast to MDXQueryNode so that setType can be called on it; a null
		// from an unmatched type passes the cast and is returned as null.
		MDXQueryNode xNode = (MDXQueryNode) componentCreateNodeInternal(aNodeType);
		if (xNode != null) {
			// The type is set before the node leaves this method, and createNodeByName relies on
			// that when it reads getType back to save the node type.
			xNode.setType(aNodeType);
		}
		return xNode;
	}

	/**
	 * Each node is built with -1 as its parser id, because the id that is used later comes from
	 * setNodeId in createNodeByName. The cases follow the order of the constants in
	 * MDXNodeTypeEnum, one case per AST class.
	 */
	protected IXQEQueryNode componentCreateNodeInternal(int aNodeType) {
		switch (aNodeType)
		{
		case MDXNodeTypeEnum.AXISSPECIFICATION :
			return new ASTAxisSpecification(-1);
		case MDXNodeTypeEnum.BOOLEANFACTOR :
			return new ASTBooleanFactor(-1);
		case MDXNodeTypeEnum.BOOLEANPRIMARY :
			return new ASTBooleanPrimary(-1);
		case MDXNodeTypeEnum.BOOLEANTERM :
			return new ASTBooleanTerm(-1);
		case MDXNodeTypeEnum.CASE :
			return new ASTCase(-1);
		case MDXNodeTypeEnum.CASEEXPRESSION :
			return new ASTCaseExpression(-1);
		case MDXNodeTypeEnum.CELLPROPERTY :
			return new ASTCellProperty(-1);
		case MDXNodeTypeEnum.CELLPROPS :
			return new ASTCellProps(-1);
		case MDXNodeTypeEnum.CHARACTERSTRINGLITERAL :
			return new ASTCharacterStringLiteral(-1);
		case MDXNodeTypeEnum.COMPOP :
			return new ASTCompOp(-1);
		case MDXNodeTypeEnum.COMPOSITE :
			return new ASTComposite(-1);
		case MDXNodeTypeEnum.CONDITIONALEXPRESSION :
			return new ASTConditionalExpression(-1);
		case MDXNodeTypeEnum.CREATEFORMULASTATEMENT :
			return new ASTCreateFormulaStatement(-1);
		case MDXNodeTypeEnum.CUBENAME :
			return new ASTCubeName(-1);
		case MDXNodeTypeEnum.CUBESPECIFICATION :
			return new ASTCubeSpecification(-1);
		case MDXNodeTypeEnum.DIMPROPS :
			return new ASTDimProps(-1);
		case MDXNodeTypeEnum.DROPFORMULASTATEMENT :
			return new ASTDropFormulaStatement(-1);
		case MDXNodeTypeEnum.DROPMEMBERSTATEMENT :
			return new ASTDropMemberStatement(-1);
		case MDXNodeTypeEnum.DROPSETSTATEMENT :
			return new ASTDropSetStatement(-1);
		case MDXNodeTypeEnum.ELEMENT :
			return new ASTElement(-1);
		case MDXNodeTypeEnum.EXPRESSION :
			return new ASTExpression(-1);
		case MDXNodeTypeEnum.EXPRESSIONLIST :
			return new ASTExpressionList(-1);
		case MDXNodeTypeEnum.FACTOR :
			return new ASTFactor(-1);
		case MDXNodeTypeEnum.FORMULASPECIFICATION :
			return new ASTFormulaSpecification(-1);
		case MDXNodeTypeEnum.IFEXPRESSION :
			return new ASTIfExpression(-1);
		case MDXNodeTypeEnum.INLINENAMEDSET :
			return new ASTInlineNamedSet(-1);
		case MDXNodeTypeEnum.MANDATORYPROPERTY :
			return new ASTMandatoryProperty(-1);
		case MDXNodeTypeEnum.MDX_STATEMENT :
			return new ASTMDX_statement(-1);
		case MDXNodeTypeEnum.MDXNODE :
			return new ASTMDXNode(-1);
		case MDXNodeTypeEnum.MDXSTATEMENT :
			return new ASTMDXStatement(-1);
		case MDXNodeTypeEnum.MEMBERNAME :
			return new ASTMemberName(-1);
		case MDXNodeTypeEnum.MEMBERPROPERTYDEFINITION :
			return new ASTMemberPropertyDefinition(-1);
		case MDXNodeTypeEnum.MEMBERSPECIFICATION :
			return new ASTMemberSpecification(-1);
		case MDXNodeTypeEnum.NUMERICVALUEEXPRESSION :
			return new ASTNumericValueExpression(-1);
		case MDXNodeTypeEnum.PROPERTY :
			return new ASTProperty(-1);
		case MDXNodeTypeEnum.SCOPE :
			return new ASTScope(-1);
		case MDXNodeTypeEnum.SEARCHCONDITION :
			return new ASTSearchCondition(-1);
		case MDXNodeTypeEnum.SELECTSTATEMENT :
			return new ASTSelectStatement(-1);
		case MDXNodeTypeEnum.SET_EOF :
			return new ASTSet_EOF(-1);
		case MDXNodeTypeEnum.SET :
			return new ASTSet(-1);
		case MDXNodeTypeEnum.SETSPECIFICATION :
			return new ASTSetSpecification(-1);
		case MDXNodeTypeEnum.SINGLEFORMULASPECIFICATION :
			return new ASTSingleFormulaSpecification(-1);
		case MDXNodeTypeEnum.SLICERSPECIFICATION :
			return new ASTSlicerSpecification(-1);
		case MDXNodeTypeEnum.STRINGVALUEEXPRESSION :
			return new ASTStringValueExpression(-1);
		case MDXNodeTypeEnum.STRINGVALUEEXPRESSIONPRIMARY :
			return new ASTStringValueExpressionPrimary(-1);
		case MDXNodeTypeEnum.TERM :
			return new ASTTerm(-1);
		case MDXNodeTypeEnum.TUPLE :
			return new ASTTuple(-1);
		case MDXNodeTypeEnum.UNSIGNEDNUMERICLITERAL :
			return new ASTUnsignedNumericLiteral(-1);
		case MDXNodeTypeEnum.USERDEFINEDPROPERTY :
			return new ASTUserDefinedProperty(-1);
		case MDXNodeTypeEnum.VALUEEXPRESSION_EOF :
			return new ASTValueExpression_EOF(-1);
		case MDXNodeTypeEnum.VALUEEXPRESSIONPRIMARY :
			return new ASTValueExpressionPrimary(-1);
		case MDXNodeTypeEnum.PUSHDOWNQUERYSPECIFICATION :
			return new ASTPushdownQuerySpecification(-1);
		// UNKNOWN, CATEGORY_MDX_AST_NODE and any value that is not one of the listed constants
		// reach this branch and produce no node.
		default:
			return null;
		}
    }

	@Override
	public int getHighNodeID() {
		// The node types this factory creates, 701010 to 701061, all lie between the low bound
		// 701007 and this high bound.
		return 801007;
	}

	@Override
	public int getLowNodeID() {
		// 701007 is one below UNKNOWN (701008), the lowest value defined in MDXNodeTypeEnum.
		return 701007;
	}
	
	@Override
    public IXQEQueryNode createNodeByName(String aName)
	{
		Integer type;
		IXQEQueryNode xNode = null;
		// getTypeByName returns an Integer, and the null check here keeps an unlisted name from
		// being unboxed, which would throw a NullPointerException. For example, "ASTTuple" maps to
		// 701056 and yields an ASTTuple, while a misspelt name leaves xNode null.
		if ((type = MDXNodeTypeEnum.getTypeByName(aName)) != null)
		{
			xNode = componentCreateNode(type);
			if (xNode != null) 
			{
				// The id, the environment and the saved type are set only for nodes created by
				// name, and only after componentCreateNode has run, so getType already holds the
				// type chosen in the switch.
				xNode.setNodeId(mIdGenerator.getNextID());
				xNode.setPlanningEnvironment(environment);
				xNode.saveNodeType(xNode.getType());
			}
		}
		return xNode;
	}
}
