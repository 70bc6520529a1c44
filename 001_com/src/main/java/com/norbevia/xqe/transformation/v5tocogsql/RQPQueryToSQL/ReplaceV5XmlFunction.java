/*
 * Replaces a V5 XML function node with an SQL function node and maps the XMLQUERY and XMLEXISTS
 * subtypes. It then reorders the arguments the new node holds after the exchange. Runs in pass 44,
 * only on V5 XML function nodes.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5XmlFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * Replace {@link com.norbevia.xqe.ast.v5Exp.V5XmlFunction V5XmlFunction} node with
 * {@link com.norbevia.xqe.ast.sql.SQLFunction SQLFunction} node.
 */

public final class ReplaceV5XmlFunction extends RQPTransformation {

	/**
	 * Zero-based index of the argument that is moved one position to the left after the exchange.
	 */
	private static final int XML_ARG_INDEX = 2;

	public ReplaceV5XmlFunction() {
		mName = "Replace V5XmlFunction node with SQLFunction node.";
		mPassNumbers = new int[]{44};
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_XML_FCN};
	}

	/** apply SQLFunction */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		V5XmlFunction scalarFunction = (V5XmlFunction) node;
		SQLFunction sqlFunction = (SQLFunction) nodeFactory.createNode(SQLNodeTypeEnum.SQLFUNCTION);

		// Any subtype other than these two leaves the SQL function subtype unset.
		switch(scalarFunction.getSubType()){

		case V5XmlFunction.SUBTYPE_XMLQUERY:
			sqlFunction.setSubType(SQLFunction.SubType.XMLQUERY);
			break;
		case V5XmlFunction.SUBTYPE_XMLEXISTS:
			sqlFunction.setSubType(SQLFunction.SubType.XMLEXISTS);
			break;
        default:
            break;
		}
		node.exchange(sqlFunction, true);
        // the 3rd child, if it exists, is moved up as the 2nd argument
        if (sqlFunction.getNumberChildren() > XML_ARG_INDEX) {
            IXQEQueryNode replacementNode = sqlFunction
                    .detachChild(XML_ARG_INDEX);
            // Detaching and then inserting at index 1 swaps the second and third arguments:
            // children a, b, c become a, c, b, and a, b, c, d become a, c, b, d. With two or fewer
            // children nothing moves.
            sqlFunction.addChild(replacementNode, XML_ARG_INDEX - 1);
        }
	}
}
