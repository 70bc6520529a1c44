/*
 * Walks a TM1 axis rowset and turns each row into a tuple of member records, one per dimension of
 * the axis. The constructor resolves every axis dimension in the result set's cube, builds a
 * per-dimension view over one shared rowset accessor, and reads the first tuple at once. So
 * hasNext only checks for a read-ahead tuple, and next hands that tuple out while reading the
 * following one. Records get level, depth, parent and attribute values from the row and are shared
 * through the result set's member cache, keyed by provider unique name. Closing disposes the
 * rowset, after which hasNext and next throw.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.data;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.query.OperationCanceledException;
import com.ibm.cognos.aurora.api.query.provider.dim.IAxisIterator;
import com.ibm.cognos.aurora.api.query.provider.dim.IMemberRecord;
import com.ibm.norbevia.aurora.core.util.UniqueNameGenerator;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.metadata.MemberRecord;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1ProviderException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.MemberDepthHelper;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Attribute;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Cube;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Dimension;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Hierarchy;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Level;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Member;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Member.TM1MemberFields;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1RowsetView;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1RowsetAccessor;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.norbevia.tm1.Axis;
import com.ibm.norbevia.tm1.FieldType;
import com.ibm.norbevia.tm1.Rowset;
import com.ibm.norbevia.tm1.TM1Exception;

/**
 * Iterates the member tuples of a TM1 axis rowset.
 */
public class TM1AxisIterator implements IAxisIterator {
	/**
	 * Supplies the cube, query context, depth helper, shared member field index and member cache
	 * used while reading rows.
	 */
	private final TM1CubeResultSet mResultSet;
	private final Axis mAxis;
	private final Rowset mRowset;
	private final TM1Dimension[] mDimensions;
	/**
	 * Prefix per dimension, in the same order as mDimensions, used to turn provider unique names
	 * of that dimension into MDDS unique names.
	 */
	private final String[] mCommonMUNPrefixes;
	
	private final TM1RowsetAccessor<TM1Member.TM1MemberFields> mRowsetAccessor;
	/**
	 * Views over mRowsetAccessor, one per dimension in axis order; all of them read whatever row
	 * the shared accessor is positioned on.
	 */
	private final ITM1RowsetView<TM1Member.TM1MemberFields>[] mRowsetViews;
	
	private final MemberDepthHelper mDepthHelper;
	
	/**
	 * Tuple read ahead of the caller; null means the rowset is exhausted.
	 */
	private IMemberRecord[] mNextTuple;
	
	/**
	 * Volatile so that a close made on one thread is seen by checks on another.
	 */
	private volatile boolean mClosed = false;
		
	public TM1AxisIterator(TM1CubeResultSet rs, Axis axis) throws TM1Exception {
		mResultSet = rs;
		mDepthHelper = rs.getDepthHelper();
		mAxis = axis;
		mRowset = mAxis.getTupleRowset();
		TM1Cube cube = rs.getCube();
		
		String[] dimNames = mAxis.getDimensionNames();
		mDimensions = new TM1Dimension[dimNames.length];
		mCommonMUNPrefixes = new String[dimNames.length];
		mRowsetViews = new ITM1RowsetView[dimNames.length];
		
		// Created before the loop because each dimension's view is derived from this accessor.
		mRowsetAccessor = TM1RowsetAccessor.create(mRowset, TM1MemberFields.class);
		
		// Each axis dimension name is reduced to a single unique-name part and looked up in the
		// cube; a dimension the cube lacks aborts construction.
		for(int i = 0; i < dimNames.length; ++i) {
			String dun = UniqueNameGenerator.createSingleNamePart(dimNames[i]);
			mDimensions[i] = cube.findDimension(dun);
			if(null == mDimensions[i]) {
				throw new QLSRuntimeException(TM1MessageKeys.MET_DimensionNotFound, dun);
			}
			mCommonMUNPrefixes[i] = TM1Utils.createCommonMUNPrefix(mDimensions[i]);
			mRowsetViews[i] = mRowsetAccessor.createQualifiedView(dimNames[i]);
		}
				
		// An empty rowset leaves mNextTuple null here, so hasNext is false from the first call.
		fetchNextTuple();
	}
	
	public boolean hasNext() {
		assertNotClosed();
		return null != mNextTuple;
	}

