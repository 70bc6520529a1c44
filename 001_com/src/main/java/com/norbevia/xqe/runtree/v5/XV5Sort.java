/*
 * Reorders the positions along one or more edges of a child's V5 result set by building an index
 * permutation per edge rather than new rows. executeImpl runs child 0, and XV5SortResultSet
 * eagerly builds, for each edge named by a spec, an XV5SortEdge whose mOrder array maps each new
 * ordinal to a base ordinal; edge and cell iterators are then wrapped in mapped iterators over the
 * base. Each spec is applied by an XV5SortApply, which splits the edge into runs of rows that
 * share a key under the same enclosing members and orders those runs with XV5SortRowComparator
 * under the node's NullBehavior. Specs come from planning XML through capture or from persisted
 * form, and the null behavior is persisted with them.
 */
package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.BusinessKeyType;
import com.norbevia.xqe.data.types.CurrencyCodeType;
import com.norbevia.xqe.data.types.DimensionUniqueNameType;
import com.norbevia.xqe.data.types.HierarchyUniqueNameType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LevelLabelType;
import com.norbevia.xqe.data.types.LevelNumberType;
import com.norbevia.xqe.data.types.LevelUniqueNameType;
import com.norbevia.xqe.data.types.MemberCaptionType;
import com.norbevia.xqe.data.types.MemberDescriptionType;
import com.norbevia.xqe.data.types.MemberRollupType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.MemberUniqueNameType;
import com.norbevia.xqe.data.types.ParentUniqueNameType;
import com.norbevia.xqe.data.types.QueryItemModelIDType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.resultsets.v5.V5HybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeElementPosition;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.rsapi.ValueSetReplicas;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * XV5Sort represents the run-time state of a sort operation
 */
public class XV5Sort extends XNode
{

	private static final long serialVersionUID = 0L;

	/** Node type name */
	public static final String NODE_TYPE_NAME = "XV5Sort";

	/**
	 * Names shared by capture, dumpExtraInfo and XV5SortSpec persistence: SortSpec is the child
	 * element name and the other four are its attribute names.
	 */
	private static final String SORTSPEC = "SortSpec";
	private static final String EDGENUM = "EdgeNum";
	private static final String ROWSETID = "RowsetId";
	private static final String COLUMNNUM = "ColumnNum";
	private static final String ASCENDING = "Ascending";

	/**
	 * Attribute name under which persistAttributeProperties writes the keyword of mNullBehavior
	 * and restoreAttributeProperty reads it back.
	 */
	private static final String ATTRIBUTE_NULL_BEHAVIOR = "nullBehavior";

    // SORT orders NULLs by a NullBehavior, default is '0 First'
    private NullBehavior mNullBehavior = NullBehavior.ZERO_FIRST;

	/**
	 * Specs in declaration order; the first spec of an edge sets its primary order, because doSort
	 * applies the specs from last to first with a stable sort.
	 */
	private List<XV5SortSpec> mSortSpecs;
	/**
	 * Debug level; output is written only when it reaches a threshold below: 1 for group ordinals,
	 * 2 for current rowsets, 3 for all rowsets and the after-sort rows, 4 for the before-sort
	 * rows. At 0 nothing is dumped.
	 */
	private int gXV5SortDebug = 0;
	private final int kXV5SortDebugOrdinals = 1;
	private final int kXV5SortDebugTuplesBeforeSort = 4;
	private final int kXV5SortDebugTuplesAfterSort = 3;
	private final int kXV5SortDebugAllRowsets = 3;
	private final int kXV5SortDebugCurrentRowsets = 2;

	/**
	 * Result set that sorts eagerly in its constructor and then presents the base result set
	 * through the per-edge permutations held in mSortEdges.
	 */
	private class XV5SortResultSet extends V5ResultSet
	{
	    /**
	     * Indexed by edge positional ordinal and sized to the base edge count; an entry stays null
	     * for an edge no spec names, and such an edge passes through unchanged.
	     */
	    private XV5SortEdge[]  mSortEdges;

	    XV5SortResultSet (XDataContext thePOVDataContext, XNode v5Source, IV5ResultSet v5sourceResult)
	    {
			super (thePOVDataContext, v5Source, v5sourceResult);

			try {
		        // A spec whose edge number falls outside this array throws
		        // ArrayIndexOutOfBoundsException, which the catch below turns into a release and
		        // rethrow.
		        int numEdges = mEdges.length;
		        mSortEdges = new XV5SortEdge[numEdges];

		        // One XV5SortEdge per distinct edge: later specs for an edge already built are
		        // skipped here because doSort itself walks the specs of that edge.
		        for (Iterator<XV5SortSpec> i = mSortSpecs.iterator(); i.hasNext();) {
		        	XV5SortSpec sortSpec = i.next();
		        	int edgeNum = sortSpec.getEdgeNum();
		    		if (mSortEdges[edgeNum] == null) {
		    			mSortEdges[edgeNum] = new XV5SortEdge (mEdges[edgeNum]);
		    			mSortEdges[edgeNum].doSort();
		    		}
		        }
			} catch (RuntimeException re) {
				//If any step right up to here fails make sure we release the underlying result set iterators
				release();
				// Rethrown unchanged so the caller sees the original failure after the cleanup.
				throw re;
			}
		}

		// mapV5EdgeOrdinal -
		// This method is called when some node has vended a position into this
		// result set, and we need to map that into a position into the base result set.
		@Override
		public long mapV5EdgeOrdinal(RSAPIEdge edge, long oldOrdinal) {
            // Edges without a sort entry keep their ordinal; sorted edges translate the new
            // ordinal to a base ordinal through mOrder, so with mOrder = [2, 0, 1] ordinal 0 maps
            // to base ordinal 2.
            int edgeNum = edge.getPositionalOrdinal();
            if (mSortEdges[edgeNum] == null) {
                return oldOrdinal;
            } else {
                return mSortEdges[edgeNum].mapIndex(oldOrdinal);
            }
        }

