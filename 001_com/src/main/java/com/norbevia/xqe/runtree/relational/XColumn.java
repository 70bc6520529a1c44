/*
 * Reads one column, chosen by columnNo, from the current row of the data context, and reports that
 * column's name and type from the rowset info given. columnNo, the context number, the alias and
 * an optional type are captured from the planning XML node. Only columnNo is persisted and
 * restored here; the rest goes through the superclass.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * a column in a projection
 * 
 */
public class XColumn extends XExpression {

	private static final long serialVersionUID = 1L;
	
	// Persistence constants
	private static final String ATTRIBUTE_CONTEXTNO = "contextNo";
	private static final String ATTRIBUTE_COLUMNNO = "columnNo";
		
	private static final String ATTRIBUTE_ALIAS="alias";
	private static final String ATTRIBUTE_DATATYPE="dataType";

	
	/**
	 * Position of this column's value in the current row and of its description in the rowset
	 * info.
	 */
	private int columnNo; 

	//-----------------------------------------------------
	public XColumn() {
		super();
	}
	/**
	 * The type is taken from the rowset info only when no type was captured or the captured one is
	 * the variant type, so a type given in the plan's dataType attribute otherwise wins.
	 */
	public void open(XDataContext context, IRowsetInfo rowsetInfo){
		if(dataType==null ||dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEVARIANT )
			dataType=(rowsetInfo.getColumnInfo(columnNo)).getDataType();			
	}
	protected IValue executeImpl(XDataContext context) {
		IRow row = context.getCurrentRow();
		// A missing row or a row marked null yields null rather than a value, so callers must
		// handle null.
		if (row != null && !row.isNull()) {
			return row.getColumn(columnNo);

		} else {
			return null;
		}
	}
	public void setColumnNo(int columnNo) {
		this.columnNo = columnNo;
	}
	public int getColumnNo() {
		return columnNo;
	}
	public int getType() {
		return XNodeTypeEnum.XCOLUMN;
	}
	
	/**
	 * Unlike getDataType(), this ignores the cached dataType field and the column argument, and
	 * reads the type from rowsetInfo at columnNo.
	 */
	public IDataType getDataType(IRowsetInfo rowsetInfo, int column) {
		return rowsetInfo.getColumnInfo(this.columnNo).getDataType();
	}
	public int getContextNo() {
		return contextNo;
	}
	public String getNameImpl(IRowsetInfo rowsetInfo, int column){
		return rowsetInfo.getColumnInfo(this.columnNo).getName();
	}
	@Override
	public void dumpExtraInfo(XQETrace trace,
			boolean includeRuntimeSpecifics) {
		trace.attribute(ATTRIBUTE_CONTEXTNO, String.valueOf(contextNo));
		trace.attribute(ATTRIBUTE_COLUMNNO, String.valueOf(columnNo));

		// We are only outputting data types in XNTO in certain cases because
		// without a RowsetInfo parameter,
		// dataType could be VF_CCL_NOTYPE,
		// and we'll avoid placing an invalid dataType into the XNTO file
		if (getParent() != null
				&& (getParent().getType() == XNodeTypeEnum.XVALUECOMPARATOR
						|| getParent().getType() == XNodeTypeEnum.XWINDOWFUNCTION)) {
			// dataType is read directly here, so for these parents it must already have been set
			// by capture or open before tracing.
			trace.attribute(ATTRIBUTE_DATATYPE, dataType.getTypeName());
		}
	
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);

	}
	@Override
	public void capture(PlanningEnvironment env, Element inputNode){
		
		String aContextNo = inputNode.attributeValue(ATTRIBUTE_CONTEXTNO);
		if (aContextNo != null)
			setContextNo(Integer.valueOf(aContextNo));
			
		alias=inputNode.attributeValue(ATTRIBUTE_ALIAS);
		// The columnNo attribute is required: without it attribute() returns null and getValue
		// throws, and a non-numeric value makes Integer.valueOf throw NumberFormatException.
		setColumnNo((Integer.valueOf(inputNode.attribute(ATTRIBUTE_COLUMNNO).getValue())).intValue());
		String dt = inputNode.attributeValue(ATTRIBUTE_DATATYPE);
		if(dt!=null){
			setDataType(DataTypeFactory.getType(dt));
		}
		
	}
		
	// Persist attribute properties from source and target instances
	protected void persistAttributeProperties(XQEPersistContext ctx) {		
		super.persistAttributeProperties(ctx);
		ctx.property(ATTRIBUTE_COLUMNNO,columnNo);
	}
	
	// Restore attribute property from source instance
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode){
		
		String attname = att.getName();
		Object val=null;
		
		// Only columnNo is handled here; contextNo and all other attributes are left to the
		// superclass.
		if(attname.equals(ATTRIBUTE_COLUMNNO)){
			val = ctx.attributeValue(att);
			columnNo = ((Integer)val).intValue();
		} else{
			super.restoreAttributeProperty(ctx,att,inputNode);
		}		
	}

}
