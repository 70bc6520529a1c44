/*
 * Builds an array value with one element per child expression, and derives the array type by
 * folding the children's types into one compatible element type. The type is computed once and
 * cached. executeImpl refills the array value that the data context keeps for this node.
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

public class XArrayValueConstructor extends XExpression
{
	private static final long serialVersionUID = 1L;

	public XArrayValueConstructor()
	{
		super();
	}

	protected IValue executeImpl(XDataContext context) 
	{
		int nColumns=getNumberChildren();
		// The array is stored in the context per node, so later executions overwrite the slots of
		// the value created on the first run instead of allocating a new one.
		ArrayValue value = (ArrayValue)context.getValue(this);
	    if (value == null) 
	    {
	      value = (ArrayValue)context.setValue(this, DataValueFactory.createArrayValue((ArrayType)getDataType()));
	    }
	    for (int i = 0; i < nColumns; ++i) 
	    {
	   		value.setValue(i, ((IExecutable)getChild(i)).execute(context));
	    }
	     
	    // With no children the loop sets nothing, so the value is given an explicit empty element
	    // array.
	    if(nColumns == 0){
	    	value.set(new IValue[]{});
	    }
	    return value;
	}

	@Override
	public IDataType getDataType() {
		return getDataType(null, -1);
		
	}
	@Override
	public IDataType getDataType(IRowsetInfo rowsetInfo, int column) {
		// Once computed, the cached type is returned whatever rowsetInfo and column are passed.
		if(dataType!=null){
			return dataType;
		}
		int nElements=getNumberChildren();
		
		IDataType elementType=null;
		IXExpression xColumn = null;
		IDataType tmpDataType=null;
		for(IXQEQueryNode child : getChildren()){
			xColumn=(IXExpression)child;
			tmpDataType=xColumn.getDataType(rowsetInfo, column);
			if(elementType==null){
				elementType=tmpDataType;
			}
			else{
				// For children of types A, B and C the element type becomes the compatible type of
				// (compatible type of A and B) and C; with no children it stays null.
				elementType=DataTypeComparator.getCompatibleType(elementType,tmpDataType);
			}
		}
		dataType=DataTypeFactory.getArrayType(elementType, nElements);
		return dataType;
	}

	@Override
	public int getType() 
	{
		return XNodeTypeEnum.XARRAYVALUECONSTRUCTOR;
	}	
	

}
