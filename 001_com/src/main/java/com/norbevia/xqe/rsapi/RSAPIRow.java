package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberCaptionType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueMethodNotImplementedException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.norbevia.xqe.xqejapi.IRSAPIRow;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * RSAPIRow
 *
 * This class contains a row in a rowset.
 */
public class RSAPIRow extends RSAPIValue implements IRSAPIRow
{
    /**
     * Used as the cell coordinate for list-report rows and for any negative coordinate.
     */
    static final int NO_COMPARISON_COLUMN_OFFSET = -1;

	// generated serial version UID
	static final long serialVersionUID = 1298622666666116649L;

    /** An ancestor rowset ID indicating that the current row has no ancestor. */
    public static final int NO_ANCESTOR_ROWSET_ID = -1;

    /** The ID of this row's rowset. */
    int rowsetId = -1;

    private int mCellCoordinate = -1;

	private boolean isDetailRow;

	private boolean mListReport;

	/** Constructor */
	protected RSAPIRow()
	{
		super(null);
	}

	/** Constructor that accepts a rowset as an argument.  */
	protected RSAPIRow(RSAPIRowset rowset, boolean listReport, boolean transferMembers)
	{
		super(rowset);
        
        mListReport = listReport;
        
		rowsetId = getRowset().getRowsetId();

		// for each column in this rowset
        RSAPIColumn[] columns = getRowset().getColumns();
		// Edge rowsets that have a reference data item use caption values for ordinary columns.
		// Members become member values only when transferMembers is set and the column's subtype
		// is METADATATYPE; otherwise they become strings. The cast assumes every rowset passed in
		// is an RSAPIEdgeRowset.
		for (int i = 0; i < getRowset().getNumColumns(); ++i)
		{
            if ((((RSAPIEdgeRowset)rowset).getRefDataItem() != null)
                && (!columns[i].getIsCanonicalProperty() && !columns[i].getIsCustomMemberProperty())
                && (columns[i].getUnadjustedDataType() != null)
                && (!RSAPIColumn.dataTypeIsCanonicalProperty(columns[i].getUnadjustedDataType())))
            {
                rowData[i] = MemberCaptionType.DEFAULTMEMBERCAPTIONTYPE.createValue();
            }
            else
            {
                IDataType columnDataType = columns[i].getUnadjustedDataType();
                if (columnDataType.equals(MemberType.MEMBERTYPE))
                {
                    if (transferMembers && columnDataType.getSubType() == DataSubType.METADATATYPE)
                    {
                        // metadata members are transferred as member values
                        rowData[i] = DataValueFactory.createMemberRSAPIValue();
                    }
                    else
                    {
                        // otherwise the member is held as a string
                        rowData[i] = DataValueFactory.createStringValue();
                    }
                }
                else
                {
                    rowData[i] = columnDataType.createValue();
                    if (columnDataType.isDate())
                    {
                        if ("SAP_BUSINESS_KEY".equals(columns[i].getPropertyName())) //$NON-NLS-1$
                        {
                            // the SAP business key is presented as a date only
                            DateValue dv = (DateValue) rowData[i];
                            // Values in the SAP business key property column are formatted as
                            // yyyyMMdd, for example 20240131, with no time part.
                            dv.setFormat("yyyyMMdd"); //$NON-NLS-1$
                        }
                    }
                }
            }
		}
	}
	
	/** Internal Constructor that accepts a row and makes a deep copy of it */
	protected RSAPIRow(RSAPIRow source)
	{
		super (source.getRowset());
		
		mListReport = source.mListReport;
		rowsetId = source.getRowset().getRowsetId();
		
		// for each column in this rowset
		for (int i = 0; i < source.rowData.length; ++i)
		{
			//we can reuse a context member's value
			if (source.rowData[i] instanceof ContextMember)
			{
				rowData[i] = source.rowData[i];
			}
			else
			{
				rowData[i] = (IValue) source.rowData[i].copy();
			}
		}
	}

	/** Get array of DValues. */
	@Override
	public IValue[] getColumns()
	{
		return rowData;
	}
	
	@Override
	public IValue getColumn(int i) {
		return rowData[i];
	}

	/** Get number of DValues. */
	@Override
	public int getNumColumns()
	{
        if (rowData == null)
        {
            return 0;
        }
		return rowData.length;
	}
	
	/** Get position of this row in a cell */
	@Override
	public int getCellCoordinate()
	{
		return mCellCoordinate;
	}
	
	protected void setCellCoordinate(int coordinate)
	{
		// List-report rows and negative coordinates are both stored as
		// NO_COMPARISON_COLUMN_OFFSET.
		if (isListReport() || coordinate < 0)
		{
			coordinate = NO_COMPARISON_COLUMN_OFFSET;
		}
		
		mCellCoordinate = coordinate;
	}

