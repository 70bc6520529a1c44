/*
 * Rewrites an EXISTS test into one boolean XVectorExists node, folding in a NOT directly above it.
 * A NOT parent is extracted and recorded as the notExists flag. The query wrapper under the EXISTS
 * is then extracted so that its content stays below, and the EXISTS node is exchanged for the new
 * one.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExists;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * This class transforms (NOT) EXISTS(query) into a XVectorExists node.
 * 
 * Implements the following patterns: 
 * 
 *   SQLLogical <sub-type>NOT
 *   |--- SQLExistence <sub-type>EXISTS
 *        |--- SQLQuery
 *
 * ======>
 * 
 *   XVectorExists <not-Exists>true
 *   |--- content of the query
 */
public final class GenerateXVectorExists extends RQEVectorTransformation {

    public GenerateXVectorExists() {
        mName = "Generate XVectorExists node.";
        mTypes = new int[] {SQLNodeTypeEnum.SQLEXISTS};            
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
        
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        boolean notExists = false;
        
        // Only a direct NOT parent is folded. A NOT further up, or any other logical operator, is
        // left as it is.
        if(node.getParent().getType() == SQLNodeTypeEnum.SQLLOGICAL && ((SQLLogical)node.getParent()).getSubType() == SQLLogical.SubType.NOT) {
            notExists = true;
            node.getParent().extract();
        }
        
        XVectorExists xExists = (XVectorExists)nodeFactory.createXNode(XNodeTypeEnum.XVECTOREXISTS);
        xExists.setDataType(DataTypeFactory.getBooleanType());
        xExists.setNotExists(notExists);
        // The wrapper is removed before the exchange, which leaves the query content under
        // XVectorExists as the pattern shows.
        node.getChild(0).extract();

        node.exchange(xExists, true);    
    }
}
