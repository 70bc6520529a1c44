/*
 * Runs its first child as a cube result set and exposes a remapped view of it, in which chosen
 * axes can be cut at a marker tuple and cells can be redirected to other source coordinates.
 * Mapping specs are read from AxisMappingSpec elements at capture, kept in a list that is
 * persisted, restored and traced, and turned into one XAxisMapping per axis when the result set is
 * built. The cell view loads every source cell into a map keyed by ordinal. adjustCellValue then
 * fills each view slot by splitting its ordinal into axis ordinals, letting each mapping move its
 * coordinate, and recombining over the source axis sizes.
 */
package com.norbevia.xqe.runtree.olap;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.Cell;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Element;

public final class XCellMapping extends XNode {

	private static final long serialVersionUID = 0;
	/**
	 * Names shared by capture, persist, restore and trace; CALC_NEED_ADJUST appears only in
	 * capture input and trace output, where CALC_NAME_SEP splits and rejoins the names.
	 */
	private static final String AXISMAPPING_SPEC = "AxisMappingSpec";
	private static final String AXISNUM = "axisNum";
	private static final String TUPLE_POSITION = "tuplePosition";
	private static final String ENDTAG = "endTag";
	private static final String CALC_NAMES = "calcNames";
	private final static String CALC_NEED_ADJUST = "calculationsNeedContextAdjustment";
	private final static String CALC_NAME_SEP = " | ";

	/**
	 * The XAxisMappingSpec keeps track of axis cell mapping specifications
	 * captured during parsing.
	 */
	private final static class XAxisMappingSpec implements IXQEPersist {
		/**
		 * -1 means no value given; capture uses it for an absent tuple position, and trace then
		 * skips both position and end tag.
		 */
		private int mAxisNum = -1;
		private int mTuplePosition = -1;
		/**
		 * Unique name of the member that ends the visible part of the axis; null selects the
		 * context-remapping mapping instead of the cut mapping.
		 */
		private String mAxisTagName;
		/**
		 * Calculated-member unique names whose context must be followed before the leaf search;
		 * may be null.
		 */
		private ArrayList<String> mCalcNames;

		private XAxisMappingSpec(int theAxisNum, int tuplePos, String endTag, ArrayList<String> calcNames) {
			mAxisNum = theAxisNum;
			mTuplePosition = tuplePos;
			mAxisTagName = endTag;
			mCalcNames = calcNames;
		}

		public int getAxisNum() {
			return mAxisNum;
		}

		public int getTuplePosition() {
			return mTuplePosition;
		}

		public String getEndTag() {
			return mAxisTagName;
		}

		public ArrayList<String> getCalculationNames() {
			return mCalcNames;
		}

		public final void persist(XQEPersistContext ctx, String optionalName) {
			if (ctx.beginElement(this, optionalName, -1)) {
				persistAttributeProperties(ctx);
				persistElementProperties(ctx);
				ctx.endElement();
			}
		}

		public void persistAttributeProperties(XQEPersistContext ctx) {
			ctx.property(AXISNUM, Integer.valueOf(mAxisNum));
			ctx.property(TUPLE_POSITION, Integer.valueOf(mTuplePosition));
			ctx.property(ENDTAG, mAxisTagName);

		}

		public void persistElementProperties(XQEPersistContext ctx) {
			// A null list writes nothing, and restore only sets mCalcNames when a CALC_NAMES child
			// is present.
			if (mCalcNames != null)
				ctx.elementProperty(CALC_NAMES, mCalcNames);

		}

		public final void restore(XQERestoreContext ctx, Element node) {
			restoreAttributes(ctx, node);
			restoreChildren(ctx, node);
		}

		public void restoreAttributes(XQERestoreContext ctx, Element node) {
			final int size = node.attributeCount();

			for (int i = 0; i < size; ++i) {
				Attribute att = node.attribute(i);
				restoreAttributeProperty(ctx, att, node);
			}
		}

