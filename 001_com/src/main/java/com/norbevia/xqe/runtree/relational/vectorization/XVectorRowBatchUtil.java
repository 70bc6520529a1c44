/*
 * Builds XVectorRowBatch instances by choosing a ColumnVector class for each column from its data
 * type, and provides resizing, structural copies and row copies. With an XVectorContext, the
 * context's scratch column map adds extra vectors, each stored at the slot given by its map key;
 * without a context the batch has no scratch columns. getVectorTypeFromDataType chooses the vector
 * kind, and allocateVector creates the vector and stores it in the batch.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.ibm.icu.text.Collator;

import java.util.Map;

/**
 * This util class contains common methods used to deal with the data structures
 * used in the vector operators.
 */
public class XVectorRowBatchUtil
{
	/**
	 * A null context falls back to a batch without scratch columns.
	 */
	public static XVectorRowBatch createRowBatch(XVectorContext vContext, IRowsetInfo rowsetInfo, Collator c)
	{
		if (vContext == null)
		{
			return createRowBatch(rowsetInfo, c);
		}
		else
		{
			return createRowBatch(vContext, rowsetInfo, c, false);
		}
	}

	public static XVectorRowBatch createRowBatch(XVectorContext vContext, IRowsetInfo rowsetInfo, Collator c,
			boolean allocateScratchColumnsOnly)
	{
		if (vContext == null)
		{
			return createRowBatch(rowsetInfo, c);
		}
		else
		{
			Map<Integer, IDataType> scratchColumns = vContext.getScratchColumnTypeMap();
			// The batch is sized for the rowset columns plus one slot per scratch map entry.
			int nColumns = rowsetInfo.getNumColumns() + scratchColumns.size();
			XVectorRowBatch batch = new XVectorRowBatch(nColumns, scratchColumns.size());

			int i = 0;
			// When only scratch columns are allocated, the rowset slots stay null until filled
			// another way, for example by shallowCopyFrom, which assigns exactly those slots.
			if (!allocateScratchColumnsOnly)
			{
				for (IColumnInfo columnInfo : rowsetInfo.getColumnInfos())
				{
					allocateVector(batch, i++, columnInfo.getDataType(), columnInfo.isNormalized(),
							columnInfo.isSorted(), c, batch.maxBatchSize);
				}
			}
			for (Map.Entry<Integer, IDataType> entry : scratchColumns.entrySet())
			{
				// Scratch vectors are always created unnormalized and unsorted.
				allocateVector(batch, entry.getKey(), entry.getValue(), false, false, c, batch.maxBatchSize);
			}
			return batch;
		}
	}

	public static XVectorRowBatch createRowBatch(IRowsetInfo rowsetInfo, Collator c)
	{
		XVectorRowBatch batch = new XVectorRowBatch(rowsetInfo.getNumColumns());
		int i = 0;

		for (IColumnInfo columnInfo : rowsetInfo.getColumnInfos())
		{
			allocateVector(batch, i++, columnInfo.getDataType(), columnInfo.isNormalized(), columnInfo.isSorted(), c,
					batch.maxBatchSize);
		}

		return batch;
	}
	
	public static XVectorRowBatch createRowBatch(IRowsetInfo rowsetInfo, Collator c, int maxBatchSize)
	{
		// The batch, including its selected array, and its vectors are all sized to maxBatchSize.
		XVectorRowBatch batch = new XVectorRowBatch(rowsetInfo.getNumColumns(), 0, maxBatchSize);
		int i = 0;

		for (IColumnInfo columnInfo : rowsetInfo.getColumnInfos())
		{
			allocateVector(batch, i++, columnInfo.getDataType(), columnInfo.isNormalized(), columnInfo.isSorted(), c,
					maxBatchSize);
		}

		return batch;
	}

	public static void expandRowBatch(XVectorRowBatch batch, int size)
	{
		// Adds size to the capacity and to every vector.
		batch.maxBatchSize += size;

		for (ColumnVector columnVector : batch.columns)
		{
			columnVector.expand(size);
		}
	}

