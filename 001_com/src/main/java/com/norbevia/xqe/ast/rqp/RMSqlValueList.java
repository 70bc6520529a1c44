/*
 * Query tree node that only reports the SQL value list type.
 */
package com.norbevia.xqe.ast.rqp;

public class RMSqlValueList extends RQPNode {

    RMSqlValueList() {
        super();
    }

    @Override
    public int getType() {
        return RQPNodeTypeEnum.RMSQLVALUELIST;
    }


}
