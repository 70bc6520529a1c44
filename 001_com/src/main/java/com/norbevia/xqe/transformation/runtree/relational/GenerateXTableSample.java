/*
 * Registers a pass 9 rule for SQLTABLESAMPLE nodes. Its apply always throws an unsupported-feature
 * error naming the TABLESAMPLE clause.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public class GenerateXTableSample extends RQETransformation{

    public GenerateXTableSample() 
    {
        mName = "Generate XTableSample node.";
        mPassNumbers = new int[] { 9 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLTABLESAMPLE };
    }

    @Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) 
	{
        // Any plan that still contains a table sample node when this rule is applied fails here,
        // and no runtime node is created.
        throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedFeature, "TABLESAMPLE clause");
	}
}