		@Override
		public XIterator getV5EdgeIterator(RSAPIEdge edge) {
            // Unsorted edges hand back the base iterator directly; sorted edges get a mapped
            // iterator over the base scrollable iterator, built with this result set and the node
            // id.
            int edgeNum = edge.getPositionalOrdinal();
            if (mSortEdges[edgeNum] == null) {
                return getBaseResultSet().getV5EdgeIterator(edge);
            } else {
                return new V5ScrollableMappedEdgeIterator(
                        getDataContext(),
                        this,
                        edge,
                        getBaseResultSet().getScrollableV5EdgeIterator(edge),
                        XV5Sort.this.getId()
                );
            }
        }

		@Override
		public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge) {
            // Same choice as getV5EdgeIterator, for callers that need a scrollable iterator.
            int edgeNum = edge.getPositionalOrdinal();
            if (mSortEdges[edgeNum] == null) {
                return getBaseResultSet().getScrollableV5EdgeIterator(edge);
            } else {
                return new V5ScrollableMappedEdgeIterator(
                        getDataContext(),
                        this,
                        edge,
                        getBaseResultSet().getScrollableV5EdgeIterator(edge),
                        XV5Sort.this.getId()
                );
            }
        }

        @Override
        public XCellIterator getV5CellIterator() {
            // Cell iterators are always wrapped, whichever edges ended up sorted, with the base
            // scrollable cell iterator as their source.
            return new V5ScrollableMappedCellIterator(
                    getDataContext(),
                    this,
                    getBaseResultSet().getScrollableV5CellIterator(),
                    XV5Sort.this.getId()
            );
        }

		@Override
        public XScrollableCellIterator getScrollableV5CellIterator() {
            return new V5ScrollableMappedCellIterator(
                    getDataContext(),
                    this,
                    getBaseResultSet().getScrollableV5CellIterator(),
                    XV5Sort.this.getId()
            );
        }

		/**
		 * Holds the permutation for one edge and the scrollable base iterator used to read that
		 * edge's rows while sorting; release closes the iterator.
		 */
		private final class XV5SortEdge implements IReleasable {
			protected RSAPIEdge mEdge;
			// Map of new ordinal to old ordinal:
			// - index of array is new ordinal
			// - array is old ordinal
			private Long[] mOrder;
			/**
			 * Opened in the constructor and positioned with absolute(mapIndex(n)), so rows are
			 * read in the order built so far.
			 */
			private IScrollableIterator mBaseIterator;

			/**
			 * Ordinals at or past mOrder.length, the edge size read at sort time, come back
			 * unchanged; others are looked up, so with mOrder = [2, 0, 1] index 1 yields 0 and
			 * index 5 yields 5.
			 */
			public long mapIndex(long index)
			{
		        if (index >= mOrder.length) {
		            return index;
		        }
		        else {
		            return mOrder[(int)index];
		        }
			}

            /**
             * Applies one spec to the current mOrder: the constructor picks the rowset chain and
             * the data item to sort on, and sortSubset is called repeatedly to sort one region of
             * rows at a time.
             */
            private final class XV5SortApply {
                XV5SortSpec mSortSpec                          = null;
                /**
                 * Rowsets from the outermost ancestor down to the spec's rowset; loadRow checks
                 * column i of a row against entry i, and the last entry is the sort level.
                 */
                private RSAPIEdgeRowset[] mCurrRowsets         = null;
                private XV5SortRowComparator mComparator;
                /**
                 * Item whose values order the groups; its usage selects the branch the comparator
                 * takes.
                 */
                private RSAPIDataItem mSortDataItem             = null;
                /**
                 * Member property read for ATTRIBUTE sorts; stays null when the data type matches
                 * none of the mapped types.
                 */
                private String mSortAttributeName              = null;

                /**
                 * A run of consecutive positions in the current order sharing one key: mFirst is
                 * its starting position, mSpan its length, and mKey the key column of the run's
                 * first row.
                 */
                private final class XV5SortOrdinal {
                    private long mFirst;
                    private long mSpan;
                    private ContextBase mKey;

                    XV5SortOrdinal(long thisFirst, long thisSpan, ContextBase thisKey){
                        mFirst = thisFirst;
                        mSpan = thisSpan;
                        mKey = thisKey;
                    }
                    public long getFirst(){return mFirst;}
                    public long getSpan(){return mSpan;}
                    public ContextBase getKey(){return mKey;}
                }

