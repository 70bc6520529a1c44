/*
 * Runs a query node that hides groups of rows on result edges. Each rule names an edge, a source
 * rowset and value, and a context rowset and value; a group on that edge is dropped when its
 * source member matches the rule's source value but its context member does not match the rule's
 * context value. capture reads the rules from the plan XML, the persist and restore methods
 * round-trip them, and dumpExtraInfo traces them. At run time executeImpl executes child 0 and
 * wraps its result in XV5SuppressRowResultSet, which builds a compacted order array of base row
 * ordinals for each edge that has a rule and answers that edge's size, ordinals and iterators
 * through it. Each XV5SuppressRowEdge owns a scrollable base iterator that must be released.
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
import com.norbevia.xqe.util.IReleasable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XV5SuppressRowUsingEdgeContext extends XNode
{
    private static final long serialVersionUID = 0L;
    public final static String NODE_TYPE_NAME = "XV5SuppressRowUsingEdgeContext";
    /**
     * These names are shared by the plan XML read in capture, the trace written by dumpExtraInfo
     * and the persisted properties of XV5SuppressRowRule, so renaming one changes all three
     * formats.
     */
    private static final String XSUPPRESSROWRULE = "XV5SuppressRowRule";
    private static final String EDGENUM = "EdgeNum";
    private static final String SOURCEROWSETID = "SourceRowsetId";
    private static final String SOURCEDATAITEMINDEX = "SourceDataItemIndex";
    private static final String SOURCEVALUE = "SourceValue";
    private static final String CONTEXTROWSETID = "ContextRowsetId";
    private static final String CONTEXTVALUE = "ContextValue";
    

    /**
     * Rules are kept in the order they were added, and duplicates are kept. Every result set
     * executed from this node reads this list when it builds its suppressed edges. Rules for one
     * edge are applied in this order, each on the rows left by the previous one.
     */
    private List<XV5SuppressRowRule> mSuppressRowRuleList = new ArrayList<XV5SuppressRowRule>();
    
    
    public XV5SuppressRowUsingEdgeContext()
    {
    }
    
    
    @Override
    protected IValue executeImpl(XDataContext context)
    {
        // Child 0 must produce an IV5ResultSet, or the cast fails. All suppression work happens
        // eagerly in the XV5SuppressRowResultSet constructor, so executing this node walks every
        // edge that has a rule before anything is returned.
        IV5ResultSet sourceResult = (IV5ResultSet)((IExecutable)getChild(0)).execute(context);
        V5ResultSet v5Result = new XV5SuppressRowResultSet(context,this,sourceResult);
        // The hybrid wrapper is tagged with this node's id, as are the mapped iterators created by
        // the inner result set.
        return new V5HybridResultSet(context, v5Result, getId());
    }

    @Override
    public int getType() 
    {
        return XNodeTypeEnum.XV5SUPPRESSROWUSINGEDGECONTEXT;
    }

    @Override
    public String getNodeTypeName() 
    {
        return XV5SuppressRowUsingEdgeContext.NODE_TYPE_NAME;
    }

    @Override
    public boolean isOfCategory(int category) 
    {
        // This node's own type is matched first, and any other category defers to the base
        // categories.
        if (category == getType())
        {
            return true;
        }
        return super.isOfCategory(category);
    }

    @Override
    public void capture(
            PlanningEnvironment env,
            Element inputNode)
    {
        // Only direct child elements named XV5SuppressRowRule are read as rules.
        List<Element> xsuppressRowRuleList = inputNode.elements(XV5SuppressRowUsingEdgeContext.XSUPPRESSROWRULE);
        ListIterator<Element> itRule = xsuppressRowRuleList.listIterator();
        while (itRule.hasNext())
        {
            Element ruleElement = itRule.next();
            // A missing or non-numeric integer attribute makes Integer.parseInt throw
            // NumberFormatException. A missing SourceValue or ContextValue becomes the text "null"
            // through String.valueOf(Object).
            int edgeNum = Integer.parseInt(ruleElement.attributeValue(XV5SuppressRowUsingEdgeContext.EDGENUM));
            int sourceRowsetId = Integer.parseInt(ruleElement.attributeValue(XV5SuppressRowUsingEdgeContext.SOURCEROWSETID));
            int sourceDataItemIndex = Integer.parseInt(ruleElement.attributeValue(XV5SuppressRowUsingEdgeContext.SOURCEDATAITEMINDEX));
            String sourceValue = String.valueOf(ruleElement.attributeValue(XV5SuppressRowUsingEdgeContext.SOURCEVALUE));
            int contextRowsetId = Integer.parseInt(ruleElement.attributeValue(XV5SuppressRowUsingEdgeContext.CONTEXTROWSETID));
            String contextValue = String.valueOf(ruleElement.attributeValue(XV5SuppressRowUsingEdgeContext.CONTEXTVALUE));
            XV5SuppressRowRule rule = new XV5SuppressRowRule(edgeNum,sourceRowsetId,sourceDataItemIndex,sourceValue,contextRowsetId,contextValue);
            this.addSuppressRowRule(rule);
            // The consumed rule element is removed through the iterator. dom4j's named element
            // list is backed by inputNode, so super.capture below no longer sees the rule
            // elements.
            itRule.remove();
        }
        super.capture(env, inputNode);
    }
    
    @Override
    public void dumpExtraInfo(
            XQETrace trace,
            boolean includeRuntimeSpecifics)
    {
        // Writes one XV5SuppressRowRule element per rule, using the same element and attribute
        // names that capture parses.
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
        Iterator<XV5SuppressRowRule> it = mSuppressRowRuleList.iterator();
        while (it.hasNext())
        {
            XV5SuppressRowRule aRule = it.next();
            trace.beginElement(XV5SuppressRowUsingEdgeContext.XSUPPRESSROWRULE, -1);
            trace.attribute(XV5SuppressRowUsingEdgeContext.EDGENUM, Integer.toString(aRule.getEdgeNum()));
            trace.attribute(XV5SuppressRowUsingEdgeContext.SOURCEROWSETID, Integer.toString(aRule.getSourceRowsetId()));
            trace.attribute(XV5SuppressRowUsingEdgeContext.SOURCEDATAITEMINDEX, Integer.toString(aRule.getSourceDataItemIndex()));
            trace.attribute(XV5SuppressRowUsingEdgeContext.SOURCEVALUE, aRule.getSourceValue());
            trace.attribute(XV5SuppressRowUsingEdgeContext.CONTEXTROWSETID, Integer.toString(aRule.getContextRowsetId()));
            trace.attribute(XV5SuppressRowUsingEdgeContext.CONTEXTVALUE, aRule.getContextValue());
            trace.endElement(-1);
        }
    }
    
    
    @Override
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        // Writes this node as an element named after its type, then its rules, then each child's
        // query in child order.
        trace.beginElement(getNodeTypeName(), -1);
        dumpExtraInfo(trace, true);
        for (int i = 0; i < getNumberChildren(); i++)
        {
            getChild(i).dumpFormattedXMLQuery(trace);
        }
        trace.endElement(-1);
    }

    
    public void addSuppressRowRule(XV5SuppressRowRule rule)
    {
        // Appends without checking for duplicates or for an edge number in range. An out-of-range
        // edge number fails only when a result set is built from this node.
        mSuppressRowRuleList.add(rule);
    }
    

    public void addSuppressRowRule(List<XV5SuppressRowRule> rules)
    {
        // Appends every rule of the given list, in list order, after the existing ones.
        mSuppressRowRuleList.addAll(rules);
    }
    

    @Override
    protected void persistElementProperties(XQEPersistContext ctx)
    {
        super.persistElementProperties(ctx);
        if (mSuppressRowRuleList != null)
        {
            // The list is written as a single property named XV5SuppressRowRule, which is the same
            // name restoreElementProperty checks for when reading it back.
            ctx.elementProperty(XV5SuppressRowUsingEdgeContext.XSUPPRESSROWRULE, mSuppressRowRuleList);
        }
    }

    
    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
    {
        // Only the XV5SuppressRowRule property is handled here. It replaces the whole rule list,
        // including any rules added earlier, with the restored object cast unchecked to a List.
        // Every other property goes to the superclass.
        String pname = node.attributeValue("pname");
        if (pname.equals(XSUPPRESSROWRULE))
        {
            Object val = ctx.elementValue(node);
            mSuppressRowRuleList = (List)val;
        }
        else
        {
            super.restoreElementProperty(ctx, node, inputNode);
        }
    }
    
    /**
     * Result set over the child's output. Edges that have rules report through per-edge order
     * arrays, and other edges are left to the base result set. Cell iterators are always wrapped,
     * even when no edge carries a rule.
     */
    private class XV5SuppressRowResultSet extends V5ResultSet
    {
        // This array is sized to equal the number of edges so that we can index using edge positional ordinal 
        private XV5SuppressRowEdge[] mSuppressRowEdges;
         
        XV5SuppressRowResultSet(XDataContext context, XNode node, IV5ResultSet sourceResult)
        {
            super(context, node, sourceResult);
            try
            {
                // mEdges comes from the V5ResultSet superclass. Each rule's edge number must lie
                // in 0..numEdges-1, or the array access throws; the catch below then releases
                // whatever edges were already built before rethrowing.
                int numEdges = mEdges.length;
                // Edges without any suppress row rule keep a null entry
                mSuppressRowEdges = new XV5SuppressRowEdge[numEdges];
                
                Iterator<XV5SuppressRowRule> it = mSuppressRowRuleList.iterator();
                while (it.hasNext())
                {
                    XV5SuppressRowRule suppressRowRule = it.next();
                    
                    int edgeNum = suppressRowRule.getEdgeNum();
                    // Only the first rule seen for an edge builds that edge's XV5SuppressRowEdge.
                    // doSuppress then applies every rule for that edge, so later rules for the
                    // same edge are skipped here rather than applied twice.
                    if (mSuppressRowEdges[edgeNum] == null)
                    {
                        mSuppressRowEdges[edgeNum] = new XV5SuppressRowEdge(mEdges[edgeNum]);
                        mSuppressRowEdges[edgeNum].doSuppress();
                    }
                }
            }
            catch(RuntimeException e)
            {
                release();
                throw e;
            }
        }
        

        @Override
        public long mapV5EdgeOrdinal(RSAPIEdge edge, long oldOrdinal)
        {
            // Translates a position on the suppressed edge into a base ordinal. For example, if
            // the order array is [0, 3, 4] after suppression, position 1 maps to base ordinal 3,
            // and any position from 3 upward maps to the base edge size.
            int edgeNum = edge.getPositionalOrdinal();
            if (mSuppressRowEdges[edgeNum] == null)
            {
                return oldOrdinal;
            }
            else
            {
                return mSuppressRowEdges[edgeNum].mapIndex(oldOrdinal);
            }
        }

        
        @Override
        public XIterator getV5EdgeIterator(RSAPIEdge edge)
        {
            // An unsuppressed edge hands back the base iterator unchanged. A suppressed edge gets
            // a mapped wrapper built from this result set and the base edge's scrollable iterator.
            int edgeNum = edge.getPositionalOrdinal();
            if (mSuppressRowEdges[edgeNum] == null)
            {
                return getBaseResultSet().getV5EdgeIterator(edge);
            }
            else
            {
                return new V5ScrollableMappedEdgeIterator(
                        getDataContext(),
                        this,
                        edge,
                        getBaseResultSet().getScrollableV5EdgeIterator(edge), // Note that the base iterator *must be* scrollable 
                        XV5SuppressRowUsingEdgeContext.this.getId());
            }
        }

        
        @Override
        public long getV5EdgeSize(RSAPIEdge edge)
        {
            // A suppressed edge reports the rows left after all its rules have run, not the base
            // row count.
            int edgeNum = edge.getPositionalOrdinal();
            if (mSuppressRowEdges[edgeNum] == null)
            {
                return getBaseResultSet().getV5EdgeSize(edge);
            }
            else
            {
                return mSuppressRowEdges[edgeNum].getUpdatedNumRows();
            }
        }

        
        @Override
        public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge)
        {
            // Makes the same choice as getV5EdgeIterator and returns a fresh mapped wrapper on
            // each call.
            int edgeNum = edge.getPositionalOrdinal();
            if (mSuppressRowEdges[edgeNum] == null)
            {
                return getBaseResultSet().getScrollableV5EdgeIterator(edge);
            }
            else
            {
                return new V5ScrollableMappedEdgeIterator(
                        getDataContext(),
                        this,
                        edge,
                        getBaseResultSet().getScrollableV5EdgeIterator(edge), 
                        XV5SuppressRowUsingEdgeContext.this.getId());
            }
        }

        
        @Override
        public XCellIterator getV5CellIterator()
        {
            // Built over the base scrollable cell iterator on every call, whether or not any edge
            // is suppressed.
            return new V5ScrollableMappedCellIterator(
                    getDataContext(),
                    this,
                    getBaseResultSet().getScrollableV5CellIterator(), // Note that the base iterator *must be* scrollable 
                    XV5SuppressRowUsingEdgeContext.this.getId());
        }
        
        
        @Override
        public XScrollableCellIterator getScrollableV5CellIterator()
        {
            // Same wrapper as getV5CellIterator, returned as the scrollable type.
            return new V5ScrollableMappedCellIterator(
                    getDataContext(),
                    this,
                    getBaseResultSet().getScrollableV5CellIterator(), // Note that the base iterator *must be* scrollable 
                    XV5SuppressRowUsingEdgeContext.this.getId());
        }
        
        
        @Override
        public void releaseImpl() 
        {
            // Releases each edge's base iterator and clears its slot before the superclass release
            // runs. This also runs from the constructor's catch, when some slots may still be
            // null.
            if (mSuppressRowEdges != null)
            {
                for (int i = 0; i < mSuppressRowEdges.length; i++)
                {
                    if (mSuppressRowEdges[i] != null)
                    {
                        mSuppressRowEdges[i].release();
                        mSuppressRowEdges[i] = null;
                    }
                }
                mSuppressRowEdges = null;
            }
            mSuppressRowEdges = null;
            
            super.releaseImpl();
        }

        
        /**
         * Holds the row order of an edge after its suppress row rules are applied.
         */
        private final class XV5SuppressRowEdge implements IReleasable
        {            
            protected RSAPIEdge mEdge;
            /**
             * Number of rows still visible on the edge. It starts at the base edge size and drops
             * by the length of each suppressed group.
             */
            private long mUpdatedNumRows;
            /**
             * Maps a visible position to a base ordinal. Once groups have been shifted out, only
             * the first mUpdatedNumRows entries are meaningful.
             */
            private Long[] mOrder;
            /**
             * Owned scrollable iterator over the base edge. It loads rows while rules are applied
             * and is freed by release.
             */
            private IScrollableIterator mBaseIterator;


            /**
             * Map an index in the suppressed order to the base result set. An index past the
             * remaining rows maps to the end of the base edge.
             * 
             * @param index - The index with respect to the sort order
             * @return - The actual index for the row that we are looking for
             */
            public long mapIndex(long index)
            {
                // With mUpdatedNumRows = 3 and a base edge of 5 rows, an index of 3 or more
                // returns 5, the base end position, instead of reading past the compacted entries.
                if (index >= mUpdatedNumRows)
                {
                    return getBaseResultSet().getV5EdgeSize(mEdge);
                }
                else
                {
                    return mOrder[(int)index];
                }
            }
                        

            /**
             * Applies one rule to this edge. It holds the chain of rowsets from the edge's root
             * down to the rule's source rowset, which is used to decide which rows belong to that
             * rowset and where groups break.
             */
            private final class XV5SuppressRowApply
            {
                XV5SuppressRowRule mSuppressRowRule = null;
                private RSAPIEdgeRowset[] mCurrRowsets = null;
                
                
                XV5SuppressRowApply(XV5SuppressRowRule theSuppressRowRule)
                {
                    mSuppressRowRule = theSuppressRowRule;

                    // Try to find the target rowset for the rule within this edge
                    ArrayList<RSAPIEdgeRowset> myRowsets = new ArrayList<RSAPIEdgeRowset>();
                    // The first rowset on the edge whose id equals the rule's source rowset id is
                    // taken. If none matches, the path stays empty.
                    int inx = 0;
                    RSAPIEdgeRowset rowset = null;
                    while (inx < mEdge.getNumRowsets())
                    {
                        RSAPIEdgeRowset candidate = mEdge.getRowset(inx);
                        if (candidate.getRowsetId() == mSuppressRowRule.getSourceRowsetId())
                        {
                            rowset = candidate;
                            break;
                        }
                        inx++;
                    }
                    // Walks up through the parent rowsets, collecting the source rowset first and
                    // the root last.
                    while (rowset != null)
                    {
                        myRowsets.add(rowset);
                        rowset = rowset.getParentRowset();
                    }

                    // The array as is it is built from most detailed to least detailed
                    // Reorder the array so that it is the other way around so that it 
                    // corresponds to the column order within the rows that return data
                    Collections.reverse(myRowsets);
                    mCurrRowsets = myRowsets.toArray(new RSAPIEdgeRowset[myRowsets.size()]);
                }
                
                
                /**
                 * Skips rows that loadRow rejects, then walks forward while rows share the same
                 * parent columns and the same key member, forming one group. At the first row
                 * outside a group, the group's last row is tested. If it is suppressed, the group
                 * is cut out of mOrder and the group's start is returned; otherwise start moves on
                 * to the next group and the walk continues. For example, with keys A, A, B, B, C
                 * and A suppressed, rows 0-1 are removed, mUpdatedNumRows drops from 5 to 3 and 0
                 * is returned.
                 */
                public long suppressSubset(long start)
                {
                    RowValue currRow = null;
                    for (; start < mUpdatedNumRows; start++)
                    {
                        currRow = loadRow(start);
                        if (currRow != null)
                        {
                            break;
                        }
                    }
                    if (start >= mUpdatedNumRows)
                    {
                        // We can cheat here and return even though we have walked to the end
                        // of the edge. When we return start here, we get the following sequence.
                        // With A (start): 
                        //     Loop (For entry in 0...edgesize)
                        //     Return A (>= edgesize)  //input range
                        //     Map A to A (>= edgesize) //input range
                        //     Return edgesize          //base range
                        return start;
                    }
                    
                    long rowsSuppressed = 0;
                    // The bound includes mUpdatedNumRows so the last group is still tested. At
                    // curr == mUpdatedNumRows nothing is loaded, and control falls through to
                    // suppressRow with the group's last row.
                    for (long curr = start + 1; curr <= mUpdatedNumRows; curr++)
                    {
                        // The copy is taken before currRow is reloaded, so the previous row's
                        // columns are still available to compare and test.
                        RowValue lastRow = (RowValue)currRow.copy();
                        if (curr < mUpdatedNumRows)
                        {
                            currRow = loadRow(curr);
                            // There may be mixed rowsets within the current edge. If the new row doesn't contain
                            // the context rowset we are looking for, then it is as though we have reached the end
                            // of the group.
                            if (currRow != null)
                            {
                                if (isBreakRow(currRow, lastRow))
                                {
                                    currRow = null;
                                }
                            }
                            // If the two rows belong to the same group, then don't do anything, just progress 
                            // one more row
                            if (currRow != null) 
                            {
                                if (compareMember(getKey(currRow), getKey(lastRow)))
                                {
                                    continue;
                                }
                            }
                        }
                        // At this point, the current position of the iterator does *not* belong to the same two column group
                        // as the start member of the iterator. It is either a different key within the rowset or belongs to a
                        // completely different rowset altogether.
                        // By design, walking and testing for suppression was done upwards so we need to test and back up.
                        if (suppressRow(lastRow))
                        {
                            // The group runs from start to curr - 1, so curr - start rows are
                            // removed, and start is left at the group's first position for the
                            // caller.
                            rowsSuppressed = curr - start;
                            break;
                        }
                        // Don't forget to progress start so that we are not walking all over the suppressed values
                        start = curr;
                        // Reaching the end, or a row that loadRow rejected, ends this call. The
                        // next call from doSuppress resumes at curr and skips rejected rows
                        // itself.
                        if (curr >= mUpdatedNumRows)
                        {
                            break;
                        }
                        if (currRow == null)
                        {
                            break;
                        }
                    }
                    if (rowsSuppressed > 0)
                    {
                        updateOrder(start, rowsSuppressed);                        
                    }
                    
                    return start;
                }
                
                
                private boolean suppressRow(RowValue aRow)
                {
                    // A group is suppressed when its key member's V5 unique name equals the rule's
                    // source value and the context column's normalized unique name differs from
                    // the rule's context value. A null key never suppresses. Both columns are cast
                    // to ContextMember.
                    boolean suppressed = false;
                    ContextMember sourceMember = (ContextMember)getKey(aRow);
                    if (sourceMember == null)
                    {
                        return suppressed;
                    }
                    String sourceValue = sourceMember.getV5UniqueName();
                    if (sourceValue.equals(mSuppressRowRule.getSourceValue()))
                    {
                        ContextMember contextMember = (ContextMember)getContext(aRow);
                        String contextValue = contextMember.getNorbeviaUniqueNameNormalized();
                        if (!contextValue.equals(mSuppressRowRule.getContextValue()))
                        {
                            suppressed = true;
                        }
                    }
                    return suppressed;
                }
                
                
                private RowValue loadRow(long index)
                {
                    // Moves the base iterator to the base ordinal for the visible index. It
                    // returns null when any of the first path columns belongs to a rowset other
                    // than the matching path entry. Columns with no rowset, and columns beyond the
                    // path length or the row width, are not checked.
                    mBaseIterator.absolute(mapIndex(index));
                    RowValue row = (RowValue)mBaseIterator.current();
                    int numColumns = row.getNumColumns();
                    for (int inx = 0; inx < mCurrRowsets.length && numColumns > inx; inx++)
                    {
                        ContextBase col = (ContextBase)row.getColumn(inx);
                        if (col.getRowset() != null && 
                            col.getRowset().getRowsetId() != mCurrRowsets[inx].getRowsetId())
                        {
                            // We found a column in our path that belongs to a different rowset
                            // The mixed rowset approach is considered as a different granularity grouping
                            return null;
                        }
                    }
                    return row;
                }
                
                
                private ContextBase getKey(RowValue row)
                {
                    // Scans from the path's last level onward and stops at the first column of the
                    // source rowset. If none matches, the last column scanned is returned; null is
                    // returned only when the scan does not run at all.
                    ContextBase col = null;
                    for (int inx = mCurrRowsets.length - 1; inx < row.getNumColumns(); inx++)
                    {
                        col = (ContextBase)row.getColumn(inx);
                        if (col.getRowset() != null)
                        {
                            if (col.getRowset().getRowsetId() == mSuppressRowRule.getSourceRowsetId())
                            {
                                break;
                            }
                        }
                    }                    
                    return col;
                }

                
                private ContextBase getContext(RowValue row)
                {
                    // Same scan as getKey, starting from column 0 and looking for the context
                    // rowset. With no match it returns the row's last column, or null for a row
                    // with no columns.
                    ContextBase col = null;
                    for (int inx = 0; inx < row.getNumColumns(); inx++)
                    {
                        col = (ContextBase)row.getColumn(inx);
                        if (col.getRowset() != null)
                        {
                            if (col.getRowset().getRowsetId() == mSuppressRowRule.getContextRowsetId())
                            {
                                break;
                            }
                        }
                    }                    
                    return col;
                }
                
                
                private boolean isBreakRow(RowValue currRow, RowValue lastRow)
                {
                    // Compares every path level above the source level, column by column. Any
                    // difference means the rows sit under different parents, so the group ends
                    // even if the keys match. With a path of one rowset, nothing is compared.
                    for (int inx = 0; inx < mCurrRowsets.length - 1; inx++)
                    {
                        if (!compareMember((ContextBase)currRow.getColumn(inx), (ContextBase)lastRow.getColumn(inx)))
                        {
                            return true;
                        }
                    }                    
                    return false;
                }
                
                
                /**
                 * Compare two rowset members at the same level.
                 */
                private boolean compareMember(ContextBase currCol, ContextBase lastCol)
                {
                    // Returns True if they are the same values
                    if (currCol.contextIsAMember() && lastCol.contextIsAMember())
                    {
                        IMember iMemb1 = ((ContextMember)currCol).getMember();
                        IMember iMemb2 = ((ContextMember)lastCol).getMember();
                       
                        // Nulls are considered the same
                        if (iMemb1 == null && iMemb2 == null)
                        {
                            return true;
                        }
   
                        if(iMemb1 != null && iMemb2 != null)
                        {
                            return iMemb1.getUniqueName().equals(iMemb2.getUniqueName());
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else if (currCol.contextIsAValue() && lastCol.contextIsAValue())
                    {
                        ContextValue val1 = (ContextValue)currCol;
                        ContextValue val2 = (ContextValue)lastCol;
                        return val1.compareTo(val2) == 0;
                    }
                    return false;
                }


                private void updateOrder(long start, long rowsSuppressed)
                {
                    // Shift the remaining rows down over the suppressed ones
                    long first = (int)(start + rowsSuppressed);
                    // For example, with 6 visible rows, start 1 and rowsSuppressed 2, entries 3-5
                    // are copied to 1-3 and mUpdatedNumRows becomes 4. Entries 4-5 keep stale
                    // values, but they lie beyond the visible count.
                    int size = (int)(mUpdatedNumRows - first);
                    if (size > 0)
                    {
                        System.arraycopy(mOrder, (int)first, mOrder, (int)start, size);
                    }
                    mUpdatedNumRows = mUpdatedNumRows - rowsSuppressed;
                }
            }
            
            

            XV5SuppressRowEdge(RSAPIEdge edge)
            {
                try
                {
                    mEdge = edge;
                    // Every base row starts out visible. The base iterator stays open for the life
                    // of this edge and is released by release, including when this constructor
                    // fails.
                    mUpdatedNumRows = getBaseResultSet().getV5EdgeSize(mEdge);
                    mBaseIterator = getBaseResultSet().getScrollableV5EdgeIterator(mEdge); 
                    
                }
                catch(RuntimeException e)
                {
                    release();
                    throw e;
                }
            }


            public long getUpdatedNumRows()
            {
                return mUpdatedNumRows;
            }
            
            
            public void doSuppress()
            {
                // Builds the identity order over the visible count. It then runs each rule whose
                // edge number matches this edge's positional ordinal, calling suppressSubset until
                // it returns a position at or past the shrinking row count. Rules run in list
                // order, each over the rows earlier rules left.
                mOrder = new Long[(int)mUpdatedNumRows];
                for (int i = 0; i < (int)mUpdatedNumRows; i++)
                {
                    mOrder[i] = new Long(i);
                }
                // Apply all the appropriate rules for the edge
                for (int inx = 0; inx < mSuppressRowRuleList.size(); inx++)
                {
                    XV5SuppressRowRule suppressRowRule = mSuppressRowRuleList.get(inx);
                    if (suppressRowRule.getEdgeNum() == mEdge.getPositionalOrdinal())
                    {
                        XV5SuppressRowApply suppressRowApply = new XV5SuppressRowApply(suppressRowRule);
                        for (long start = 0; start < mUpdatedNumRows;)
                        {
                            start = suppressRowApply.suppressSubset(start);
                        }
                    }
                }
            }
                        
            
            @Override
            public void release()
            {
                if (mBaseIterator != null)
                {
                    mBaseIterator.release();
                    // The field is cleared after releasing, so a repeated call does nothing.
                    mBaseIterator = null;
                }
            }
        }
    }

    
    /**
     * Holds the values of one rule. The no-argument constructor leaves the integers at zero and
     * the strings null until restore fills them in.
     */
    public static final class XV5SuppressRowRule implements IXQEPersist
    {
        private int mEdgeNum;
        private int mSourceRowsetId;
        private int mSourceDataItemIndex;
        private String mSourceValue;
        private int mContextRowsetId;
        private String mContextValue;
        
        
        public XV5SuppressRowRule()
        {
        }
        
        
        public XV5SuppressRowRule(int theEdgeNum, int theSourceRowsetId, int theSourceDataItemIndex, String theSourceValue, int theContextRowsetId,
                String theContextValue)
        {
            mEdgeNum = theEdgeNum;
            mSourceRowsetId = theSourceRowsetId;
            mSourceDataItemIndex = theSourceDataItemIndex;
            mSourceValue = theSourceValue;
            mContextRowsetId = theContextRowsetId;
            mContextValue = theContextValue;
        }
        
        
        public int getEdgeNum()
        {
            return mEdgeNum;
        }
        
        
        public int getSourceRowsetId()
        {
            return mSourceRowsetId;
        }
        
        
        public int getSourceDataItemIndex()
        {
            return mSourceDataItemIndex;
        }
        
        
        public String getSourceValue()
        {
            return mSourceValue;
        }
        
        
        public int getContextRowsetId()
        {
            return mContextRowsetId;
        }
        
        
        public String getContextValue()
        {
            return mContextValue;
        }
        
        
        @Override
        public void persist(XQEPersistContext ctx, String optionalName)
        {
            // Attributes are written only when beginElement returns true.
            if (ctx.beginElement(this, optionalName, -1))
            {
                persistAttributeProperties(ctx);
                ctx.endElement();
            }
        }
        
        
        public void persistAttributeProperties(XQEPersistContext ctx)
        {
            // Integer fields are written boxed, and restoreAttributeProperty casts the restored
            // values back to Integer and String, so the two sides must stay in step.
            ctx.property(EDGENUM, Integer.valueOf(mEdgeNum));
            ctx.property(SOURCEROWSETID, Integer.valueOf(mSourceRowsetId));
            ctx.property(SOURCEDATAITEMINDEX, Integer.valueOf(mSourceDataItemIndex));
            ctx.property(SOURCEVALUE, mSourceValue);
            ctx.property(CONTEXTROWSETID, Integer.valueOf(mContextRowsetId));
            ctx.property(CONTEXTVALUE, mContextValue);            
        }
        
        
        @Override
        public void restore(XQERestoreContext ctx, Element node)
        {
            restoreAttributes(ctx, node);
        }
        
        
        public void restoreAttributes(XQERestoreContext ctx, Element node)
        {
            // Each attribute is dispatched by name. Names that restoreAttributeProperty does not
            // list are ignored, and a missing attribute leaves its field at the constructor
            // default.
            int size = node.attributeCount();
            for (int i = 0; i < size; i++)
            {
                Attribute att = node.attribute(i);
                restoreAttributeProperty(ctx, att, node);
            }
        }
        
        
        protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node)
        {   
            String attName = att.getName();
            if (attName.equals(EDGENUM))
            {
                Object val = ctx.attributeValue(att);
                mEdgeNum = ((Integer)val).intValue();
            }
            else if (attName.equals(SOURCEROWSETID))
            {
                Object val = ctx.attributeValue(att);
                mSourceRowsetId = ((Integer)val).intValue();
            }
            else if (attName.equals(SOURCEDATAITEMINDEX))
            {
                Object val = ctx.attributeValue(att);
                mSourceDataItemIndex = ((Integer)val).intValue();
            }
            else if (attName.equals(SOURCEVALUE))
            {
                Object val = ctx.attributeValue(att);
                mSourceValue = (String)val;
            }
            else if (attName.equals(CONTEXTROWSETID))
            {
                Object val = ctx.attributeValue(att);
                mContextRowsetId = ((Integer)val).intValue();
            }
            else if (attName.equals(CONTEXTVALUE))
            {
                Object val = ctx.attributeValue(att);
                mContextValue = (String)val;
            }
        }
    }
}
