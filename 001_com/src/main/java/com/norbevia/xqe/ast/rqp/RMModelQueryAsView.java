/*
 * A subclass of RMQuery that reports the RMMODELQUERYASVIEW node type.
 */
package com.norbevia.xqe.ast.rqp;

public class RMModelQueryAsView extends RMQuery {
	
	RMModelQueryAsView() {}

    public int getType() {
        return RQPNodeTypeEnum.RMMODELQUERYASVIEW;
    }

}