                /**
                 * Orders two runs by their keys and returns a negative value when the first run
                 * goes first; null handling is tracked by two flags that decide whether the
                 * direction and the null behavior flip the result.
                 */
                private final class XV5SortRowComparator implements Comparator<Object> {
                    private Collator mCollator;
                    XV5SortRowComparator(Collator theCollator) {
                        mCollator = theCollator;
                    }
                    public int compare(Object o1, Object o2) {
                        ContextBase value1 = ((XV5SortOrdinal)o1).getKey();
                        ContextBase value2 = ((XV5SortOrdinal)o2).getKey();

                        int rc = 0;

                        Object object1 = null;
                        Object object2 = null;
                        // Set when a null caption, null property or missing key decides the result
                        // outside the fact branch; such a result ignores the direction and puts
                        // nulls first, or last under NULL_LAST or ZERO_LAST.
                        boolean nonNUMNULL = false;
                        // Set for fact sorts when a null is involved and the behavior is
                        // NULL_FIRST or NULL_LAST; the direction flip is then skipped and the
                        // placement is what Value.compareTo returns for mNullBehavior.
                        boolean isNUMNULL = false;
                        if (value1 != null && value2 != null) {
                            // Identifier keys are members compared by caption with the local
                            // collator taken from the data context.
                            if (mSortDataItem.getUsage() == RSAPIUsage.IDENTIFIER) {
                            	object1 = ((ContextMember)value1).getMember().getCaption();
                                object2 = ((ContextMember) value2).getMember().getCaption();
                                // A null caption sets the flag and sorts before a non-null caption
                                // before the adjustment for nulls-last.
                                if (object1 == null || object2 == null){
                                    nonNUMNULL = true;
                                    rc = (object1 == null) ? ((object2 == null) ? 0 : -1) : 1;
                                } else {
                                    rc = mCollator.compare((String)object1, (String)object2);
                                }
                            } else if (mSortDataItem.getUsage() == RSAPIUsage.ATTRIBUTE) {
                                object1 = ((ContextMember)value1).getMember().getProperty(mSortAttributeName);
                                object2 = ((ContextMember)value2).getMember().getProperty(mSortAttributeName);


                            	// isObj1AVal and isObj2AVal are true when the property is absent
                            	// or is a Value holding null; such a property sorts before a
                            	// non-null one until the adjustment at the end.
                            	boolean isObj1AVal = (object1 == null || (Value.class.isInstance(object1) && ((Value)object1).isNull()));
                        		boolean isObj2AVal = (object2 == null || (Value.class.isInstance(object2) && ((Value)object2).isNull()));
                        		if (isObj1AVal || isObj2AVal){
                        			nonNUMNULL = true;
                        			if (!isObj1AVal){
                        				rc += 1;
                        			}else if (!isObj2AVal){
                        				rc -= 1;
                        			}else{
                        				rc = 0;
                        			}
                        		}else{
                        			Object obj;
	                        		// The comparison type is the class of whichever property the
	                        		// other one is an instance of, so an Integer against a Double,
	                        		// neither an instance of the other's class, throws.
	                        		if(object1.getClass().isInstance(object2)){
	                        			obj = object1;
	                        		}else if(object2.getClass().isInstance(object1)){
	                        			obj = object2;
	                        		} else {
	                        			throw new UnsupportedOperationException("Can not sort incompatible datatypes");
	                        		}

	                        		if (String.class.isInstance(obj)) {
	                                    rc = mCollator.compare((String)object1, (String)object2);
	                                } else if (Integer.class.isInstance(obj)) {
	                                    rc = ((Integer) object1).compareTo((Integer) object2);
	                                } else if (Double.class.isInstance(obj)) {
	                                    rc = ((Double) object1).compareTo((Double) object2);
	                                }else if (Value.class.isInstance(obj)){
	                                	// compareTo is called on obj, the more general of the two;
	                                	// isObj1AInstance tells whether obj is object1 or equal to
	                                	// it, and when the call is made on object2 the result is
	                                	// negated so rc still reads object1 against object2.
	                                	boolean isObj1AInstance = false;
	                                	if(obj instanceof TextValue){
                                        	isObj1AInstance = ((TextValue)obj).compareTo(object1, mCollator) == 0;
                                        }else {
                                        	isObj1AInstance = obj.equals(object1);
                                        }

	                                	if(isObj1AInstance){
	                                		if(object1 instanceof TextValue){
	                                			rc = ((TextValue) object1).compareTo(object2, mCollator);
	                                		} else {
	                                			rc = ((Value) object1).compareTo(object2);
	                                		}
	                                	} else {
	                                		if(object2 instanceof TextValue){
	                                			rc = ((TextValue) object2).compareTo(object1, mCollator);
	                                		} else {
	                                			rc = ((Value) object2).compareTo(object1);
	                                		}
	                                		rc = -rc;
	                                	}

	                                }else{
	                                	throw new UnsupportedOperationException("Can only sort Strings, Integer, Doubles or Values");
	                                }
                        		}
                            } else if (mSortDataItem.getUsage() == RSAPIUsage.FACT) {
                                // Fact keys are values; Value.compareTo applies mNullBehavior
                                // itself, so only the isNUMNULL flag is recorded here.
                                IValue obj1 = ((ContextValue) value1).getValue();
                                IValue obj2 = ((ContextValue) value2).getValue();
                                if (((Value) obj1).isNull() || ((Value) obj2).isNull()){
                                	if ( (mNullBehavior == NullBehavior.NULL_FIRST) || (mNullBehavior == NullBehavior.NULL_LAST)){
                                		isNUMNULL = true;
                                	}
                                }

                                rc = ((Value) obj1).compareTo(obj2,mNullBehavior);
                            }
                        } else if (value1 != null) {
                        	if (mSortDataItem.getUsage() == RSAPIUsage.FACT){

                        		if ( mNullBehavior == NullBehavior.NULL_FIRST || mNullBehavior == NullBehavior.NULL_LAST){
                        			isNUMNULL = true;
                        		}

                        		NullValue obj2 = DataValueFactory.createNullValue();
                        		rc = ((Value) ((ContextValue) value1).getValue()).compareTo(obj2 , mNullBehavior);

                        	} else {
                        		nonNUMNULL = true;
                        		rc = 1;
                        	}
                        } else if (value2 != null) {
                        	if (mSortDataItem.getUsage() == RSAPIUsage.FACT){

                        		if ( mNullBehavior == NullBehavior.NULL_FIRST || mNullBehavior == NullBehavior.NULL_LAST){
                        			isNUMNULL = true;
                        		}

                        		NullValue obj1 = DataValueFactory.createNullValue();
                        		rc = ((Value) ((ContextValue) value2).getValue()).compareTo(obj1, mNullBehavior);
                        		rc = -1 * rc;

                        	} else {
                        		nonNUMNULL = true;
                        		rc = -1;
                        	}
                        }

                        // Descending reverses only results with no null flag, so nulls under
                        // NULL_FIRST or NULL_LAST and non-fact nulls keep their place, while fact
                        // nulls under ZERO_FIRST or ZERO_LAST follow the direction.
                        if (!mSortSpec.getAscending()){
                        	if (!nonNUMNULL && !isNUMNULL){
                        		rc = -rc;
                        	}
                        }

                        // Worked example: captions Apple and null give rc = 1, null first; the
                        // flag blocks the descending flip, and NULL_LAST turns it into -1, so
                        // Apple sorts ahead of the null.
                        if (nonNUMNULL && (mNullBehavior == NullBehavior.NULL_LAST || mNullBehavior == NullBehavior.ZERO_LAST)){
                        	rc = -rc;
                        }
                        return rc;
                    }
                }

