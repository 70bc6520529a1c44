/*
 * Abstract result set node whose capture step records its context number before running the
 * inherited XNode capture.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.dom4j.Element;

/** 
 * 
 * Abstract TabularResultSet
 * 
 */
public abstract class XTabularResultSet extends XNode {

	private static final long serialVersionUID = 1L;
	
	protected static final IDataType[]  EMPTY_DATATYPES = new IDataType[0];

	protected void capture(PlanningEnvironment env, Element inputNode, int start) {
 		// The context number is stored first, so it is already set when the inherited capture step
 		// runs.
 		contextNo = getContextNo( );
		super.capture(env, inputNode, start);
	}

}
