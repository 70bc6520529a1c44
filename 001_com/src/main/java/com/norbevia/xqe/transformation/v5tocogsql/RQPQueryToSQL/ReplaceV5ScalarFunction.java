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
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN };
	}

	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment env )
	{
		// Get the node factory.
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		V5ScalarFunction v5ScalarFunction = (V5ScalarFunction)node;
		SQLFunction sqlFunction = (SQLFunction)nodeFactory.createNode(SQLNodeTypeEnum.SQLFUNCTION);
		
		// Only subtypes 0 to 21 are mapped; any other value leaves the SQLFunction with its
		// default subtype.
		switch (v5ScalarFunction.getSubType()) {
			case 0:
				sqlFunction.setSubType(SQLFunction.SubType.ABS);
				break;
			// Subtypes 1 and 2 both become CEILING, so the mapping does not run both ways.
			case 1:
			case 2:
				sqlFunction.setSubType(SQLFunction.SubType.CEILING);
				break;
			case 3:
				sqlFunction.setSubType(SQLFunction.SubType.EXP);
				break;
			case 4:
				sqlFunction.setSubType(SQLFunction.SubType.FLOOR);
				break;
			case 5:
				sqlFunction.setSubType(SQLFunction.SubType.LN);
				break;
			case 6:
				sqlFunction.setSubType(SQLFunction.SubType.MOD);
				break;
			case 7:
				sqlFunction.setSubType(SQLFunction.SubType.POWER);
				break;
			// The function arguments are not checked or reordered here, so the argument order must
			// already match the SQL function.
			case 8:
				sqlFunction.setSubType(SQLFunction.SubType.ROUND);
				break;
			case 9:
				sqlFunction.setSubType(SQLFunction.SubType.SQRT);
				break;
			case 10:
				sqlFunction.setSubType(SQLFunction.SubType.ATAN);
				break;
			case 11:
				sqlFunction.setSubType(SQLFunction.SubType.ACOS);
				break;
			case 12:
				sqlFunction.setSubType(SQLFunction.SubType.ASIN);
				break;
			case 13:
				sqlFunction.setSubType(SQLFunction.SubType.TANH);
				break;
			case 14:
				sqlFunction.setSubType(SQLFunction.SubType.COSH);
				break;
			case 15:
				sqlFunction.setSubType(SQLFunction.SubType.SINH);
				break;
			case 16:
				sqlFunction.setSubType(SQLFunction.SubType.TAN);
				break;
			case 17:
				sqlFunction.setSubType(SQLFunction.SubType.COS);
				break;
			case 18:
				sqlFunction.setSubType(SQLFunction.SubType.SIN);
				break;
			case 19:
				sqlFunction.setSubType(SQLFunction.SubType.LOG10);
				break;
			case 20:
				sqlFunction.setSubType(SQLFunction.SubType.WIDTH_BUCKET);
				break;
			case 21:
				sqlFunction.setSubType(SQLFunction.SubType.RANDOM);
				break;
		}
		
		node.exchange(sqlFunction, true);
	}
}
