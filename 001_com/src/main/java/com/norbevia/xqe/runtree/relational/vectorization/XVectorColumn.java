/*
 * Column-reference expression that yields one fixed column, by number, of the current row.
 * executeImpl reads the row from the data context and returns null when there is no row or the row
 * is null. getDataType takes the column's type from a rowset info. capture reads the column number
 * and data type from plan XML attributes.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorColumn extends XVectorExpression {
    private static final long serialVersionUID = 1L;

    protected int columnNo;

    public XVectorColumn() {
    }

    public XVectorColumn(int theColumnNo) {
        columnNo = theColumnNo;
    }

    protected IValue executeImpl(XDataContext context) {
        IRow row = context.getCurrentRow();
        if (row == null || row.isNull()) {
            return null;
        }
        return row.getColumn(columnNo);
    }

    @Override
    public int getColumnNo() {
        return columnNo;
    }

    public void setColumnNo(int theColumnNo) {
        columnNo = theColumnNo;
    }

    @Override
    public IDataType getDataType(IRowsetInfo rowsetInfo, int index) {
        return rowsetInfo.getColumnInfo(columnNo).getDataType();
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", String.valueOf(columnNo));
        trace.attribute("dataType", dataType.toString());
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Does not call super.capture, and both attributes are required. A missing columnNo makes
        // Integer.valueOf throw NumberFormatException, and a missing dataType attribute makes
        // getValue fail on null.
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
    }
}
