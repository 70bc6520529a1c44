/*
 * Builds one row value whose columns are the results of this node's child expressions, in child
 * order. executeImpl keeps a single RowValue per node in the data context and overwrites its
 * columns on each call. getDataType turns the children's types into a row type and keeps it in the
 * inherited dataType field.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

public class XRowConstructor extends XExpression 
{
	
    private static final long serialVersionUID = 1L;
	
    protected IValue executeImpl(XDataContext context)
    {
    	// One column per child, so a node with three children yields a three-column row.
    	int nColumns = getNumberChildren();
    	RowValue value = (RowValue) context.getValue(this);
        // The row value is created on first use and kept in the context
        if (value == null)
        {
        	value = (RowValue) context.setValue( this, DataValueFactory.createRowValue(nColumns));
        }
        
    	for (int i = 0; i < nColumns; i++)
    	{
    		// Column i always takes child i's result, and the same RowValue object is returned on
    		// each call, so a caller that keeps it sees it change on the next execution.
    		value.setColumn( i, ((IExecutable) getChild(i)).execute(context));
    	}
    	
        return value;
    }

    public IDataType getDataType(IRowsetInfo rowsetInfo, int index)
    {
        // Once cached, later calls ignore rowsetInfo and index.
        if (dataType != null) return dataType;
        
        int nChildren = getNumberChildren();
        IDataType[] dataTypes = new IDataType[nChildren];
        
        
        // The row type is built from the children's types once and then cached
        for ( int i = 0; i < nChildren; i++)
        {
        	// Every child is asked with the same rowsetInfo and index.
        	dataTypes[i] = ((IXExpression)getChild(i)).getDataType(rowsetInfo, index);
        }
        dataType = DataTypeFactory.getRowType(dataTypes);
        return dataType;
    }

    /**
     * @return Returns the type constant for this class.
     */
    public int getType()
    {
        return XNodeTypeEnum.XROWVALUECONSTRUCTOR;
    }
}
