package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.dom4j.Element;

/**
 * The V5MdxText represents a specified MDX text element. 
 * MDX text is not supported; capturing it raises an error.
 *
 */
public class V5MdxText extends V5QueryNode {
	//local ident
	public static final String NODE_TYPE_NAME = "V5MdxText";
	public static final String V5_NODE_NAME = "mdxText";
	
	@Override
	public int getType()
	{
		return V5NodeTypeEnum.MDXTEXT;
	}
	
	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
	
	/**
	 * Always throws, and with a runtime exception rather than the declared checked ones; the
	 * element text is carried into the message.
	 */
	@Override
	public void capture(PlanningEnvironment env, Element iElement ) throws V5InvalidAttributeException, V5InvalidElementException
	{
	    // MDX text is not supported.
		throw new XQERuntimeException(XQEMessageKeys.PLN_MDXTextNotSupported, iElement.getText());
	}
}
