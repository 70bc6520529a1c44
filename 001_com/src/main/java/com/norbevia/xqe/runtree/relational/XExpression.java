package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class is responsible for evaluating value expressions and searched conditions.
 * 
 */

public abstract class XExpression extends XNode implements IXExpression, IValueExpression {
    private static final long serialVersionUID = 1L;

    /** Name of the attribute 'alias' */
    private static final String STRING_ALIAS       = "alias";

    /** Name of the attribute 'dataType' */
    private static final String STRING_DATATYPE    = "dataType";

    /** An optional alias for this expression that is accessible within the query. */
    protected String alias;

    /** The data type of this expression. */
    protected IDataType dataType;

    
    /**
     * @see com.norbevia.xqe.runtree.XExecutable#open(com.norbevia.xqe.runtree.XDataContext,
     *      com.norbevia.xqe.resultset.interfaces.IRowsetInfo)
     */
    public void open(XDataContext context, IRowsetInfo rowsetInfo) {
        // Only XExpression children are opened, but close casts every child to IXExpression, so a
        // non-expression child would fail on close.
        for (IXQEQueryNode child : getChildren()) {
            if (child instanceof XExpression) {
                ((IXExpression) child).open(context, rowsetInfo);
            }
        }
    }
    
    /**
     * Executes this object. Each node implements this method to perform its operation.
     * 
     * @param context The data context of the query execution.
     * @return A value implementing IValue representing the result of evaluating this expression.
     */
    protected abstract IValue executeImpl(XDataContext context);
    
    /**
     * @see com.norbevia.xqe.runtree.XExecutable#close(com.norbevia.xqe.runtree.XDataContext)
     */
    public void close(XDataContext context) {
        for (IXQEQueryNode child : getChildren()) {
            ((IXExpression) child).close(context);
        }
    }

    /**
     * 
     * @param t The type of the value stored in this expression.
     */
    public void setDataType(IDataType t) {
        dataType = t;
    }

    /**
     * 
     * @return The type interface for the value of this expression.
     */
    public IDataType getDataType() {
        return dataType;
    }
    
    /**
     * 
     * @param rowsetInfo The rowset information from the operator who is the parent of this
     *            predicate.
     * @param index The column number in the result set that this object represents.
     * @return The type interface of the result set column represented by this object.
     */
    public IDataType getDataType(IRowsetInfo rowsetInfo, int index) {
        return this.dataType;
    }
    
    /**
     * 
     * @param theAlias The alias to be assigned to this value expression.
     */
    public void setAlias(String theAlias) {
        this.alias = theAlias;
    }
    
    /**
     * 
     * @return The <code>String</code> name of this search condition node.
     */
    public String getName(IRowsetInfo rowsetInfo, int index) {
        // An explicit alias always wins over the name derived by getNameImpl.
        if (alias != null) {
            return alias;
        }

        return getNameImpl(rowsetInfo, index);
    }
    
    
    /**
     * Derived classes should override this method and provide a more appropriate name in place of
     * the default (C{columnnumber}).
     * 
     * @param rowsetInfo The rowset information from the operator who is the parent of this
     *            predicate.
     * @param index The column number in the result set that this object represents.
     * @return The <code>String</code> name of this expression.
     */
    public String getNameImpl(IRowsetInfo rowsetInfo, int index) {
        // Default name is C plus the column index, for example C3 for column 3.
        return "C" + index;
    }

    public int getColumnNo() {
        // -1 means this expression does not refer to a column; subclasses that do return their
        // column number.
        return -1;
    }
    
    /**
     * Gets the output type of this node as a string.
     * 
     * @return The name of the type of data in this column.
     */
    public String getOutputType() {
        // Requires the data type to be set; a null dataType throws here.
        return dataType.getTypeName();
    }

    /**
     * Gets the <code>String</code> version of this object instance.
     * 
     * @return The <code>String</code> version of this object instance.
     */
    public String toString() {
        return this.getNodeTypeName();
    }

    @Override
    protected void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
        // Alias and data type are persisted only when set, so a restored node keeps null for
        // whichever was missing.
        if (alias != null) {
            ctx.property(STRING_ALIAS, alias);
        }
        if (dataType != null) {
            ctx.property(STRING_DATATYPE, dataType);
        }
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        String attname = att.getName();
        // Attributes that are neither alias nor data type are passed to the parent to restore.
        if (attname.equals(STRING_ALIAS)) {
            Object val = ctx.attributeValue(att);
            this.alias = (String)val;
        } else
        if (attname.equals(STRING_DATATYPE)) {
            Object val = ctx.attributeValue(att);
            this.dataType = (IDataType)val;
        } else {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }

}
