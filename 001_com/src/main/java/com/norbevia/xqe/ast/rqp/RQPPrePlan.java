/*
 * An RQP node that reports type RQPPREPLAN and defines a key naming original metadata.
 */
package com.norbevia.xqe.ast.rqp;

public class RQPPrePlan extends RQPNode {

    public static final String ORIGINAL_METADATA_IDENTIFIER = "originalMetadataIdentifier";

    public RQPPrePlan() {
    }
	
	@Override
	public int getType() {
		return RQPNodeTypeEnum.RQPPREPLAN;
	}

}
