/*
 * Adapts a cell of the V5 result set to the public ICell interface. Ordinal and value reads go to
 * the wrapped cell, and edge ordinals come from the shared result set wrapper. Writes replace the
 * cell's value with a newly created Value instead of changing the existing one. Trace output is
 * written only after the result set wrapper reports that tracing has started.
 */
package com.ibm.norbevia.xqe.resultsdk.wrapper;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.norbevia.xqe.resultsdk.ICell;
import com.ibm.norbevia.xqe.resultsdk.ValueStateEnum;

/**
 * A class to wrap a Cell from the V5 result set
 */
class V5CellWrapper implements ICell
{
  private V5ResultSetWrapper mResultSetWrapper;
  private com.norbevia.xqe.resultset.interfaces.ICell mCell;

  V5CellWrapper(V5ResultSetWrapper resultSetWrapper, com.norbevia.xqe.resultset.interfaces.ICell cell)
  {
    mResultSetWrapper = resultSetWrapper;
    mCell = cell;
  }

  /*
   * @see com.ibm.norbevia.xqe.resultsdk.ICell#getOrdinal()
   */
  @Override
  public long getOrdinal()
  {
    return mCell.getOrdinal();
  }

	/*
	 * @see com.ibm.norbevia.xqe.resultsdk.ICell#getEdgeOrdinals()
	 */
	@Override
	public long[] getEdgeOrdinals()
	{
		// Edge ordinals are worked out by the result set wrapper from this cell's ordinal, not
		// read from the cell itself.
		return mResultSetWrapper.getEdgeOrdinals(mCell.getOrdinal());
	}


  /*
   * @see com.ibm.norbevia.xqe.resultsdk.ICell#getValue()
   */
  @Override
  public V5ValueWrapper getValue()
  {
    V5ValueWrapper returnValue = null;

    com.norbevia.xqe.data.values.Value cellValue = (Value) mCell.getValue();
    if(cellValue != null)
    {
      returnValue = new V5ValueWrapper(cellValue);
    }

    return returnValue;
  }

  /*
   * @see com.ibm.norbevia.xqe.resultsdk.ICell#setValue(Object)
   */
  @Override
  public void setValue(Object theValue)
  {
    Value oldValue = (Value) mCell.getValue();
    Value newValue = null;
    // With no existing value, the type is inferred from the supplied object. Otherwise a new value
    // of the old data type copies the old one and then takes the new object, so the type is kept.
    if(oldValue == null)
    {
      newValue = DataValueFactory.convertObjectToIValue(theValue);
    }
    else
    {
      newValue = (Value) oldValue.getDataType().createValue();
      newValue.copyFrom(oldValue);
      newValue.set(theValue);
    }

    mCell.setValue(newValue);
  }

  /*
   * @see com.ibm.norbevia.xqe.resultsdk.ICell#setValueState(ValueStateEnum)
   */
  @Override
  public void setValueState(ValueStateEnum theValueState)
  {
    Value oldValue = (Value)mCell.getValue();
    // A cell without a value is left unchanged. The new value carries only the state, not the old
    // content.
    if(oldValue != null)
    {
      Value newValue = (Value) oldValue.getDataType().createValue();
      newValue.setState(V5ValueWrapper.toValueState(theValueState));
      mCell.setValue(newValue);
    }
  }

  public void trace()
  {
    if(!mResultSetWrapper.hasTracingStarted())
    {
      return;
    }

    XQETrace trace = mResultSetWrapper.getTrace();
    trace.beginElement(TraceConstants.CELL);
		trace.attribute(TraceConstants.ORDINAL, getOrdinal());
		V5ValueWrapper value = getValue();
		if(value != null)
		{
			value.trace(trace);
		}
    trace.endElement();
  }
}
