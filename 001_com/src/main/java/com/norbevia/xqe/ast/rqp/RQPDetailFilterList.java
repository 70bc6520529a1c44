/*
 * An RQP AST node that reports RQPDETAILFILTERLIST as its type and defines one public property-key
 * string.
 */
package com.norbevia.xqe.ast.rqp;

public class RQPDetailFilterList extends RQPNode {

    RQPDetailFilterList() {}

    @Override
    public int getType() {
        return RQPNodeTypeEnum.RQPDETAILFILTERLIST;
    }
    
    public static final String PROP_FILTER_FOR_JOIN = "convertedFromJoinExpr";

}
