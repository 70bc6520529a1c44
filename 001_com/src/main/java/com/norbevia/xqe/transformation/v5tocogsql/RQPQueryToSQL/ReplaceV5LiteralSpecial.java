/*
 * Turns special date-time literals, such as current date or local timestamp, into SQL function
 * nodes of the matching subtype in pass 44. ROWS literals are kept out of this rewrite by the node
 * condition.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralSpecial;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public final class ReplaceV5LiteralSpecial extends RQPTransformation
{
	public ReplaceV5LiteralSpecial()
	{
		mName = "Replace V5LiteralSpecial node with SQLFunction node.";
		mPassNumbers = (new int[] { 
				44 });
		mTypes = (new int[] { 
				V5ExpNodeTypeEnum.V5_EXP_LITERAL_SPECIAL });
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
                V5LiteralSpecial literalSpecial = (V5LiteralSpecial)node;
                SQLFunction sqlFunction = (SQLFunction)nodeFactory.createNode(SQLNodeTypeEnum.SQLFUNCTION);
                // Five subtypes map one-to-one; any other subtype would leave the SQL function
                // with no subtype set by this code.
                switch(literalSpecial.getSubType()) {
                        case V5LiteralSpecial.SUBTYPE_CURRENTDATE : sqlFunction.setSubType(SQLFunction.SubType.CURRENT_DATE);
                                break;
                        case V5LiteralSpecial.SUBTYPE_CURRENTTIME : sqlFunction.setSubType(SQLFunction.SubType.CURRENT_TIME);
                                break;
                        case V5LiteralSpecial.SUBTYPE_CURRENTTIMESTAMP : sqlFunction.setSubType(SQLFunction.SubType.CURRENT_TIMESTAMP);
                                break;
                        case V5LiteralSpecial.SUBTYPE_LOCALTIME : sqlFunction.setSubType(SQLFunction.SubType.LOCALTIME);
                                break;
                        case V5LiteralSpecial.SUBTYPE_LOCALTIMESTAMP : sqlFunction.setSubType(SQLFunction.SubType.LOCALTIMESTAMP);
                                break;
                }
		node.exchange(sqlFunction, true);
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
                // Decides by subtype alone and does not call the inherited node condition, unlike
                // the IF rewrite, so ROWS is the only case that returns false.
                V5LiteralSpecial literalSpecial = (V5LiteralSpecial)node;
                if(literalSpecial.getSubType() == V5LiteralSpecial.SUBTYPE_ROWS) {
                        return false;   // this subtype has no SQL function mapping
                }
                return true;                                
	}
}