	protected void setIsDetailRow(boolean isDetail)
	{
		isDetailRow = isDetail;
	}

	/** Returns true if this is a detail row */
	@Override
	public boolean isDetailRow()
	{
		return isDetailRow;
	}

	/**
	 * getDataType
	 *
	 * Return the type of data this object holds.
	 *
	 * @return the row type.
	 */
	@Override
	public IDataType getDataType()
	{
		return RowType.ROWTYPE;
	}

	/** 
	 * Not supported for rows.
	 */
	@Override
	public FormatId getFormatId()
	{
		throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
									  getClass ().getName() + ".getFormatId()"); //$NON-NLS-1$
	}

	/**
	 * Outputs this row and all its column values to XML.
	 *
	 * @param writer the XMLWriter class to use to output the XML string
	 * @param valueInfo if true then value information is written for each column
	 */
	public void toXMLString(XMLWriter writer, boolean valueInfo)
	{
		writer.beginElement("row", -1);

		writer.attribute("rowsetId", getRowsetId());
		writer.attribute("rowNumber", getRowNumber());
		writer.attribute("detailRowNumber", getDetailRowNumber());
		writer.attribute("ancestorRowsetId", getAncestorRowsetId());
		writer.attribute("ancestorRowNumber", getAncestorRowNumber());
		writer.attribute("coordinate", getCellCoordinate());

		RSAPIColumn[] columnInfo = getRowset().getColumns();
		for (int i = 0; i < getNumColumns(); i++)
		{
			// The cast assumes every column value is a Value. columnInfo is indexed in step with
			// the row's columns.
			valueToXMLString((Value)getColumn(i), columnInfo[i], writer, valueInfo);
		}
		
		writer.endElement ();
	}

	@Override
	public void toXMLString(XMLWriter writer)
	{
		toXMLString(writer, false);
	}

	/**
	 * A row is never numeric.
	 * 
	 * @return false
	 */
	@Override
	public boolean isNumeric()
	{
		return false;
	}

	/**
	 * Copy this RSAPIRow and return the new one.
	 * 
	 * @return a deep copy of this RSAPIRow
	 */
	@Override
	public Object copy()
	{
	    // The copy constructor has already copied the column values, and they are copied again
	    // just below. The row-position fields are then copied over. The cell coordinate goes
	    // through setCellCoordinate, so it keeps the list-report rule.
	    RSAPIRow row = new RSAPIRow(this);	    

        //Copy value bits
	    row.copyColumnValues(this);
	    row.setAncestorRowNumber(getAncestorRowNumber());
	    row.setAncestorRowsetId(getAncestorRowsetId());
	    row.setDetailRowNumber(getDetailRowNumber());
	    row.setCellCoordinate(getCellCoordinate());
	    row.setRowNumber(getRowNumber());
	
	    row.setIsDetailRow(isDetailRow);

		return row;
	}

	/**
	 * Not supported for rows.
	 * 
	 * @param dValue
	 *            the value to copy from
	 * @exception ValueMethodNotImplementedException
	 *                always
	 */
	@Override
	public void copyFrom(IValue dValue) throws ValueMethodNotImplementedException
	{
		throw new ValueMethodNotImplementedException(getClass ().getName() + ".copyFrom(Value dValue)"); //$NON-NLS-1$
	}

	/**
	 * Not supported for rows.
	 * 
	 * @param iStream
	 *            Input stream to read from.
	 */
	@Override
	public void decode(XDataContext context, DataInput iStream) throws IOException
	{
		throw new IOException("Reading unknown type:"+getClass().getName()); //$NON-NLS-1$
	}

	@Override
	public void encode(XDataContext context, DataOutput ostream) throws IOException
	{
		throw new IOException("Writing unknown type:"+getClass().getName()); //$NON-NLS-1$
	}
	
	/**
	 * Returns true if this row is a header or footer row.
	 */
	@Override
	public boolean isSummary()
	{
		if (isHeader() || isFooter())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * @return	true if this row is a header row
	 */
	protected boolean isHeader()
	{
		return ((RSAPIEdgeRowset)getRowset()).isHeaderRowset();
	}

	/**
	 * @return	true if this row is a footer row
	 */
	protected boolean isFooter()
	{
		return ((RSAPIEdgeRowset)getRowset()).isFooterRowset();
	}
	
	@Override
	public boolean isListReport()
	{
		return mListReport;
	}

	@Override
	protected boolean isRow()
	{
		return true;
	}

	@Override
	protected boolean isCell()
	{
		return false;
	}
}
