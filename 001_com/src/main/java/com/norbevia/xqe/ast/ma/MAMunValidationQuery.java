/*
 * Query node that does not build a child subtree; capture records the name attribute of each Path
 * element under Start_at in the list that getPaths returns.
 */
package com.norbevia.xqe.ast.ma;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class MAMunValidationQuery extends MAQuery {
	
	/**
	 * Null until capture runs; afterwards an immutable empty list or a list in document order.
	 */
	private List<String> mPaths;
	
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException {
		nodeFactory = env.getNodeFactory();
		this.environment = env;
		
		Element startAtElem = inputNode.element("Start_at");
		// A missing Start_at element is an error, while a Start_at with no Path children is
		// accepted.
		if(null == startAtElem)
			throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, "Start_at", inputNode.getName());
		
		//collect the name of each Path element under Start_at
		List<Element> pathElems = startAtElem.elements("Path");
		if(pathElems.isEmpty())
		{
			this.mPaths = Collections.emptyList();
			return;
		}
		
		this.mPaths = new ArrayList(pathElems.size());
		
		int i = 0;
		for(Element pathElem: pathElems)
		{
			// Inserting at the running index appends in document order; a Path without a name
			// attribute adds null.
			mPaths.add(i++, pathElem.attributeValue("name"));
		}
	}
	
	public int getType() 
	{
		return MANodeTypeEnum.MA_MUN_VALIDATION_QUERY;
	}
	
	public boolean isOfCategory(int category) 
	{
		if(category == MANodeTypeEnum.MA_MUN_VALIDATION_QUERY)		
			return true;
		else
			return super.isOfCategory(category);
	}

	public List<String> getPaths() 
	{
		return mPaths;
	}
}
