package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Remove action for columns or tuples that need to be removed
 *
 */
public class Remove extends AbstractAction 
{
	/**
	 * get the name of the action
	 */
	public String getName()
	{
		// Remove carries no properties, so the base class alone handles capture, checksum and
		// persistence.
		return "Remove";
	}

	/**
	 * get the type of the action
	 */
	public int getType()
	{
		return 7;
	}
	
	/**
	 * capture the action
	 */
	public void capture(PlanningEnvironment env, Element inputAction, int edgeOrdinal)
	{
		// nothing here
	}

	/**
	 * dump the action to the trace
	 */
	public void dump(XQETrace trace)
	{
		validate();
		trace.beginElement( getName(), -1 );
		trace.endElement();
	}

	/**
	 * validate the action : nothing here
	 */
	public void validate()
	{
	}

	/**
	 * get the precedence of the action
	 */
	public int getPrecedence()
	{
		// Shares precedence 3 with ResetIsCalculation.
		return 3;
	}	
}
