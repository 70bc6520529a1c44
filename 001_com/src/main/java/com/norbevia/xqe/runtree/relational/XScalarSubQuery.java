/*
 * Evaluates a child plan as a scalar subquery and caches its single result in a per-context
 * SubQueryState. open registers a fresh state together with the parameter names. executeImpl runs
 * the child only while that state is not valid, keeps the first row, treats a second row as an
 * error and stores the value. close removes the state. capture reads the context number, an
 * optional data type and an optional parameter list from XML.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.exception.XCardinalityViolation;
import com.norbevia.xqe.runtree.exception.XRuntimeException;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

// Implement subquery as subplan
public class XScalarSubQuery extends XSubQuery
{
	private static final long serialVersionUID = 1L;

	private static final String ATTRIBUTE_DATATYPE = "dataType";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ELEMENT_PARAMETERS = "Parameters";
	private static final String ELEMENT_PARAMETER = "Parameter";

	@Override
	public void open(XDataContext context, IRowsetInfo rowsetInfo)
	{
		// executeImpl casts the state stored here, so open must run for a context before that
		// context executes this node.
		context.setStateObject(this, new SubQueryState(context, getParameters()));
	}

	@Override
	protected IValue executeImpl(XDataContext context) throws XRuntimeException
	{
		SubQueryState state = (SubQueryState)context.getStateObject(this);
		// A valid state returns the cached value without running the child again.
		if (state.isValid() == false)
		{
			// The write lock covers the child execution and the state update. The inner finally
			// releases the iterator and result set before the outer finally unlocks.
			lock.writeLock().lock();
	       	IValue value = null;
	       	ITabularResultSet resultSet = null;
	       	IIterator tabIt = null;
	       	try
	       	{
	        	try
	        	{
					resultSet = (ITabularResultSet)((IExecutable)getChild(0)).execute(context);
					tabIt = resultSet.getTabularIterator();
					// Only the first row becomes the value: a row-constructor child yields the
					// whole row, while any other child yields a copy of column 0, taken before the
					// result set is released below.
					IRow row = (IRow)tabIt.next();
					if (row != null)
					{
		           		// 501051: the child yields whole rows
		           		if(getChild(0).getType()==XNodeTypeEnum.XROWVALUECONSTRUCTOR)
		           			value = row;
		           		else
		           			value = (IValue)row.getColumn(0).copy();
		           		// A second row raises XCardinalityViolation before setValue runs, so the
		           		// state keeps no value from this attempt.
		           		if (tabIt.next() != null)
		           		{
		           			throw new XCardinalityViolation(XQEMessageKeys.EXE_InvalidSubQuery);
		           		}
	           		}
	           		else	// create NULL IValue for this datatype
	           		{
	           			// An empty result produces a null value of this node's data type, created
	           			// with the context's local collator.
	           			value = getDataType().createValue(context.getLocalCollator());
	           			value.setNull();
	           		}
					state.setValue(value);
	        	}
	        	finally
	        	{
	           		if (tabIt != null)
	           		{
	           			tabIt.release();
	           			tabIt = null;
	           		}
		    		if (resultSet != null)
					{
		       			resultSet.release();
		       			resultSet = null;    		
					}
	        	}
	       	}
	       	finally
	       	{
		   		lock.writeLock().unlock();
	       	}
		}
		return ((IValue)state.getValue());
	}

	public void close(XDataContext context)
	{
		context.removeStateObject(this);
	}

	public int getType()
	{
		return XNodeTypeEnum.XSCALARSUBQUERY;
	}
	public void capture(PlanningEnvironment env, Element inputNode)
	{
		// contextNo is required. With two or more child elements, the first holds the Parameter
		// elements whose names are collected. super.capture receives the number of elements minus
		// one; for example, two elements give parameters from the first element and a count of 1.
		setContextNo(Integer.valueOf(inputNode.attribute("contextNo").getValue()));
		String dataTypeStr = inputNode.attributeValue(ATTRIBUTE_DATATYPE);
		if(dataTypeStr!=null)
			setDataType(DataTypeFactory.getType(dataTypeStr));
		List<Element> elements = inputNode.elements();
		if(elements.size() > 1)
		{
			this.parameters = new ArrayList<String>();
			List<Element> parameterList = elements.get(0).elements();
			for(Element parameter : parameterList)
			{
				String name = parameter.attributeValue(ATTRIBUTE_NAME);
				this.parameters.add(name);
			}
		}
		super.capture(env, inputNode, elements.size() - 1);
	}
	/**
	 * Writes the Parameters structure in the same shape that capture reads. The dataType line
	 * assumes that a data type has been set.
	 */
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		trace.attribute("contextNo", getContextNo());
		trace.attribute(ATTRIBUTE_DATATYPE, getDataType().toString());
		if (this.parameters != null)
		{	
			trace.beginElement(ELEMENT_PARAMETERS);
			for (String name : this.parameters)
			{
				trace.beginElement(ELEMENT_PARAMETER);
				trace.attribute(ATTRIBUTE_NAME, name);
				trace.endElement();
			}
			trace.endElement();
		}
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}	
}