                /**
                 * Builds the chain from the first detail row in the current order: the first
                 * non-null row that is not a summary, or the last row read when every row is a
                 * summary, and notes whether any of its columns belongs to the spec's rowset.
                 */
                XV5SortApply(XV5SortSpec theSortSpec, XDataContext thePOVDataContext) {
                    mSortSpec = theSortSpec;
                    mComparator = new XV5SortRowComparator(thePOVDataContext.getLocalCollator());

                    // Figure out the sub-rowsets for this sort spec.
                    ArrayList<RSAPIEdgeRowset> myRowsets = new ArrayList<RSAPIEdgeRowset>();
                    RowValue theRow = null;
                    for (int iOrdinal = 0; iOrdinal < mOrder.length; ++iOrdinal) {
                        mBaseIterator.absolute(mapIndex(iOrdinal));
                        theRow = (RowValue)mBaseIterator.current();
                        if (theRow != null && ! theRow.isSummary()) {
                            break;
                        }

                    }
                    IValue[] columns = null;
                    boolean foundSortitemInDetail = false;
                    if (theRow != null && theRow.getNumColumns() > 0) {
                        columns = theRow.getColumns();
                        for (IValue column: columns) {
                            ContextBase col = (ContextBase)column;
                            if (col.getRowset() != null && mSortSpec.getRowsetId() == col.getRowset().getRowsetId()) {
                                foundSortitemInDetail = true;
                                break;
                            }
                        }
                    }
                    // For the edge rowset with the spec's id, walk up through its parents; when
                    // the detail row holds the sort rowset only ancestors that also appear among
                    // its columns are kept, otherwise the whole chain is kept, from the sort
                    // rowset up to the root.
                    for (int inx = 0;
                            inx < mEdge.getNumRowsets();
                            inx += 1) {
                        RSAPIEdgeRowset rowset = mEdge.getRowset(inx);
                        if (rowset.getRowsetId() == mSortSpec.getRowsetId()) {
                            // We have to include all the parent rowsets
                            while (rowset != null) {
                                if (foundSortitemInDetail) {
                                    if (columns != null) {
                                        for (IValue column: columns) {
                                            ContextBase col = (ContextBase)column;
                                            if (col.getRowset() != null && rowset.getRowsetId() == col.getRowset().getRowsetId()) {
                                                myRowsets.add(rowset);
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    myRowsets.add(rowset);
                                }
                                rowset = rowset.getParentRowset();
                            }
                        }
                    }
                    // No matching rowset leaves mCurrRowsets null, which makes doSort stop without
                    // applying this or any remaining spec.
                    if (myRowsets.isEmpty()) {
                        return;
                    }
                    // Before the reverse, entry 0 is the sort rowset, added first; a negative
                    // column number selects that rowset's reference data item instead of a
                    // numbered one.
                    RSAPIEdgeRowset myRowset = myRowsets.get(0);
                    if (mSortSpec.mColumnNum < 0) {
                        mSortDataItem = myRowset.getRefDataItem();
                    }else{
                        mSortDataItem = myRowset.getDataItem(mSortSpec.mColumnNum);
                    }
                    if (mSortDataItem == null) {
                        throw new UnsupportedOperationException("Can not sort on an unprojected dataItem");
                    }
                    // Attribute sorts read a member property: a custom property uses its own name,
                    // otherwise the data type maps to a fixed property name, with both the default
                    // caption type and the member type mapping to memberCaption.
                    if (mSortDataItem.getUsage() == RSAPIUsage.ATTRIBUTE) {
                        IDataType dType = mSortDataItem.getDataType();
                        if (mSortDataItem.isCustomProperty() && mSortDataItem.getPropertyName() != null) {
                            mSortAttributeName = mSortDataItem.getPropertyName();
                        } else {
                            if(dType == MemberCaptionType.DEFAULTMEMBERCAPTIONTYPE || dType == MemberType.MEMBERTYPE) {
                            	mSortAttributeName = "memberCaption";
                            } else if (dType == CurrencyCodeType.DEFAULTCURRENCYCODETYPE){
                            	mSortAttributeName = "currencyCode";
                            } else if (dType == DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE){
                            	mSortAttributeName = "dimensionUniqueName";
                            } else if (dType == HierarchyUniqueNameType.DEFAULTHIERARCHYUNIQUENAMETYPE){
                            	mSortAttributeName = "hierarchyUniqueName";
                            } else if (dType == LevelUniqueNameType.DEFAULTLEVELUNIQUENAMETYPE){
                            	mSortAttributeName = "levelUniqueName";
                            } else if (dType == MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE){
                            	mSortAttributeName = "memberUniqueName";
                            } else if (dType == LevelLabelType.DEFAULTLEVELLABELTYPE){
                            	mSortAttributeName = "levelLabel";
                            } else if (dType == LevelNumberType.LEVELNUMBERTYPE){
                            	mSortAttributeName = "levelNumber";
                            } else if (dType == MemberDescriptionType.DEFAULTMEMBERDESCRIPTIONTYPE){
                            	mSortAttributeName = "memberDescription";
                            } else if (dType == ParentUniqueNameType.DEFAULTPARENTUNIQUENAMETYPE){
                            	mSortAttributeName = "parentUniqueName";
                            } else if (dType == QueryItemModelIDType.DEFAULTQUERYITEMMODELIDTYPE){
                            	mSortAttributeName = "queryItemModelID";
                            } else if (dType == BusinessKeyType.DEFAULTBUSINESSKEYTYPE){
                            	mSortAttributeName = "businessKey";
                            } else if (dType == MemberRollupType.DEFAULTMEMBERROLLUPTYPE){
                            	mSortAttributeName = "rollupType";
                            }

                        }
                    }
                    // Reversed so index 0 is the outermost ancestor and the last entry is the sort
                    // rowset, the order in which loadRow and isBreakRow compare columns.
                    Collections.reverse(myRowsets);
                    mCurrRowsets = myRowsets.toArray(new RSAPIEdgeRowset[myRowsets.size()]);

                    if (gXV5SortDebug >= kXV5SortDebugCurrentRowsets) {
                        XV5Demo.dumpRowsets("Current Rowsets", mCurrRowsets);
                    }
                }

                /**
                 * Sorts one region starting at position start and returns where the next call
                 * should begin. From the first row that fits the chain, consecutive rows with the
                 * same key form one group until a row breaks on an enclosing member, fails to fit,
                 * or the edge ends; keys B, B, A under one parent give groups (0, 2, B) and (2, 1,
                 * A), reordered to A then B.
                 */
                public long sortSubset(long start) {
                    RowValue currRow = null;
                    RowValue lastRow = null;

                    // Positions whose row does not fit the chain are skipped; they stay where they
                    // are and belong to no group.
                    for (; start < mOrder.length; ++start) {
                        currRow = loadRow(start);
                        if (currRow == null) {
                            continue;
                        }
                        // The comparison row is kept as a copy, separate from the object the
                        // iterator returns on later reads.
                        lastRow = (RowValue)currRow.copy();
                        break;
                    }

                    // No fitting row remains, so the caller's loop ends.
                    if (start >= mOrder.length) {
                        return start;
                    }

                    ArrayList<XV5SortOrdinal> aList = new ArrayList<XV5SortOrdinal>();
                    long first = start;
                    // curr runs up to mOrder.length inclusive so the last group is closed at the
                    // end of the edge.
                    for (long curr = start + 1; curr <= mOrder.length; ++curr) {
                    	if (curr < mOrder.length) {
	                        currRow = loadRow(curr);
	                        // A change in any enclosing member ends the region, so groups are only
	                        // reordered among siblings under the same parents.
	                        if (currRow != null && isBreakRow(currRow, lastRow)) {
	                            currRow = null;
	                        }
	                        // A row that continues the key, or a one-column row nested empty under
	                        // the chain, joins the current group and moves with it.
	                        if ((currRow != null && compareMember(getKey(currRow), getKey(lastRow))) ||
	                        		(currRow != null && isRowFromNestedEmptyValueSet(currRow))) {
	                            continue;   // no key change
	                        }
                    	}
                        // Closes the group [start, curr) under the key of its first row; when the
                        // region ends here, the next call resumes at curr, the breaking or
                        // non-fitting row.
                        aList.add(new XV5SortOrdinal(start, curr - start, getKey(lastRow)));
                        start = curr;
                        if (curr >= mOrder.length || currRow == null) {
                            break;
                        }
                        lastRow = (RowValue)currRow.copy();
                    }
                    if (gXV5SortDebug >= kXV5SortDebugOrdinals) {
                        dumpOrdinals(aList);
                    }
                    // A single group needs no reordering; Collections.sort is stable, so groups
                    // with equal keys keep the order the earlier passes gave them.
                    if (aList.size() > 1) {
                        Collections.sort(aList, mComparator);
                        updateOrder(aList, first, start);
                    }
                    return start;
                }

                /**
                 * True only for a one-column row whose rowset is empty-nested under some rowset of
                 * the chain; rows with another column count or with no rowset give false.
                 */
                private boolean isRowFromNestedEmptyValueSet(RowValue currRow) {
                	boolean nestedemptyvecset = false;
					int numColumns = currRow.getNumColumns();
                	if (numColumns != 1) {
                		return nestedemptyvecset;
                	}
                	ContextBase col = (ContextBase)currRow.getColumn(0);
					RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)col.getRowset();
					if (rowset == null) {
						return false;
					}
					for (RSAPIEdgeRowset currRowset: mCurrRowsets) {
						if (rowset.isEmptyNestedUnder(currRowset)) {
							return true;
						}
					}
                	return nestedemptyvecset;
				}

				/**
				 * Reads the row at the position's base ordinal and returns it only if each leading
				 * column, up to the chain length or the column count, belongs to the matching
				 * chain rowset; a one-column row empty-nested under that level also passes, and
				 * the first mismatch returns null.
				 */
				private RowValue loadRow(long rowNum) {
                    RowValue row;
                    mBaseIterator.absolute(mapIndex(rowNum));
                    row = (RowValue)mBaseIterator.current();
                    int numColumns = row.getNumColumns();
                    for (int inx = 0; inx < mCurrRowsets.length && numColumns > inx; inx += 1) {
            			ContextBase col = (ContextBase)row.getColumn(inx);
            			RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)col.getRowset();
            			if (rowset != null && numColumns == 1 && rowset.isEmptyNestedUnder(mCurrRowsets[inx])){
                			continue;
            			}
            			if (rowset.getRowsetId() != mCurrRowsets[inx].getRowsetId()) {
            				return null;
            			}
                    }
                    return row;
                }

                /**
                 * Searches from the column of the sort rowset, the last chain level: a column
                 * matches when its data item index, one of its additional indices, or a group-body
                 * reference of a replica sourced from it equals the spec's column number; null
                 * when nothing matches.
                 */
                private ContextBase getKey(RowValue row) {
                    for (int inx = mCurrRowsets.length - 1;
                    		inx < row.getNumColumns();
                    		inx += 1) {
                        ContextBase col = (ContextBase)row.getColumn(inx);
                        // Check if column matches the sort item
                        int specColumnNum = mSortSpec.getColumnNum();
						if (col.getDataItemIndex() == specColumnNum) {
							return col;
						}
                        if (col instanceof ContextMember
                        		&& ((ContextMember) col).getAdditionalDataItemIndices() != null
                        		&& ((ContextMember) col).getAdditionalDataItemIndices().contains(specColumnNum)){
                        	return col;
                        }

						// Check if member has replicas matching the sort item
						if (col instanceof ContextBase) {
		                    RSAPIEdgeRowset columnRowset = (RSAPIEdgeRowset)col.getRowset();
							if (columnRowset != null && columnRowset.getReplicasOfThis() != null) {
								for (int repIndex = 0; repIndex < columnRowset.getReplicasOfThis().size(); repIndex++) {
									ValueSetReplicas valueSetReplicas = columnRowset.getReplicasOfThis().get(repIndex);
									if (valueSetReplicas.getSourceDataItemOrdinal() == col.getDataItemIndex()) {
										List<RSAPIEdgeElementPosition> rsapiEdgeElementPositions = valueSetReplicas.getGroupBodyDataItemRefs();
										if (rsapiEdgeElementPositions != null) {
											for (RSAPIEdgeElementPosition replicaPosition: rsapiEdgeElementPositions) {
												if (replicaPosition.getDataItemOrdinal() == specColumnNum) {
													return col;
												}
											}
										}
									}
								}
							}
						}
                    }
                    return null;
                }

                /**
                 * Compares only columns 0 through length - 2, the enclosing levels, so a two-level
                 * chain checks column 0 alone and a single-level chain never breaks.
                 */
                private boolean isBreakRow(RowValue currRow, RowValue lastRow) {
                	// Only the columns of the enclosing rowsets are compared
                	for (int inx = 0; inx < mCurrRowsets.length-1; inx += 1) {
                        ContextBase currCol = (ContextBase)currRow.getColumn(inx);
                        ContextBase lastCol = (ContextBase)lastRow.getColumn(inx);
                        if (!compareMember(currCol, lastCol)) {
                            return true;
                        }
                    }
					return false;
				}

				/**
				 * True only for two non-null contexts of the same kind that are equal: members by
				 * unique name, with two null members counting as equal, and values by compareTo. A
				 * null context never matches, so each row with a null key forms its own group.
				 */
				private boolean compareMember(ContextBase currCol, ContextBase lastCol) {
					if (lastCol == null || currCol == null) {
						return false;
					} else if(currCol.contextIsAMember() && lastCol.contextIsAMember()){
						IMember iMemb1 = ((ContextMember)currCol).getMember();
                        IMember iMemb2 = ((ContextMember)lastCol).getMember();
                        if (iMemb1 == null && iMemb2 == null){
                        	return true;
                        }else if(iMemb1 != null && iMemb2 != null){
                        	return iMemb1.getUniqueName().equals(iMemb2.getUniqueName());
                        }else{
                        	return false;
                        }
					}else if(currCol.contextIsAValue() && lastCol.contextIsAValue()){
						ContextValue val1 = (ContextValue)currCol;
						ContextValue val2 = (ContextValue)lastCol;
						return val1.compareTo(val2)==0;
					}else {
						return false;
					}
				}

                /**
                 * Rewrites mOrder[first, last) from a copy so each group's base ordinals land
                 * contiguously in sorted order; groups (0, 2, B) and (2, 1, A) over mOrder [7, 8,
                 * 9] sort to A, B and give [9, 7, 8].
                 */
                private void updateOrder(ArrayList<XV5SortOrdinal> aList, long first, long last) {
                    long size = last - first;
                    long origin = first;

                    // The copy is needed because groups are written back into the same range they
                    // are read from.
                    Long[] orderCopy = new Long[(int)(size)];
                    System.arraycopy(mOrder, (int)first, orderCopy, 0, (int)size);

                    for (int i = 0; i < aList.size(); ++i) {
                        XV5SortOrdinal ordinal  = aList.get(i);
                        System.arraycopy(
                                orderCopy,
                                (int)(ordinal.getFirst() - origin),
                                mOrder, (int)(first),
                                (int)(ordinal.getSpan())
                            );
                        first += ordinal.getSpan();
                    }
                }
                /**
                 * Debug output of each group's first position, span and key; member keys print
                 * their caption and fact keys their string form.
                 */
                private void dumpOrdinals(ArrayList<XV5SortOrdinal> aList) {
                    XQEDebugLog.out.print("Sorting ");
                    XQEDebugLog.out.print(aList.size());
                    XQEDebugLog.out.println(" row groups");

                    for (int inx = 0; inx < aList.size(); inx += 1) {
                        XV5SortOrdinal i = aList.get(inx);
                        XQEDebugLog.out.print(i.getFirst());
                        XQEDebugLog.out.print(" - ");
                        XQEDebugLog.out.print(i.getSpan());
                        ContextBase value = i.getKey();
                        XQEDebugLog.out.print(" : ");
                        if (value == null) {
                            XQEDebugLog.out.print("NULL");
                        } else if (mSortDataItem.getUsage() == RSAPIUsage.FACT) {
                            XQEDebugLog.out.print(value.toString());
                        } else {
                            IMember iMember = ((ContextMember)value).getMember();
                            XQEDebugLog.out.print(iMember.getCaption());
                        }
                        XQEDebugLog.out.println();
                    }

                }
            }

