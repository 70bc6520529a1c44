package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IRowType;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class represents a reference to a field in a structured value which is an IRow.
 * The child of this object must implement the IRow interface.
 *
 */
public class XFieldRef extends XExpression {

    private static final long serialVersionUID = 1L;
    /** Name of the attribute 'columnNo' */
    private static final String ATTRIBUTE_COLUMNNO = "columnNo";
    private static final String ATTRIBUTE_ALIAS    = "alias";
    private static final String ATTRIBUTE_DATATYPE = "dataType";

    /** The column in the referenced row value assigned to this XFieldRef value */
    private int columnNo;

    /**
     * Executes this object. Each node implements this method to perform its operation.
     * 
     * @param context The local data context for this operator representing all variables assigned
     *            in this context.
     * @return A value implementing IValue resulting from calling this method.
     */
    protected IValue executeImpl(XDataContext context) {
        // The child must evaluate to an IRow; columnNo is an index into that row.
        IRow row = (IRow) ((XNode) getChild(0)).execute(context);
        return row.getColumn(columnNo);
    }

    
    /**
     * 
     * @param theColumnNo The column number in the referenced row value assigned to this
     *            XFieldRef value.
     */
    public void setColumnNo(int theColumnNo) {
        columnNo = theColumnNo;
    }

    /**
     * 
     * @return The column number in the referenced row value assigned to this XFieldRef value.
     */
    public int getColumnNo() {
        return columnNo;
    }

    /**
     * The type identifier of the field reference.
     * 
     * @return The type identifier of an <code>XFieldRef</code> instance.
     */
    public int getType() {
        return XNodeTypeEnum.XFIELDREF;
    }

    /**
     * The type comes from the row type of the child, not from the dataType field, so it follows
     * the row it refers to.
     */
    public IDataType getDataType(IRowsetInfo rowsetInfo, int index) {
        // the return value of the scope is a row
        IRowType dType = (IRowType) ((IXExpression) getChild(0)).getDataType(rowsetInfo, index);
        // select the data type for the field that we reference
        return dType.getFieldDataType(columnNo);
    }

    /**
     * Returns the field name that this expression represents in the row value that is the return
     * type of the <code>XScope</code> contained as the child of this object.
     * 
     * @param rowsetInfo The rowset information that describes the result set of the object
     *            containing this <code>XFieldRef</code>.
     * @param index The column number indicating this object's position in the enclosing result set.
     * @return The field name corresponding to this object's field reference.
     */
    public String getNameImpl(IRowsetInfo rowsetInfo, int index) {
        IRowType dType = (IRowType) ((IXExpression) getChild(0)).getDataType(rowsetInfo, index);
        return dType.getFieldName(columnNo);
    }

    /**
     * This method adds additional information related to the operator, for debugging.
     * @param trace
     * @param includeRuntimeSpecifics
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute(ATTRIBUTE_COLUMNNO, String.valueOf(columnNo));
        // The data type is traced only under parents of type 501083 or 501094, and dataType must
        // have been set for those.
        if (   this.getParent () != null 
            && (this.getParent().getType() == XNodeTypeEnum.XVALUECOMPARATOR || this.getParent().getType() == XNodeTypeEnum.XWINDOWFUNCTION)) {
            trace.attribute(ATTRIBUTE_DATATYPE, dataType.getTypeName());
        }

        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }

    /**
     * This method captures the values for the operator that were passed in from 
     * DOM and configures the operator and it children.
     * @param env represents the planning environment that is passed in from 
     * the transform which avails of useful planning and type information to 
     * help configure the object.
     * @param inputNode represents the node in the XML DOM that is being used. 
     */
    public void capture(PlanningEnvironment env, org.dom4j.Element inputNode){
        alias = inputNode.attributeValue(ATTRIBUTE_ALIAS);
        // columnNo is required; dataType is optional and is left unchanged when absent.
        setColumnNo(Integer.valueOf(inputNode.attribute(ATTRIBUTE_COLUMNNO).getValue()));
        
        String dt = inputNode.attributeValue(ATTRIBUTE_DATATYPE);
        if (dt != null) {
            setDataType(DataTypeFactory.getType(dt));
        }
        
        super.capture(env, inputNode);
    }

    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);
        // Only columnNo is added here; alias and data type are persisted by XExpression.
        ctx.property(ATTRIBUTE_COLUMNNO, Integer.valueOf(columnNo));
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        String attname = att.getName();
        if (attname.equals(ATTRIBUTE_COLUMNNO)) {
            Object val = ctx.attributeValue(att);
            this.columnNo = ((Integer)val).intValue();
        } else {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }
}
