/*
 * Reorders the rows of chosen result-set edges by moving one group of sibling rows to just before
 * or after another group, without copying any cell data. Rules are read from the plan XML in
 * capture, or restored from persisted form, into a shared rule list. At execution the child result
 * set is wrapped in XV5PositionRowResultSet. For each edge named by a rule, that result set builds
 * a permutation array from new edge ordinals to base ordinals by applying every rule for the edge
 * in list order. Edge and cell access then go through mapped iterators, and edges without rules
 * pass straight through to the base result set.
 */
package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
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
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Plan node whose only child must execute to an IV5ResultSet; it owns the rule list that the inner
 * result set reads when it builds its row orderings.
 */
public class XV5PositionRow extends XNode {

    private static final long serialVersionUID = (long) 0;
    public static final String NODE_TYPE_NAME = "XV5PositionRow";

    //  Persist strings
    private static final String XV5POSITIONROWRULE = "XV5PositionRowRule";
    /**
     * These attribute names are shared by capture (plan input), persist and restore, and
     * dumpExtraInfo (trace output), so each of those paths must keep using the same spellings.
     */
    private static final String EDGENUM = "EdgeNum";
    private static final String ROWSETID = "RowsetId";
    private static final String DATAITEMINDEX = "DataItemIndex";
    private static final String SOURCEVALUE = "SourceValue";
    private static final String TARGETVALUE = "TargetValue";
    private static final String ORIGINALTARGETVALUE = "OriginalTargetValue";
    private static final String POSITIONBEFORE = "PositionBefore";

    /**
     * The order of this list matters: rules on the same edge are applied one after another, and
     * each rule sees the ordering left by the rules before it.
     */
    private List<XV5PositionRowRule> mPositionRowRuleList;

    public XV5PositionRow()
    {
        super();
        mPositionRowRuleList = new ArrayList<XV5PositionRowRule>();
    }

    /**
     * One move instruction: on edge mEdgeNum, among siblings of rowset mRowsetId keyed by data
     * item mDataItemIndex, move the group whose member is mSourceValue next to the group whose
     * member is mTargetValue.
     */
    public static final class XV5PositionRowRule implements IXQEPersist
    {
        private int mEdgeNum;
        private int mRowsetId;
        private int mDataItemIndex;
        private String mSourceValue;
        private String mTargetValue;
        private String mOriginalTargetValue;
        private boolean mPositionBefore;

        public XV5PositionRowRule( )
        {
        }

        /**
         * The original target starts out equal to the target, so hasSameTarget can still match
         * after setTargetValue has changed the live target.
         */
        public XV5PositionRowRule( int theEdgeNum, int theRowsetId, int theDataItemIndex, String theSourceValue, String theTargetValue, boolean thePositionBefore )
        {
            mEdgeNum = theEdgeNum;
            mRowsetId = theRowsetId;
            mDataItemIndex = theDataItemIndex;
            mSourceValue = theSourceValue;
            mTargetValue = theTargetValue;
            mOriginalTargetValue = theTargetValue;
            mPositionBefore = thePositionBefore;
        }

        public int getEdgeNum()
        {
            return mEdgeNum;
        }

        public int getRowsetId()
        {
            return mRowsetId;
        }

        public int getDataItemIndex()
        {
            return mDataItemIndex;
        }
        public String getSourceValue()
        {
            return mSourceValue;
        }

        public String getTargetValue()
        {
            return mTargetValue;
        }

        /**
         * Only the live target changes here; mOriginalTargetValue keeps the value given at
         * construction or restore.
         */
        public void setTargetValue( String theTargetValue )
        {
            mTargetValue = theTargetValue;
        }

        public String getOriginalTargetValue()
        {
            return mOriginalTargetValue;
        }

        public boolean getPositionBefore()
        {
            return mPositionBefore;
        }