	private static void allocateVector(XVectorRowBatch batch, int index, IDataType dataType, boolean isNormalized,
			boolean isSorted, Collator c, int maxVectorSize)
	{
		ColumnVector columnVector;
		VectorType type = getVectorTypeFromDataType(dataType);
		switch (type)
		{
		case BYTES:
			columnVector = new BytesColumnVector(dataType, isSorted, maxVectorSize);
			break;

		case LONG:
			columnVector = new LongColumnVector(dataType, isSorted, maxVectorSize);
			break;

		case DOUBLE:
			columnVector = new DoubleColumnVector(dataType, isSorted, maxVectorSize);
			break;

		case STRING:
			// Normalized text columns get an NFD string vector; both string kinds take the
			// collator.
			if (isNormalized)
			{
				columnVector = new NFDStringColumnVector(dataType, isSorted, maxVectorSize, c);
			}
			else
			{
				columnVector = new StringColumnVector(dataType, isSorted, maxVectorSize, c);
			}
			break;

		case DECIMAL:
			columnVector = new DecimalColumnVector(dataType, isSorted, maxVectorSize);
			break;

		case TIMESTAMP:
			columnVector = new TimestampColumnVector(dataType, isSorted, maxVectorSize);
			break;

		case INTERVAL:
			columnVector = new IntervalColumnVector(dataType, isSorted, maxVectorSize);
			break;

		// Any VectorType without a case here throws.
		default:
			throw new IllegalArgumentException("Vector type not supported.");
		}
		batch.columns[index] = columnVector;
	}

	public static VectorType getVectorTypeFromDataType(IDataType dataType)
	{
		// The checks run in order and the first match wins: a date or boolean maps to LONG, an
		// integer type with nonzero scale maps to DECIMAL, the null type maps to LONG, and
		// anything unmatched maps to BYTES.
		if (dataType.isBinary())
		{
			return VectorType.BYTES;
		}

		if (dataType.isDate() || dataType.isBoolean())
		{
			return VectorType.LONG;
		}

		if (dataType.isInteger())
		{
			if (dataType.getScale() == 0) {
				return VectorType.LONG;				
			}
			else {
				return VectorType.DECIMAL;
			}
		}

		if (dataType.isApproximateNumeric())
		{
			return VectorType.DOUBLE;
		}

		if (dataType.isTextType() || dataType.isClob())
		{
			return VectorType.STRING;
		}

		if (dataType.isDecimal())
		{
			return VectorType.DECIMAL;
		}

		if (dataType.isTime() || dataType.isTimestamp())
		{
			return VectorType.TIMESTAMP;
		}

		if (dataType.isInterval())
		{
			return VectorType.INTERVAL;
		}

		if (dataType.isNullType())
		{
			return VectorType.LONG;
		}

		return VectorType.BYTES;
	}

	public static XVectorRowBatch copyRowBatchStructure(XVectorRowBatch originalBatch, int maxSize)
	{
		// Gives the new batch the same column count, scratch count and per-column type,
		// normalization, sort and collator settings, with fresh vectors of maxSize; no row data is
		// copied.
		XVectorRowBatch batch = new XVectorRowBatch(originalBatch.columns.length, originalBatch.nScratchColumns, maxSize);

		for (int i = 0; i < originalBatch.columns.length; i++)
		{
			ColumnVector columnVector = originalBatch.columns[i];
			allocateVector(batch, i, columnVector.getDataType(), columnVector.isNormalized(), columnVector.isSorted(),
					columnVector.getCollator(), batch.maxBatchSize);
			// Every new vector starts with isRepeating set.
			batch.columns[i].isRepeating = true;
		}

		return batch;
	}

	public static void copyRow(int sourceIndex, XVectorRowBatch sourceBatch, int targetIndex,
			XVectorRowBatch targetBatch, boolean addRow)
	{

		// Copies only non-scratch columns; the addRow flag is passed to each vector, and the
		// target batch's size is not changed here.
		int nColumns = sourceBatch.columns.length - sourceBatch.nScratchColumns;
		for (int i = 0; i < nColumns; i++)
		{
			sourceBatch.columns[i].copyValue(sourceIndex, targetIndex, targetBatch.columns[i], addRow);
		}
	}

}