			/**
			 * Only opens the base iterator; the permutation is built later by doSort.
			 */
			XV5SortEdge(RSAPIEdge v5Edge)
			{
				try {
					mEdge = v5Edge;
					mBaseIterator = getBaseResultSet().getScrollableV5EdgeIterator(mEdge);
					if (gXV5SortDebug >= kXV5SortDebugAllRowsets ) {
						XV5Demo.dumpRowsets("All Rowsets", mEdge.getRowsets());
					}
				} catch (RuntimeException re) {
					//If any step right up to here fails make sure we release the underlying result set iterators
					release();
					throw re;
				}
			}

			/**
			 * Starts from the identity permutation and applies this edge's specs from last to
			 * first, so the first spec, applied last with a stable sort, sets the primary order
			 * and groups it ranks equal keep the order later specs produced. Each pass covers the
			 * edge by calling sortSubset until it returns the edge size.
			 */
			public void doSort() {
			    long l = getBaseResultSet().getV5EdgeSize(mEdge);
				// The permutation is an int-indexed array, so edges larger than Integer.MAX_VALUE
				// are rejected.
				if (l > Integer.MAX_VALUE) {
					throw new UnsupportedOperationException();
				}
			    mOrder = new Long[(int)l];
			    for (int i = 0; i < (int)l; ++i) {
			        mOrder[i] = new Long(i);
			    }
			    if (gXV5SortDebug >= kXV5SortDebugTuplesBeforeSort ) {
        			XV5Demo.dumpAllRows("Before Sort", mThisV5ResultSet, mEdge);
        		}

			    for (int inx = mSortSpecs.size() - 1; inx >= 0; --inx) {
			    	XV5SortSpec sortSpec = mSortSpecs.get(inx);
			    	if (sortSpec.getEdgeNum() != mEdge.getPositionalOrdinal()) {
			    		continue;
			    	}
			        XV5SortApply sortApply = new XV5SortApply (
			                sortSpec,
			                getDataContext()
			            );
			        // An empty chain ends the whole sort, leaving the specs not yet processed
			        // unapplied and skipping the after-sort dump.
			        if (sortApply.mCurrRowsets == null || sortApply.mCurrRowsets.length == 0) {
			            return;
			        }

			        for (long start = 0; start < mOrder.length; ) {
			            start = sortApply.sortSubset(start);
			        }

			    }
			    if (gXV5SortDebug >= kXV5SortDebugTuplesAfterSort ) {
        			XV5Demo.dumpAllRows("After Sort", mThisV5ResultSet, mEdge);
        		}
			}

