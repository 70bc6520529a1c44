package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.LongValue;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.NumericColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Implementation of a tabular result set operator
 * that appends a ordinal number to a imported table
 */
public class XOrdinalDecoration extends XTabularResultSet
{
    private static final long serialVersionUID = 1L;
    
    private static final String ATTRIBUTE_COUNTER = "counter";
    private static final String ATTRIBUTE_COLUMNNAME = "columnName";
    private static final String ELEMENT_REMOVE_COLUMNS = "removeColumns";
        
    /** current row number */
    private long counter = 0;
    /** column name for row number column */
    private String columnName;
    /** the list of column indexes from the left of the result set that need to be remove */
    List<Integer> removeColomns = null;
    
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    //--------------------------------------------------------------------
    //---- Methods -------------------------------------------------------
    //--------------------------------------------------------------------
    public void setColumnName(String name)
    {
        columnName = name;
    }

    public void setRemovedColumns(List<Integer> list)
    {
        removeColomns = list;
    }
    
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XORDINALDECORATION;
    }
    
    @Override
    protected IValue executeImpl(XDataContext context)
    {
        // hybrid that rewraps 
        return new TabularHybridResultSet(context, new XNumberedResultSet(context), getId());
    }

    /**
     * Implementation of a tabular result set operator
     * that appends a ordinal number to a imported table
     */
    private final class XNumberedResultSet extends XResultSetBase implements ITabularResultSet
    {
        private IHybridResultSet iResultSet;
        //------------------------------------------------------------
        //---- Methods -----------------------------------------------
        //------------------------------------------------------------

        /**
         * Create a new XNumberedResultSet over the result set
         * of the first child.
         * 
         * @param theContext operator context
         */
        XNumberedResultSet(XDataContext theContext)
        {
            super(theContext, XOrdinalDecoration.this.getId());
            IXQEQueryNode child = getChild(0);
            //
            // Make sure getting a hybrid
            //
            iResultSet = (IHybridResultSet)((IExecutable)child).execute(getDataContext());
            //
            // Create rowset info with the kept input columns and the row number column
            //
            IRowsetInfo iRowsetInfo = iResultSet.getTabularRowsetInfo();
            // Output columns are the kept input columns in their original order followed by one
            // long row-number column.
            rowsetInfo = new RowsetInfo();
            //If remove column is null, its has not remove
            if(removeColomns == null)
            {
                rowsetInfo.add(iRowsetInfo);
            }else
            {
            	//Initial rowsetInfo by remove column index
            	for (int i = 0; i < iRowsetInfo.getNumColumns(); i++)
                {
                	//If the column in the remove list, not added to the result rowset
                	if(!removeColomns.contains(i))
                		rowsetInfo.addColumnInfo(iRowsetInfo.getColumnInfo(i));
                }
            }
            
            IColumnInfo column = new NumericColumnInfo(columnName, DataTypeFactory.getLongType());
            rowsetInfo.addColumnInfo(column);
        }

        //------------------------------------------------------------
        //---- Inherited methods -------------------------------------
        //------------------------------------------------------------
        
        /** 
         * @return iterator
         */
        public ITabularIterator getTabularIterator()
        {
            //
            // returns a XTabularIterator object
            //
            return new XRowNumberIterator(getDataContext());
        }

        /**
         * Release of this resultset's hybrid.
         */

        public void releaseImpl()
        {
            if (iResultSet != null)
            {
                iResultSet.release();
                iResultSet = null;
            }
            rowsetInfo = null;
        }

        //------------------------------------------------------------
        //---- Private class -----------------------------------------
        //------------------------------------------------------------

        /**
         *  Iterator appending the row number to each input row.
         */
        private final class XRowNumberIterator extends XTabularIterator
        {
            private static final long serialVersionUID = 1L;
            /** Underlying Iterator */
            private ITabularIterator sourceTabularIterator;
            
            /** Work variable */
            private IRow rowToReturn;

            /** row number of this iterator */
            private long rowNumber = 0;

            //------------------------------------------------------------
            //---- Methods -------------------------------------------------------
            //------------------------------------------------------------

            XRowNumberIterator(XDataContext theContext)
            {
                super(theContext, XOrdinalDecoration.this.getId());
                try
                {
                    //
                    // getTabularIterator returns the right iterator
                    //
                    sourceTabularIterator = iResultSet.getTabularIterator();
                    //
                    // we create an work variable to store the current element.
                    //
                    rowToReturn = (IRow)rowsetInfo.getDataType().createValue(theContext.getLocalCollator());
                } catch (RuntimeException e)
                {
                    release();
                    throw e;
                }

            }

            //------------------------------------------------------------
            //---- Inherited methods -------------------------------------
            //------------------------------------------------------------
            public Object nextImpl()
            {

                if (context.isCanceled())
                    throw new OperationCanceledException(context.getCancelSource());
                //
                // Get the next element.
                //    
                if (rowToReturn == null || sourceTabularIterator == null)
                {
                    return null;
                }                
                
                IRow aRow = (IRow)sourceTabularIterator.next();            
                
                if (aRow == null)
                {
                    return null;
                }
                //
                // Copy the kept input columns, the last column gets the row number
                //
                IValue[] values = rowToReturn.getColumns();
                // The last slot holds the row number; all slots before it take input values.
                int numColumns = values.length-1;
                if(removeColomns == null)
                {
                    for(int i = 0; i < numColumns; i++)
                    {            
                        values[i] = aRow.getColumn(i);
                    }
                }else
                {
                    // This local counter is the input column index and hides the persisted field
                    // of the same name.
                    int counter = 0;
                    // The loop ends once every output slot is filled; the input must contain at
                    // least that many columns not in the remove list.
                    for(int i = 0 ; i < numColumns; counter++)
                    {
                        //If the remove column list not contain the column, 
                        //copy the value to the rowset
                        if(!removeColomns.contains(counter))
                        {
                            values[i++] = aRow.getColumn(counter);
                        }
                    }
                }
                LongValue longVal = (LongValue)values[numColumns];            
                // Numbering starts at 1 for each iterator, because each iterator keeps its own
                // row number field.
                longVal.set(++rowNumber);
                
                return rowToReturn;            
            }

            public void release()
            {
                if (sourceTabularIterator != null)
                {
                    try
                    {
                        sourceTabularIterator.release();
                    } catch (Exception ex)
                    {
                        mErrorLogger.log(ex);
                    } finally {
                        sourceTabularIterator = null;
                    }
                }
                rowToReturn = null;
                super.release();
            }

        }
    }
    
    /**
     * Persist any class-specific properties into attributes with ctx.property() calls
     * @param ctx persist context
     */
    protected void persistAttributeProperties(XQEPersistContext ctx)
    {
        // ensure we persist the super's properties
        super.persistAttributeProperties(ctx);

        ctx.property(ATTRIBUTE_COUNTER, counter);
        ctx.property(ATTRIBUTE_COLUMNNAME, columnName);
    }
    
    /**
     * Persist any class-specific properties into elements
     * @param ctx persist context
     */
    protected void persistElementProperties(XQEPersistContext ctx)
    {
        // ensure we persist the super's properties
        super.persistElementProperties(ctx);

        if(removeColomns != null)
        {
            ctx.elementProperty(ELEMENT_REMOVE_COLUMNS, removeColomns);
        }
    }

    
    /**
     * Restore any class-specific attributes as properties using ctx.attributeValue calls.
     * @param ctx restore context
     * @param att restored attribute
     * @param inputNode xml element for node being restored
     */
    protected void restoreAttributeProperty(XQERestoreContext ctx, org.dom4j.Attribute att, Element inputNode)
    {
        // name of attribute returned will be same one passed to persist.
        // note order of attributes in the XML file is not guaranteed to be in order property calls
        // were originally made.
        String attname = att.getName();
        if(attname.equals(ATTRIBUTE_COUNTER))
        {
            Object val = ctx.attributeValue(att);
            if (val instanceof Number)
            {
                // Non-numeric values are ignored, and the counter keeps its value from before
                // restore.
                counter = ((Number)val).longValue();
            }
        }else if(attname.equals(ATTRIBUTE_COLUMNNAME))
        {
            Object val = ctx.attributeValue(att);
            columnName = (String)val;
        }
        else
        {
            // call super-class if it's not one of my attributes
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }
    

    /**
     * Restores any class-specific elements into attributes with ctx.elementValue calls.
     * @param ctx restore context
     * @param inputNode xml node element being restored.
     */
    protected void restoreElementProperty(XQERestoreContext ctx,  Element node, Element inputNode)
    {
        // will be one element for each element we persisted.
        String pname = node.attributeValue("pname");

        if( pname.equals(ELEMENT_REMOVE_COLUMNS) )
        {
            Object val = ctx.elementValue(node);
            // The restored list is assumed to hold Integer indexes; contains() is applied to int
            // positions.
            removeColomns = (List<Integer>)val;
        }
        else
        {
            // call super-class if it's not one of my attributes
            super.restoreElementProperty(ctx, node, inputNode);
        }
    }

}
