package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.ibm.icu.text.Collator;

/**
 * RSAPITabularRow represents a row of data for a RSAPIEdgeRowset.  A row holds values (IValue)s for
 * each of the elements associated with the rowset.  It can be a headerRowset, a detailRowset or
 * a summaryRowset.
 */
public class RSAPITabularRow {

    //All the values for the columns of this rowset
    private IValue []                 mColumns;

    //rowSet that this row belongs to
    private RSAPIEdgeRowset         mRowset;

    //Row number associated with this row.
    private int                     mRowNumber;
        
    //Previous value of the reference data item. Used when identifying group breaks between
    //consecutive rows.
    private IValue                  mPreviousRefDataItemValue;

    //Does this object represent a row in the detail rowset
    private boolean                 mDetail;

    //Is this row's rowset grouped by its reference data item.
    private boolean                 mGrouped;

    //Does this row have a group break set.  Note that this means the value of a column of this
    //row is the first value in a group.
    private boolean                 mControlBreakEncountered;

    //true once the first row has been processed.
    private boolean                 mFirstRowRead;

    //iterator that owns this row.
    private RSAPITabularIterator    mIterator;

    //For cases where no parent rowset exists for this rowset, -1 is used.
    protected static final int NO_ANCESTOR_ROWSET = -1;

    /**
     * Column slot that holds the reference data item value when the rowset has one; data item
     * columns then start at 1.
     */
    private static final int REF_DATA_ITEM_OFFSET = 0; 

    //ID of the parent of this rowset
    private int                     mParentRowsetId;

    /**
     * When true, a FACT or IDENTIFIER reference data item keeps its previous value as a member
     * value instead of a typed value.
     */
    private boolean mCrossTabReport;

    /**
     * Constructor
     * 
     * @param rowset the rowset object associated with this row.
     * @param iterator the iterator that owns this row.
     * @param isCrossTabReport indicates whether this row belongs to a cross tab report
     */
    protected RSAPITabularRow(RSAPIEdgeRowset rowset, RSAPITabularIterator iterator,
            boolean isCrossTabReport) {

        //remember iterator and isCrosstabReport
        mIterator = iterator;
        mCrossTabReport = isCrossTabReport;

        //set the rowset
        mRowset = rowset;
        
        //build columns for this row - based on the number of values in the rowset 
        buildColumns(rowset);
        
        //determine if row is detail row
        if ( getRowset().isDetailRowset() ) {
            setIsDetail(true);
        }
     
        //if the rowset has a reference data item, determine if it has any nested rowset
        //and create data type for previous reference data item value
        RSAPIDataItem refDataItem = getRowset().getRefDataItem(); 
        if ( refDataItem != null ) {
            
            //a rowset with a nested rowset is grouped
            if ( getRowset().getNestedRowset() != null ) {
                setIsGrouped();
            }
            
            //Get type of reference data item.
            //Reference data item can be a field, or 
            //ref can be to a scalar property of member
            //In this case, the data item can be represented directly.
            //Alternatively, it can be a reference to a member of a dimension.
            IDataType dataType = refDataItem.getDataType();
            RSAPIUsage usage = refDataItem.getUsage();
            // Members, custom properties and, in a cross tab, facts and identifiers are tracked as
            // member values; any other type gets a value of its own data type built with the local
            // collator, so text group breaks follow the locale.
            if ( dataType == MemberType.MEMBERTYPE ||
                    refDataItem.isCustomProperty() ||
                    (((usage == RSAPIUsage.FACT) ||(usage == RSAPIUsage.IDENTIFIER)) &&
                    mCrossTabReport)){
              mPreviousRefDataItemValue = MemberType.MEMBERTYPE.createValue(); 
            } else {
                Collator c = iterator.getDataContext().getLocalCollator();
                mPreviousRefDataItemValue = dataType.createValue(c);
            }
            
            //set null mPreviousRefDataItemValue.  This value will be initialized when the first
            //row is processed.
            mPreviousRefDataItemValue.setNull();
            
        }
    }
    
    /**
     * Builds a new row on the same rowset and iterator and copies the columns by value, except
     * ContextMember columns, which are shared. The grouping state and previous value are rebuilt
     * by the constructor, and the first row read flag is carried over only when this row has a
     * control break.
     */
    public Object copy() {
        RSAPITabularRow newRow = new RSAPITabularRow(this.getRowset(),mIterator,mCrossTabReport);
        newRow.setIsDetail(this.isDetail());
        newRow.setRowNumber(this.getRowNumber());
        newRow.setParentRowsetId(this.getParentRowsetId());
        for (int i=0; i< this.getNumColumns(); ++i) {
            newRow.copyColumnValue(i,this.getColumn(i));
        }
        if (this.isControlBreak()) {
            newRow.setControlBreakEncountered();
            newRow.setFirstRowRead(this.getFirstRowRead());
        }
        return newRow;
    }

