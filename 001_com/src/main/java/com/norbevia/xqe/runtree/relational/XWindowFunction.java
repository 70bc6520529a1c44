/*
 * A set function used as a window function whose result type may be resolved late. On open, after
 * the base open runs, a variant result type is replaced by the type the function reports for its
 * arguments' types.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

public class XWindowFunction extends XSetFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public void open(XDataContext context, IRowsetInfo rowsetInfo) {
        super.open(context, rowsetInfo);

        // Runs after super.open, so the result type is resolved against the rowset passed to open.
        getDataType(context, rowsetInfo);
	}

	/**
	 * Resolves dataType from the argument types of the children when its
	 * CCL type code is 22; otherwise dataType is left unchanged.
	 */
	public void getDataType(XDataContext context, IRowsetInfo rowsetInfo) {
		if (dataType.getCCLTypeCode() != DataTypeCode.CCLDTYPEVARIANT) {
			return;
		}

		int nChildren = getNumberChildren();
		IDataType [] argumentTypes = new IDataType[nChildren];
		for(int i=0; i<nChildren; i++){
			// Each child is asked for its type with its own position as the second argument.
			argumentTypes[i] = ((IXExpression)getChild(i)).getDataType(rowsetInfo,i);
		}

		dataType = function.getResultDataType(argumentTypes);
	}

	@Override
	public void setDataType(IDataType aDataType) {
		dataType = aDataType;
	}

	@Override
	public IDataType getDataType() {
		return dataType;
	}

    @Override
    public int getType() {
    	return XNodeTypeEnum.XWINDOWFUNCTION;
    }

}
