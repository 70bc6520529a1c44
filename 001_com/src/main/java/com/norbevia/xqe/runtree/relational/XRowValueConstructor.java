/*
 * Builds a row value with one column per child by executing each child in order and storing the
 * results in a row object cached in the data context for this node. Its type is a row type made
 * from the children's types, with column names in the rowset-info form only.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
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

/**
 * A value-producing operator that produces nested rows.
 */
public class XRowValueConstructor extends XExpression
{
    private static final long serialVersionUID = 1L;

    @Override
    protected IValue executeImpl(XDataContext context)
    {
        int nColumns = getNumberChildren();
        // The row is created once per context with one column per child, then refilled on later
        // calls, so a returned row changes when this node runs again.
        RowValue value = (RowValue)context.getValue(this);
        if(value == null)
        {
            value = (RowValue)context.setValue(this, 
            		DataValueFactory.createRowValue(nColumns));
        }

        // fill the row value cached in the context, reused across calls
        for(int i=0; i<nColumns; i++)
        {
            value.setColumn(i, ((IExecutable)getChild(i)).execute(context));
        }
        return value;
    }

    @Override
    public IDataType getDataType(IRowsetInfo rowsetInfo, int index)
    {
        // The first computed type is cached and returned on later calls whatever rowsetInfo and
        // index are passed.
        if(dataType != null)
        {
            return dataType;
        }
        int nChildren = getNumberChildren();
        String[] names = new String[nChildren];
        IDataType[] dataTypes = new IDataType[nChildren];
        for(int i = 0; i < nChildren; i++)
        {
            // Every child receives the same index as this node, not its own column position.
            names[i] = ((IXExpression)getChild(i)).getName(rowsetInfo, index);
            dataTypes[i] = ((IXExpression)getChild(i)).getDataType(rowsetInfo, 
            		index);
        }
        dataType = DataTypeFactory.getRowType(names, dataTypes);
        return dataType;
    }
    
    @Override
    public IDataType getDataType()
    {
        // Unlike the rowset-info overload, this rebuilds the type on every call and gives no
        // column names.
        IXQEQueryNode[] children = getChildren();
        IDataType[] columnTypes = new IDataType[children.length];
        for(int i=0;i<children.length;i++)
        {
            columnTypes[i] = ((IValueExpression)children[i]).getDataType();
        }
        return DataTypeFactory.getRowType(columnTypes);
    }
    
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XROWVALUECONSTRUCTOR;
    }
}