    /**
     * Set first row read flag for this row
     * @param firstRowRead whether the first row has been read.
     */
    private void setFirstRowRead(boolean firstRowRead) {
        mFirstRowRead = firstRowRead;
    }
    
    /**
     * Return first row read flag for this row
     */
    public boolean getFirstRowRead() {
        return mFirstRowRead;
    }

    /**
     * buildColumns 
     * 
     * @param rowset
     */
    private void buildColumns(RSAPIEdgeRowset rowset) {
        
        //determine how many columns are in this row
        //For row sets, these values are reference data item value + data item values.
        int numDataItems = 0;
        // The column count is one slot for the reference data item, if present, plus one per data
        // item. For example, a reference item and 3 data items give 4 columns.
        if ( rowset.getRefDataItem() != null ) {
            numDataItems++;
        }
        numDataItems += rowset.getDataItems().length;
        mColumns = new IValue[numDataItems];
    }

    /**
     * getRowset returns the rowset associated with this row.
     * 
     * @return the rowset object for this row.
     * The caller should not modify the rowset object.
     */
    public RSAPIEdgeRowset getRowset() {
        return mRowset;
    }

    /**
     * getRowsetId returns the rowset id for the rowset associated with this row.
     * 
     * @return the rowset id for the rowset object for this row.
     */
    public int getRowsetId() {
        return getRowset().getRowsetId();
    }
    
    /**
     * gets the row number for the row
     * 
     * @return the row number associated with this row. 
     */
    public int getRowNumber() {
        return mRowNumber;
    }

    public void setRowNumber(int rowNumber) {
        mRowNumber = rowNumber;
    }

    /**
     * getColumn returns an individual column in this row.  This method assumes that
     * the columns in the range "0" to "numColumns - 1".   No error checking is done on
     * the index.
     * 
     * @param index column number
     * @return the value of the column.
     */
    public IValue getColumn(int index) {
        return mColumns[index];
    }

    /**
     * The index is a raw column position, unlike assignColumnValue. An index of -1 is mapped to
     * the reference data item slot.
     */
    protected void copyColumnValue(int index, IValue v) {
        if (index == NO_ANCESTOR_ROWSET) {
            index = REF_DATA_ITEM_OFFSET;
        }
        if (v == null) {
            mColumns[index] = null;
        } else {
            // ContextMember values are kept by reference; other values are copied so that later
            // changes to the source do not show through this row.
            if (v instanceof ContextMember) {
                mColumns[index] = v;
            } else {
                mColumns[index] = (IValue)v.copy();
            }
        }
    }

    /**
     * assign column value
     * 
     * NOTE: the RSAPITabularRow does not maintain value accessors.  The value object is
     * attached as given.  Clients wishing to preserve value objects
     * should copy the value associated with the column value  
     * 
     * @param index column number; -1 is the reference data item, -2 is ignored
     * @param v the value of the column.
     */
    protected void assignColumnValue(int index, IValue v) {
        // -2 marks a value with no column in this row and is dropped. -1 is the reference data
        // item. Any other index is a data item ordinal, shifted by one past the reference slot
        // when one exists; for example, ordinal 2 lands in column 3.
        if (index == -2) {
            return;
        } else if (index == -1) {
            index = REF_DATA_ITEM_OFFSET;
        } else {
            if (getRowset().getRefDataItem() != null) {
                index = index + 1;
            }
        }
        
        mColumns[index] = v;
        // Only an assignment to column 0 can change the grouping state, so the break test runs
        // after the value is stored.
        checkForControlBreak(index);
    }