	public IMemberRecord[] next() {
		assertNotClosed();
		IMemberRecord[] tuple = mNextTuple;
		// Once the rowset is exhausted this returns null rather than throwing.
		if(null == tuple) return null;
		try {
			// The next row is read only after the current tuple is saved, because reading moves
			// the shared accessor; the checked TM1Exception is converted since next declares none.
			fetchNextTuple();
		} catch(TM1Exception ex) {
			throw TM1ProviderException.convert(ex);
		}
		return tuple;
	}
	
	private void fetchNextTuple() throws TM1Exception {
		// Cancellation is checked once per row, including the first read in the constructor.
		if(mResultSet.getQueryContext().isCanceled()) throw new OperationCanceledException();
		// Advancing the accessor moves every dimension view to the same row together.
		if(mRowsetAccessor.next()) {
			mNextTuple = new IMemberRecord[mDimensions.length];
			for(int i = 0; i < mDimensions.length; ++i) {
				mNextTuple[i] = readMember(i);
			}
		} else {
			mNextTuple = null;
		}
	}
	
	private IMemberRecord readMember(int tupleIndex) throws TM1Exception {
		TM1Dimension dimension = mDimensions[tupleIndex];
		TM1Hierarchy hierarchy = dimension.getDefaultHierarchy();
		String commonMUNPrefix = mCommonMUNPrefixes[tupleIndex];
		ITM1RowsetView<TM1MemberFields> view = mRowsetViews[tupleIndex];

		String providerMUN = view.getStringField(TM1MemberFields.MEMBER_UNIQUE_NAME);
		MemberRecord member = mResultSet.getCachedMember(providerMUN);
		// On a cache hit no other field of this row is read, and the same record instance is
		// shared by every tuple holding that member.
		if(null != member) return member;
		
		member = new MemberRecord(mResultSet.getSharedMemberFieldIndex());
		
		member.setUniqueName(TM1Utils.convertProviderMUNToMDDSMUN(commonMUNPrefix, providerMUN));

		member.setCaption(view.getStringField(TM1MemberFields.MEMBER_CAPTION));
		if(view.containsField(TM1MemberFields.MEMBER_NAME)) {
			member.setName(view.getStringField(TM1MemberFields.MEMBER_NAME));
		}
		// The name falls back to the caption when the rowset has no name field or it holds null.
		if(null == member.getName()) {
			member.setName(member.getCaption());
		}
		
		if(view.containsField(TM1MemberFields.CHILDREN_CARDINALITY)) {
			member.setChildrenCardinality((int)view.getIntegerField(TM1MemberFields.CHILDREN_CARDINALITY));			
		}
		
		TM1Level level = null;
		// The level is looked up by unique name first; if that field is absent or matches nothing,
		// LEVEL_NUMBER is used, and 0 when that field is absent too. Example: a row with
		// LEVEL_NUMBER 2 and no level unique name resolves to hierarchy.findLevel(2).
		if(view.containsField(TM1MemberFields.LEVEL_UNIQUE_NAME)) {
			String levelUniqueName = view.getStringField(TM1MemberFields.LEVEL_UNIQUE_NAME);
			level = hierarchy.findLevel(levelUniqueName);
		}
		
		if(null == level) {
			int levelNumber = 0;
			if(view.containsField(TM1MemberFields.LEVEL_NUMBER)) {
				levelNumber = (int)view.getIntegerField(TM1MemberFields.LEVEL_NUMBER);
			}
			level = hierarchy.findLevel(levelNumber);
		}
		
		member.setLevelNumber(level.getLevelNumber());
		member.setLevelUniqueName(level.getUniqueName());
		member.setHierarchyUniqueName(hierarchy.getUniqueName());
		member.setDimensionUniqueName(dimension.getUniqueName());
		
    // In a ragged parent-child hierarchy the LEVEL_NUMBER field of the rowset record is
    // taken as the depth; other ragged hierarchies ask the depth helper. In a hierarchy
    // that is *NOT* ragged, the depth equals the level number.
		if(hierarchy.isRagged()) {
			if(hierarchy.isParentChild() && view.containsField(TM1MemberFields.LEVEL_NUMBER)) {
				member.setDepth((int)view.getIntegerField(TM1MemberFields.LEVEL_NUMBER));
			} else {
				member.setDepth(mDepthHelper.getMemberDepth(hierarchy, providerMUN));
			}
  	} else {
  		member.setDepth(member.getLevelNumber());
  	}
	

		// The parent comes from PARENT_UNIQUE_NAME when that field exists, otherwise from
		// PARENT_KEY joined to the dimension prefix; a null or empty value leaves the record
		// without a parent.
		if(view.containsField(TM1MemberFields.PARENT_UNIQUE_NAME)) {
			String pun = view.getStringField(TM1MemberFields.PARENT_UNIQUE_NAME);
			if(null != pun && pun.length() > 0) {
				member.setParentUniqueName(
					TM1Utils.convertProviderMUNToMDDSMUN(commonMUNPrefix, view.getStringField(TM1MemberFields.PARENT_UNIQUE_NAME)));
			}
		} else if(view.containsField(TM1MemberFields.PARENT_KEY)) {
			String parentKey = view.getStringField(TM1MemberFields.PARENT_KEY);
			if(null != parentKey && parentKey.length() > 0) {
				member.setParentUniqueName(TM1Utils.createMDDSMUN(commonMUNPrefix, parentKey));
			}
		}
		
		// With no parent the parent level is -1; otherwise PARENT_LEVEL is used, or the member's
		// level minus one, so a member at level 3 gets parent level 2.
		if(null == member.getParentUniqueName() || member.getParentUniqueName().length() <= 0) {
			member.setParentLevel(-1);
		} else if(view.containsField(TM1MemberFields.PARENT_LEVEL)) {
			member.setParentLevel((int)view.getIntegerField(TM1MemberFields.PARENT_LEVEL));
		} else {
			member.setParentLevel(member.getLevelNumber() - 1);
		}

		// Only the attributes of the resolved level are read, and only those present as rowset
		// fields, looked up through the whole accessor by attribute unique name.
		for(TM1Attribute attr : level.getAttributes()) {
			String propUN = attr.getUniqueName();
			if(mRowsetAccessor.containsField(propUN)) {
				FieldType fieldType = mRowsetAccessor.getFieldType(propUN);
				Object o = null;
				boolean isNull = false, isError = false, isDivByZero = false;
				// The value is built from the field's declared type; any type not listed becomes
				// an error value.
				switch(fieldType) {
					case Boolean:
						o = ValueFactory.createBoolean(mRowsetAccessor.getBooleanField(propUN));
						break;
					case Double:
						double dValue = mRowsetAccessor.getDoubleField(propUN);
						o = ValueFactory.createDouble(dValue);
						break;	
					case Integer:
						o = ValueFactory.createLong(mRowsetAccessor.getIntegerField(propUN));
						break;
					case String:
						String strValue = mRowsetAccessor.getStringField(propUN);
						// An empty string and the two marker strings here mean no value; the other
						// markers yield an error, a divide-by-zero value or a double zero.
						if("".equals(strValue) || "\u0011n".equals(strValue) || "\u0011r".equals(strValue)) {
							isNull = true;
						} else if("\u0011e".equals(strValue)) {
							isError = true;
						} else if("\u0011d".equals(strValue)) {
							isDivByZero = true;
						} else if("\u0011z".equals(strValue)) {
							o = ValueFactory.createDouble(0.0d);						
						} else {
							o = ValueFactory.createString(strValue);
						}
						break;
					default:
						isError = true;
						break;
				}
			
				// A value with no content is skipped, so the record holds no entry for that
				// attribute.
				if(isNull) continue;
				
				if(isError) {
					o = ValueFactory.createString(1);					
					((IValue)o).setError();
				} else if(isDivByZero) {
					o = ValueFactory.createDouble(Double.NaN);
					((IValue)o).setDivByZero();
				}
				
				member.setFieldValue(propUN, (IValue)o);
			}
		}
		// Cached so later rows that name the same provider unique name reuse this record.
		mResultSet.putCachedMember(member);
			
		return member;
	}
	
	/**
	 * A repeat call does nothing; mClosed is set in finally so the iterator counts as closed even
	 * if dispose throws.
	 */
	public void close() {
		if(mClosed) return;
		try {
			mRowset.dispose();
		} finally {
			mClosed = true;
		}
	}
	
	/**
	 * Guard called first by hasNext and next.
	 */
	void assertNotClosed() {
		if(mClosed) throw new TM1ProviderException(CoreMessageKeys.GEN_FoundInternalErrorParam, "TM1AxisIterator was closed");
	}
}
