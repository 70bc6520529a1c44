package com.norbevia.xqe.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.util.ASTUtil;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.ResponseMessageFolder;

/**
 * This utility is used by Delta nodes to report situations where they cannot perform as planned.
 * <br />
 * Instead of throwing an exception, such a node calls into this utility, which gets the response message folder
 * in the planning environment.
 * <br />
 * If no compatibility code has been executed yet for the request, a message is first added to the response message
 * folder indicating that a compatibility message will occur.
 * <br />
 * The compatibility code is then recorded and the supplied response message is added to the response message folder.
 */
public class DeltaUtil
{

    /**
     * The compatibility-notice message is added only before the first compatibility code is
     * recorded for the request, so it precedes every delta warning exactly once. The flag check
     * must come before setCompatibilityCodeExecuted.
     */
    public static void appendWarning(PlanningEnvironment environment, int deltaNumber, ResponseMessage responseMessage)
    {

		ResponseMessageFolder messageFolder = environment.getResponseMessageFolder();
		
		if (!environment.getRequestEnvironment().getCompatibilityCodeExecuted())
		{
			messageFolder.appendPlanningResponseMessage(new ResponseMessage(1, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, XQEMessageKeys.DLT_CompatibilityMessage));
		}
		
		environment.getRequestEnvironment().setCompatibilityCodeExecuted(deltaNumber);
	
		messageFolder.appendPlanningResponseMessage(responseMessage);
    }
	
    /**
     * Uses the name of the nearest ancestor V5 data item as the message parameter, or an empty
     * string if there is none.
     */
    public static void appendWarningWithDataItemName(PlanningEnvironment environment, IMessageKey.Param1 deltaMessage, int deltaNumber, IXQEQueryNode node)
    {
    	String param = null;
		// 101003 is the node type of a V5 data item
		V5DataItem dataItem = (V5DataItem)ASTUtil.getFirstNodeOfTypeFromAncestorQueryLineage(node, V5NodeTypeEnum.DATAITEM);
		if (dataItem == null)
		{
			param = "";
		}
		else
		{
			param = dataItem.getNameProperty();
		}
		
		DeltaUtil.appendWarning(environment, deltaNumber, new ResponseMessage(1, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, deltaMessage, param));
    }
}
