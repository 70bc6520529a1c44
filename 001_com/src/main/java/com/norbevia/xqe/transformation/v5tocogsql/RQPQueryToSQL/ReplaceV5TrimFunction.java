/*
 * Turns a V5 trim function node into an SQL trim node. apply reads the V5 trim option, maps it to
 * the matching SQL trim spec, then exchanges the V5 node for the new node in the tree.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLTrim;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5TrimFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * Replace {@link com.norbevia.xqe.ast.v5Exp.V5TrimFunction V5TrimFunction} node with
 * {@link com.norbevia.xqe.ast.sql.SQLTrim SQLTrim} node.
 */

public class ReplaceV5TrimFunction extends RQPTransformation {

	public ReplaceV5TrimFunction() {
		mName = "Replace V5TrimFunction node with SQLFunction node.";
		// Runs in pass 44, and only on V5 trim function nodes.
		mPassNumbers = new int[]{44};
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_TRIM_FCN};
	}

	/** apply SQLTrim */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		SQLTrim sqlFunction = (SQLTrim) nodeFactory.createNode(SQLNodeTypeEnum.SQLTRIM);

		V5TrimFunction trimFunction = (V5TrimFunction) node;

		int trimSpec = trimFunction.getOption();
			
		// Unspecified falls through to BOTH, so a trim with no option trims both ends; an option
		// not listed here leaves the trim spec unset.
		switch(trimSpec){
		case V5TrimFunction.TRIM_UNSPECIFIED: 
		case V5TrimFunction.TRIM_BOTH:
			sqlFunction.setTrimSpec(SQLTrim.TrimSpec.BOTH);
			break;
		case V5TrimFunction.TRIM_TRAILING:
			sqlFunction.setTrimSpec(SQLTrim.TrimSpec.TRAILING);
			break;
		case V5TrimFunction.TRIM_LEADING:
			sqlFunction.setTrimSpec(SQLTrim.TrimSpec.LEADING);
			break;
        default:
            break;
		}
		
		// The exchange happens only after the trim spec is set, so the new node enters the tree
		// fully configured.
		node.exchange(sqlFunction, true);
	}


}
