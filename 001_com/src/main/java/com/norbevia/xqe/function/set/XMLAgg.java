/*
 * Joins the XML node lists of all non-null inputs into one XML result, in the order the rows are
 * iterated. The State only appends to one list of dom4j nodes, getResult hands that list to the
 * output value, and rows cannot be removed.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Node;

/**
 * XMLAgg implementation
 *       
 */
public class XMLAgg extends SetFunction
{
	public static final byte [][] ACCEPTED_TYPES = { { 100 }, DataTypeCode.ALL_TYPES };


	public XMLAgg()
	{
		super("XMLAgg", ACCEPTED_TYPES, false, 1);
	}

	
	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
	{
		return new State(type);
	}

	
	/**
	 * The result is XML whatever the input types.
	 */
	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return DataTypeFactory.getXmlType();
	}    

	    
	public static class State implements ISetFunctionState
	{
	    /**
	     * Holds every node from every non-null input, appended in iteration order; only the typed
	     * constructor creates it.
	     */
	    private List<Node> nodeList;
	    
	    private int count = 0;
	    private int nullCount = 0;
	    
		public State() 
		{
			super();
		}

		public State(IDataType type) 
		{
			nodeList = new ArrayList<Node>();
		}
		
		public long getCount() 
		{
			return count;
		}

		public void iterate(XDataContext context,
				IParameterEvaluator pEvaluator) 
		{
	        XmlValue input = (XmlValue)pEvaluator.getParameter(context, 0);
	        count++;
			// Null inputs are counted but contribute no nodes.
			if (input.isNull())
				nullCount++;

	        if (!input.isNull())
	        	nodeList.addAll(input.getNodeList());
		}

		
		public void remove(XDataContext context, IParameterEvaluator pEvaluator) 
		{
			throw new UnsupportedOperationException();
		}

		
		/**
		 * Sets the output value to all the nodes gathered so far.
		 */
		public void getResult(XDataContext context, IValue value) 
		{
		    ((XmlValue)value).set(nodeList);
		}
		
		 public void terminate(XDataContext context)
			{
				// doNotning
			}


	}

}
