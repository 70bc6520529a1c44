/*
 * Declares a node type for modContextAffectedByNone elements that can be identified by type code
 * and name but cannot be captured: capture always throws.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.dom4j.Element;

public class ModContextAffectedByNone extends V5QueryNode
{
	public static final String NODE_TYPE_NAME = "ModContextAffectedByNone";
	public static final String V5_NODE_NAME = "modContextAffectedByNone";

	public ModContextAffectedByNone()
	{
	}

	public int getType()
	{
		return V5NodeTypeEnum.MODCONTEXTAFFECTEDBYNONE;
	}

	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException
	{
		// Throws XQERuntimeException with an internal-error key and a message built from
		// getNodeTypeName, so the text reads ModContextAffectedByNone is not supported yet; the
		// declared V5 exceptions are never thrown.
		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, this.getNodeTypeName() + " is not supported yet");
	}
}