        /**
         * Matches on edge, rowset, data item and before/after flag, and compares this rule's
         * original target with the other rule's current target. Source values are not compared, so
         * two rules moving different sources to the same place count as matching.
         */
        public boolean hasSameTarget( XV5PositionRowRule rule )
        {
             return (getEdgeNum() == rule.getEdgeNum() &&
                        getRowsetId() == rule.getRowsetId() &&
                        getDataItemIndex() == rule.getDataItemIndex() &&
                        getOriginalTargetValue().equals( rule.getTargetValue() ) &&
                        getPositionBefore() == rule.getPositionBefore() );
        }

        /**
         * Writes the rule as one element whose attributes hold all seven fields, including the
         * original target. Nothing is written when beginElement returns false.
         */
        public void persist(XQEPersistContext ctx, String optionalName)
        {
            if (ctx.beginElement(this, optionalName, -1))
            {
                persistAttributeProperties(ctx);

                ctx.endElement();
            }
        }

        public void persistAttributeProperties(XQEPersistContext ctx) {
            ctx.property(EDGENUM, Integer.valueOf(mEdgeNum));
            ctx.property(ROWSETID, Integer.valueOf(mRowsetId));
            ctx.property(DATAITEMINDEX, Integer.valueOf(mDataItemIndex));
            ctx.property(SOURCEVALUE, mSourceValue);
            ctx.property(TARGETVALUE, mTargetValue);
            ctx.property(ORIGINALTARGETVALUE, mOriginalTargetValue);
            ctx.property(POSITIONBEFORE, Boolean.valueOf(mPositionBefore));
        }

        public void restore(XQERestoreContext ctx, Element node)
        {
            restoreAttributes(ctx, node);
        }

        //  restore all attributes
        public void restoreAttributes(XQERestoreContext ctx, Element node)
        {
            // Visits every attribute of the element, so the fields can be restored in any
            // attribute order. Fields whose attribute is absent keep their default values.
            int size = node.attributeCount();
            for(int i=0;i<size;++i) {
                Attribute att = node.attribute(i);
                restoreAttributeProperty(ctx, att, node);
            }
        }