			/**
			 * The iterator is nulled after release, so a second call does nothing.
			 */
			public /*virtual*/ void release() {
				if(mBaseIterator != null){
					mBaseIterator.release();
					mBaseIterator = null;
				}
			}
		}

		/*virtual*/ public void releaseImpl() {
			// Releases each edge's base iterator and clears the array before delegating to the
			// base class.
			if (mSortEdges != null) {
			    for (int i = 0; i < mSortEdges.length; ++i) {
			        if (mSortEdges[i] != null) {
			            mSortEdges[i].release();
			            mSortEdges[i] = null;
			        }
			    }
			    mSortEdges = null;
			}
			super.releaseImpl();
		}
	}

    /**
     * One sort key: the edge it applies to, the rowset id selecting the nesting level, the column
     * number of the data item, negative for the rowset's reference item, and the direction.
     */
    public final class XV5SortSpec implements IXQEPersist {

        private int      mEdgeNum;
        private int      mRowsetId;
        private int      mColumnNum;
        private boolean  mAscending;

		public XV5SortSpec(int theEdgeNum, int theRowsetId, int theColumnNum, boolean theAscending) {
			mEdgeNum = theEdgeNum;
			mRowsetId = theRowsetId;
			mColumnNum = theColumnNum;
			mAscending = theAscending;
		}

