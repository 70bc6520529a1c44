/*
 * Represents a row as an array of column values, with a cached hash that is shared by copying,
 * hashing, equality and encoding. The hash is an XOR over the columns and is cached in a field,
 * where 0 means not yet computed; setColumn resets the cache to 0. Rows are compared column by
 * column, and the first non-zero result wins. Copies can be deep or can share some context
 * members. A row can also be copied with its context columns reordered by rowset id and then by
 * data item index.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.icu.text.Collator;
import com.ibm.json.java.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Element;

public class RowValue extends Value implements IRow
{
	private static final String CLOSE_BRACE = "}";
	private static final String COMMA_SPACE = ", ";
	private static final String OPEN_BRACE = "{";
	static final long serialVersionUID = 1298622666537116649L;
	/**
	 * A cached hash where 0 means not yet computed; hashCode() turns a computed 0 into 1 so the
	 * cache sticks, and copy, hashKey, copyFrom and decode carry it over as-is.
	 */
	private transient int hashCode;
	protected IValue [] rowData;
	
	@Override
	public void setNull () 
	{
		super.setNull ();
		// Nulling a row also nulls every column object in place, rather than replacing the
		// columns.
		for (IValue value : rowData)
		{
			value.setNull ();
		}
	}
	
	RowValue()
	{
		this (RowType.ROWTYPE);
	}

	RowValue(RowType dType)
	{
		super (dType);
		hashCode = 0;
		// Every constructor chains here, so new rows start out non-null.
		setNotNull ();
	}
	
	protected RowValue(int nColumns)
	{
		this();
		rowData = new IValue[nColumns];
	}
	
	protected RowValue(IValue [] pRowData)
	{
		this ();
		rowData = pRowData;
	}	
	
	public void set (IValue [] pRowData)
	{
		rowData = pRowData;
	}
	
	@Override
	public IValue [] getColumns ()
	{
		return rowData;
	}
	
	@Override
	public IValue getColumn (int i)
	{
		return rowData[i];
	}
	
	public IValue getColumnForUpdate (int i)
	{
		// Callers fetch a column in order to write into it, so the row is marked non-null first.
		setNotNull ();
		return rowData[i];
	}
	
	@Override
	public void setColumn (int i, IValue value)
	{
		rowData[i] = value;
		hashCode = 0;
	}
	
	@Override
	public int getNumColumns ()
	{
		if (rowData == null)
		{
			return 0;
		}
		else
		{
			return rowData.length;
		}
	}
	
	@Override
	public Object copy ()
	{
		return copy (true);
	}
	
	public RowValue copyWithSortedByRSAPIInfo ()
	{
		// Returns this same instance, not a copy, as soon as any column is not a ContextBase; only
		// all-context rows get a sorted deep copy.
		for (IValue currValue : rowData)
		{
			if (!(currValue instanceof ContextBase))
			{
				// if not all of them are ContextBase classes, do not bother sorting
				return this;  
			}
		}

		RowValue newRowValue = (RowValue) copy ( true );
		newRowValue.sortedByRSAPIInfo ();
		return newRowValue;		
	}
	
	
	private void sortedByRSAPIInfo ()
	{
		SortedMap <Integer, ContextBase> rowDataSortedByRSAPIInfo = new TreeMap <Integer, ContextBase> ();

		for (IValue currValue : rowData)
		{
			ContextBase currContextBase = (ContextBase) currValue;
			int rowsetId = currContextBase.getRowset ().getRowsetId () + 2;
			int dataItemIdx = currContextBase.getDataItemIndex ();
			
			// The sort key puts the rowset before the item index: rowset id 0 with item 5 gives
			// (0+2)*10000+5 = 20005, while rowset id 1 with item 3 gives 30003. Two columns with
			// the same key leave only the later one in the map.
			Integer rowsetIdDataItemIdx = new Integer ( (rowsetId * 10000) + dataItemIdx);
			
			rowDataSortedByRSAPIInfo.put (rowsetIdDataItemIdx, currContextBase);
		}		
		
		IValue [] newRowData = new IValue [rowData.length];
		Set<Integer> rsapiInfoSet = rowDataSortedByRSAPIInfo.keySet ();
		int pos = 0;
		for (Integer currPair : rsapiInfoSet)
		{
			ContextBase contextBase = rowDataSortedByRSAPIInfo.get (currPair);
			
			// Only ContextMember and ContextValue entries are placed, packed from the front; any
			// slots left over stay null.
			if (contextBase instanceof ContextMember)
			{
				newRowData[pos++] = (ContextMember) contextBase;
			}
			else if (contextBase instanceof ContextValue)
			{
				newRowData[pos++] = (ContextValue) contextBase;
			}
		}
		
		rowData = newRowData;
	}
	
	/**
	 * When copyContextMembers is false, a ContextMember column without group body measures is
	 * shared by reference rather than copied. Null columns stay null, and the cached hash is kept.
	 */
	public Object copy (boolean copyContextMembers)
	{
		IValue [] values = new IValue [rowData.length];
		for (int i = 0; i < rowData.length; ++i)
		{
			if (rowData[i] != null)
			{
				if (copyContextMembers)
					values[i] = (IValue) rowData[i].copy ();
				else
				{
					if (rowData[i] instanceof ContextMember && ((ContextMember)rowData[i]).getGroupBodyMeasures() == null)
					{
						values[i] = rowData[i];
					}
					else
					{
						values [i] = (IValue) rowData [i].copy ();
					}
				
				}
			}
		}
		RowValue newRow = new RowValue (values);
		newRow.hashCode = hashCode;
		return newRow;
	}
	
	@Override
	public void copyFrom (IValue iValue)
	{
		// Copies into the existing column objects one by one, so both rows need the same column
		// count.
		RowValue row = (RowValue) iValue;

		hashCode = row.hashCode;
		if (row.isNull () == true )
		{
			setNull ();
		}
		else
		{
			setNotNull ();
			for (int i = 0; i < rowData.length; i++)
			{
				rowData[i].copyFrom (row.getColumn (i));
			}
		}
	}
	
	@Override
	public int compareTo (Object object) throws XQERuntimeException
	{
		if (!(object instanceof RowValue))
		{
			throw (new ClassCastException ());
		}

		int result = 0;
		IValue[] iValues = ((RowValue)object).getColumns ();
		// The loop is bounded by this row's length, so an empty row compares equal (0) to any row.
		for (int i = 0; i < rowData.length; ++i)
		{
			result = rowData[i].compareTo (iValues[i]);
			if (result != 0)
			{
				break;
			}
		}
		return (result);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals (Object object)
	{
		// Unequal hashes rule out equality cheaply; only rows whose hashes match go on to the full
		// compareTo check.
		if (hashCode () == ((RowValue)object).hashCode ())
		{
			return (compareTo (object) == 0);
		}
		return false;
	}
	
	@Override
	public Object hashKey (Collator collator)
	{
		// Builds a parallel row made of each column's collator-based hash key, keeping the cached
		// hash.
		IValue[] values = new IValue[rowData.length];
		for (int i = 0; i < rowData.length; ++i)
		{
			values [i] = (IValue) rowData [i].hashKey (collator);
		}
		RowValue newRow = new RowValue (values);
		newRow.hashCode = hashCode;
		return newRow;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode ()
	{
		if (hashCode != 0) return hashCode;

		for (IValue v : rowData)
		{
			// Metadata columns contribute their caption's hash, and a null caption contributes
			// nothing. Because XOR ignores order, two columns with equal hashes cancel out, for
			// example 5 ^ 5 = 0.
			if (v.isMetadata()) {
				IMetadata mdObj = (IMetadata) v;
				String caption = mdObj.getCaption();
				if (null == caption) {
					hashCode ^= 0;
				} else {
					hashCode ^= caption.hashCode ();
				}
			} else {
				hashCode ^= v.hashCode ();
			}
		}

		// A computed 0 becomes 1 so it is not mistaken for an empty cache.
		if (hashCode == 0)
		{
			hashCode = 1;
		}
		return (hashCode) ;
	}

	public int getHashCode ()
	{
		// Returns the raw field, which is still 0 if hashCode() has not run since the last reset.
		return hashCode;
	}
	
	public BooleanValue sqlCompareTo (Object pObject) throws XQERuntimeException
	{
		// rows always report a true comparison
		return BooleanValue.TRUE;
	}
	
	@Override
	public boolean isPrimitive ()
	{
		return (false);
	}
	
	@Override
	public boolean isMetadata ()
	{
		return (false);
	}

	@Override
	public boolean isNumeric ()
	{
		return (false);
	}

	@Override
	public void decode (XDataContext context, DataInput iStream)
	throws IOException
	{
		// Reads the hash first and then each column in order, mirroring encode; rowData must
		// already hold encodable columns of the right count.
		hashCode = iStream.readInt ();
		for (int i = 0; i < rowData.length; ++i)
		{
			((IEncodable)rowData [i]).decode(context, iStream);
		}
	}
	
	@Override
	public void encode (XDataContext context, DataOutput oStream)
	throws IOException
	{
		oStream.writeInt (hashCode);
		for (int i = 0; i < rowData.length; ++i)
		{
			((IEncodable)rowData [i]).encode(context, oStream);
		}
	}
	
	@Override
	public int sizeOf ()
	{
		int size = 0;
		// The estimate is one list overhead, plus one reference per column, plus each column's own
		// size.
		int arrayListSize = ValueSizeInfo.getSizeOf (ValueSizeInfo.ValueEntry.ARRAYLIST);
		size += arrayListSize;
		int totalObjectReference = ValueSizeInfo.getSizeOf (ValueSizeInfo.ValueEntry.OBJECTREFERENCE)*rowData.length;
		size += totalObjectReference;
		
		for (int i=0; i<rowData.length; i++) {
			size += rowData[i].sizeOf ();
		}
		
		return size;
	}
	
	@Override
	public boolean isSummary ()
	{
		int i;
		
		// An empty row is never a summary; otherwise, any summary context column makes the whole
		// row a summary.
		if (rowData.length < 1)
		{
			return (false);
		}
		
		for (i = 0; i < rowData.length; i++)
		{
			if (rowData[i] instanceof ContextBase)
			{
				ContextBase contextItem = (ContextBase) rowData[i];
				if ( contextItem.isSummary () )
				{
					return (true);
				}
			}
		}
		return (false);		
	}
	
	@Override
	public String getString ()
	{
		// Produces for example "{a, b}" for two columns, using each column's toString.
		StringBuilder buffer = new StringBuilder ();
	
		buffer.append (OPEN_BRACE);
		for (int i = 0; i < rowData.length; i++)
		{
			if (i > 0)
			{
				buffer.append (COMMA_SPACE);
			}
			buffer.append (rowData [i].toString ());
		}
		buffer.append (CLOSE_BRACE);
		
		return buffer.toString ();
	}
	
	@Override
	public Object toJSON()
	{
		if (isNull ())
		{
			return null;
		}
		// Each JSON key is the RowType field name at the same index as the column; a null row
		// gives null.
		RowType dType = (RowType) dataType;
		JSONObject jObject = new JSONObject ();
		for (int i = 0; i < rowData.length; i++)
		{
			jObject.put (dType.getFieldName (i), rowData [i].toJSON ());
		}
		return jObject;
	}
	
	public static int getEncodedSize()
	{
		return -1; // Full SizeOf method should be called instead
	}
	
	/**
	 * We override this method from the base type since it must look at the rowData in order 
	 * to determine its exact equivalence.
	 * 
	 * It requires an exact equivalence in behaviour for each contained Value.
	 */
	@Override
    public boolean exactlyEquivalent (Value otherValue)
    {
		boolean result = super.exactlyEquivalent (otherValue);
		
		if (result && isOK()) 
		{
		
			RowValue otherRow = (RowValue)otherValue;
			result = (rowData.length == otherRow.rowData.length);
			if (result)
			{
				for (int i = 0; i < rowData.length; i++)
				{
					// A null column matches only a null column. A column that is a Value and one
					// that is not never match, and two non-Value columns fall back to equals.
					if (rowData[i] == null)
					{
						result = (otherRow.rowData[i] == null);
					}
					else
					{
						boolean otherDataIsValue = (otherRow.rowData[i] instanceof com.norbevia.xqe.data.values.Value);
						if ( rowData[i] instanceof com.norbevia.xqe.data.values.Value )
						    {
						    if ( otherDataIsValue )
						    {
								result =  ( (com.norbevia.xqe.data.values.Value)rowData[i]).exactlyEquivalent ( (com.norbevia.xqe.data.values.Value)otherRow.rowData[i] );
						    }
							else
							{
								result = false;
							}
						    }
						  else
						    {
							  result = ( ! otherDataIsValue);
							  if (result)
							  {
							    result =  rowData[i] .equals (otherRow.rowData[i] );
							  }
						    }
					}
					// Stops at the first column that differs, leaving result false.
					if ( ! result )
					{
						//
						// Found the culprit
						//
						break;
					}
				}			
			}
		}
		
		return result;
	}



	public Boolean containsNull ()
	{

		IValue[] iValues = getColumns ();

		for(int i=0;i<iValues.length;i++)
		{
			// True as soon as one column reports null, even if the row itself is marked non-null.
			if(iValues[i].isNull())
			{
				return true;
			}
		}

		return false;		
	}

	@Override
	public void persistAttributes (XQEPersistContext ctx)
	{
		super.persistAttributes (ctx);
		return;
	}

	@Override
	public void restore (XQERestoreContext ctx, Element node)
	{
		// Nothing is read back from the element, and persistAttributes writes only the base
		// attributes.
		return;
	}
}