        /**
         * Dispatches on the attribute name. Names it does not recognise are ignored. The casts
         * expect ctx.attributeValue to return Integer, String or Boolean to match how
         * persistAttributeProperties wrote each field.
         */
        protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node)
        {
            Object val;
            String attName = att.getName();
            if (attName.equals(EDGENUM)) {
                val = ctx.attributeValue(att);
                mEdgeNum = ((Integer) val).intValue();
            }
            else if (attName.equals(ROWSETID)) {
                val = ctx.attributeValue(att);
                mRowsetId = ((Integer) val).intValue();
            }
            else if (attName.equals(DATAITEMINDEX)) {
                val = ctx.attributeValue(att);
                mDataItemIndex = ((Integer) val).intValue();
            }
            else if (attName.equals(SOURCEVALUE)) {
                val = ctx.attributeValue(att);
                mSourceValue = (String) val;
            }
            else if (attName.equals(TARGETVALUE)) {
                val = ctx.attributeValue(att);
                mTargetValue = (String) val;
            }
            else if (attName.equals(ORIGINALTARGETVALUE)) {
                val = ctx.attributeValue(att);
                mOriginalTargetValue = (String) val;
            }
            else if (attName.equals(POSITIONBEFORE)) {
                val = ctx.attributeValue(att);
                mPositionBefore = ((Boolean) val).booleanValue();
            }
        }
    }

    /**
     * Result set that keeps the base result set's cells and changes only the edge ordering.
     * mPositionRowEdges has one slot per edge, and a slot is non-null only for an edge that at
     * least one rule names.
     */
    private class XV5PositionRowResultSet extends V5ResultSet
    {
        private XV5PositionRowEdge[] mPositionRowEdges;

        XV5PositionRowResultSet( XDataContext context, XNode node, IV5ResultSet sourceResult )
        {
            super( context, node, sourceResult );

            try {
                // mEdges is inherited from V5ResultSet. A rule's edge number is used directly as
                // an index into it and into mPositionRowEdges.
                int numEdges = mEdges.length;
                mPositionRowEdges = new XV5PositionRowEdge[ numEdges ];

                XV5PositionRowRule positionRule;
                int edgeNum;

                // Loop through all the rules, and load up the map
                Iterator<XV5PositionRowRule> it = mPositionRowRuleList.iterator();
                while (it.hasNext()) {
                    positionRule = it.next();
                    edgeNum = positionRule.getEdgeNum();
                    if( mPositionRowEdges[ edgeNum ] == null )
                    {
                        mPositionRowEdges[ edgeNum ] = new XV5PositionRowEdge( mEdges[ edgeNum ] );
                        mPositionRowEdges[ edgeNum ].doReposition();
                    }
                }
            } catch (RuntimeException e) {
                release();
                throw e;
           }
        }

        /**
         * Translates an ordinal of the reordered edge into the base result set's ordinal through
         * mapIndex. For an edge with no rules the ordinal is returned unchanged.
         */
        @Override
        public long mapV5EdgeOrdinal(RSAPIEdge edge, long oldOrdinal)
        {
            int edgeNum = edge.getPositionalOrdinal();
            if( mPositionRowEdges[ edgeNum ] == null ) {
                  return oldOrdinal;
            }
            return( mPositionRowEdges[ edgeNum ].mapIndex( oldOrdinal ) );
        }

        @Override
        public XIterator getV5EdgeIterator(RSAPIEdge edge)
        {
            int edgeNum = edge.getPositionalOrdinal();
            if( mPositionRowEdges[ edgeNum ] == null ) {
                  return getBaseResultSet().getV5EdgeIterator( edge );
            }

            // A repositioned edge is read through a mapped iterator over the base scrollable
            // iterator, with this result set supplying the mapping. Other edges use the base
            // iterator directly.
            return( new V5ScrollableMappedEdgeIterator( getDataContext(), this, edge, getBaseResultSet().getScrollableV5EdgeIterator( edge ), XV5PositionRow.this.getId() ) );
        }

        @Override
        public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge)
        {
            int edgeNum = edge.getPositionalOrdinal();
            if( mPositionRowEdges[ edgeNum ] == null ) {
                  return getBaseResultSet().getScrollableV5EdgeIterator( edge );
            }
            return new V5ScrollableMappedEdgeIterator( getDataContext(), this, edge, getBaseResultSet().getScrollableV5EdgeIterator( edge ), XV5PositionRow.this.getId() );
        }

        @Override
        public XCellIterator getV5CellIterator()
        {
            // Cell iterators are always mapped because any edge may have been reordered, and a
            // cell's position depends on every edge.
            return new V5ScrollableMappedCellIterator( getDataContext(), this, getBaseResultSet().getScrollableV5CellIterator(), XV5PositionRow.this.getId() );
        }

        @Override
        public XScrollableCellIterator getScrollableV5CellIterator()
        {
            return new V5ScrollableMappedCellIterator( getDataContext(), this, getBaseResultSet().getScrollableV5CellIterator(), XV5PositionRow.this.getId() );
        }

        /**
         * Releases the base iterator that each built edge holds, then clears the array before the
         * superclass cleanup, so a second call finds it null and does nothing.
         */
        @Override
        public void releaseImpl()
        {
            if (mPositionRowEdges != null)
            {
                for (int i=0; i<mPositionRowEdges.length; i++)
                {
                    if (mPositionRowEdges[i] != null)
                    {
                        mPositionRowEdges[i].release();
                        mPositionRowEdges[i] = null;
                    }
                }
                mPositionRowEdges = null;
            }
            super.releaseImpl();
        }

        /**
         * Holds the ordering for one edge. mOrder[newIndex] is the base ordinal shown at newIndex,
         * and mBaseIterator is a scrollable base iterator used to read rows while the ordering is
         * computed.
         */
        private final class XV5PositionRowEdge
        {
            protected RSAPIEdge mEdge;
            private Long[] mOrder;
            private IScrollableIterator mBaseIterator;

            XV5PositionRowEdge( RSAPIEdge edge )
            {
                mEdge = edge;
                mBaseIterator = getBaseResultSet().getScrollableV5EdgeIterator( mEdge );
            }

            /**
             * Indexes at or beyond mOrder's length map to themselves. For example, with mOrder =
             * {2,0,1}, index 0 maps to 2 and index 5 maps to 5.
             */
            public long mapIndex( long index )
            {
                if( index >= mOrder.length ) {
                    return index;
                }
                return mOrder[ (int)index ];
            }

            /**
             * Starts from the identity ordering over the base edge size and then applies each rule
             * for this edge. mOrder must be set before loadRow is called, because loadRow reads
             * through mapIndex.
             */
            public void doReposition()
            {
                long numRows = getBaseResultSet().getV5EdgeSize( mEdge );
                mOrder = new Long[ (int)numRows ];

                for( int i=0; i < (int)numRows; i++ )
                {
                    mOrder[ i ] = new Long( (long)i );
                }

                XV5PositionRowRule positionRowRule;
                // Rules are applied in list order. Because loadRow reads rows through the current
                // mOrder, a later rule groups rows as an earlier rule already arranged them.
                for( int inx = 0; inx < mPositionRowRuleList.size(); inx++ )
                {
                   positionRowRule = mPositionRowRuleList.get( inx);
                   if( positionRowRule.getEdgeNum() == mEdge.getPositionalOrdinal() )
                   {
                        XV5PositionRowApply positionRowApply = new XV5PositionRowApply( positionRowRule );
                        // Each call handles one run of sibling rows and returns the index just
                        // after it, so the loop walks the whole edge run by run until start
                        // reaches the end.
                        for( long start = 0; start < mOrder.length; ) {
                            start = positionRowApply.repositionSubset( start );
                        }
                    }
                }
            }

            /**
             * Applies a single rule to mOrder. It groups consecutive rows into spans that share a
             * key member, reorders the spans, and writes the new order back into the range it
             * covered.
             */
            private final class XV5PositionRowApply
            {
                  XV5PositionRowRule mPositionRowRule;
                  /**
                   * The chain of rowsets from the edge's root down to the rule's rowset, one entry
                   * per leading column of a row, so entry i is the rowset expected in column i.
                   */
                  private RSAPIEdgeRowset[] mCurrRowsets;

                  /**
                   * A span of consecutive rows: its first new index, its length, and the key
                   * column that all rows in the span share.
                   */
                  private final class XV5PositionRowOrdinal
                  {
                          private long mFirst;
                          private long mSpan;
                          private ContextBase mKey;

                          XV5PositionRowOrdinal(
                            long first,
                            long span,
                            ContextBase key )
                          {
                              mFirst = first;
                              mSpan = span;
                              mKey = key;
                          }

                          public long getFirst()
                          {
                              return( mFirst );
                          }

                          public long getSpan()
                          {
                              return( mSpan );
                          }

                          public ContextBase getKey()
                          {
                              return( mKey );
                          }
                  }

                  XV5PositionRowApply( XV5PositionRowRule thePositionRowRule )
                  {
                        mPositionRowRule = null;
                        mCurrRowsets = null;

                        mPositionRowRule = thePositionRowRule;

                        ArrayList<RSAPIEdgeRowset> myRowsets = new ArrayList<RSAPIEdgeRowset>();

                        // Finds the rule's rowset on the edge and collects it with all its
                        // ancestors. If no rowset on the edge has that id, the chain stays empty.
                        for (int inx = 0; inx < mEdge.getNumRowsets(); inx++ )
                        {
                              RSAPIEdgeRowset rowset = mEdge.getRowset( inx );
                              if( rowset.getRowsetId() == mPositionRowRule.getRowsetId() )
                              {
                                    while( rowset != null )
                                    {
                                          myRowsets.add( rowset );
                                          rowset = rowset.getParentRowset();
                                    }
                                    break;
                              }
                        }
                        // The parent walk collects rowsets from deepest to root, so reversing puts
                        // the root at index 0 to line up with column positions.
                        Collections.reverse( myRowsets );

                        mCurrRowsets = myRowsets.toArray( new RSAPIEdgeRowset[ myRowsets.size() ] );
                  }

                  /**
                   * Finds the first row at or after start that belongs to the rule's rowset chain.
                   * It then collects the run of following rows with the same ancestor members,
                   * split into spans by key, reorders the spans and returns the index just past
                   * the run.
                   */
                  public long repositionSubset( long start )
                  {
                        RowValue currRow = null;
                        // Rows from other rowsets on the edge make loadRow return null and are
                        // skipped. If every remaining row is skipped, the end index is returned
                        // and the caller's loop stops.
                        for( ; start < mOrder.length; start++ )
                        {
                              currRow = loadRow( start );
                              if( currRow != null )
                              {
                                    break;
                              }
                        }
                        if( start >= mOrder.length )
                        {
                              return( start );
                        }

                        ArrayList<XV5PositionRowOrdinal> aList = new ArrayList<XV5PositionRowOrdinal>();
                        long first = start;

                        // Runs one step past the last row so the final span is closed. For
                        // example, keys A,A,B at indexes 4..6 give spans (4,2,A) and (6,1,B), and
                        // start ends at 7.
                        for( long curr = start + 1; curr <= mOrder.length; curr++ )
                        {
                              // A copy is taken because currRow is replaced by the next loaded
                              // row, and the key of the span being closed comes from this row.
                              RowValue lastRow = (RowValue)currRow.copy();
                              if( curr < mOrder.length )
                              {
                                    currRow = loadRow( curr );
                                    // A different ancestor member ends the run as well as the
                                    // span. Turning currRow null makes the break below fire after
                                    // this span is recorded.
                                    if( currRow != null &&
                                        isBreakRow( currRow, lastRow ) )
                                    {
                                          currRow = null;
                                    }
                                    if( currRow != null &&
                                        compareMember(
                                                getKey( currRow ),
                                                getKey( lastRow ) ) )
                                    {
                                          continue;
                                    }
                              }
                              aList.add( new XV5PositionRowOrdinal(
                                    start,
                                    curr - start,
                                    getKey( lastRow ) ) );
                              start = curr;
                              // The run stops at the end of the edge or at a row that is foreign
                              // or breaks the run. A row whose key merely changes starts a new
                              // span instead.
                              if( curr >= mOrder.length ||
                                  currRow == null )
                              {
                                    break;
                              }
                        }
                        // With zero or one span there is nothing to move, and the returned start
                        // still lets the caller continue after this run.
                        if( aList.size() <= 1 )
                        {
                              return( start );
                        }

                        repositionOrdinals( aList );

                        updateOrder(
                              aList,
                              first,
                              start );

                        return( start );
                  }

                  /**
                   * Moves the first span whose key's V5 unique name equals the source value. It
                   * goes to just before or after the first other span whose normalized unique name
                   * equals the target value, or to the end of the list when no target is found.
                   * For example, in [A,B,C,D] with B to after D the result is [A,C,D,B], and with
                   * B to before D it is [A,C,B,D].
                   */
                  private void repositionOrdinals( ArrayList<XV5PositionRowOrdinal> aList )
                  {
                          for( int sourceIdx = 0; sourceIdx < aList.size(); sourceIdx++ )
                          {
                                  XV5PositionRowOrdinal sourceOrdinal = aList.get( sourceIdx );
                                  ContextMember sourceMember = (ContextMember)sourceOrdinal.getKey();
                                  String sourceValue = sourceMember.getV5UniqueName();
                                  if( !sourceValue.equals( mPositionRowRule.getSourceValue() ) )
                                  {
                                          continue;
                                  }
                                  int targetIdx;
                                  // When no span matches, targetIdx ends at aList.size(). That
                                  // drives the first branch below and puts the source last.
                                  for( targetIdx = 0; targetIdx < aList.size(); targetIdx++ )
                                  {
                                          if( targetIdx != sourceIdx )
                                          {
                                                  XV5PositionRowOrdinal targetOrdinal = aList.get( targetIdx );
                                                  ContextMember targetMember = (ContextMember)targetOrdinal.getKey();
                                                  String targetValue = targetMember.getNorbeviaUniqueNameNormalized();
                                                  if( !targetValue.equals( mPositionRowRule.getTargetValue() ) )
                                                  {
                                                          continue;
                                                  }
                                                  break;
                                          }
                                  }
                                  int insertIdx;
                                  if( sourceIdx < targetIdx )
                                  {
                                          // Taking the source out shifts the target one place
                                          // left, hence the minus one. The increment below is
                                          // skipped when no target exists, so insertIdx stays at
                                          // the last slot.
                                          insertIdx = targetIdx - 1;
                                          if( targetIdx < aList.size() &&
                                                        !mPositionRowRule.getPositionBefore() )
                                          {
                                                insertIdx++;
                                          }
                                          for( int shiftIdx = sourceIdx + 1; shiftIdx <= insertIdx; shiftIdx++ ) {
                                                  aList.set( shiftIdx - 1, aList.get( shiftIdx ) );
                                          }
                                  }
                                  else /* sourceIdx > targetIdx */
                                  {
                                          // For example, in [A,B,C,D] moving D before A gives
                                          // insertIdx 0 and [D,A,B,C], and moving D after A gives
                                          // insertIdx 1 and [A,D,B,C].
                                          insertIdx = targetIdx;
                                          if( targetIdx < aList.size() &&
                                                      !mPositionRowRule.getPositionBefore() )
                                          {
                                                insertIdx++;
                                          }
                                          for( int shiftIdx = sourceIdx; shiftIdx > insertIdx; shiftIdx-- ) {
                                                  aList.set( shiftIdx, aList.get( shiftIdx - 1 ) );
                                          }
                                  }
                                  // Only the first matching source span is moved per subset,
                                  // whatever other spans share its name.
                                  aList.set( insertIdx, sourceOrdinal );
                                  break;
                          }
                  }

                  /**
                   * Reads the row shown at new index `index` and returns null when any leading
                   * column carries a rowset other than the one expected at that level of
                   * mCurrRowsets. Columns with no rowset are not checked.
                   */
                  private RowValue loadRow( long index )
                  {
                        RowValue row;
                        int numColumns;
                        mBaseIterator.absolute( mapIndex( index ) );
                        row = (RowValue)mBaseIterator.current();
                        numColumns = row.getNumColumns();
                        for( int inx = 0; mCurrRowsets.length > inx && numColumns > inx; inx++ )
                        {

                              ContextBase col =  (ContextBase)row.getColumn( inx );
                              if( col.getRowset() != null &&
                                    col.getRowset().getRowsetId() != mCurrRowsets[ inx ].getRowsetId() )
                              {
                                    return( null );
                              }
                        }
                        return( row );
                  }

                  /**
                   * Searches from the column at the rule rowset's depth for the column with the
                   * rule's rowset id and data item index. If none matches, the last column
                   * inspected is returned, and null is returned when no column is inspected.
                   */
                  private ContextBase getKey( RowValue row )
                  {
                        ContextBase col = null;
                        for( int inx = mCurrRowsets.length - 1; inx < row.getNumColumns(); inx++ )
                        {
                                col = (ContextBase)row.getColumn( inx );
                                if( col.getRowset() != null &&
                                  col.getRowset().getRowsetId() == mPositionRowRule.getRowsetId() &&
                                  col.getDataItemIndex() == mPositionRowRule.getDataItemIndex() )
                                {
                                    break;
                              }
                        }
                        return( col );
                  }

                  /**
                   * Compares only the ancestor columns, those above the rule's rowset. Any
                   * difference means the row belongs to a different parent group.
                   */
                  private boolean isBreakRow( RowValue currRow, RowValue lastRow )
                  {
                        for( int inx = 0; inx < mCurrRowsets.length - 1; inx++ )
                        {
                              if( compareMember( (ContextBase)currRow.getColumn( inx ), (ContextBase)lastRow.getColumn( inx ) ) == false )
                              {
                                    return( true );
                              }
                        }
                        return( false );
                  }

                  /**
                   * Two members are equal when both have no member or both have the same unique
                   * name. Two values are equal when compareTo gives 0. A member compared with a
                   * value is never equal.
                   */
                  private boolean compareMember( ContextBase currCol, ContextBase lastCol )
                  {
                        IMember iMemb1, iMemb2;

                        if (currCol.contextIsAMember() && lastCol.contextIsAMember())
                        {
                            iMemb1 = ((ContextMember)currCol).getMember();
                            iMemb2 = ((ContextMember)lastCol).getMember();
                            if( iMemb1 == null &&
                                  iMemb2 == null )
                            {
                                  return( true );
                            }
                            else if( iMemb1 != null &&
                                        iMemb2 != null )
                            {
                                  return( iMemb1.getUniqueName().equals( iMemb2.getUniqueName() ) );
                            }
                            return( false );
                        }
                        else if( currCol.contextIsAValue() && lastCol.contextIsAValue() )
                        {
                              ContextValue val1 = ((ContextValue)currCol);
                              ContextValue val2 = ((ContextValue)lastCol);
                              return( val1.compareTo( val2 ) == 0 );
                        }
                        return( false );
                  }

                  /**
                   * Copies mOrder[start, last) aside, then writes each span's base ordinals back
                   * in list order from start. For example, spans (10,2),(12,3) reordered to
                   * (12,3),(10,2) put old entries 12..14 at 10..12 and 10..11 at 13..14.
                   */
                  private void updateOrder(
                      ArrayList<XV5PositionRowOrdinal> aList,
                      long start,
                      long last )
                  {
                        long size = last - start;
                        long origin = start;
                        Long orderCopy[] = new Long[ (int)size ];
                        System.arraycopy(
                                 mOrder,
                                 (int) start,
                                 orderCopy,
                                 0,
                                 (int) size );
                        for( int i = 0; i < aList.size(); i++ )
                        {
                              XV5PositionRowOrdinal ordinal = aList.get( i );
                              System.arraycopy(
                                orderCopy,
                                (int) (ordinal.getFirst() - origin),
                                mOrder,
                                (int) start,
                                (int) ordinal.getSpan() );
                            start += ordinal.getSpan();
                        }
                  }
            }

            /**
             * Releases the base iterator opened in the constructor and clears it, so a repeated
             * call has no effect.
             */
            public void release()
            {
                if( (mBaseIterator != null) )
                {
                    mBaseIterator.release();
                    mBaseIterator = null;
                }
            }
        }
    }

    /**
     * Executes child 0, wraps its result in the reordering result set, and exposes that through a
     * hybrid result set tagged with this node's id.
     */
    @Override
    protected IValue executeImpl(XDataContext context)
    {
        IV5ResultSet sourceResult = (IV5ResultSet)((IExecutable)getChild(0)).execute(context);
        V5ResultSet v5Result = new XV5PositionRowResultSet( context, this, sourceResult );
        return new V5HybridResultSet( context, v5Result, getId() );
    }

    public int getType()
    {
        return XNodeTypeEnum.XV5POSITIONROW;
    }

    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    /**
     * The node belongs to its own type's category as well as to every category its superclass
     * reports.
     */
    public boolean isOfCategory(int category)
    {
        if (category == getType()) {
            return true;
        }
        else {
            return super.isOfCategory(category);
        }
    }

    /**
     * Turns each XV5PositionRowRule child element into a rule before the superclass capture sees
     * the input node. The original target is not read here, because the rule constructor copies it
     * from the target.
     */
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        List aPositionRowRuleList = inputNode.elements( XV5POSITIONROWRULE );
        ListIterator itRule = aPositionRowRuleList.listIterator();
        Element ruleElement;
        int edgeNum, rowsetId, dataItemIndex;
        String sourceValue, targetValue;
        boolean positionBefore;

        while( itRule.hasNext() )
        {
            ruleElement = (Element)itRule.next();
            // Integer.parseInt throws NumberFormatException when one of these attributes is
            // missing or not an integer.
            edgeNum = Integer.parseInt( ruleElement.attributeValue( EDGENUM ) );
            rowsetId = Integer.parseInt( ruleElement.attributeValue( ROWSETID ) );
            dataItemIndex = Integer.parseInt( ruleElement.attributeValue( DATAITEMINDEX ) );
            // String.valueOf on a missing attribute yields the text "null" rather than a null
            // reference.
            sourceValue = String.valueOf( ruleElement.attributeValue( SOURCEVALUE ) );
            targetValue = String.valueOf( ruleElement.attributeValue( TARGETVALUE ) );
            // Only the text "true", in any letter case, gives true, so a missing PositionBefore
            // means the source is placed after its target.
            positionBefore = Boolean.parseBoolean( ruleElement.attributeValue( POSITIONBEFORE ) );
            XV5PositionRowRule rule = new XV5PositionRowRule( edgeNum, rowsetId, dataItemIndex, sourceValue, targetValue, positionBefore );
            addPositionRowRule( rule );
            // Each rule element is removed through the list iterator once it has been turned into
            // a rule.
            itRule.remove();
        }

        super.capture( env, inputNode );
    }

    /**
     * Traces each rule as a child element after the superclass's information. The original target
     * value is left out of this output.
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
        XV5PositionRowRule aRule;
        Iterator<XV5PositionRowRule> it = mPositionRowRuleList.iterator();

        while (it.hasNext())
        {
            aRule = it.next();
            trace.beginElement( XV5POSITIONROWRULE, -1 );
            trace.attribute( EDGENUM, Integer.toString( aRule.getEdgeNum() ));
            trace.attribute( ROWSETID, Integer.toString( aRule.getRowsetId() ));
            trace.attribute( DATAITEMINDEX, Integer.toString( aRule.getDataItemIndex() ));
            trace.attribute( SOURCEVALUE, aRule.getSourceValue() );
            trace.attribute( TARGETVALUE, aRule.getTargetValue() );
            trace.attribute( POSITIONBEFORE, Boolean.toString( aRule.getPositionBefore() ));
            trace.endElement( -1 );
        }
    }

    /**
     * Writes this node as one element containing its rule elements and then each child's own
     * formatted dump, in child order.
     */
    public void dumpFormattedXMLQuery(XQETrace trace) {
        trace.beginElement(getNodeTypeName(), -1);
        dumpExtraInfo(trace, true);
        for (int i=0; i<getNumberChildren(); i++) {
            getChild(i).dumpFormattedXMLQuery(trace);
        }
        trace.endElement(-1);
    }

    public void addPositionRowRule( XV5PositionRowRule rule )
    {
        mPositionRowRuleList.add( rule );
    }

    /**
     * Appends the given rules after any existing ones, so they are applied later on the same edge.
     */
    public void addPositionRowRule( List<XV5PositionRowRule> rules )
    {
        mPositionRowRuleList.addAll( rules );
    }

    /**
     * The whole rule list is stored as one element property. Each rule then writes itself through
     * its own persist method.
     */
    protected void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
        if( mPositionRowRuleList != null ) {
            ctx.elementProperty(XV5POSITIONROWRULE, mPositionRowRuleList);
        }
    }

    /**
     * The restored list replaces the current rule list instead of being merged into it. Any other
     * property name is handed to the superclass.
     */
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
    {
        Object val;
        String pname = node.attributeValue("pname");
        if (pname.equals(XV5POSITIONROWRULE)) {
            val = ctx.elementValue(node);
            mPositionRowRuleList = (List<XV5PositionRowRule>) val;
        }
        else {
            super.restoreElementProperty(ctx, node, inputNode);
        }
    }
}