		public int getEdgeNum() {
			return mEdgeNum;
		}

		public int getRowsetId() {
			return mRowsetId;
		}

		public int getColumnNum() {
			return mColumnNum;
		}

		public boolean getAscending() {
			return mAscending;
		}

        // IXQEPersist implementation
        public void persist(XQEPersistContext ctx, String optionalName) {
             // Writes the four fields as properties of one element; nothing is written when
             // beginElement returns false.
             if (ctx.beginElement(this, optionalName, -1)) {
                persistAttributeProperties(ctx);
                ctx.endElement();
            }
        }
        public void persistAttributeProperties(XQEPersistContext ctx) {
        	ctx.property(EDGENUM, mEdgeNum);
        	ctx.property(ROWSETID, mRowsetId);
        	ctx.property(COLUMNNUM, mColumnNum);
        	ctx.property(ASCENDING, mAscending);
        }
        public void restore(XQERestoreContext ctx, Element node) {
            restoreAttributes(ctx, node);
        }
        /**
         * Restores field by field from the element's attributes; attributes with other names are
         * ignored, and a field with no attribute keeps its current value.
         */
        public void restoreAttributes(XQERestoreContext ctx, Element node) {
            int size = node.attributeCount();
            for (int i = 0; i < size; i++) {
                Attribute att = node.attribute(i);
                restoreAttributeProperty(ctx, att, node);
            }
        }
        /**
         * Values come typed from the restore context and are cast to Integer or Boolean.
         */
        protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {
            String attName = att.getName();
            if (attName.equals(EDGENUM)) {
            	Object val = ctx.attributeValue(att);
            	mEdgeNum = ((Integer) val).intValue();
            } else if (attName.equals(ROWSETID)) {
            	Object val = ctx.attributeValue(att);
            	mRowsetId = ((Integer) val).intValue();
            } else if (attName.equals(COLUMNNUM)) {
            	Object val = ctx.attributeValue(att);
            	mColumnNum = ((Integer) val).intValue();
            } else if (attName.equals(ASCENDING)) {
            	Object val = ctx.attributeValue(att);
            	mAscending = ((Boolean) val).booleanValue();
            }
        }
    }


