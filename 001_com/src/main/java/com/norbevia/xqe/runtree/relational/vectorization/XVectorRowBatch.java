/*
 * Holds a fixed-capacity batch of rows stored column by column, one ColumnVector per slot, with an
 * optional selected array listing which row positions are live. The last nScratchColumns slots are
 * scratch columns: copyFrom, shallowCopyFrom, encode and decode skip them, while merge, copy,
 * complete and reset cover every slot. Rows are appended at position size by addRow, and the
 * copyValue methods write at that position without advancing size. The index field is a cursor row
 * read by getRow and the two-argument getValue. decode needs a batch whose column vectors are
 * already allocated with the same layout as the encoding batch.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class XVectorRowBatch implements IEncodable
{
	public static final int DEFAULT_MAX_BATCH_SIZE = 1024;
	/**
	 * Multiplier for combining per-column hashes in hashCode.
	 */
	private static final int PRIME = 31;

	public int maxBatchSize;
	/**
	 * When true, only the first size entries of selected are live row positions; when false, rows
	 * 0 to size-1 are live.
	 */
	public boolean selectedInUse;
	public int[] selected;
	public int size;
	public ColumnVector[] columns;
	/**
	 * Scratch columns occupy the last nScratchColumns entries of columns.
	 */
	public int nScratchColumns;
	/**
	 * End-of-data marker; when set, encode writes only the header and decode reads no column data.
	 */
	public boolean eod;
	/**
	 * Cursor row for getRow and getValue(int, Value); -1 after construction or reset means no row
	 * is current.
	 */
	public int index;

	public XVectorRowBatch(int nColumns)
	{
		this(nColumns, 0);
	}

	public XVectorRowBatch(int nColumns, int numberOfScratchColumns)
	{
		this(nColumns, numberOfScratchColumns, DEFAULT_MAX_BATCH_SIZE);
	}

	/**
	 * Only the columns array is created here; its slots stay null until vectors are stored in
	 * them, and methods that loop over columns need every slot filled first.
	 */
	public XVectorRowBatch(int nColumns, int numberOfScratchColumns, int maximumBatchSize)
	{
		maxBatchSize = maximumBatchSize;
		selectedInUse = false;
		index = -1;

		selected = new int[maxBatchSize];
		columns = new ColumnVector[nColumns];
		nScratchColumns = numberOfScratchColumns;
	}

	public void reset()
	{
		reset(false);
	}

	/**
	 * The batch-level fields are cleared either way; with scratchColumnsOnly, 5 columns and 2
	 * scratch give start 3, so only vectors 3 and 4 are reset.
	 */
	public void reset(boolean scratchColumnsOnly)
	{
		selectedInUse = false;
		size = 0;
		eod = false;
		index = -1;
		int start = 0;
		if (scratchColumnsOnly)
		{
			start = columns.length - nScratchColumns;
		}
		for (int i = start; i < columns.length; i++)
		{
			columns[i].reset();
		}
	}

	public void complete(int nValues)
	{
		for (ColumnVector vector : columns)
		{
			vector.complete(nValues);
		}
	}

	public int compare(XVectorRowBatch otherBatch, int columnNo, int vIndex)
	{
		return columns[columnNo].compare(vIndex, otherBatch.columns[columnNo], vIndex);
	}

	/**
	 * Compares two rows inside this batch over the key columns, stopping at the first key that
	 * differs; an empty keys array gives true.
	 */
	public boolean equals(int index1, int index2, int[] keys)
	{
		for (int i = 0; i < keys.length; i++)
		{
			int columnNo = keys[i];
			if (columns[columnNo].compare(index1, index2) != 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the same column numbers in both batches, so their column layouts must match on the
	 * keys.
	 */
	public boolean equals(XVectorRowBatch otherBatch, int index1, int index2, int[] keys)
	{
		for (int i = 0; i < keys.length; i++)
		{
			int columnNo = keys[i];
			if (!columns[columnNo].equals(index1, otherBatch.columns[columnNo], index2))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * keys[i] is paired with otherKeys[i], so otherKeys must be at least as long as keys.
	 */
	public boolean equalsWithImplicitCast(XVectorRowBatch otherBatch, int index1, int index2, int[] keys, int[] otherKeys)
	{
		for (int i = 0; i < keys.length; i++)
		{
			int columnNo = keys[i];
			int otherColumnNo = otherKeys[i];
			ColumnVector cv1 = columns[columnNo];
			ColumnVector cv2 = otherBatch.columns[otherColumnNo];
			if (ColumnVector.compareWithImplicitCast(cv1, index1, cv2, index2) != 0)
			{
				return false;
			}
		}
		return true;
	}

	public XVectorRowBatch copy()
	{
		// The copy gets the same maxBatchSize capacity as this batch.
		XVectorRowBatch copy = new XVectorRowBatch(this.columns.length , this.nScratchColumns, this.maxBatchSize);
		copy.eod = this.eod;
		copy.selectedInUse = this.selectedInUse;
		copy.size = this.size;
		// The live part of selected is copied only when in use, and every vector, scratch columns
		// included, is copied for size rows.
		if (this.selectedInUse)
		{
			for (int i = 0; i < size; i++)
			{
				copy.selected[i] = selected[i];
			}
		}
		for (int i = 0; i < this.columns.length; i++)
		{
			copy.columns[i] = columns[i].copy(size);
		}
		return copy;
	}

	
	/**
	 * Stores references to the other batch's non-scratch vectors, so later writes through either
	 * batch are seen by both; this batch keeps its own scratch vectors.
	 */
	public XVectorRowBatch shallowCopyFrom(XVectorRowBatch otherBatch)
	{
		this.eod = otherBatch.eod;
		this.selectedInUse = otherBatch.selectedInUse;
		this.size = otherBatch.size;
		if (selectedInUse)
		{
			for (int i = 0; i < size; i++)
			{
				this.selected[i] = otherBatch.selected[i];
			}
		}
		int nColumns = otherBatch.columns.length - otherBatch.nScratchColumns;
		for (int i=0;i<nColumns;i++ )
		{
			this.columns[i] = otherBatch.columns[i];
		}
		return this;
	}
	public XVectorRowBatch copyFrom(XVectorRowBatch otherBatch)
	{
		reset();
		this.eod = otherBatch.eod;
		this.selectedInUse = otherBatch.selectedInUse;
		this.size = otherBatch.size;
		// Copies size entries of selected whether or not it is in use.
		System.arraycopy(otherBatch.selected, 0, this.selected, 0, size);
		int nColumns = otherBatch.columns.length - otherBatch.nScratchColumns;
		// no scratch space
		if (selectedInUse)
		{
			// Each selected position is copied to the same position here, so the copied selected
			// array still points at the right rows.
			for (int j = 0; j < size; j++)
			{
				int i = selected[j];
				for (int k = 0; k < nColumns; k++)
				{
					columns[k].copyFrom(i, otherBatch.columns[k], i);
				}
			}
		}
		else
		{
			for (int i = 0; i < size; i++)
			{
				for (int k = 0; k < nColumns; k++)
				{
					columns[k].copyFrom(i, otherBatch.columns[k], i);
				}
			}
		}
		return this;
	}

	// append the rows of the other batch after the rows of this batch
	public XVectorRowBatch merge(XVectorRowBatch otherBatch)
	{
		// Rows are packed without gaps: with this.size 3 and other selected {2,5}, other row 2
		// goes to position 3 and row 5 to position 4, and size becomes 5.
		if (otherBatch.selectedInUse)
		{
			for (int j = 0; j < otherBatch.size; j++)
			{
				int i = otherBatch.selected[j];
				for (int k = 0; k < columns.length; k++)
				{
					columns[k].copyFrom( this.size + j, otherBatch.columns[k], i); 
				}
			}
		}
		else
		{
			for (int i = 0; i < otherBatch.size; i++)
			{
				for (int k = 0; k < columns.length; k++)
				{
					columns[k].copyFrom( this.size + i, otherBatch.columns[k], i); 
				}
			}
		}
		this.size += otherBatch.size;
		return this;
	}

	/**
	 * Writes at row position size into consecutive columns from dstIndex: with dstIndex 2 and
	 * columnsToCopy {4,0}, column 2 gets input column 4 and column 3 gets input column 0, both
	 * from srcIndex; size is not advanced.
	 */
	public void copyValues(XVectorRowBatch inputBatch, int dstIndex, int srcIndex, int[] columnsToCopy)
	{
		for (int i = 0; i < columnsToCopy.length; i++)
		{
			columns[dstIndex + i].assign(size, inputBatch.columns[columnsToCopy[i]], srcIndex);
		}
	}

	// copy value to the last
	public void copyValue(int columnNo, Object value)
	{
		columns[columnNo].assign(size, value);
	}

	public void copyValue(int columnNo, IValue value)
	{
		columns[columnNo].assign(size, value);
	}

	@Override
	public void encode(XDataContext context, DataOutput oStream) throws IOException
	{
		// The order maxBatchSize, size, eod, then columns must match decode.
		oStream.writeInt(maxBatchSize);
		oStream.writeInt(size);
		oStream.writeBoolean(eod);
		if (!eod)
		{
			int nColumns = columns.length - nScratchColumns;

			for (int i = 0; i < nColumns; i++)
			{
				ColumnVector c = columns[i];

				int[] propagateSelected = null;

				// Each vector gets the selected array when the selection is in use, otherwise
				// null.
				if (selectedInUse)
				{
					propagateSelected = selected;
				}

				c.encode(context, oStream, size, propagateSelected);
			}
		}
	}

	@Override
	public void decode(XDataContext context, DataInput iStream) throws IOException
	{
		maxBatchSize = iStream.readInt();
		size = iStream.readInt();
		eod = iStream.readBoolean();

		if (!eod)
		{
			int nColumns = columns.length - nScratchColumns;

			for (int i = 0; i < nColumns; i++)
			{
				ColumnVector c = columns[i];
				c.decode(context, iStream);
			}
		}
	}
	
	public int hashCode(int vIndex, int[] keys, boolean useFastHash)
	{
		// Each key column folds in as hash = 31 * hash + column hash, starting from 1: column
		// hashes 5 and 7 give 31 + 5 = 36, then 31 * 36 + 7 = 1123.
		int hashkey = 1;

		if (useFastHash)
		{
			for (int key : keys)
			{
				hashkey = PRIME * hashkey + columns[key].fastHash(vIndex);
			}
		}
		else
		{
			for (int key : keys)
			{
				hashkey = PRIME * hashkey + columns[key].hashCode(vIndex);
			}
		}
		return hashkey;
	}

	@Override
	public int sizeOf()
	{
		// Sums the sizes of the int and boolean fields counted here, the full selected array and
		// every vector.
		int result = 0;

		result += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEINT);
		result += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEINT) * selected.length;
		result += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEBOOLEAN);
		result += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEINT);

		for (ColumnVector cVector : columns)
		{
			result += cVector.sizeOf();
		}

		return result;
	}
	/**
	 * Fills currentRow from the cursor row; currentRow needs at least as many columns as this
	 * batch, each a Value.
	 */
	public void getRow(IRow currentRow)
	{
		int i = 0;
		for (ColumnVector cVector : columns)
		{
			cVector.getValue(index, (Value) currentRow.getColumn(i++));
		}
	}

	public void getValue(int columnNo, Value value)
	{
		columns[columnNo].getValue(index, value);
	}
	
	public void getValue(int rowNo, int columnNo, Value value)
	{
		columns[columnNo].getValue(rowNo,value);
	}

	/**
	 * Appends at position size and then advances it; a vector whose format is still
	 * INVALID_FORMAT_FID takes the format of the value being added, and the row may have fewer
	 * columns than the batch.
	 */
	public void addRow(IRow row)
	{
		int nColumns = row.getNumColumns();
		for (int i = 0; i < nColumns; i++)
		{
			Value value = (Value) row.getColumn(i);
			ColumnVector cVector = columns[i];
			if (cVector.getFormatId() == FormatId.INVALID_FORMAT_FID)
			{
				cVector.setFormatID(value.getFormatId());
			}
			cVector.assign(size, value);
		}
		size++;
	}
	
	/**
	 * Emits one row element per position 0 to size-1, ignoring any selection, numbered from
	 * startingRowNo.
	 */
	public void toXMLString(XMLWriter writer, int startingRowNo)
	{
		for (int i = 0; i < size; i++)
		{
			writer.beginElement("row", -1);  // header
			writer.attribute("rowsetId", 0);
			writer.attribute("rowNumber", startingRowNo + i);
			writer.attribute("detailRowNumber", startingRowNo + i);
			writer.attribute("ancestorRowsetId", -1);
			writer.attribute("ancestorRowNumber", -1);
			writer.attribute("coordinate", -1);
			
			for (int j = 0; j < columns.length; j++)
			{
				writer.beginElement("value", -1);
				columns[j].valueToXMLString(writer, i);
				writer.endElement();
			}
			writer.endElement();
		}
	}
}
