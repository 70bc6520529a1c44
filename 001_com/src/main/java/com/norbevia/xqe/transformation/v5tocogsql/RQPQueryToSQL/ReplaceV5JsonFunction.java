/*
 * Maps each of the four JSON function subtypes to the matching SQL function subtype, then swaps
 * the SQL function node in. JSON_QUERY and JSON_VALUE calls written with two arguments are first
 * padded with a null-argument placeholder, so they reach the SQL node with three.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5JsonFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public final class ReplaceV5JsonFunction extends RQPTransformation
{
	public ReplaceV5JsonFunction()
	{
		mName = "Replace V5JsonFunction node with SQLFunction node.";
		mPassNumbers = (new int[] { 
				44 });
		mTypes = (new int[] { 
				V5ExpNodeTypeEnum.V5_EXP_JSON_FCN });
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
                V5JsonFunction scalarFunction = (V5JsonFunction) node;
		SQLFunction sqlFunction = (SQLFunction) nodeFactory.createNode(SQLNodeTypeEnum.SQLFUNCTION);
                // EXISTS and TO_JSON map directly; only QUERY and VALUE touch the argument list.
                switch(scalarFunction.getSubType()) {
                        case V5JsonFunction.SUBTYPE_JSONEXISTS: sqlFunction.setSubType(SQLFunction.SubType.JSON_EXISTS); 
                                break;
                        case V5JsonFunction.SUBTYPE_JSONQUERY: {
                                        sqlFunction.setSubType(SQLFunction.SubType.JSON_QUERY); 
                                        // The placeholder is added to the source node before the
                                        // exchange, so JSON_VALUE(doc, path) ends up as
                                        // JSON_VALUE(doc, path, null-argument). A call that
                                        // already has three children is left as is.
                                        if(node.getNumberChildren() == 2) {
                                              // add a placeholder third argument
                                              node.addChild(nodeFactory.createNode(SQLNodeTypeEnum.SQLNULLARGUMENT));
                                        }
                                }       
                                break;
                        case V5JsonFunction.SUBTYPE_JSONVALUE: {
                                        sqlFunction.setSubType(SQLFunction.SubType.JSON_VALUE); 
                                        if(node.getNumberChildren() == 2) {
                                              // add a placeholder third argument
                                              node.addChild(nodeFactory.createNode(SQLNodeTypeEnum.SQLNULLARGUMENT));
                                        }
                                }        
                                break;
                        case V5JsonFunction.SUBTYPE_TOJSON: sqlFunction.setSubType(SQLFunction.SubType.TO_JSON);    
                                break;
                }
		node.exchange(sqlFunction, true);
	}
}
