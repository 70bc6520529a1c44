/*
 * Builds an array value whose elements are the results of this node's child expressions, one
 * element per child in child order. executeImpl fetches or creates the array held in the data
 * context for this node, runs each child and stores its result at the matching index. getDataType
 * works out the array type once and caches it: the element type is folded from all child types,
 * and the length is the child count.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

import java.util.Iterator;

/**
 * 
 * This class represents an array with columns.
 *
 */


public class XArrayConstructor
    extends XExpression
{
    private static final long serialVersionUID = 1L;

    protected IValue executeImpl(XDataContext context)
    {
        IValue tempValue;
        int nColumns = getNumberChildren();
        // The context keeps one value per node, so later executions refill the same array instead
        // of allocating a new one.
        ArrayValue value = (ArrayValue)context.getValue (this);
        if (value == null) 
            value = (ArrayValue)context.setValue (this, DataValueFactory.createArrayValue ((ArrayType)getDataType ()));

        for (int i=0; i<nColumns; i++)
        {
            tempValue = ((IExecutable)getChild(i)).execute (context);
            // Index i always fits, because the array type was sized to the child count.
            value.setValue (i, tempValue);
        }
        return value;
        
    }

    public IDataType getDataType()
    {
        return getDataType(null, -1);

    }

    public IDataType getDataType(IRowsetInfo rowsetInfo, int index)
    {
        // Once cached, rowsetInfo and index are ignored on later calls.
        if (dataType != null)
        {
            return dataType;
        }
        IDataType elementType = null;
        int nElements = getNumberChildren();
        IDataType tmpDataType;
        Iterator<IXQEQueryNode> itChildren = java.util.Arrays.asList(getChildren()).iterator();
        while (itChildren.hasNext())
        {
            tmpDataType = ((IXExpression)itChildren.next()).getDataType(rowsetInfo,index);
            // The first child seeds the element type, so three children fold as
            // compatible(compatible(t0, t1), t2).
            if (elementType == null)
            {
                elementType = tmpDataType;
            }
            else
            {
                //super type of all the element types
                elementType = DataTypeComparator.getCompatibleType(elementType, tmpDataType);
            }
        }
        dataType = DataTypeFactory.getArrayType (elementType,nElements);

        return dataType;

    }

    public int getType()
    {
        return XNodeTypeEnum.XARRAYVALUECONSTRUCTOR;
    }

}