		/**
		 * Matches attributes by the names persist wrote and casts each value back to the type
		 * persist used; other attributes are ignored.
		 */
		protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {
			String attName = att.getName();
			if (attName.equals(AXISNUM)) {
				Object val = ctx.attributeValue(att);

				mAxisNum = (((Integer) val).intValue());
			} else if (attName.equals(TUPLE_POSITION)) {
				Object val = ctx.attributeValue(att);
				mTuplePosition = (((Integer) val).intValue());
			} else if (attName.equals(ENDTAG)) {
				Object val = ctx.attributeValue(att);

				mAxisTagName = ((String) val);
			}
		}

		protected void restoreChildren(XQERestoreContext ctx, Element node) {
			List<?> childList = node.elements();

			int nChildren = childList.size();
			for (int i = 0; i < nChildren; i++) {
				Element child = (Element) childList.get(i);
				// Only children with a namespace are treated as element properties.
				if (!child.getNamespace().getURI().isEmpty()) {
					restoreElementProperty(ctx, child, node);
				}
			}
		}

		protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
			String pname = node.attributeValue("pname");
			if (pname.equals(CALC_NAMES)) {
				Object val = ctx.elementValue(node);
				mCalcNames = ((ArrayList<String>) val);
			} 

		}

	}

	public final class XCellMappingResultSet extends XCubeResultSet {

		/**
		 * One mapping per source axis, indexed by axis number; the constructor fills every slot.
		 */
		protected XAxisMapping[] mAxisMappings;
		/**
		 * Created on first use by adjustCellValue or getCellIterator and shared afterwards.
		 */
		protected XCellView mView;

		public void adjustCellValue(long cellOrdinal, ITuple[] tuples) {
			if (mView == null)
				mView = new XCellView(this);
			// An empty view has mCellSize 0, so every ordinal fails this check before the null
			// mCellView is touched.
			if (cellOrdinal < 0 || cellOrdinal >= mView.mCellSize)
				return;

			// A slot is filled only once; later calls for the same ordinal change nothing.
			if (mView.mCellView[(int) cellOrdinal] != null)
				return;

			// Example: view axis sizes 2 and 3, source sizes 5 and 3; ordinal 5 splits into 1 and
			// 2, and if nothing moves them, it recombines to 1 + 2*5 = 11 in the source.
			long[] axisOrdinalThis = new long[tuples.length];

			getAxisOrdinalThis(cellOrdinal, axisOrdinalThis);

			for (int i = 0; i < tuples.length; i++) {
				XAxisMapping axisMap = mAxisMappings[i];
				if (axisMap.mNeedMapping)
					axisMap.adjustCoordinate(i, axisOrdinalThis, tuples[i]);
			}

			// A missing key still fills the slot with NULL_VALUE, so it is not computed again.
			long srcCellOrdinalRemapped = computeBaseOrdinal(axisOrdinalThis);
			Long ord = new Long(srcCellOrdinalRemapped);
			if (mView.mSrcCells.containsKey(ord))
				mView.mCellView[(int) cellOrdinal] = mView.mSrcCells.get(ord);
			else
				mView.mCellView[(int) cellOrdinal] = DoubleValue.NULL_VALUE;
		}

		/**
		 * Axis 0 varies fastest and this view's sizes are used; an empty axis stops the split,
		 * leaving later entries at 0.
		 */
		protected void getAxisOrdinalThis(long thisOrdinal, long[] axisOrdinalThis) {
			for (int i = 0; i < axisOrdinalThis.length; i++) {
				long axisSize = getAxisSize(i);
				if (axisSize <= 0)
					return;
				long axisOrdinal = thisOrdinal % axisSize;
				thisOrdinal /= axisSize;

				axisOrdinalThis[i] = axisOrdinal;
			}

		}

		/**
		 * Uses the full source row counts, so rows hidden after an end tag stay addressable; -1 if
		 * any ordinal is not below its source axis size.
		 */
		protected long computeBaseOrdinal(long[] axisOrdinalThis) {
			long baseOrdinal = 0;
			long baseSize = 1;
			for (int i = 0; i < axisOrdinalThis.length; i++) {
				long baseAxisOrdinal = axisOrdinalThis[i];
				long baseAxisSize = mAxisMappings[i].mNumRows;
				if (baseAxisOrdinal >= baseAxisSize) {
					return -1;
				}
				if (baseAxisSize <= 0)
					return -1;
				baseOrdinal += baseAxisOrdinal * baseSize;
				baseSize *= baseAxisSize;
			}
			return baseOrdinal;
		}

		/**
		 * A spec without an end tag gets a context-remapping mapping on tuplePos, one with an end
		 * tag gets a cut mapping, and any axis with no spec gets a plain mapping that remaps
		 * nothing; a later spec for the same axis replaces an earlier one.
		 */
		public XCellMappingResultSet(XDataContext theDataContext, ICubeResultSet sourceResultSet, XCellMapping owner) {
			super(theDataContext, sourceResultSet, owner.getId());
			try {
				final int numAxes = sourceResultSet.getNumAxes();
				mAxisMappings = new XAxisMapping[numAxes];

				for (XAxisMappingSpec spec : owner.mAxisMappingSpecs) {
					final int axisNum = spec.getAxisNum();
					final int tuplePos = spec.getTuplePosition();
					final String endTag = spec.getEndTag();
					final ArrayList<String> calcNames = spec.getCalculationNames();
					if (endTag == null) {
						mAxisMappings[axisNum] = new XAxisMapping(sourceResultSet, axisNum, tuplePos, true);

					} else {
						mAxisMappings[axisNum] = new XAxisMapping(sourceResultSet, tuplePos, endTag, axisNum, false,
								calcNames);
					}

				}
				for (int i = 0; i < mAxisMappings.length; i++) {
					if (mAxisMappings[i] == null)
						mAxisMappings[i] = new XAxisMapping(sourceResultSet, i, -1, false);
				}
			} catch (RuntimeException e) {
				// A failure while reading axes, including an axis number outside the source axes,
				// releases this result set before the rethrow.
				release();
				throw e;
			}
		}

		/**
		 * A cut axis shows only the rows before its end tag; any other axis shows every source
		 * row.
		 */
		public long getAxisSize(int axisNumber) {
			XAxisMapping axisMap = mAxisMappings[axisNumber];
			if (axisMap.mRealNumRows == -1)
				return axisMap.mNumRows;
			return axisMap.mRealNumRows;
		}

		public XIterator getAxisIterator(int axisNumber) {
			XAxisMapping axisMap = mAxisMappings[axisNumber];
			// Only plain mappings delegate to the source; every spec-built mapping, cut or not,
			// serves copies of its cached tuples.
			if (!axisMap.mNeedMapping)
				return super.getAxisIterator(axisNumber);
			return new XAxisMappingAxisIterator(getDataContext(), axisMap, nodeId);
		}

		public XCellIterator getCellIterator() {
			// Slots that adjustCellValue never filled come back from the iterator as NULL cells.
			if (mView == null)
				mView = new XCellView(this);
			return new XCellMappingCellIterator(this, nodeId);
		}

		protected void cleanAxis() {
			for (int i = 0; i < mAxisMappings.length; i++) {
				XAxisMapping axisMap = mAxisMappings[i];
				if (axisMap.mNeedMapping)
					axisMap.cleanCache();
			}
		}

		private final class XCellView {
			XCellView(XCellMappingResultSet owner) {
				mCellSize = 1;
				for (int i = 0; i < owner.mAxisMappings.length; i++) {
					mCellSize *= owner.getAxisSize(i);
				}
				// An empty axis leaves mSrcCells and mCellView null.
				if (mCellSize == 0)
					return;
				mSrcCells = new HashMap<Long, IValue>();
				XCellIterator baseCellIterator = owner.mOlapResultSet.getCellIterator();
				ICell aCell = baseCellIterator.next();
				while (aCell != null) {
					IValue cellValue = aCell.getValue();
					mSrcCells.put(new Long(aCell.getOrdinal()), cellValue);
					aCell = baseCellIterator.next();
				}
				baseCellIterator.release();
				baseCellIterator = null;

				if (mSrcCells.isEmpty()) {
					mCellSize = 0;
					return;
				}
				// The visible cell count is cast to int, so it must fit in an array.
				mCellView = new IValue[(int) mCellSize];

			}

			HashMap<Long, IValue> mSrcCells;
			IValue[] mCellView;
			protected long mCellSize = 0;
		}

		/**
		 * mNumRows counts source rows, mRealNumRows is the visible count on a cut axis and -1
		 * otherwise, and mRealCellTuples maps a cut axis's tuples to their source ordinals.
		 */
		private final class XAxisMapping {
			boolean mNeedMapping = true;
			protected long mRealNumRows = -1;
			protected long mNumRows = 0;
			protected HashMap<ITuple, Long> mRealCellTuples;
			protected ITuple[] mCachedlTuples;
			/**
			 * Cache of the last leaf found by a backward scan, so repeated cells with the same
			 * leaf skip the scan.
			 */
			protected IMember mLastMember;
			protected int mLastOrdinal = -1;
			protected int mLastTuple = -1;
			protected boolean mRemovedMemberInTuple = false;
			protected ArrayList<String> mCalculationNames = null;

			/**
			 * With needMapping, each tuple's member array is copied, so later iteration and scans
			 * do not depend on the source iterator.
			 */
			XAxisMapping(ICubeResultSet sourceResultSet, int axisNum, int lastTuple, boolean needMapping) {
				mNeedMapping = needMapping;
				mLastTuple = lastTuple;
				ArrayList<ITuple> list = null;
				if (mNeedMapping) {
					list = new ArrayList<ITuple>();
				}
				XIterator baseIterator = sourceResultSet.getAxisIterator(axisNum);
				try {
					ITuple aTuple = (ITuple) baseIterator.next();
					while (aTuple != null) {
						if (mNeedMapping) {
							IMember[] members = aTuple.getMembers();
							IMember[] newMembers = members.clone();
							list.add(new Tuple(newMembers));
						}
						mNumRows++;
						aTuple = (ITuple) baseIterator.next();
					}
				} finally {
					baseIterator.release();
				}
				if (mNeedMapping) {
					mCachedlTuples = new ITuple[list.size()];
					System.arraycopy(list.toArray(), 0, mCachedlTuples, 0, list.size());
				}

			}

			/**
			 * Example: tuples A, B, END, C, D give cached A and B, mRealNumRows 2, index A->0,
			 * B->1, C->3, D->4 and mNumRows 5; END is counted but neither cached nor indexed.
			 */
			XAxisMapping(ICubeResultSet sourceResultSet, int tuplePos, String endTag, int axisNum,
					boolean bRemovedMemberInTuple, ArrayList<String> calcName) {
				mRemovedMemberInTuple = bRemovedMemberInTuple;
				mCalculationNames = calcName;

				XIterator baseIterator = sourceResultSet.getAxisIterator(axisNum);
				try {
					mRealNumRows = 0;
					mRealCellTuples = new HashMap<ITuple, Long>();
					ArrayList<ITuple> list = new ArrayList<ITuple>();
					ITuple aTuple = (ITuple) baseIterator.next();

					while (aTuple != null) {
						IMember aMember = aTuple.getMember(tuplePos);
						if (endTag.equals(aMember.getUniqueName())) {
							mNumRows++;
							break;
						}

						IMember[] members = aTuple.getMembers();
						IMember[] newMembers = members.clone();
						ITuple newTuple = new Tuple(newMembers);
						list.add(newTuple);
						mRealNumRows++;
						mRealCellTuples.put(newTuple, new Long(mNumRows));
						mNumRows++;
						aTuple = (ITuple) baseIterator.next();
					}
					mCachedlTuples = new ITuple[list.size()];
					System.arraycopy(list.toArray(), 0, mCachedlTuples, 0, list.size());
					// Rows after the end tag are indexed but not cached, so they can be reached
					// only through remapping.
					aTuple = (ITuple) baseIterator.next();
					while (aTuple != null) {
						IMember[] members = aTuple.getMembers();
						IMember[] newMembers = members.clone();
						ITuple newTuple = new Tuple(newMembers);
						mRealCellTuples.put(newTuple, new Long(mNumRows));
						mNumRows++;
						aTuple = (ITuple) baseIterator.next();
					}

				} finally {
					baseIterator.release();
				}

			}

			/**
			 * Moves the axis ordinal to the source row that matches the deepest member in a
			 * context chain; it stays unchanged when no deeper member or no match is found.
			 */
			protected void adjustCoordinate(int axisNum, long oldOrdinal[], ITuple aTuple) {
				int[] offset = new int[1];
				IMember[] origMember = new IMember[1];

				if (mRealNumRows == -1) {
					if (mCachedlTuples == null)
						return;
					IMember aMember = aTuple.getMember(mLastTuple);
					if (aMember.isContextMember()) {
						IMember leafMember = getLeafMember(aMember, offset, origMember);
						if (offset[0] > 0) {
							// Same leaf as the last call reuses the remembered row until
							// cleanCache drops mLastMember.
							if (mLastMember == null || mLastMember != leafMember) {
								// The scan starts offset rows back and matches by identity; for
								// example, row 7 with offset 2 starts at row 5.
								for (int i = (int) oldOrdinal[axisNum] - offset[0]; i >= 0; i--) {
									if (mCachedlTuples[i].getMember(mLastTuple) == leafMember) {
										oldOrdinal[axisNum] = i;
										mLastOrdinal = i;
										mLastMember = mCachedlTuples[i].getMember(mLastTuple);
										break;
									}
								}

							} else
								oldOrdinal[axisNum] = mLastOrdinal;
						}
					}
				} else {
					// After cleanCache nulls the index, no remapping happens on a cut axis.
					if (mRealCellTuples == null)
						return;
					IMember[] leafMembers = null;
					// In this mode the key starts from the cached visible tuple and only swaps
					// members equal to a context member's own member; otherwise it is rebuilt
					// position by position from aTuple.
					if (mRemovedMemberInTuple) {
						ITuple realTuple = mCachedlTuples[(int) oldOrdinal[axisNum]];
						leafMembers = realTuple.getMembers().clone();
					} else {
						leafMembers = new IMember[aTuple.size()];
					}
					boolean tryUpdate = false;
					for (int i = 0; i < aTuple.size(); i++) {
						IMember aMember = aTuple.getMember(i);
						if (mRemovedMemberInTuple) {
							if (aMember.isContextMember()) {
								origMember[0] = ((ContextMember) aMember).getMember();
								IMember leafMember = getLeafMember(aMember, offset, origMember);
								if (offset[0] > 0) {
									tryUpdate = true;
									for (int j = 0; j < leafMembers.length; j++) {
										if (leafMembers[j].equals(origMember[0])) {
											leafMembers[j] = leafMember;
											break;
										}
									}

								}
							}

						} else {
							if (aMember.isContextMember()) {
								IMember leafMember = getLeafMember(aMember, offset, origMember);
								if (offset[0] > 0)
									tryUpdate = true;
								leafMembers[i] = leafMember;
							} else {
								leafMembers[i] = aMember;
							}
						}
					}
					// Only a key with at least one deeper leaf is looked up; a hit may point at a
					// hidden row, which computeBaseOrdinal accepts.
					if (tryUpdate) {
						Tuple tp = new Tuple(leafMembers);
						Long coordinate = mRealCellTuples.get(tp);
						if (coordinate != null)
							oldOrdinal[axisNum] = coordinate.longValue();
					}
				}
			}

			/**
			 * Returns the member with the highest level index along the context chain and sets
			 * offset[0] to its depth (0 for the start); for example, levels 1, 2, 3 give the
			 * level-3 member with offset 2.
			 */
			protected IMember getLeafMember(IMember aMember, int[] offset, IMember[] origMember) {
				offset[0] = 0;
				ContextMember cMember = (ContextMember) aMember;
				IMember leafMember = cMember.getMember();
				// A calculated member comes back unchanged with offset 0 unless it is listed and
				// has a context member; the search then restarts there, and that member becomes
				// origMember[0].
				if (cMember.isCalculatedMember() || cMember.isCalculatedMember()) {
					String calcName = cMember.getMember().getUniqueName();
					if (mCalculationNames != null)
						if (mCalculationNames.contains(calcName)) {
							if (cMember.getContextMember() != null) {
								cMember = cMember.getContextMember();
								leafMember = cMember.getMember();
								origMember[0] = leafMember;
							} else
								return leafMember;
						} else
							return leafMember;
				}
				ILevel lvl = leafMember.getLevel();
				int i = 0;
				if (lvl == null)
					return leafMember;
				int maxLevelId = lvl.getIndex();
				cMember = cMember.getContextMember();
				while (cMember != null) {
					i++;
					IMember theMember = cMember.getMember();
					lvl = theMember.getLevel();
					// Strictly greater wins, so among equal levels the first one down the chain is
					// kept.
					if (maxLevelId < lvl.getIndex()) {
						maxLevelId = lvl.getIndex();
						leafMember = theMember;
						offset[0] = i;
					}
					cMember = cMember.getContextMember();

				}
				return leafMember;
			}

			/**
			 * mCachedlTuples is kept, so the axis iterator still works after a full cell pass.
			 */
			protected void cleanCache() {

				mRealCellTuples = null;
				mLastMember = null;
			}
		}

		private final class XAxisMappingAxisIterator extends XIterator {
			protected long mNumRows;
			protected boolean eod = false;
			XAxisMapping mAxisMap;

			private XAxisMappingAxisIterator(XDataContext context, XAxisMapping axisMap, Integer theNodeId) {
				super(context, theNodeId);
				mAxisMap = axisMap;
				mNumRows = mAxisMap.mCachedlTuples.length;
				// An empty cache ends iteration before the first call.
				if (mNumRows == 0) {
					eod = true;
					return;
				}

			}

			public Object nextImpl() {
				if (eod) {
					return null;
				}

				if (currentIndex + 1 < mNumRows) {
					currentIndex++;
					Tuple tuple = (Tuple) mAxisMap.mCachedlTuples[(int) currentIndex];
					IMember[] members = tuple.getMembers();
					IMember[] newMembers = new IMember[members.length];
					System.arraycopy(members, 0, newMembers, 0, members.length);
					return new Tuple(newMembers);
				}

				// Once finished, eod keeps every further call returning null.
				currentIndex = -1;
				eod = true;
				return null;

			}

			public void release() {
				mAxisMap = null;
			}

		}

		private final class XCellMappingCellIterator extends XCellIterator {
			XCellMappingResultSet mOwnerResultSet;
			protected long currentIndex = -1;
			protected boolean eod = false;
			/**
			 * Both cells are reused and changed on each call, so a returned cell holds only until
			 * the next call.
			 */
			private ICell cellToReturn = new Cell(0, 0.0);
			ICell dummyCellToReturn = new Cell(0, DoubleValue.NULL_VALUE);

			private XCellMappingCellIterator(XCellMappingResultSet owner, Integer theNodeId) {
				super(owner.getDataContext(), theNodeId);
				mOwnerResultSet = owner;
				if (owner.mView == null || owner.mView.mCellSize == 0)
					eod = true;
			}

			public boolean hasNext() {
				if (eod)
					return false;
				return currentIndex + 1 < mOwnerResultSet.mView.mCellSize;
			}

			public void release() {
				cellToReturn = null;
			}

			public long getIndex() {
				return currentIndex;
			}

			public ICell nextImpl() {
				if (eod) {
					return null;
				}

				if (currentIndex + 1 < mOwnerResultSet.mView.mCellSize) {

					currentIndex++;
					IValue aValue = mOwnerResultSet.mView.mCellView[(int) currentIndex];
					// An unfilled slot is reported as the NULL cell at that ordinal.
					if (aValue == null) {
						dummyCellToReturn.setOrdinal(currentIndex);
						return dummyCellToReturn;

					} else {
						cellToReturn.setOrdinal(currentIndex);
						cellToReturn.setValue(aValue);
						return cellToReturn;

					}

				}

				currentIndex = -1;
				eod = true;
				// Each completed pass clears the axis remap caches.
				mOwnerResultSet.cleanAxis();
				return null;
			}

			public boolean hasPipelineIterator() {
				return false;
			}

		}
	}

	public int getType() {
		return XNodeTypeEnum.XCELLMAPPING;
	}

	// child 0 = source

	protected IValue executeImpl(XDataContext context) {
		ICubeResultSet sourceResultSet = (ICubeResultSet) ((IExecutable) getChild(0)).execute(context);
		ICubeResultSet cubeResultSet = new XCellMappingResultSet(context, sourceResultSet, this);
		// The mapped set is wrapped with hints that always cache cells.
		return new CubeHybridResultSet(context, cubeResultSet, getId(), CacheHints.cacheCellsAlways());
	}

	// ---------------------------------------------------------
	// capture related
	// ---------------------------------------------------------

	private ArrayList<XAxisMappingSpec> mAxisMappingSpecs = new ArrayList<XAxisMappingSpec>();

	// ---------------------------------------------------------
	// scan
	// ---------------------------------------------------------
	public void addAxisCellMappingSpec(int theAxisNum, int tuplePos, String endTag, ArrayList<String> calcNames) {
		// Specs are kept in arrival order, which is the order the result set constructor applies
		// them.
		XAxisMappingSpec axisMappingSpec = new XAxisMappingSpec(theAxisNum, tuplePos, endTag, calcNames);
		mAxisMappingSpecs.add(axisMappingSpec);
	}

	// ---------------------------------------------------------
	// capture
	// ---------------------------------------------------------
	public void capture(PlanningEnvironment env, Element inputNode) {
		// axisNum is required and parsed as an int, tuplePosition defaults to -1, and endTag may
		// be absent.
		List<?> axisMappingSpecsList = inputNode.elements(AXISMAPPING_SPEC);

		ListIterator<?> it = axisMappingSpecsList.listIterator();
		while (it.hasNext()) {
			Element anElement = (Element) it.next();
			int axisNum = Integer.parseInt(anElement.attributeValue(AXISNUM));
			int tuplePos = -1;
			String tuplePosStr = anElement.attributeValue(TUPLE_POSITION);
			if (tuplePosStr != null)
				tuplePos = Integer.parseInt(tuplePosStr);
			String endTagName = anElement.attributeValue(ENDTAG);
			ArrayList<String> list = null;
			String calcs = anElement.attributeValue(CALC_NEED_ADJUST);
			if (calcs != null) {
				// Pattern.quote makes the bars literal rather than regex alternation.
				String[] calcParts = calcs.split(Pattern.quote(CALC_NAME_SEP));
				if (calcParts.length > 0) {
					list = new ArrayList<String>();
					for (int i = 0; i < calcParts.length; i++) {
						list.add(calcParts[i]);
					}

				}
			}

			addAxisCellMappingSpec(axisNum, tuplePos, endTagName, list);
			// dom4j's element list is backed by inputNode, so this detaches each spec before
			// super.capture processes the node.
			it.remove();
		}
		super.capture(env, inputNode);
	}

	// ---------------------------------------------------------
	// persist
	// ---------------------------------------------------------
	protected void persistElementProperties(XQEPersistContext ctx) {
		super.persistElementProperties(ctx);
		if (mAxisMappingSpecs != null)
			ctx.elementProperty(AXISMAPPING_SPEC, mAxisMappingSpecs);
	}

	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		String pname = node.attributeValue("pname");
		// Other property names fall through to the base node.
		if (pname.equals(AXISMAPPING_SPEC)) {
			Object val = ctx.elementValue(node);
			mAxisMappingSpecs = (ArrayList<XAxisMappingSpec>) val;
		} else
			super.restoreElementProperty(ctx, node, inputNode);
	}

	// ---------------------------------------------------------
	// dump
	// ---------------------------------------------------------
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
		for (XAxisMappingSpec spec : this.mAxisMappingSpecs) {
			trace.beginElement(AXISMAPPING_SPEC, -1);
			trace.attribute(AXISNUM, Integer.toString(spec.getAxisNum()));
			int tuplePos = spec.getTuplePosition();
			// Calc names are rejoined with CALC_NAME_SEP, so the trace matches the form capture
			// reads.
			if (tuplePos != -1) {
				trace.attribute(TUPLE_POSITION, Integer.toString(tuplePos));
				trace.attribute(ENDTAG, spec.getEndTag());
			}
			ArrayList<String> list = spec.getCalculationNames();
			if (list != null) {
				StringBuilder calcBuilder = new StringBuilder();
				for (int i = 0; i < list.size(); i++) {
					if (i > 0)
						calcBuilder.append(CALC_NAME_SEP);
					calcBuilder.append(list.get(i));
				}
				trace.attribute(CALC_NEED_ADJUST, calcBuilder.toString());
			}
			trace.endElement(-1);
		}
	}

}