    /**
     * Starts with no specs; capture and addSortSpec append to the list, while
     * restoreElementProperty replaces it.
     */
    public XV5Sort() {
		super();
		mSortSpecs = new ArrayList<XV5SortSpec>();
    }

    /**
     * Appending order is precedence: the first spec added for an edge becomes its primary key.
     */
    public void addSortSpec(int theEdgeNum, int theRowsetId, int theColumnNum, boolean theAscending)
    {
    	XV5SortSpec sortSpec = new XV5SortSpec(theEdgeNum, theRowsetId, theColumnNum, theAscending);
    	mSortSpecs.add(sortSpec);
    }

	@Override
	protected IValue executeImpl(XDataContext thePOVDataContext) {
		ZipiTimer zipiTimer = ZipiBridge.startTimer("DQExecuteRuntree", getNodeTypeName(), ZipiContext.getQRDName());
		try {
			IV5ResultSet baseResult = (IV5ResultSet)((IExecutable)this.getChild(0)).execute(thePOVDataContext);
			V5ResultSet v5ResultSet = new XV5SortResultSet(thePOVDataContext, this, baseResult);
			return new V5HybridResultSet(thePOVDataContext, v5ResultSet, getId());
		} finally {
			if (zipiTimer != null) zipiTimer.stop();
		}
	}

    // Sets the null behavior taken from the planning config.
    public void setNullBehaviorFromCofig(NullBehavior nullBehavior){
    	mNullBehavior = nullBehavior;
    }


    @Override
    public int getType() {
        return XNodeTypeEnum.XV5SORT;
    }

    @Override
	public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    @Override
	public boolean isOfCategory(int category) {
        if (category == getType()) {
            return true;
        }
        return super.isOfCategory(category);
    }

    /** Capture node data from Planning Environment */
    @SuppressWarnings("unchecked")
	@Override
    public void capture(PlanningEnvironment pe, Element inputNode) {

        // Each SortSpec child becomes one spec in document order. Integer.parseInt throws
        // NumberFormatException for a missing or non-numeric attribute, while Boolean.valueOf
        // yields false for anything but true in any case, so a missing Ascending means descending.
        List<Element> sortSpecsList = (List<Element>)inputNode.elements(SORTSPEC);
        int i=0;

        for (ListIterator<Element> it = sortSpecsList.listIterator(); it.hasNext();)  {
        	Element anElement = it.next();
        	int edgeNum =  Integer.parseInt(anElement.attributeValue(EDGENUM));
        	int rowsetId = Integer.parseInt(anElement.attributeValue(ROWSETID));
        	int columnNum = Integer.parseInt(anElement.attributeValue(COLUMNNUM));

        	boolean ascending = Boolean.valueOf(anElement.attributeValue(ASCENDING)).booleanValue();
			addSortSpec(edgeNum, rowsetId, columnNum, ascending);

        	i++;
        }
        super.capture(pe, inputNode);
    }

    /** Dump captured tree
	 */
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {


		// Writes the base node info first, then one SortSpec element per spec with the attribute
		// names capture reads.
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);

		// put out the SORT info
		for (Iterator<XV5SortSpec> i = mSortSpecs.iterator(); i.hasNext();) {
			XV5SortSpec sortSpec = i.next();
			trace.beginElement(SORTSPEC, -1);
			trace.attribute(EDGENUM, Integer.toString(sortSpec.getEdgeNum()));
	    	trace.attribute(ROWSETID, Integer.toString(sortSpec.getRowsetId()));
	    	trace.attribute(COLUMNNUM, Integer.toString(sortSpec.getColumnNum()));
	    	trace.attribute(ASCENDING, Boolean.toString(sortSpec.getAscending()));
			trace.endElement(-1);

	    }

	}

	public void release() {}

	/**
	 * Adds the null behavior keyword to the base attributes; restoreAttributeProperty converts it
	 * back.
	 */
	protected /*virtual*/ void persistAttributeProperties(XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);
        ctx.property(ATTRIBUTE_NULL_BEHAVIOR, mNullBehavior.getKeywordValue());
    }

    protected /*virtual*/ void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
        if (mSortSpecs != null) {
            ctx.elementProperty(SORTSPEC, mSortSpecs);
        }
    }

    /**
     * Only the null behavior attribute is handled here; every other attribute goes to the base
     * class.
     */
    protected /*virtual*/ void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        String attname = att.getName();
    	if (attname.equals(ATTRIBUTE_NULL_BEHAVIOR)) {
            Object val = ctx.attributeValue(att);
            mNullBehavior = NullBehavior.convertStringToNullBehavior((String)val);
    	} else {
    		super.restoreAttributeProperty(ctx, att, inputNode);
    	}
    }

    @SuppressWarnings("unchecked")
	protected /*virtual*/ void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
        // The restored SortSpec value replaces mSortSpecs as a whole, whereas capture appends to
        // it.
        String pname = node.attributeValue("pname");
        if (pname.equals(SORTSPEC)) {
            Object val = ctx.elementValue(node);
            mSortSpecs = (List<XV5SortSpec>)val;
        } else {
            super.restoreElementProperty(ctx, node, inputNode);
        }
    }

}