    /**
     * checkForControlBreak compares the current value of the reference data item with the
     * previous reference data item.  A control is defined as the first row in a grouping.
     * The previous reference data item is initialized in this class' constructor.  
     * 
     * The value is set to null when we create an instance of this class.  This value is set 
     * to the value of the reference data item in the first call to this method.  
     *
     * This method is called when a value is assigned to the row.
     * 
     * Subsequent calls cause a comparison on this row's reference data item value with
     * the previous row's reference data item value.  If they are different, a control break is
     * set and the nested rowsets' control breaks are reset.
     * 
     * @param index column number
     */
    private void checkForControlBreak(int index) {
        
        //0 corresponds to the reference data item offset
        if (index != 0) {
            return;
        }
        
        //only grouped rows have control breaks
        if ( isGrouped() ) {
        
                //if the first row has already been read, compare with the previous value
                if (getFirstRowRead()) {
                    Object curRefDataItemValueObj = getColumn(0); // 0 is REF_DATA_ITEM_OFFSET;
    
                    RSAPIDataItem refDataItem = getRowset().getRefDataItem();
                    // A previous value that is not metadata is a plain typed value, so the current
                    // column is reduced to the same kind first: a custom property value, a member
                    // caption, or the value wrapped by the ContextValue.
                    if (!mPreviousRefDataItemValue.isMetadata()) {
                        if (refDataItem.isCustomProperty()) {
                            ContextMember mem = (ContextMember)curRefDataItemValueObj;
                            curRefDataItemValueObj = mem.getProperty(refDataItem.getPropertyName());
                        } else if ( ((IValue)curRefDataItemValueObj).getDataType() == MemberType.MEMBERTYPE) {
                            ContextMember mem = (ContextMember)curRefDataItemValueObj;
                            // A member column with no member is compared as the ContextMember
                            // itself.
                            if (mem.getMember() != null) {
                                curRefDataItemValueObj = mem.getMember().getCaptionValue();
                            }
                        } else {
                            curRefDataItemValueObj = ((ContextValue)curRefDataItemValueObj).getValue();
                        }
                    }
                    
                   //compare the two
                    if ( compareValue(mPreviousRefDataItemValue, curRefDataItemValueObj) ) {
                        setNoControlBreakEncountered();
                    } else {
                        setControlBreaksInThisAndRelatedRows();    
                    }
                } else {
                    //first row, cache value and set the control break
                    setControlBreaksInThisAndRelatedRows();
                }
        }
    }
    
