/*
 * Evaluates a scalar subquery once per data context and writes its single value to every row of a
 * batch. open stores a SubQueryState holding the parameter names in the context. evaluate reads
 * that state back and, while it is not valid, runs the first child under the write lock, checks
 * that the child yields at most one row and stores the value. close removes the state. capture
 * reads the context number, an optional data type and an optional list of parameter names from a
 * plan element, and dumpExtraInfo writes the same items to a trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.exception.XCardinalityViolation;
import com.norbevia.xqe.runtree.relational.SubQueryState;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class XVectorScalarSubQuery extends XVectorSubQuery {

	private static final long serialVersionUID = 1L;

	private static final String ATTRIBUTE_DATATYPE = "dataType";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ELEMENT_PARAMETERS = "Parameters";
	private static final String ELEMENT_PARAMETER = "Parameter";

	/**
	 * Index of the batch column that evaluate overwrites with the subquery value; set by
	 * setOutputColumnNo and reported by getColumnNo.
	 */
	private int outputColumnNo;

	public void open(XDataContext context, IRowsetInfo rowsetInfo) {
		// The state is keyed by this node, so open must run before evaluate, which casts it back,
		// and close discards it.
		context.setStateObject(this, new SubQueryState(context, getParameters()));
	}

	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		SubQueryState state = (SubQueryState) context.getStateObject(this);
		Object value = null;
		ColumnVector vector = batch.columns[outputColumnNo];
		if (state.isValid() == false) {
			// The write lock comes from the superclass and serializes the child's execution among
			// threads sharing this node; the outer finally releases it even when a cardinality
			// check throws.
			lock.writeLock().lock();
			ITabularResultSet resultSet = null;
			ITabularIterator tabIt = null;
			try {
				try {
					// Child 0 must be executable and return a tabular result set; its value comes
					// from the first batch and later batches must hold no rows.
					resultSet = (ITabularResultSet) ((IExecutable) getChild(0)).execute(context);
					tabIt = resultSet.getTabularIterator();
					XVectorRowBatch inputBatch = (XVectorRowBatch) tabIt.nextBatch();
					// A first batch with two or more rows already breaks the single-row rule, so
					// it fails before any value is read.
					if (inputBatch.size > 1) {
						throw new XCardinalityViolation(XQEMessageKeys.EXE_InvalidSubQuery);
					}
					if (inputBatch.eod == false) {
						// take the value of the first (selected) row
	                    int index = 0;
	                    if(inputBatch.selectedInUse)
	                    	index = inputBatch.selected[0];
						value = inputBatch.columns[0].getObject(index);
						// Drains the iterator to its end; any later batch holding a row means a
						// second row, e.g. one row in the first batch and one in the second
						// throws.
						XVectorRowBatch nextBatch = (XVectorRowBatch) tabIt.nextBatch();
						while (nextBatch.eod == false) {
							if (nextBatch.size > 0) {
								throw new XCardinalityViolation(XQEMessageKeys.EXE_InvalidSubQuery);
							}
							nextBatch = (XVectorRowBatch) tabIt.nextBatch();
						}
					}
					// When the first batch is already end of data, value is still null here, so
					// the stored result is null.
					state.setValue(value);
				} finally {
					// The iterator is released before the result set it came from, and each
					// reference is cleared after its release.
					if (tabIt != null) {
						tabIt.release();
						tabIt = null;
					}
					if (resultSet != null) {
						resultSet.release();
						resultSet = null;
					}
				}
			} finally {
				lock.writeLock().unlock();
			}
		}
		value = state.getValue();
        // A repeating vector is read only at slot 0, so one assignment serves every row; isNull
        // and noNulls follow the value so a null result reads as null for all rows.
        vector.isRepeating = true;
        vector.isNull[0] = value==null;
        vector.noNulls = value!=null;
        vector.assign(0, state.getValue());
	}

	public void close(XDataContext context) {
		context.removeStateObject(this);
	}

	public int getType() {
		return XNodeTypeEnum.XVECTORSCALARSUBQUERY;
	}

	/**
	 * Requires a contextNo attribute. With two or more child elements, the first holds the
	 * parameter list and its children's name attributes become parameters. The superclass gets the
	 * element count minus one, e.g. a Parameters element plus one query element passes 1.
	 */
	public void capture(PlanningEnvironment env, Element inputNode) {
		setContextNo(Integer.valueOf(inputNode.attribute("contextNo").getValue()));
		// set the type
		String dataTypeStr = inputNode.attributeValue(ATTRIBUTE_DATATYPE);
		if(dataTypeStr != null){
			this.setDataType(DataTypeFactory.getType(dataTypeStr));
		}
		List<Element> elements = inputNode.elements();

		if (elements.size() > 1) {
			parameters = new ArrayList<String>();
			List<Element> parameterList = elements.get(0).elements();
			for (Element parameter : parameterList) {
				String name = parameter.attributeValue(ATTRIBUTE_NAME);
				parameters.add(name);	
			}		
		}
		super.capture(env, inputNode, elements.size() - 1);
	}

	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		// context no of the sub query
		trace.attribute("contextNo", getContextNo());
		trace.attribute(ATTRIBUTE_DATATYPE, getDataType().toString());
		
		// Parameters are written only when present, matching capture, which builds the list only
		// when the plan element had more than one child.
		if (parameters != null) {
			trace.beginElement(ELEMENT_PARAMETERS);
			for (String name : parameters){
				trace.beginElement(ELEMENT_PARAMETER);
				trace.attribute(ATTRIBUTE_NAME, name);
				trace.endElement();
			}
			trace.endElement();
		}		
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}

	public int getColumnNo() {
		return outputColumnNo;
	}
	
	public void setOutputColumnNo(int columnNo) {
		this.outputColumnNo = columnNo;
	}
}
