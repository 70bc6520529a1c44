/*
 * Builds a fixed set of placeholder rows for one edge of a dataset without reading any data. The
 * constructor walks the edge's rowset tree once from its root, and next() then hands back the
 * stored rows in order. fakeRowset decides how many rows each rowset adds.
 * fakeRowValues4DetailRowset fills one row from a rowset's data items and prepends members or
 * values for its enclosing grouping rowsets. createDataItemValue chooses between a context member
 * and a context value from each item's level and usage. groupingRowsetsIndexes passes each
 * grouping rowset's current position down to the row builders, so it must be set before any row
 * under that grouping is built.
 */
package com.norbevia.xqe.resultsets.ndm;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DecimalValue;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NVarcharValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.metadata.wrapper.HierarchyWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class NoDataModeRowSet {
	/**
	 * Rows added for a detail rowset; a numeric measure rowset is cut to one, and a sibling detail
	 * rowset gets one.
	 */
	private final static int ROWS_NUMBER_IN_DETAIL_ROWSET = 3;
	private final static int ROWS_NUMBER_IN_GROUPING_ROWSET = 2;
	/**
	 * Each placeholder comes in a pair: the first is used when the position index is zero or
	 * negative, the ANOTHER one when it is positive, so the two grouping positions show different
	 * values.
	 */
	private final static int NDM_NUMERIC_VALUE = 1234;
	private final static int NDM_NUMERIC_ANOTHER_VALUE = 12345;
	private final static String NDM_STRING_VALUE = "abcd";
	private final static String NDM_STRING_ANOTHER_VALUE = "abcde";
	/**
	 * Epoch milliseconds, three seconds apart.
	 */
	private final static long NDM_DATETIME_VALUE = 1290020465000L;
	private final static long NDM_DATETIME_ANOTHER_VALUE = 1290020468000L;
	private final RSAPIEdge edge;
	/**
	 * Copied into every context member built here.
	 */
	final int iEdgeOrdinal;

	/**
	 * Indexed by a grouping rowset's current position (0 or 1) and appended to NDM_STRING_VALUE,
	 * so members at the two positions get distinct unique names; positions run below
	 * ROWS_NUMBER_IN_GROUPING_ROWSET, which equals this array's length.
	 */
	private final String[] munSufficses = { "0001", "0002" };
	private List<List<IValue>> rows = new ArrayList<List<IValue>>();
	private final ListIterator<List<IValue>> iterator;
	/**
	 * Holds the position currently being generated for each grouping rowset; fakeRowset and
	 * fakeRowValues4EmptyValueSets write it, and addContextMemberForGroupingRowset reads it while
	 * building rows nested below.
	 */
	private Map<RSAPIEdgeRowset, Integer> groupingRowsetsIndexes = new HashMap<RSAPIEdgeRowset, Integer>();

	public NoDataModeRowSet(RSAPIDataset dataset, int axisPositionalOrdinal) {
		this.edge = dataset.getEdge(axisPositionalOrdinal);
		iEdgeOrdinal = edge.getOrdinal();

		RSAPIEdgeRowset rootRowset = edge.getRootRowset();
		// All rows must exist before the iterator is created over the list on the next line.
		fakeRowset(rootRowset, ROWS_NUMBER_IN_DETAIL_ROWSET);
		iterator = rows.listIterator();
	}

	public void close() {
		// nothing to close
	}

	/**
	 * Once the stored rows run out, this returns a new empty list rather than null, so callers can
	 * treat an empty row as the end.
	 */
	public List<IValue> next() {
		if (iterator.hasNext()) {
			return iterator.next();
		}
		return new ArrayList<IValue>();
	}

	private ContextValue createContextValue(int diIndex, IValue value,
			RSAPIEdgeRowset rowset) {
		ContextValue aValue = new ContextValue(value);
		aValue.setRowset(rowset);
		aValue.setDataItemIndex(diIndex);
		return aValue;
	}

	private ContextMember createContextMember(Member aMember, int diIndex,
			RSAPIEdgeRowset rowset) {
		ContextMember aContextMember = new ContextMember();
		aContextMember.setMember(aMember);
		aContextMember.setEdgeOrdinal(iEdgeOrdinal);
		aContextMember.setQueryCalculation(false);
		aContextMember.setSummary(false);

		aContextMember.setRowset(rowset);
		aContextMember.setDataItemIndex(diIndex);
		return aContextMember;
	}

	/**
	 * Maps each supported metadata kind to a level; a hierarchy gives its level 0, and any other
	 * kind gives null, which callers treat as "not level based".
	 */
	private ILevel getLevelInformation(IMetadata metadata) {
		if (null == metadata) {
			return null;
		}
		ILevel level = null;
		if (metadata instanceof ILevel) {
			level = (ILevel) metadata;
		} else if (metadata instanceof IHierarchy) {
			level = ((IHierarchy) metadata).getLevel(0);
		} else if (metadata instanceof IMeasure) {
			level = ((IMeasure) metadata).getLevel();
		} else if (metadata instanceof IMember) {
			level = ((IMember) metadata).getLevel();
		} else if (metadata instanceof HierarchyWrapper) {
			level = ((HierarchyWrapper) metadata).getLevel(0);
		} else if (metadata instanceof LevelWrapper) {
			level = ((LevelWrapper) metadata).getWrappedLevel();
		} else if (metadata instanceof MeasureWrapper) {
			level = ((MeasureWrapper) metadata).getLevel();
		}
		return level;
	}

	/**
	 * Always a double 1234 for every measure: metadata and level are not read.
	 */
	private ContextValue createContextValueForMeasure(IMetadata metadata,
			ILevel level, int diIndex, RSAPIEdgeRowset rowset) {
		DoubleValue value = DataValueFactory.createDoubleValue();
		value.set(NDM_NUMERIC_VALUE);
		ContextValue aValue = createContextValue(diIndex, value, rowset);
		return aValue;
	}

	/**
	 * Picks the value kind from the data type's subtype first, then from the format id; anything
	 * else becomes a null value. For example, a NUMERICTYPE item at index 1 gets a decimal 12345,
	 * and at index -1 it gets 1234.
	 */
	private ContextValue createTabularContextValue(RSAPIDataItem dataItem,
			int diIndex, RSAPIEdgeRowset rowset, int index) {
		IDataType dataType = dataItem.getDataType();
		IValue value = null;

		if (dataType.getSubType() == DataSubType.TEXTTYPE) {
			value = createNVarcharValue(index);
		} else if (dataType.getSubType() == DataSubType.NUMERICTYPE) {
			value = createDecimalValue(index);
		} else if (dataType.getSubType() == DataSubType.DATETIMETYPE) {
			value = createTimestampValue(index);
		} else {
			FormatId formatId = dataItem.getFormatId();
			if (formatId != null) {
				if (formatId.equals(FormatId.STRING_FORMAT_FID)) {
					value = createNVarcharValue(index);
				} else if (formatId.equals(FormatId.NUMBER_FORMAT_FID)) {
					value = createDecimalValue(index);
				} else if (formatId.equals(FormatId.DATETIME_FORMAT_FID)) {
					value = createTimestampValue(index);
				} else {
					NullValue nullValue = DataValueFactory.createNullValue();
					value = nullValue;
				}
			} else {
				NullValue nullValue = DataValueFactory.createNullValue();
				value = nullValue;
			}
		}
		return createContextValue(diIndex, value, rowset);
	}

	/**
	 * Position 0 or below, including -1 from detail rows, gives the first timestamp; a positive
	 * position gives the later one.
	 */
	public IValue createTimestampValue(int index) {
		TimestampValue timestampValue = DataValueFactory.createTimestampValue();
		if (index > 0) {
			timestampValue.set(NDM_DATETIME_ANOTHER_VALUE);
		} else {
			timestampValue.set(NDM_DATETIME_VALUE);
		}
		IValue value = timestampValue;
		return value;
	}

	public IValue createDecimalValue(int index) {
		DecimalValue decimalValue = DataValueFactory.createDecimalValue();
		if (index > 0) {
			decimalValue.set(NDM_NUMERIC_ANOTHER_VALUE);
		} else {
			decimalValue.set(NDM_NUMERIC_VALUE);
		}
		IValue value = decimalValue;
		return value;
	}

	public IValue createNVarcharValue(int index) {
		NVarcharValue nvarcharValue = DataValueFactory.createNVarcharValue();
		if (index > 0) {
			nvarcharValue.set(NDM_STRING_ANOTHER_VALUE);
		} else {
			nvarcharValue.set(NDM_STRING_VALUE);
		}
		IValue value = nvarcharValue;
		return value;
	}

	/**
	 * Follows the rowset's parent chain upward and links a placeholder member for each parent
	 * whose reference item is a level-typed level. It stops at the first parent lacking a parent
	 * rowset, data item, level or level type, so the member chain reflects only the unbroken
	 * nesting above.
	 */
	private void createContextMemberForGroupingRowset(
			ContextMember contextMember) {
		ContextMember aContextMember = null;
		if (null != contextMember.getRowset()) {
			RSAPIEdgeRowset parent = ((RSAPIEdgeRowset) (contextMember
					.getRowset())).getParentRowset();
			if (null != parent) {
				RSAPIDataItem dataitem = parent.getRefDataItem();
				if (null != dataitem) {
					IMetadata metadata = dataitem.getModelReference();
					ILevel level = getLevelInformation(metadata);
					if (null != level) {
						IDataType dataType = metadata.getDataType();
						if (dataType == DataTypeFactory.getLevelType()) {
							Member aMember = new Member(NDM_STRING_VALUE);
							aMember.setLevel(level);
							aContextMember = createContextMember(aMember, -1,
									parent);
							contextMember.setContextMember(aContextMember);
							// recur down
							createContextMemberForGroupingRowset(aContextMember);
						}
					}
				}
			}
		}
	}

	/**
	 * Adds rows depth-first in edge order. For example, a grouping rowset with a three-item detail
	 * nested rowset and a footer adds 2 × 3 detail rows, then one footer row, then its sibling's
	 * rows.
	 */
	private void fakeRowset(RSAPIEdgeRowset rowset, int rowCount) {
		if (rowset.isDetailRowset()) {
			if (rowset.isMeasureRowset()) {
				RSAPIDataItem dataItem = rowset.getRefDataItem();
				if (DataSubType.NUMERICTYPE == dataItem.getDataType()
						.getSubType()) {
					// numeric measure rowsets get a single row
					rowCount = 1;
				}
			}
			for (int i = 0; i < rowCount; i++) {
				List<IValue> values = fakeRowValues4DetailRowset(rowset);
				rows.add(values);
			}
			if (null != rowset.getFooterRowset()) {
				List<IValue> values = fakeRowValues4DetailRowset(rowset
						.getFooterRowset());
				rows.add(values);
			}
			if (null != rowset.getSiblingRowset()) {
				fakeRowset(rowset.getSiblingRowset(), 1);
			}
		} else {
			// A grouping rowset always repeats twice, whatever count the caller passed, including
			// the 1 given to siblings.
			rowCount = ROWS_NUMBER_IN_GROUPING_ROWSET;
			if (rowset.getNestedRowset().isEmptyNestedUnder(rowset)) {
				fakeRowValues4EmptyValueSets(rowset, rowCount);
			} else {
				for (int i = 0; i < rowCount; i++) {
					// Must be set before the recursive call so rows nested below take the member
					// for this position.
					groupingRowsetsIndexes.put(rowset, i);
					fakeRowset(rowset.getNestedRowset(),
							ROWS_NUMBER_IN_DETAIL_ROWSET);
				}
			}
			if (null != rowset.getFooterRowset()) {
				// The footer row is built at position 1, so its grouping member carries the second
				// suffix.
				groupingRowsetsIndexes.put(rowset, 1);
				List<IValue> values = fakeRowValues4DetailRowset(rowset
						.getFooterRowset());
				rows.add(values);
			}
			if (null != rowset.getSiblingRowset()) {
				fakeRowset(rowset.getSiblingRowset(), 1);
			}
		}
	}

	/**
	 * Builds the values for one row: every data item gets index -1, so the first placeholder is
	 * used. Grouping values are inserted at the front while climbing outward, so the outermost
	 * grouping ends up first, e.g. [outer, inner, detail items...].
	 */
	private List<IValue> fakeRowValues4DetailRowset(RSAPIEdgeRowset rowset) {
		List<IValue> values = new ArrayList<IValue>();
		RSAPIDataItem[] dataItems = rowset.getDataItems();
		if (dataItems.length > 0) {
			for (int diIndex = 0; diIndex < dataItems.length; diIndex++) {
				IValue value = createDataItemValue(dataItems[diIndex], diIndex,
						rowset, -1);
				values.add(value);
			}
		} else {
			RSAPIDataItem dataItem = rowset.getRefDataItem();
			if (null != dataItem) {
				IValue value = createDataItemValue(dataItem, -1, rowset, -1);
				values.add(value);
			} else {
				createDataItemValuesForEmptyRowset(rowset, values);
			}
		}
		RSAPIEdgeRowset groupingRowset = rowset.getGroupingRowset();
		// A separate grouping rowset replaces the starting point, so the climb below starts from
		// it rather than from the detail rowset.
		if (null != groupingRowset && !groupingRowset.isDetailRowset()) {
			addContextMemberForGroupingRowset(values, groupingRowset);
			rowset = groupingRowset;
		}
		while (null != rowset.getParentRowset()) {
			rowset = rowset.getParentRowset();
			if (!rowset.isDetailRowset()) {
				addContextMemberForGroupingRowset(values, rowset);
			}
		}

		return values;
	}

	/**
	 * Used when the nested rowset is empty under this grouping: each position still adds one row
	 * for the nested rowset, plus one for its header rowset when present.
	 */
	private void fakeRowValues4EmptyValueSets(RSAPIEdgeRowset rowset,
			int rowCount) {

		for (int i = 0; i < rowCount; i++) {
			groupingRowsetsIndexes.put(rowset, i);
			List<IValue> nestedRowsetValues = fakeRowValues4DetailRowset(rowset
					.getNestedRowset());
			rows.add(nestedRowsetValues);
			RSAPIEdgeRowset headerRowset = rowset.getNestedRowset()
					.getHeaderRowset();
			if (null != headerRowset) {
				List<IValue> headerRowsetValues = fakeRowValues4DetailRowset(headerRowset);
				rows.add(headerRowsetValues);
			}
		}
	}

	/**
	 * Requires that this rowset's position was already stored in groupingRowsetsIndexes.
	 * Level-based items are switched to MEMBERTYPE on the data item itself, and a member is added
	 * only when the metadata's type is the level type. Items without a level get a tabular value
	 * whose position picks the first or second placeholder.
	 */
	private void addContextMemberForGroupingRowset(List<IValue> values,
			RSAPIEdgeRowset groupingRowset) {
		ContextMember aContextMember = null;
		RSAPIDataItem dataitem = groupingRowset.getRefDataItem();
		IMetadata metadata = dataitem.getModelReference();
		ILevel level = getLevelInformation(metadata);
		int iMunSuffics = groupingRowsetsIndexes.get(groupingRowset);
		if (null != level) {
			dataitem.setDataType(MemberType.MEMBERTYPE);
			IDataType dataType = metadata.getDataType();
			if (dataType == DataTypeFactory.getLevelType()) {
				Member aMember = new Member(NDM_STRING_VALUE);
				aMember.setUniqueName(NDM_STRING_VALUE
						+ this.munSufficses[iMunSuffics]);
				aMember.setLevel(level);
				aContextMember = createContextMember(aMember, -1, groupingRowset);
				// recur down
				createContextMemberForGroupingRowset(aContextMember);
				values.add(0, aContextMember);
			}
		} else {
			IValue value = createDataItemValue(dataitem, -1, groupingRowset,
					iMunSuffics);
			values.add(0, value);
		}
	}

	/**
	 * Items without a level become plain values; a fact with metadata on an edge whose ordinal is
	 * above 0 shows the item's name. Level-based facts become cell-edge members on edges above 0
	 * and 1234 measure values on edge 0, and other usages become placeholder members.
	 */
	private IValue createDataItemValue(RSAPIDataItem dataItem, int diIndex,
			RSAPIEdgeRowset rowset, int index) {
		IMetadata metadata = dataItem.getModelReference();
		ILevel level = getLevelInformation(metadata);
		if (null == level) {
			if (metadata != null && dataItem.getUsage() == RSAPIUsage.FACT
					&& rowset.getEdge().getOrdinal() > 0) {
				// Measure is on the cell edge
				NVarcharValue nvarcharValue = DataValueFactory
						.createNVarcharValue();
				nvarcharValue.set(dataItem.getName());
				return createContextValue(diIndex, nvarcharValue, rowset);
			}
			ContextValue aValue = createTabularContextValue(dataItem, diIndex,
					rowset, index);
			return aValue;
		}
		RSAPIUsage usage = dataItem.getUsage();
		if (usage == RSAPIUsage.FACT) {
			if (rowset.getEdge().getOrdinal() > 0) {
				return createContextMemberForCellEdge(dataItem, metadata,
						level, diIndex, rowset);
			} else {
				return createContextValueForMeasure(metadata, level, diIndex,
						rowset);
			}
		} else {
			Member aMember = new Member(NDM_STRING_VALUE);
			aMember.setLevel(level);
			ContextMember aContextMember = createContextMember(aMember,
					diIndex, rowset);
			return aContextMember;
		}
	}

	/**
	 * With no data items of its own, the row borrows its items from the grouping rowset, or else
	 * from the parent, falling back to that rowset's reference item alone. Index -2 marks these
	 * values as coming from an empty rowset.
	 */
	private void createDataItemValuesForEmptyRowset(RSAPIEdgeRowset rowset,
			List<IValue> values) {
		RSAPIDataItem[] dataItems = null;
		RSAPIEdgeRowset groupingRowset = rowset.getGroupingRowset();
		if (groupingRowset != null
				&& groupingRowset.getRefDataItem() != null) {
			dataItems = groupingRowset.getDataItems();
			if (0 == dataItems.length) {
				dataItems = new RSAPIDataItem[] { groupingRowset
						.getRefDataItem() };
			}
		} else if (rowset.getParentRowset() != null) {
			dataItems = rowset.getParentRowset().getDataItems();
			if (0 == dataItems.length) {
				dataItems = new RSAPIDataItem[] { rowset.getParentRowset()
						.getRefDataItem() };
			}
		}
		for (RSAPIDataItem di : dataItems) {
			IMetadata metadata = di.getModelReference();
			if (metadata != null && isMeasure(metadata)) {
				ILevel level = getLevelInformation(metadata);
				ContextValue value = createContextValueForMeasure(metadata,
						level, -2, rowset);
				values.add(value);
			} else {
				IValue value = createDataItemValue(di, -2, rowset, -1);
				// Members built for an empty rowset are flagged as a query calculation and
				// summary, unlike the defaults set in createContextMember.
				if (((ContextBase) value).contextIsAMember()) {
					((ContextMember) value).setQueryCalculation(true);
					((ContextMember) value).setSummary(true);
				}
				values.add(value);
			}

		}
	}

	/**
	 * A level counts as a measure when its dimension is the measure dimension; other metadata goes
	 * to MetadataType.isMeasure.
	 */
	private boolean isMeasure(IMetadata metadata) {
		boolean bMeasure = false;
		MetadataType metadataType = metadata.getObjectType();
		if (MetadataType.LEVEL == metadataType) {
			bMeasure = MetadataType
					.isMeasureDimension(((ILevel) metadata).getDimension());
		} else {
			bMeasure = MetadataType.isMeasure(metadata);
		}
		return bMeasure;
	}

	/**
	 * Fixed after construction; calls to next() do not change it.
	 */
	public long getRowCount() {
		return rows.size();
	}

	/**
	 * Takes its unique name from the metadata, so members on the cell edge match real model
	 * objects; the caption is the placeholder string for identifiers and the item name otherwise.
	 */
	private ContextMember createContextMemberForCellEdge(RSAPIDataItem dataItem,
			IMetadata metadata, ILevel level, int diIndex,
			RSAPIEdgeRowset rowset) {
		Member aMember;
		if (RSAPIUsage.IDENTIFIER == dataItem.getUsage()) {
			aMember = new Member(NDM_STRING_VALUE);
		} else {
			aMember = new Member(dataItem.getName());
		}
		aMember.setUniqueName(metadata.getUniqueName());
		aMember.setLevel(level);
		return createContextMember(aMember, diIndex, rowset);
	}

	public int getEdgeOrdinal() {
		return iEdgeOrdinal;
	}

}