    /**
     * Returns true when the two values fall in the same group, meaning no control break.
     */
    private boolean compareValue(IValue prev, Object curObj){
        if (prev instanceof TextValue) {
            // Text is compared with no collator here, even when the previous value was created
            // with the local collator.
            if (((TextValue)prev).compareTo(curObj, (Collator) null) == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            // Two distinct calculated members count as the same group when their unique names
            // match, rather than by compareTo.
            if (prev != curObj &&
                    prev instanceof ContextMember &&
                    ((ContextMember)prev).getMember() instanceof CalculatedMember &&
                    //verify Cur is a member too
                    curObj instanceof ContextMember &&
                    ((ContextMember)curObj).getMember() instanceof CalculatedMember) {

                CalculatedMember prevMember = (CalculatedMember)((ContextMember)prev).getMember();
                CalculatedMember curMember = (CalculatedMember)((ContextMember)curObj).getMember();
                return prevMember.getUniqueName().equals(curMember.getUniqueName());
            } else {
                if (prev.compareTo(curObj) == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    private void setNoControlBreakEncountered() {
       mControlBreakEncountered = false;
    }

    protected void setControlBreakEncountered() {
        mControlBreakEncountered = true;
    }

    //set grouping state for this row and reset control breaks of the nested rowset
    private void setControlBreaksInThisAndRelatedRows() {
        //This row needs a grouping
        setControlBreakEncountered();
        // The first row read flag is set here, so the next assignment to column 0 compares against
        // the value cached below rather than starting a new group.
        setFirstRowRead(true);
        
        //set the previous reference data item value
        //first, check if this is grouping, if it is, copy the current column value into
        //the mPreviousRefDataItem
        if ( isGrouped() ) {
            
            //Get type of reference data item.
            //Reference data item can be a field, or 
            //ref can be to a scalar property of member
            //In this case, the data item can be represented directly.
            //Alternatively, it can be a reference to a member of a dimension.
            if (mPreviousRefDataItemValue.isMetadata()) {
                IValue v = getColumn(0);
                if (v instanceof ContextMember) {
                    mPreviousRefDataItemValue = getColumn(0);
                } else {
                    mPreviousRefDataItemValue.copyFrom(getColumn(0));
                }
            } else if (getRowset().getRefDataItem().isCustomProperty()) {
                ContextMember mem = (ContextMember)getColumn(0);
                ((Value)mPreviousRefDataItemValue).set(
                        mem.getProperty(getRowset().getRefDataItem().getPropertyName()));
            } else if (getColumn(0).getDataType() == MemberType.MEMBERTYPE) {
                ContextMember mem = (ContextMember)getColumn(0);
                if (mem.getMember() != null) {
                    // 22 is the node value type code
                    if (mPreviousRefDataItemValue.getDataType().getCCLTypeCode() == DataTypeCode.CCLDTYPEVARIANT) {
                        //keep a copy of the caption value rather than the value itself
                        mPreviousRefDataItemValue = (Value)mem.getMember().getCaptionValue().copy();
                    } else {
                        ((Value)mPreviousRefDataItemValue).set(mem.getMember().getCaptionValue());
                    }
                }
            } else {
                IValue v = ((ContextValue)getColumn(0)).getValue();
                //simply copy the value as the type is supposed to be same in the column value
                mPreviousRefDataItemValue.copyFrom(v);
            }
            
            //reset control breaks
            mIterator.resetRowsetControlBreaks(getRowset().getNestedRowset());
        }
        
    }

    /**
     * @return Returns the mGrouped.
     */
    protected boolean isGrouped() {
        return mGrouped;
    }

    /**
     * This method will reset the control break state and the first row read flag.
     */
    protected void resetControlBreak() {
        setNoControlBreakEncountered();
        setFirstRowRead(false);
    }

    /**
     * getNumColumns returns the number of columns in this row.  
     * @return the number of columns in the row.
     */
    public int getNumColumns() {
        return mColumns.length;
    }

    /**
     * setIsGrouped marks this row as grouped.
     */
    private void setIsGrouped() {
        this.mGrouped = true;
    }

	protected void setIsDetail(boolean value) {
		// Rows of a detail rowset are always detail, whatever the argument.
		if (this.getRowset().isDetailRowset()) {
			this.mDetail = true;
			return;
		} else if (getRowset().getNestedRowset() != null &&
				   getRowset().getNestedRowset().isEmpty()) {
			//if detail data set is known to be empty, make this row as non-detail
			RSAPIEdgeRowset rowset = getRowset().getNestedRowset();
			boolean hasHeaderOrFooterRowset = (rowset.getHeaderRowset() != null &&
					                           !rowset.getHeaderRowset().isEmpty()) ||
					                          (rowset.getFooterRowset() != null &&
									           !rowset.getFooterRowset().isEmpty());
			// The nested rowset is empty and has no header or footer data, so this row is forced
			// to non-detail regardless of the argument.
			if (!hasHeaderOrFooterRowset) {
				//there is no header or footer rowset data, so mark this row to be non-detail
				this.mDetail = false;
				return;
			}
		}
	    
        if (value) {
            // Header and footer rows are never marked as detail.
            if (!isFooter() && !isHeader()) {
                this.mDetail = true;
            } else {
                this.mDetail = false;
            }
        }else {
            this.mDetail = false;
 
        }
    }
    
   /**
     * isFooter returns if this row is part of a footer rowset.
     * 
     * @return true if the row is a footer row. False otherwise.
     */
    public boolean isFooter() {
        return getRowset().isFooterRowset();
    }

   /**
     * isHeader returns if this row is part of a header rowset.
     * 
     * @return true if the row is a header row. False otherwise.
     */
    public boolean isHeader() {
        return getRowset().isHeaderRowset();
    }

    public boolean isSummary() {
        return isHeader() || isFooter();
    }

    /**
     * isDetail returns if this row is part of a detail rowset.
     * 
     * @return true if the row is a detail row. False otherwise.
     */
    public boolean isDetail() {
        // A detail rowset overrides the stored flag.
        if (getRowset().isDetailRowset()) {
            return true;
            
        } else {
            return mDetail;
        }
    }
    
    protected void setColumnsNull() {
        for(int i=0; i< getNumColumns(); i++) {
            mColumns[i] = null;
        }
    }

    
    public boolean isControlBreak() {
        return mControlBreakEncountered;
    }

	public int getParentRowsetId() {
		return mParentRowsetId;
	}

	public void setParentRowsetId(int aRowsetId) {
		mParentRowsetId = aRowsetId;
	}

	public int getGroupingRowsetId(){
		// Assumes the rowset has a grouping rowset; no null check is made.
		return mRowset.getGroupingRowset().getRowsetId();
	}

	public int getParentRowsetIdAsPerReportLayout() {
		if (mRowset.getParentRowset() == null) {
			// Top-level rowsets report NO_ANCESTOR_ROWSET (-1).
			return RSAPITabularRow.NO_ANCESTOR_ROWSET;
		} else {
			return mRowset.getParentRowset().getRowsetId();
		}
	}

}
