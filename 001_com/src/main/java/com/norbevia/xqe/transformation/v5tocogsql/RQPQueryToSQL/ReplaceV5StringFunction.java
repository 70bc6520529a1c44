/*
 * Translates a V5 string function node into an SQLFunction during pass 44. The apply method maps
 * the V5 integer subtype to an SQLFunction.SubType. For the three regex functions it first calls
 * addSqlNullArgument, which appends SQLNullArgument nodes to the V5 node up to the fixed argument
 * count given by the constants. It then exchanges the SQL node for the original.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5StringFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public final class ReplaceV5StringFunction extends RQPTransformation
{
	
	public ReplaceV5StringFunction()
	{
		mName = "Replace V5StringFunction node with SQLFunction node.";
		mPassNumbers = new int[] { 44 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_STRING_FCN };
	}

	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment env )
	{
		// Get the node factory.
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		V5StringFunction v5StringFunction = (V5StringFunction)node;
		SQLFunction sqlFunction = (SQLFunction)nodeFactory.createNode(SQLNodeTypeEnum.SQLFUNCTION);
		
		// Every listed subtype keeps its name on the SQL side; only the three regex cases do extra
		// work.
		switch (v5StringFunction.getSubType()) {
			case V5StringFunction.SUBTYPE_UPPER:
				sqlFunction.setSubType(SQLFunction.SubType.UPPER);
				break;
			case V5StringFunction.SUBTYPE_LOWER:
				sqlFunction.setSubType(SQLFunction.SubType.LOWER);
				break;
			case V5StringFunction.SUBTYPE_SUBSTRING:
				sqlFunction.setSubType(SQLFunction.SubType.SUBSTRING);
				break;
			case V5StringFunction.SUBTYPE_POSITION:
				sqlFunction.setSubType(SQLFunction.SubType.POSITION);
				break;
			case V5StringFunction.SUBTYPE_INDEX:
				sqlFunction.setSubType(SQLFunction.SubType.INDEX);
				break;
			case V5StringFunction.SUBTYPE_CHAR_LENGTH:
				sqlFunction.setSubType(SQLFunction.SubType.CHAR_LENGTH);
				break;
			case V5StringFunction.SUBTYPE_OCTET_LENGTH:
				sqlFunction.setSubType(SQLFunction.SubType.OCTET_LENGTH);
				break;
			case V5StringFunction.SUBTYPE_REVERSE:
				sqlFunction.setSubType(SQLFunction.SubType.REVERSE);
				break;
			case V5StringFunction.SUBTYPE_SUBSTRINGR:
				sqlFunction.setSubType(SQLFunction.SubType.SUBSTRINGR);
				break;
			case V5StringFunction.SUBTYPE_SUBSTRING_REGEX:
				sqlFunction.setSubType(SQLFunction.SubType.SUBSTRING_REGEX);
				// Padding is done on the V5 node before exchange is called, so the extra null
				// arguments are already children when the node is replaced.
				addSqlNullArgument(v5StringFunction, env);
				break;
			case V5StringFunction.SUBTYPE_POSITION_REGEX:
				sqlFunction.setSubType(SQLFunction.SubType.POSITION_REGEX);
				addSqlNullArgument(v5StringFunction, env);
				break;
			case V5StringFunction.SUBTYPE_OCCURRENCES_REGEX:
				sqlFunction.setSubType(SQLFunction.SubType.OCCURRENCES_REGEX);
				addSqlNullArgument(v5StringFunction, env);
				break;
		}
		
		node.exchange(sqlFunction, true);
	}
	
	/**
	 * Full argument counts for the regex functions: SUBSTRING_REGEX takes 5, OCCURRENCES_REGEX 4
	 * and POSITION_REGEX 6, counting the padding slots filled with SQLNullArgument.
	 */
	public static final Integer SUBSTRING_REGEX_CHILDREN = 5;
	public static final Integer OCCURRENCES_REGEX_CHILDREN = 4;
	public static final Integer POSITION_REGEX_CHILDREN = 6;

	// Pads the regex functions with null arguments up to their full argument count.
	public void addSqlNullArgument(V5StringFunction v5StringFunction, PlanningEnvironment env) {

		// Stays 0 for any subtype outside the three regex cases, so the loop below adds nothing.
		int numberOfChildrenToAdd = 0;
		
		switch (v5StringFunction.getSubType()) {
			case V5StringFunction.SUBTYPE_SUBSTRING_REGEX:
				// For example, a SUBSTRING_REGEX call with 3 arguments gives 5 - 3 = 2, so two
				// null arguments are added for a total of 5.
				numberOfChildrenToAdd = SUBSTRING_REGEX_CHILDREN - v5StringFunction.getNumberChildren();
				break;
			case V5StringFunction.SUBTYPE_POSITION_REGEX:
				numberOfChildrenToAdd = POSITION_REGEX_CHILDREN - v5StringFunction.getNumberChildren();
				break;
			case V5StringFunction.SUBTYPE_OCCURRENCES_REGEX:
				numberOfChildrenToAdd = OCCURRENCES_REGEX_CHILDREN - v5StringFunction.getNumberChildren();
				break;
		}
		
		IXQENodeFactory factory = env.getNodeFactory();
		
		// When the node already has the full count or more, the difference is zero or negative and
		// the loop body never runs, so no children are added or removed.
		for (int i = 0; i < numberOfChildrenToAdd; i++) {
			v5StringFunction.addChild(factory.createNode(SQLNodeTypeEnum.SQLNULLARGUMENT));
		}
	}

}
