/*
 * Translates a V5 scalar function node into a generic SQLFunction in pass 44. The apply method
 * builds an SQLFunction, uses a switch to choose its SQLFunction.SubType from the V5 integer
 * subtype, and exchanges it for the original node. Math, trigonometric, hyperbolic, bucketing and
 * random-number functions all go through this one table.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ScalarFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public final class ReplaceV5ScalarFunction extends RQPTransformation
{
	
	public ReplaceV5ScalarFunction()
	{
		mName = "Replace V5ScalarFunction node with SQLFunction node.";
		mPassNumbers = new int[] { 44 };
		// Only V5_EXP_SCALAR_FCN nodes are registered for this transformation, and the cast to
		// V5ScalarFunction in apply relies on that filter.
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN };
	}

	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment env )
	{
		// Get the node factory.
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		V5ScalarFunction v5ScalarFunction = (V5ScalarFunction)node;
		SQLFunction sqlFunction = (SQLFunction)nodeFactory.createNode(SQLNodeTypeEnum.SQLFUNCTION);
		
		// Most cases map by name, but the V5 and SQL spellings differ for some: ARCTAN, ARCCOS and
		// ARCSIN become ATAN, ACOS and ASIN, and TANHYP, COSHYP and SINHYP become TANH, COSH and
		// SINH.
		switch (v5ScalarFunction.getSubType()) {
			case V5ScalarFunction.SUBTYPE_ABS:
				sqlFunction.setSubType(SQLFunction.SubType.ABS);
				break;
			// CEIL and CEILING are two V5 spellings of one function and both produce
			// SubType.CEILING.
			case V5ScalarFunction.SUBTYPE_CEIL:
			case V5ScalarFunction.SUBTYPE_CEILING:
				sqlFunction.setSubType(SQLFunction.SubType.CEILING);
				break;
			case V5ScalarFunction.SUBTYPE_EXP:
				sqlFunction.setSubType(SQLFunction.SubType.EXP);
				break;
			case V5ScalarFunction.SUBTYPE_FLOOR:
				sqlFunction.setSubType(SQLFunction.SubType.FLOOR);
				break;
			case V5ScalarFunction.SUBTYPE_LN:
				sqlFunction.setSubType(SQLFunction.SubType.LN);
				break;
			case V5ScalarFunction.SUBTYPE_MOD:
				sqlFunction.setSubType(SQLFunction.SubType.MOD);
				break;
			case V5ScalarFunction.SUBTYPE_POWER:
				sqlFunction.setSubType(SQLFunction.SubType.POWER);
				break;
			case V5ScalarFunction.SUBTYPE_ROUND:
				sqlFunction.setSubType(SQLFunction.SubType.ROUND);
				break;
			case V5ScalarFunction.SUBTYPE_SQRT:
				sqlFunction.setSubType(SQLFunction.SubType.SQRT);
				break;
			case V5ScalarFunction.SUBTYPE_ARCTAN:
				sqlFunction.setSubType(SQLFunction.SubType.ATAN);
				break;
			case V5ScalarFunction.SUBTYPE_ARCCOS:
				sqlFunction.setSubType(SQLFunction.SubType.ACOS);
				break;
			case V5ScalarFunction.SUBTYPE_ARCSIN:
				sqlFunction.setSubType(SQLFunction.SubType.ASIN);
				break;
			case V5ScalarFunction.SUBTYPE_TANHYP:
				sqlFunction.setSubType(SQLFunction.SubType.TANH);
				break;
			case V5ScalarFunction.SUBTYPE_COSHYP:
				sqlFunction.setSubType(SQLFunction.SubType.COSH);
				break;
			case V5ScalarFunction.SUBTYPE_SINHYP:
				sqlFunction.setSubType(SQLFunction.SubType.SINH);
				break;
			case V5ScalarFunction.SUBTYPE_TAN:
				sqlFunction.setSubType(SQLFunction.SubType.TAN);
				break;
			case V5ScalarFunction.SUBTYPE_COS:
				sqlFunction.setSubType(SQLFunction.SubType.COS);
				break;
			case V5ScalarFunction.SUBTYPE_SIN:
				sqlFunction.setSubType(SQLFunction.SubType.SIN);
				break;
			case V5ScalarFunction.SUBTYPE_LOG10:
				sqlFunction.setSubType(SQLFunction.SubType.LOG10);
				break;
			// The switch sets only the function kind; no argument count is checked or adjusted
			// here, unlike the regex string functions handled by ReplaceV5StringFunction.
			case V5ScalarFunction.SUBTYPE_WIDTH_BUCKET:
				sqlFunction.setSubType(SQLFunction.SubType.WIDTH_BUCKET);
				break;
			case V5ScalarFunction.SUBTYPE_RANDOM:
				sqlFunction.setSubType(SQLFunction.SubType.RANDOM);
				break;
		}
		
		// The subtype is set before exchange, so the replacement node already carries the right
		// function kind when it enters the tree.
		node.exchange(sqlFunction, true);
	}
}
