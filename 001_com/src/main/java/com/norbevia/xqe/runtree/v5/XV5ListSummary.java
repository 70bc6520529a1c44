/*
 * Turns a dimensional list result into a list with summary rows inserted wherever a group ends.
 * executeImpl readies each XV5ListSummarySpec, links inner rules to the rule on their break
 * rowset's footer, runs child 0 and wraps its result in XV5ListSummaryResultSet. That result set's
 * iterator pulls source rows one at a time and flattens each into a member-and-measure list. It
 * feeds detail values to every matching rule, and when a rule's break member changes it builds
 * summary rows from the last cached detail row, emits them, then replays the held detail row so it
 * starts the new group. Header and filler rows wait until pending summaries are out, and end of
 * data closes the remaining groups; the rules and their running state belong to the node and are
 * shared by every iterator.
 */
package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.function.ISetFunction;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.set.Avg;
import com.norbevia.xqe.function.set.Count;
import com.norbevia.xqe.function.set.Max;
import com.norbevia.xqe.function.set.Min;
import com.norbevia.xqe.function.set.Sum;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.virtual.VirtualMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.HResultSetException;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.runtree.ValueList;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.CalcMemberReferencePrefixes;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Runtree node holding the list summary rules; the rules are filled by addListSummarySpec or
 * capture and made ready in executeImpl before any row is read.
 */
public class XV5ListSummary extends XNode
{
    /**
     * Wraps the source result so that its tabular view carries summary rows; the source is kept to
     * feed each new iterator and is released with this result.
     */
    private class XV5ListSummaryResultSet extends CubeHybridResultSet {

        /**
         * Source result taken over by this wrapper; released and cleared in releaseImpl.
         */
        protected ICubeResultSet originalDimensionalResult;

        XV5ListSummaryResultSet(XDataContext context, ICubeResultSet sourceResult)
        {
            super(context, sourceResult, XV5ListSummary.this.getId(), CacheHints.cacheNone());
            originalDimensionalResult = sourceResult;
        }

        @Override
        public ITabularIterator getTabularIterator()
        {
            // Break members and summary states live on the node's rules, so they are cleared
            // before a new pass; otherwise the first row of the new pass would be compared with
            // the last break member of the previous one.
            resetBreaks();
            resetSummaries();
            return new V5ListSummaryMDTabularIterator(getDataContext(), XV5ListSummary.this.getId());
        }

        @Override
        public int getNumAxes()
        {
            // Always reports one axis, whatever the source has.
            return 1;
        }

        /**
         * Clears the remembered break member and the break-found flag of every rule; after this,
         * the next break-rowset member a rule sees is recorded, not treated as a break.
         */
        public void resetBreaks(){
            for (XV5ListSummarySpec aSpec : mV5ListSummarySpecs){
                aSpec.resetBreakMember();
                aSpec.resetBreakFound();
            }
        }

        /**
         * Starts a fresh summary state on every rule, dropping any partly accumulated values.
         */
        public void resetSummaries(){
            for (XV5ListSummarySpec aSpec : mV5ListSummarySpecs){
                aSpec.resetSummary();
            }
        }

        /**
         * Clears only the break-found flags; used after each row's break checks so an outer rule's
         * break does not carry into the next row.
         */
        public void resetBreakFound(){
            for (XV5ListSummarySpec aSpec : mV5ListSummarySpecs){
                aSpec.resetBreakFound();
            }
        }

        @Override
        public void releaseImpl()
        {
            // Releases the source at most once, nulling the reference so a second call skips it.
            if ( originalDimensionalResult != null )
            {
                originalDimensionalResult.release();
                originalDimensionalResult = null;
            }
            super.releaseImpl();
        }


        /**
         * Iterator that interleaves summary rows with the source rows; all state below belongs to
         * one pass and is cleared in release.
         */
        private final class V5ListSummaryMDTabularIterator extends XTabularIterator
        {
            /**
             * Set once end of data is reached with nothing pending; later calls return null at
             * once.
             */
            private boolean mEod = false;
            protected ITabularIterator sourceTabularIterator;
            /**
             * Group members per summary rowset id, gathered from the cached detail row when a
             * break closes a group; keys sort ascending.
             */
            private SortedMap<Integer, List<IValue>> rowItems;
            /**
             * Finished summary values per summary rowset id, waiting to be put into rows with the
             * matching rowItems entry.
             */
            private SortedMap<Integer, List<IValue>> summaries;
            /**
             * Built summary rows; a stack, so the row pushed last by constructRows comes out
             * first.
             */
            private Stack<IRow> summaryRowBuffer;
            /**
             * Detail rows that caused a break; fetchRowFromCache replays them after the summary
             * rows so their values start the new group.
             */
            private Stack<IRow> detailRowBuffer;
            /**
             * Header and filler rows read while a detail group was still open; returned in arrival
             * order after the summaries.
             */
            private List<IRow> headerFillerRowBuffer;
            /**
             * First column position of each distinct level or measure seen in a flattened row,
             * used by padMissmembersToFlatMemberList to put missing entries back in place.
             */
            private SortedMap<Integer, IMetadata> rowMemberIndexMetadataMap;
            /**
             * Maps each level or measure to the context member that fills its slot when a row
             * lacks it.
             */
            private Map<IMetadata, ContextMember> rowMetadataContextMemberMap;
            /**
             * Copy of the last detail row processed; its members fill the group columns of a
             * summary row, and null means no detail has been seen yet.
             */
            private RowValue mRowCache;
            /**
             * These flags are set as side effects of flattenContextMembersFromRow for the row it
             * last looked at; a null row returns early and leaves them unchanged.
             */
            private boolean isHeader = false;
            private boolean isEmptySummary = false;
            private boolean isFillerRow = false;
            private static final String FILLER_MEMBER = "FillerMember";
            private V5ListSummaryMDTabularIterator(XDataContext xDataContext, Integer theNodeId)
            {
                // The source iterator is only obtained when the source is a CubeHybridResultSet;
                // otherwise it stays null.
                super(xDataContext, theNodeId);
                rowItems = new TreeMap<Integer, List<IValue>>();
                summaries = new TreeMap<Integer, List<IValue>>();
                summaryRowBuffer = new Stack<IRow>();
                detailRowBuffer = new Stack<IRow>();
                rowMemberIndexMetadataMap = new TreeMap<Integer, IMetadata>();
                rowMetadataContextMemberMap = new HashMap<IMetadata, ContextMember>();
                headerFillerRowBuffer = new ArrayList<IRow>();
                if (XV5ListSummaryResultSet.this.originalDimensionalResult instanceof CubeHybridResultSet){
                    sourceTabularIterator = ((CubeHybridResultSet)originalDimensionalResult).getTabularIterator();
                }
            }

            @Override
            public Object nextImpl()
            {
                // Returns rows in this order: pending summary rows, held header and filler rows,
                // replayed detail rows, then the next source row. A source row that closes a group
                // yields its summary row instead, with the detail row held for a later call.
                if (mEod) {
                    return null;
                }

                // Anything buffered by an earlier call goes out before the source is read again.
                IRow resultRow = fetchRowFromCache();
                if (null != resultRow){
                    return resultRow;
                }

                IRow aRow = (IRow)sourceTabularIterator.next();

                // Flattening also sets isHeader, isEmptySummary and isFillerRow for this row.
                List<ContextBase> flatMemberList = flattenContextMembersFromRow(aRow);

                // Rows of a rowset with no data items carry no values to summarize and pass
                // through unchanged.
                if (isEmptySummary && aRow != null) {
                    return aRow;
                }
                // Loops past consecutive header and filler rows, copying each into the buffer,
                // until a detail row or end of data is reached.
                while (null != aRow && (isHeader || isFillerRow ) ){
                    //Buffer header and filler rows so a pending summary of the previous detail can be emitted first
                    if (null == mRowCache) {
                        //there is no detail yet, so return the row as is
                        return aRow;
                    } else {
                        headerFillerRowBuffer.add((IRow)aRow.copy());
                        aRow = (IRow)sourceTabularIterator.next();
                        flatMemberList = flattenContextMembersFromRow(aRow);
                    }
                }

                //rebuild the metadata when the row carries more members than known so far
                if (null != flatMemberList && rowMetadataContextMemberMap.size() < flatMemberList.size()){
                    // The map only grows: a row with fewer entries than the map keeps the old map
                    // and is padded instead.
                    buildRowMetadataList(flatMemberList);
                }

                // No header or filler is waiting, so the row is checked for breaks directly and
                // becomes the new cached detail row.
                if (null != aRow && headerFillerRowBuffer.isEmpty()){
                    resultRow = processRow(aRow, flatMemberList);
                    // The copy is stored after processRow, so during processRow mRowCache still
                    // holds the previous detail row whose members describe the group being closed.
                    mRowCache = (RowValue)aRow.copy();
                }

                // Headers arrived after the cached detail row, so the previous groups end here:
                // the new row is held, and summaries are built from mRowCache so they come out
                // before the headers.
                if (null != aRow && !headerFillerRowBuffer.isEmpty()){
                    detailRowBuffer.add((IRow)aRow.copy());
                    flatMemberList = flattenContextMembersFromRow(mRowCache);
                    resultRow = processRestRows(mRowCache, flatMemberList);
                    //Reset break flag on each row
                    resetBreaks();
                }

                // End of data: every open group is closed from the last cached detail row, and end
                // of data is only marked once that yields nothing and no summary rows wait.
                if (aRow == null) {
                    flatMemberList = flattenContextMembersFromRow(mRowCache);
                    resultRow = processRestRows(mRowCache, flatMemberList);
                    if (summaryRowBuffer.isEmpty() && null == resultRow){
                        resetBreaks();
                        mEod = true;
                        return null;
                    }else{
                        // With mRowCache null, processRestRows later gets a null list and returns
                        // null, so a call that finds the buffers empty and no source row marks end
                        // of data.
                        mRowCache = null;
                    }
                }

                return resultRow;
            }


            /**
             * Priority is summary rows, then header and filler rows in order, then a held detail
             * row. A replayed detail row becomes mRowCache and runs through processRow again,
             * which now adds its values to the new group because the break member was already
             * updated; if that raises another break, a summary row is returned and the detail row
             * is held again.
             */
            private IRow fetchRowFromCache()
            {
                IRow result = null;

                if (!summaryRowBuffer.isEmpty()){
                    result = summaryRowBuffer.pop();
                }

                if (result == null && !headerFillerRowBuffer.isEmpty()){
                    result = headerFillerRowBuffer.remove(0);
                }

                if (result == null && !detailRowBuffer.isEmpty()){
                    IRow bufferRow = detailRowBuffer.pop();
                    mRowCache = (RowValue)bufferRow.copy();
                    List<ContextBase> flatMemberList = flattenContextMembersFromRow(bufferRow);
                    result = processRow(bufferRow, flatMemberList);
                }

                return result;
            }

            /**
             * Turns the gathered group members and summary values into rows on summaryRowBuffer
             * and returns the first to emit. Summary rowsets without group members get
             * measure-only rows, but only those whose keys sort before the first key that has
             * members. For each member key the row holds the members, then each summary at its
             * data item index past the members: with members [Region, City] and a summary of data
             * item index 1, the value lands at position 3.
             */
            private IRow constructRows()
            {
                Set<Integer> membersKeySet = rowItems.keySet();
                Iterator<Integer> memberIterator = membersKeySet.iterator();
                Set<Integer> summariesKeySet = summaries.keySet();
                Iterator<Integer> summariesIterator = summariesKeySet.iterator();
                while (summariesIterator.hasNext())
                {
                    Integer summaryKey = summariesIterator.next();
                    List<IValue> measures = summaries.get(summaryKey);
                    List<IValue> members = rowItems.get(summaryKey);
                    if (null != members){
                        break;
                    }
                    int numSummarisOnRow = measures.size();
                    IValue[] values = new IValue[numSummarisOnRow];
                    IRow aRow = DataValueFactory.createRowValue( values );
                    for (int i = 0; i < numSummarisOnRow; i++){
                        ContextValue aValue = (ContextValue)measures.get(i);
                        values[i] = aValue;
                    }
                    summaryRowBuffer.push(aRow);
                }
                while (memberIterator.hasNext())
                {
                    Integer memberKey = memberIterator.next();
                    List<IValue> members = rowItems.get(memberKey);
                    List<IValue> summariesForRowSet = summaries.get(memberKey);
                    int numMembersRow = members.size();
                    int numSummarisOnRow = 0;
                    // A member key with no summaries returns null with both maps cleared; rows
                    // pushed before this point stay on summaryRowBuffer.
                    if( null == summariesForRowSet )
                    {
                        rowItems.clear();
                        summaries.clear();
                        return null;
                    }
                    numSummarisOnRow = summariesForRowSet.size();
                    IValue[] values = new IValue[numMembersRow + numSummarisOnRow];
                    IRow aRow = DataValueFactory.createRowValue( values );
                    for (int i = 0; i < numMembersRow; i++){
                        IValue aValue = members.get(i);
                        values[i] = aValue;
                    }

                    int listIndex = 0;
                    for (int i = numMembersRow; i < values.length ; i++){
                        ContextValue aValue = (ContextValue)summariesForRowSet.get(listIndex++);

                        int position = aValue.getDataItemIndex() + numMembersRow;
                        values[position] = aValue;
                    }
                    summaryRowBuffer.push(aRow);
                }
                rowItems.clear();
                summaries.clear();
                // The row for the highest rowset id with members is returned now; the rest pop on
                // later calls in descending key order, ahead of any measure-only rows pushed
                // first.
                return summaryRowBuffer.pop();
            }

            /**
             * Checks the row for group breaks and either adds its detail values to the running
             * summaries or, when a break was found, summarizes the closed group. When summary rows
             * result, the first is returned and a copy of this detail row is pushed on
             * detailRowBuffer to be replayed after them; otherwise the row itself is returned.
             */
            public IRow processRow(IRow rowValue, List<ContextBase> flatMemberList) {

                if (flatMemberList == null ){
                    // A null list means a header, filler or empty-summary row, which is returned
                    // untouched.
                    return rowValue;
                }

                // Must run first: it fills rowItems for every rule whose break member changed, and
                // that decides below whether a rule closes its group or keeps accumulating.
                buildContextMembersForSummaries(flatMemberList);                //updates cachedBreakMembers

                IRow retRowValue = rowValue;

                for (XV5ListSummarySpec aRule : mV5ListSummarySpecs) {
                    Integer currentRowsetKey = new Integer(aRule.getRowsetId());
                    for (int i = 0; i < flatMemberList.size(); i++) {
                        List<IValue> members = rowItems.get(currentRowsetKey);
                        ContextBase ithMemberOfRow = flatMemberList.get(i);
                        //We need to check if #count(Filler)#, as measures will not be filler
                        if (null != members && aRule.isMatchingDetailRule(ithMemberOfRow) ) {
                            // This rule's group just closed: the state so far becomes the summary
                            // value and the state resets, so this row's own value is not added now
                            // but when the row is replayed.
                            ContextValue summaryValue = aRule.applySummary(ithMemberOfRow);
                            add(summaries, currentRowsetKey, summaryValue);
                        } else if (rowItems.size() == 0 && aRule.isMatchingDetailRule(ithMemberOfRow) &&
                                (aRule.getSummaryFunction().compareToIgnoreCase("count") != 0 ||
                                        (!ithMemberOfRow.contextIsAMember() || ! ((ContextMember)ithMemberOfRow).isFillerMember())))
                        {
                            // No group closed for any rule, so the value joins the running
                            // summary. For count, filler members are left out so empty slots are
                            // not counted, while measures and real members are.
                            aRule.summarizeDetail((IValue) ithMemberOfRow);
                        }
                    }
                }

                // Any closed group becomes summary rows; if constructRows gives nothing, the
                // detail row is returned as is.
                if ( !rowItems.isEmpty() || !summaries.isEmpty() ) {
                    retRowValue = constructRows();
                    if( null != retRowValue )
                    {
                        RowValue theRow = (RowValue)rowValue.copy();
                        detailRowBuffer.push(theRow);
                        return retRowValue;
                    }
                }

                return  rowValue;
            }

            /**
             * Closes groups without a new detail row, used when headers follow the cached row and
             * at end of data. Members from a rule's break rowset gather group members from the
             * cached row, and the rule's detail column gives its final summary when
             * checkRaggedOrOuterMostHeaderSummary allows; with nothing gathered, buffered rows are
             * served instead.
             */
            public IRow processRestRows(IRow rowValue, List<ContextBase> flatMemberList) {
                if (flatMemberList == null ){
                    // At end of data with mRowCache already cleared this returns the null row,
                    // which ends the iteration.
                    return rowValue;
                }
                IRow retRowValue = rowValue;

                for (XV5ListSummarySpec aRule : mV5ListSummarySpecs) {
                    for (int i = 0; i < flatMemberList.size(); i++) {
                        List<IValue> members = rowItems.get(aRule.mRowsetId);
                        // Group members are gathered once per rule; after rowItems holds the
                        // rule's key, later break-rowset members of that rule fall to the detail
                        // branch.
                        if (members == null && aRule.isMatchingSummaryRule(flatMemberList.get(i))){
                            if (mRowCache == null)
                            {
                                // Without a cached detail row there is no group to close.
                                return null;
                            }
                            ///populate context member from cache for each rule
                            populateContextMembersFromCachedRow((ContextMember)flatMemberList.get(i), aRule, flatMemberList);
                        } else if (aRule.isMatchingDetailRule(flatMemberList.get(i)) && aRule.checkRaggedOrOuterMostHeaderSummary(headerFillerRowBuffer)) {
                            // Outermost rules never match a summary rule, so they only reach here
                            // and give a summary with no group members, which constructRows can
                            // turn into a measure-only row.
                            ContextValue summaryValue = aRule.applySummary(flatMemberList.get(i));
                            add(summaries, aRule.mRowsetId, summaryValue);
                        }
                    }
                }


                if ( rowItems.isEmpty() && summaries.isEmpty() ) {
                    // Nothing to summarize: falls back to whatever is buffered, which is null when
                    // every buffer is empty.
                    retRowValue = fetchRowFromCache();
                } else {
                    retRowValue = constructRows();
                }
                return retRowValue;
            }

            private void buildContextMembersForSummaries(List<ContextBase> flatMemberList){

                // For each rule in list order, finds the first column on its break rowset that
                // differs from the remembered break member, or any such column once the outer rule
                // has broken. The old group's members are then gathered from the cached row into
                // rowItems and the new member is remembered. List order matters: an outer rule
                // sits earlier in the list, so its break flag is set before the inner rule is
                // checked, and all flags are cleared at the end for the next row.
                for (XV5ListSummarySpec aRule : mV5ListSummarySpecs) {
                    Iterator<ContextBase> iterator = flatMemberList.iterator();
                    while (iterator.hasNext()){
                        ContextBase member = iterator.next();
                        if (member instanceof ContextMember && aRule.isMatchingBreakRule((ContextMember)member)){

                            // No previous detail row means no group to close, and the remaining
                            // rules are not checked for this row.
                            if (mRowCache == null)
                            {
                                return;
                            }
                            List<ContextBase> flatCachedMemberList = flattenContextMembersFromRow(mRowCache);
                            // Uses the break member remembered before this row, so the gathered
                            // members describe the group that just ended.
                            populateContextMembersFromCachedRow(aRule.getCachedBreakMember(), aRule, flatCachedMemberList);
                            aRule.setCachedBreakMember((ContextMember)member);
                            break;
                        }
                    }
                }
                XV5ListSummaryResultSet.this.resetBreakFound();
            }

            /**
             * Records, for the widest row seen so far, which level or measure sits at each
             * position. Members are recorded by level together with a filler member of that level,
             * so a later row missing that level can have its slot filled; measures are recorded by
             * their measure member and context member. Only the first position of each level or
             * measure is kept.
             */
            public void buildRowMetadataList(List<ContextBase> flatMemberList){
                if (!rowMetadataContextMemberMap.isEmpty()){
                    rowMemberIndexMetadataMap.clear();
                    rowMetadataContextMemberMap.clear();
                }
                for (int i = 0; i < flatMemberList.size(); i++){
                    ContextBase ithMember = flatMemberList.get(i);
                    IMetadata iMetadata = null;
                    ContextMember contextMember = null;

                    if (ithMember.contextIsAMember()) {
                        //if the member is an outer member then we cant determine the level sequence
                        //of the metadata as there may be no summaries on the outer lvel
                        //since the summary may be on a different rowset, so if we get a member
                        //Create a Fillermember of that level and the find its index using the metadatatto
                        //contextmember map

                        iMetadata = ((ContextMember)ithMember).getMember().getLevel();

                        VirtualMember virtualMember =
                                new VirtualMember(FILLER_MEMBER, (ILevel) iMetadata);

                        ContextMember virtualContextMember = new ContextMember();
                        virtualContextMember.setMember(virtualMember);
                        virtualContextMember.setRowset(ithMember.getRowset());
                        virtualContextMember.setDataItemIndex(ithMember.getDataItemIndex());
                        virtualContextMember.setFillerMember(true);
                        contextMember = virtualContextMember;
                    } else {
                        // A value column is keyed by its measure member, taken from the value's
                        // context member.
                        contextMember = ithMember.getContextMember();
                        iMetadata = contextMember.getMember();
                    }

                    boolean containsIMetadata = rowMetadataContextMemberMap.containsKey(iMetadata);
                    if (!containsIMetadata){
                        rowMemberIndexMetadataMap.put(new Integer(i), iMetadata);
                        rowMetadataContextMemberMap.put(iMetadata, contextMember);
                    }
                }
            }

            /**
             * Flattens a row into one entry per slot: each member column expands to its chain of
             * outer members, outermost first, and each fact data item of the detail rowset gets
             * its value column or a null filler value. Returns null for an empty row, a header
             * row, a rowset with no data items, or a row holding a filler-tagged member, setting
             * the matching flag; otherwise pads the list to the widest row seen.
             */
            private List<ContextBase> flattenContextMembersFromRow(IRow rowValue){
                if (rowValue == null || rowValue.getNumColumns() == 0){
                    return null;
                }

                List<ContextBase> flatMemberList = new ArrayList<ContextBase>();
                int columnIndex = 0;
                IValue[] columns = rowValue.getColumns();
                // The last column decides the row's rowset and level; every filler made below uses
                // that column's level.
                RSAPIEdgeRowset detailEdgeRowset = (RSAPIEdgeRowset)((ContextBase)columns[columns.length -1]).getRowset();
                ContextMember dummyMember = ((ContextBase)columns[columns.length -1]).getContextMember();
                //if it is header member, do nothing
                isHeader = (detailEdgeRowset != null && detailEdgeRowset.isHeaderRowset() && !dummyMember.isMeasure());
                if (isHeader){
                    return null;
                }
                RSAPIDataItem[] dataItems = detailEdgeRowset.getDataItems();
                isEmptySummary = false;
                if (detailEdgeRowset.getRefDataItem() == null && dataItems.length == 0) {
                    isEmptySummary = true;
                    return null;
                }

                // Value columns are matched to fact data items in order, starting at the first
                // FACT item; items before it get no slots.
                int factsIndex = 0;
                boolean hasFact = false;
                for ( ; factsIndex<dataItems.length ;factsIndex++) {
                    if (dataItems[factsIndex].getUsage() == RSAPIUsage.FACT){
                        hasFact = true;
                        break;
                    }
                }

                isFillerRow = false;

                // With data items [Product, Revenue (FACT), Cost (FACT)] and columns [Product
                // member, Cost value of index 2], factsIndex starts at 1; the member is added
                // without moving factsIndex, Cost does not match 1 so a filler goes in for 1, then
                // Cost matches 2, giving [Product, filler, Cost].
                while (columnIndex < columns.length && (factsIndex < dataItems.length || !hasFact))
                {
                    ContextBase iColumn = (ContextBase)columns[columnIndex];
                    if (iColumn instanceof ContextMember){
                        IMember iMember = ((ContextMember) iColumn).getMember();
                        // A filler-tagged member marks the whole row as a filler row, which
                        // nextImpl holds like a header.
                        if (CalcMemberReferencePrefixes.isFillerTag(iMember)){
                            isFillerRow = true;
                            return null;
                        }
                        //Filler members will not have measures
                        addContextMember((ContextMember) iColumn, flatMemberList);
                        columnIndex++;
                        continue;
                    } else {
                        RSAPIEdgeRowset colRowset = (RSAPIEdgeRowset)iColumn.getRowset();
                        if (colRowset != null && colRowset.getRowsetId() == detailEdgeRowset.getRowsetId()){
                            if (iColumn.getDataItemIndex() == factsIndex){
                                flatMemberList.add(iColumn);
                                columnIndex++;
                            }else{
                                ContextBase fillerMember = createFillerMember(detailEdgeRowset, dummyMember, factsIndex);
                                flatMemberList.add(fillerMember);
                            }
                        }
                    }
                    factsIndex++;
                }

                // Facts left after the last column get null fillers so every row has a slot for
                // each fact.
                for ( ;factsIndex<dataItems.length ;factsIndex++) {
                    ContextBase fillerMember = createFillerMember(detailEdgeRowset, dummyMember, factsIndex);
                    flatMemberList.add(fillerMember);
                }

                if (flatMemberList.size() < rowMetadataContextMemberMap.size()){
                    padMissmembersToFlatMemberList(flatMemberList);
                }

                return flatMemberList;
            }

            /**
             * Builds a null value standing for a fact the row does not carry; its context member
             * is a filler member on the dummy member's level, so the rules can tell it from a real
             * value by isFillerMember.
             */
            private ContextBase createFillerMember(RSAPIEdgeRowset detailEdgeRowset, ContextMember dummyMember, int factsIndex) {
                VirtualMember virtualMember =
                        new VirtualMember(FILLER_MEMBER,
                                dummyMember.getLevel());

                ContextMember virtualContextMember = new ContextMember();
                virtualContextMember.setMember(virtualMember);
                virtualContextMember.setRowset(detailEdgeRowset);
                virtualContextMember.setDataItemIndex(factsIndex);
                virtualContextMember.setFillerMember(true);

                IValue nullValue = NullValue.NULLVALUE;
                ContextBase fillerMember = new ContextValue(nullValue);
                ((ContextValue)fillerMember).setContextMember(virtualContextMember);
                fillerMember.setRowset(detailEdgeRowset);
                fillerMember.setDataItemIndex(factsIndex);
                return fillerMember;
            }

            private void addContextMember(ContextMember innerMember,
                                          List<ContextBase> flatmMemberList) {
                // Recursion puts outer members first: a City whose context member is a Region with
                // no outer member yields [Region, City].
                ContextMember outerMember = innerMember.getContextMember();
                if (outerMember == null){
                    flatmMemberList.add(innerMember);
                    return;
                }
                addContextMember(outerMember, flatmMemberList);
                flatmMemberList.add(innerMember);
            }

            private void padMissmembersToFlatMemberList(List<ContextBase> flatMemberList){
                //if flat memberlist size is less than row metadata context member map then
                //rowMemberIndexMetadataMap will contain the correct positions of the members
                //Fill members same as the member with the same metadata
                //or null values for measures at the positions where the metadata dont match
                Set<Integer> indexSet = rowMemberIndexMetadataMap.keySet();
                // Walks the recorded positions in ascending order and, where the row's entry at a
                // position has a different level or measure, inserts the recorded filler there,
                // shifting later entries right. Example: recorded {0: Region level, 1: City level,
                // 2: Revenue} and row [City, Revenue]; position 0 holds the City level, so the
                // Region filler goes in at 0, the list reaches size 3 and the walk ends. Positions
                // past the end of the list insert nothing.
                for (Integer index: indexSet)
                {
                    IMetadata currentCachedMetadata = rowMemberIndexMetadataMap.get(index);
                    int indexValue = index;
                    ContextBase theContextBase = null;
                    if (flatMemberList.size() > indexValue){
                        theContextBase = flatMemberList.get(indexValue);
                        ContextMember contextMember = null;
                        IMetadata iMetadata = null;

                        if (theContextBase.contextIsAMember()) {
                            contextMember = (ContextMember )theContextBase;
                            iMetadata = contextMember.getMember().getLevel();
                        } else {
                            contextMember = theContextBase.getContextMember();
                            iMetadata = contextMember.getMember();
                        }
                        if (currentCachedMetadata.equals(iMetadata))
                            continue;
                    }

                    if (null != theContextBase){
                        //insert a filler for the cached metadata at this position
                        ContextBase fillerMember = null;
                        if (currentCachedMetadata.getObjectType() == MetadataType.MEMBER){
                            //cached value is measure so return its context member of measure and create null value
                            ContextMember measureContextMember = rowMetadataContextMemberMap.get(currentCachedMetadata);
                            IValue nullValue = DataValueFactory.createNullValue();
                            fillerMember = new ContextValue(nullValue);
                            ((ContextValue)fillerMember).setContextMember(measureContextMember);
                            fillerMember.setRowset(measureContextMember.getRowset());
                            fillerMember.setDataItemIndex(measureContextMember.getDataItemIndex());
                        } else {
                            // Levels get the filler context member recorded by
                            // buildRowMetadataList.
                            fillerMember = rowMetadataContextMemberMap.get(currentCachedMetadata);
                        }
                        flatMemberList.add(index.intValue(), fillerMember);
                    }

                    if (flatMemberList.size() == rowMetadataContextMemberMap.size()){
                        break;
                    }
                }
            }

            private void add(SortedMap<Integer, List<IValue>> bufferMap, Integer key, IValue newValue)
            {
                // Appends a value to the list under key, creating the list on first use and
                // skipping values already present by equals. Context members are copied into new
                // ContextMember objects before storing; context values are stored as given.
                IValue contextBase = null;
                if (newValue instanceof ContextMember) {
                    contextBase = new ContextMember();
                    ((ContextMember) contextBase).copyFrom(newValue);
                }
                else if( newValue instanceof ContextValue)
                {
                    contextBase = newValue;
                }

                if( bufferMap.containsKey( key ) )
                {
                    List<IValue> values = bufferMap.get(key);
                    // Only add if not already in the list
                    if( !values.contains(contextBase))
                    {
                        values.add( contextBase );
                    }
                }
                else
                {
                    List<IValue> values = new ArrayList<IValue>();
                    values.add( contextBase );
                    bufferMap.put( key, values );
                }
            }

            private void populateContextMembersFromCachedRow(ContextMember currentBreak, XV5ListSummarySpec theRule, List<ContextBase> flatMemberList){
                // Copies the members of the cached row into rowItems under the rule's rowset id,
                // outermost first, up to and including the break member, skipping values and
                // filler members. Example: cached [Region, City, Revenue] with break member Region
                // gives [Region]; with City it gives [Region, City]. When the break member is a
                // filler, the first filler member reached drops the rule's group members and
                // restarts its summary. A break member absent from the row raises an internal
                // error.
                if (currentBreak == null){
                    return;
                }
                Iterator<ContextBase> iterator = flatMemberList.iterator();
                boolean found = false;
                //Cached row list
                while (iterator.hasNext() && !found) {
                    ContextBase theMember = iterator.next();
                    if (theMember.contextIsAValue()){
                        continue;
                    }
                    if (theMember.equals(currentBreak)){
                        found = true;
                    }
                    if (!((ContextMember)theMember).isFillerMember()) {
                        add(rowItems, theRule.mRowsetId, (ContextMember) theMember);
                    } else if (currentBreak.isFillerMember()) {
                        //currentBreak is a filler member, so repopulate the current row
                        rowItems.remove(theRule.mRowsetId);
                        //reset the summary
                        theRule.resetSummary();
                        return;
                    }
                }
                if (!found) {
                    throw new HResultSetException(
                            XQEMessageKeys.DEC_InternalError_INTERNAL,
                            "Could not found cached break member from cached row." );
                }
            }

            @Override
            public void release() {
                // Releases the source iterator even if that throws, logging the error, then clears
                // every buffer and the cached row.
                if (sourceTabularIterator != null) {
                    try {
                        sourceTabularIterator.release();
                    } catch (Exception ex) {
                        mErrorLogger.log(ex);
                    } finally {
                        sourceTabularIterator=null;
                    }
                }

                rowItems.clear();
                summaries.clear();
                summaryRowBuffer.clear();
                detailRowBuffer.clear();
                headerFillerRowBuffer.clear();
                rowMemberIndexMetadataMap.clear();
                rowMetadataContextMemberMap.clear();
                mRowCache = null;
            }

        } //V5ListSummaryMDTabularIterator
    }



    /**
     * One summary rule: which detail column to summarize, which rowset the summary belongs to, and
     * the parent rowset whose member changes close a group. It also holds the running aggregate
     * and the remembered break member, so its state carries from row to row.
     */
    public final class XV5ListSummarySpec
    {
        public static final String SUMMARY_SUM = "sum";
        public static final String SUMMARY_MIN = "min";
        public static final String SUMMARY_MAX = "max";
        public static final String SUMMARY_AVG = "avg";
        public static final String SUMMARY_COUNT = "count";
        /**
         * Rule on the footer of this rule's break rowset, set by linkSummarySpec; its break forces
         * a break here too.
         */
        private XV5ListSummarySpec mOuterSummarySpec;
        /**
         * True when the summary rowset has no parent rowset; such a rule never breaks, so it
         * accumulates until headers arrive or the data ends.
         */
        private boolean mIsOuterMostSummarySpec;
        private int mEdgeNum;
        private RSAPIRowset mRowset;
        private int mRowsetId;
        private int mDataItemIndex;
        private String mSummaryFunction;
        private int mDetailRowSetId;
        private int mDetailDataItemIndex;
        /**
         * Parent rowset of the summary rowset; a change of member on it ends the group.
         */
        private RSAPIEdgeRowset mBreakForRowset;
        /**
         * Filled from mBreakForRowset by the matching methods each time they run.
         */
        private int mBreakForRowsetId;
        /**
         * Set when this rule saw a break on the current row; read by inner rules and cleared after
         * each row.
         */
        private boolean mBreakFound = false;
        private boolean mDistinct;
        
        /**
         * Copy of the break-rowset member of the current group; null until the first one is seen.
         */
        private ContextMember mCurrentBreakValue = null;

        private XDataContext summaryContext = null;
        private ISetFunctionState summaryState = null;
        private ISetFunction summaryFunction = null;
        /**
         * Last detail value summarized; applySummary copies its context into the summary value.
         */
        private ContextValue lastDetailValue = null;
        /**
         * True from initializeSummary until the first summarizeDetail, which then starts a fresh
         * state.
         */
        private boolean bInitialized = false;
        /**
         * One-element list reused for each iterate call.
         */
        private ValueList valueList = new ValueList();  //Use only for summarization
        /**
         * Format ids of the values this rule has summarized; applySummary derives the result
         * format from them.
         */
        Set<FormatId> operandIds = new HashSet<FormatId>();

        protected XV5ListSummarySpec( int edgeNum,
                                      RSAPIRowset rowset,
                                      RSAPIDataItem dataItem,
                                      String summaryFunctionString,
                                      int detailRowsetId,
                                      int detailDataItemIndex, boolean bDistinct)
        {
            // Resolves rowset id, data item ordinal and break rowset from the given objects at
            // once, so resolveRowsets is not needed.
            mEdgeNum = edgeNum;
            mRowset = rowset;
            mRowsetId = rowset.getRowsetId();
            mDataItemIndex = rowset.getDataItemOrdinal(dataItem);
            mBreakForRowset = ((RSAPIEdgeRowset)mRowset).getParentRowset();
            if (mBreakForRowset == null) {
                mIsOuterMostSummarySpec = true;
            }
            mSummaryFunction = summaryFunctionString;
            mDetailRowSetId = detailRowsetId;
            mDetailDataItemIndex = detailDataItemIndex;
            mDistinct = bDistinct;
        }

        /**
         * This constructor leaves mRowset and mBreakForRowset null; resolveRowsets sets them from
         * the dataset before the rule is used.
         */
        protected XV5ListSummarySpec( int edgeNum, int rowsetId,
                int dataItemIndex,
                String summaryFunctionString,
                int detailRowsetId,
                int detailDataItemIndex,
                boolean bDistinct )
        {
            mEdgeNum = edgeNum;
            mRowsetId = rowsetId;
            mDataItemIndex = dataItemIndex;
            mSummaryFunction = summaryFunctionString;
            mDetailRowSetId = detailRowsetId;
            mDetailDataItemIndex = detailDataItemIndex;
            mDistinct = bDistinct;            
        }


        /** Looks up the rowset and break rowset of a rule that holds only their ids. */
        protected void resolveRowsets(RSAPIDataset dataset)
        {
            // Takes the rowset with mRowsetId from the edge whose ordinal equals mEdgeNum; if
            // several edges match, the last one wins.
            for (RSAPIEdge edge : dataset.getEdges()) {
                if (edge.getOrdinal() == mEdgeNum) {
                    mRowset = edge.getRowset(mRowsetId);
                }
            }
            mBreakForRowset = ((RSAPIEdgeRowset)mRowset).getParentRowset();
            mIsOuterMostSummarySpec = (mBreakForRowset == null);
        }

        protected int getEdgeNum()
        {
            return mEdgeNum;
        }
        
        protected RSAPIRowset getRowset()
        {
            return mRowset;
        }

        protected int getRowsetId()
        {
            return mRowsetId;
        }

        protected boolean isOuterMostSummarySpec()
        {
            return mIsOuterMostSummarySpec;
        }

        protected RSAPIEdgeRowset getBreakMemberRowset()
        {
            return mBreakForRowset;
        }

        protected int getBreakMemberRowsetId()
        {
            // Zero until a matching method has copied the id from mBreakForRowset.
            return mBreakForRowsetId;
        }
        
        protected int getDataItemIndex()
        {
            return mDataItemIndex;
        }
        
        protected int getDEtailRowsetId()
        {
            return mDetailRowSetId;
        }
        
        protected int getDetailDataItemIndex()
        {
            return mDetailDataItemIndex;
        }

        protected boolean getDistinct()
        {
            return mDistinct;
        }
        
        protected String getSummaryFunction()
        {
            return mSummaryFunction;
        }

        protected boolean isMatchingDetailRule( ContextBase aColumn )
        {
            // A column is this rule's detail when its data item index, rowset id and edge ordinal
            // all equal the rule's detail settings; columns with no rowset never match.
            ContextBase context = null;
            if( aColumn instanceof ContextBase )
            {
                context = aColumn;
                if( context.getRowset() == null )
                {
                    return false;
                }
                else if( mDetailDataItemIndex == context.getDataItemIndex() &&
                        mDetailRowSetId == context.getRowset().getRowsetId()&& mEdgeNum == context.getEdgeOrdinal())
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }

        //Summary rules dont have filler members
        protected boolean isMatchingSummaryRule( ContextBase member )
        {
            // True for a non-filler column on this rule's break rowset and edge; outermost rules
            // have no break rowset and never match.
            ContextBase context = null;
            if( member instanceof ContextBase )
            {   context = member;
                RSAPIRowset contextMemberRowset = member.getRowset();
                if( contextMemberRowset == null )
                {
                    return false;
                }
                else if( isOuterMostSummarySpec()) {
                    return false;
                }

                mBreakForRowsetId  = mBreakForRowset.getRowsetId();
                if( mBreakForRowsetId == context.getRowset().getRowsetId() && mEdgeNum == context.getEdgeOrdinal() )
                {
                    //Filler member dont have any summaries, as they are empty members
                    if (context.contextIsAMember() && ((ContextMember)context).isFillerMember()) {
                        return false;
                    }
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }

        /**
         * Decides whether processRestRows may close this rule's group. It may when no break member
         * is set and no headers wait, when a break member is set and headers wait, or when the
         * break member is a real member; a filler break member only counts when the rowset nested
         * in the break rowset is the detail rowset. No break member with headers waiting gives
         * false.
         */
        protected boolean checkRaggedOrOuterMostHeaderSummary( List<IRow> headerRowBuffer ) {
            if (mCurrentBreakValue == null && headerRowBuffer.isEmpty()) {
                return true;
            } else if (mCurrentBreakValue != null && !headerRowBuffer.isEmpty()) {
                return true;
            } else if (mCurrentBreakValue != null )
            {
                //Check if the break member is a fillermember
                //if yes, add it, otherwise dont
                if (!mCurrentBreakValue.isFillerMember()) {
                    return true;
                }
                //the break member is a filler member
                //get the rowset of the filler member and check whether it is matches the outer member
                //If not return false; as we dont add those member levels
                RSAPIEdgeRowset childRowsetofBreak = mBreakForRowset.getNestedRowset();
                if( null != childRowsetofBreak && childRowsetofBreak.getRowsetId() == mDetailRowSetId) {
                    return true;
                }
            }
            return false;
        }

        //Filler members will also be treated as break members
        protected boolean isMatchingBreakRule( ContextMember contextMember )
        {
            // The first break-rowset member is only remembered, so the first row never breaks.
            // After that, a member on the break rowset and edge is a break when it differs from
            // the remembered one or the outer rule broke on this row: regions A, A, B break only
            // at B. The remembered member is updated by setCachedBreakMember, not here.
            if (isOuterMostSummarySpec())
            {
                return false;
            }

            mBreakForRowsetId  = mBreakForRowset.getRowsetId();
            RSAPIRowset contextMemberRowset = contextMember.getRowset();
            if( contextMemberRowset == null )
            {
                return false;
            }
            else if( mBreakForRowsetId == contextMemberRowset.getRowsetId() && mEdgeNum == contextMember.getEdgeOrdinal() )
            {
                if( mCurrentBreakValue == null )
                {
                    mCurrentBreakValue = new ContextMember();
                    mCurrentBreakValue.copyFrom( contextMember );
                    return false;
                }
                else if( !mCurrentBreakValue.equals(contextMember) ||
                        ( null != mOuterSummarySpec && mOuterSummarySpec.mBreakFound))
                {
                    mBreakFound = true;
                    return true;
                }
            }
            return false;

        }

        protected void setCachedBreakMember(ContextMember contextMember)
        {
            // Overwrites the remembered member in place; it is only called after
            // isMatchingBreakRule returned true, when the remembered member is non-null.
            mCurrentBreakValue.copyFrom(contextMember);
        }

        protected void resetBreakFound()
        {
            mBreakFound = false;
        }

        protected void setOuterSummarySpec(XV5ListSummarySpec outerSpec)
        {
            mOuterSummarySpec = outerSpec;
        }
        
        protected XV5ListSummarySpec getOuterSummarySpec()
        {
            return mOuterSummarySpec;
        }

        protected ContextMember getCachedBreakMember()
        {
            return mCurrentBreakValue;
        }

        public void resetBreakMember()
        {
            mCurrentBreakValue = null;
        }

        protected ContextValue applySummary( ContextBase ithColumnMember)
        {
            // Ends the running aggregate: reads the result into a new value placed at this rule's
            // rowset and data item index, terminates the state and starts a fresh one. Count gives
            // an integer; the others give a decimal with scale SCALE_FOR_AGGREGATES. Sum and avg
            // take their format from the collected operand formats, while min and max take one of
            // them.
            ContextValue contextValue = new ContextValue();
            if( lastDetailValue != null )
                contextValue.copyFrom(lastDetailValue);
            contextValue.setContextMember( null );
            contextValue.setRowset( mRowset );
            contextValue.setDataItemIndex(mDataItemIndex);
            NumericValue outputValue = getNewSummaryValue();
            if (mSummaryFunction.compareToIgnoreCase("sum") == 0
                    || mSummaryFunction.compareToIgnoreCase("avg") == 0
                    || mSummaryFunction.compareToIgnoreCase("min") == 0
                    || mSummaryFunction.compareToIgnoreCase("max") == 0 ){
                FormatService service = FormatService.getInstance();
                FormatId resultFormatId = FormatId.DEFAULT_NUMBER_FORMAT_FID;
                if (mSummaryFunction.compareToIgnoreCase("sum") == 0){
                    List<FormatId> operandsIdsList = new ArrayList<FormatId>(operandIds);
                    resultFormatId = service.formatResult("Sum", operandsIdsList);
                }else if (mSummaryFunction.compareToIgnoreCase("avg") == 0){
                    List<FormatId> operandsIdsList = new ArrayList<FormatId>(operandIds);
                    resultFormatId = Avg.AvgFormatManager.calculateFormatId(operandsIdsList);
                }else if (mSummaryFunction.compareToIgnoreCase("max") == 0
                    || mSummaryFunction.compareToIgnoreCase("min") == 0){
                    //We put all operands format id in a set, in this case we just pick one
                    resultFormatId = operandIds.iterator().next();
                }
                outputValue.setFormatId(resultFormatId);
            }
            // getResult comes before terminate, and resetSummary after, so the next group starts
            // from an empty state.
            summaryFunction.getResult(summaryContext, summaryState, outputValue);
            summaryFunction.terminate(summaryContext, summaryState);
            contextValue.setValue(outputValue);
            resetSummary();
            return contextValue;
        }
        
        protected boolean summarizeDetail( IValue column ) 
        {
            // Adds one column's value to the running aggregate and collects its format for
            // applySummary; always returns false.
            IValue cellValue = null;
            if( column instanceof ContextBase )
            {
                cellValue = getValue((ContextBase)column );
                if (cellValue instanceof Value){
                    operandIds.add(((Value)cellValue).getFormatId());
                }
            }
            else
            {
                return false;
            }
            // The state made right after initializeSummary is replaced once, on the first detail
            // value.
            if (bInitialized) {
                resetSummary();
                bInitialized = false;
            }            
            
            valueList.clear();
            valueList.add( cellValue );
            summaryFunction.iterate( summaryContext, summaryState, valueList );
            return false;
        }
        
        private IValue getValue( ContextBase context)
        {
            // Values give their data value and are remembered as the last detail; members give
            // their member. For distinct functions a member without a data type, such as a filler,
            // is compared by its unique name as a string instead.
            IValue value = null;
            if( context instanceof ContextValue )
            {
                lastDetailValue = (ContextValue)context;
                value = lastDetailValue.getValue();
            }
            else
            {
                value = ((ContextMember)context).getMember();
                if (summaryFunction.isDistinct() && value.getDataType() == null){
                    //Members like filler members will not have a datatype
                    value = DataValueFactory.createStringValue();
                    ((StringValue)value).set(((ContextMember) context).getUniqueName());
                }
            }
            return value;
        }
        
        private void resetSummary()
        {
            // Count keeps an integer state; every other function keeps a double state.
            if( mSummaryFunction.compareToIgnoreCase( "count" ) == 0 )
            {
                summaryState = summaryFunction.initialize(summaryContext, valueList, DataTypeFactory.getIntegerType());
            }
            else
            {
                summaryState = summaryFunction.initialize( summaryContext, valueList, DataTypeFactory.getDoubleType() );
            }
        }
        
        private NumericValue getNewSummaryValue()
        {
            // Non-count results are decimals of precision 256 and scale SCALE_FOR_AGGREGATES.
            if( mSummaryFunction.compareToIgnoreCase( "count" ) == 0 )
            {
                return DataValueFactory.createIntegerValue();
            }
            else
            {
                return DataValueFactory.createDecimalValue( DataTypeFactory.getDecimalType(256, SCALE_FOR_AGGREGATES) );
            }
        }
        
        protected void initializeSummary(XDataContext context)
        {
            // Picks the aggregate by name ignoring case, so "SUM" and "sum" both give Sum, and
            // applies the distinct flag; executeImpl calls it for each rule before any row is
            // read.
            summaryContext = context;
            if( mSummaryFunction.compareToIgnoreCase( SUMMARY_SUM ) == 0 )
            {
                summaryFunction = new Sum();
            }
            else if( mSummaryFunction.compareToIgnoreCase( SUMMARY_MIN ) == 0 )
            {
                summaryFunction = new Min();
            }
            else if( mSummaryFunction.compareToIgnoreCase( SUMMARY_MAX ) == 0 )
            {
                summaryFunction = new Max();
            }
            else if( mSummaryFunction.compareToIgnoreCase( SUMMARY_AVG ) == 0 )
            {
                summaryFunction = new Avg(); 
            }
            else if( mSummaryFunction.compareToIgnoreCase( SUMMARY_COUNT ) == 0 )
            {
                summaryFunction = new Count();
            }

            summaryFunction.setDistinct( mDistinct );
            bInitialized = true;
        }
        
    }

    private static final long serialVersionUID = 0L;
    public static final String NODE_TYPE_NAME = "XV5ListSummary";

    /**
     * Element and attribute names shared by capture and dumpExtraInfo, so a dumped rule reads back
     * the same.
     */
    private static final String V5LISTSUMMARYSPEC = "V5ListSummarySpec";
    private static final String EDGENUM="EdgeNum";
    private static final String ROWSETID="RowsetId";
    private static final String DATAITEMINDEX="DataItemIndex";
    private static final String SUMMARYFUNCTION="SummaryFunction";
    private static final String DETAILROWSETID="DetailRowsetId";
    private static final String DETAILDATAITEMINDEX="DetailDataItemIndex";
    private static final String DISTINCT="distinct";
    private static final int SCALE_FOR_AGGREGATES = 16;
    /**
     * Rules in insertion order; order matters because an inner rule can only link to an earlier
     * rule.
     */
    private List<XV5ListSummarySpec> mV5ListSummarySpecs = new ArrayList<XV5ListSummarySpec>();
    private static XQELogger mErrorLogger = XQELog.getLogger( ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
    
    public void addListSummarySpec(int edgeNum, RSAPIRowset rowset, RSAPIDataItem dataItem, String summaryFunction,
                                   int detailRowsetId, int detailDataItemIndex, boolean bDistinct)
    {
        // Adds a rule whose rowsets are known now, so executeImpl does not need to resolve it.
        XV5ListSummarySpec v5DemoSpec = new XV5ListSummarySpec(edgeNum, rowset, dataItem, summaryFunction, detailRowsetId, detailDataItemIndex, bDistinct);
        mV5ListSummarySpecs.add(v5DemoSpec);
    }

    public void linkSummarySpec(){
        // For each rule, looks for an earlier rule whose rowset is the footer of this rule's break
        // rowset and links the first one found as its outer rule. Example: rule 1 breaks on the
        // Region rowset; if that rowset's footer is rule 0's rowset, rule 0 becomes rule 1's outer
        // rule, so a Region change also closes rule 1's group. Links already set are kept, so
        // running this again each execution changes nothing.
        for (int i = 0; i < mV5ListSummarySpecs.size(); i++) {
            //outer most summary specs with null break members keep no outer spec
            XV5ListSummarySpec innerSpec = mV5ListSummarySpecs.get(i);

            RSAPIEdgeRowset breakRowset = innerSpec.getBreakMemberRowset();
            RSAPIRowset footerRowsetOfBreakRowset = null;
            if( null != breakRowset) {
                footerRowsetOfBreakRowset = breakRowset.getFooterRowset();
                if (null != footerRowsetOfBreakRowset) {
                    for (int j = 0; j < i; j++) {
                        XV5ListSummarySpec outerSpec = mV5ListSummarySpecs.get(j);
                        if (footerRowsetOfBreakRowset.getRowsetId() == outerSpec.getRowsetId() && innerSpec.getOuterSummarySpec() == null) {
                            innerSpec.setOuterSummarySpec(outerSpec);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected IValue executeImpl(XDataContext context)
    {
        ZipiTimer zipiTimer = ZipiBridge.startTimer("DQExecuteRuntree", getNodeTypeName(),
            ZipiContext.getQRDName());
        try {
            // Readies every rule before the child runs: rowsets are resolved for captured rules
            // and aggregate functions made, then rules are linked, which needs the break rowsets
            // set. Rows are only summarized as the returned result's iterator is read. The timer
            // stops even if a step throws.
            for (int idx = 0; idx < mV5ListSummarySpecs.size(); idx++)
            {
                XV5ListSummarySpec rule = mV5ListSummarySpecs.get(idx);
                // A rule read back by capture holds only ids until its rowsets are looked up.
                if (rule.getRowset() == null)
                    rule.resolveRowsets((RSAPIDataset)getAncestorOfType(RSAPINodeTypeEnum.DATASET));
                rule.initializeSummary(context);
            }

            linkSummarySpec();

            // Child 0 must return a CubeHybridResultSet; the wrapper reads it through its tabular
            // iterator.
            CubeHybridResultSet sourceV5Result = (CubeHybridResultSet)((IExecutable)getChild( 0 )).execute(context);
            return new XV5ListSummaryResultSet(context, sourceV5Result);
        } finally {
            if ( zipiTimer != null )
            {
                zipiTimer.stop();
            }
        }


    }

    @Override
    public int getType()
    {
        return XNodeTypeEnum.XV5LISTSUMMARY;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    @Override
    public boolean isOfCategory( int category )
    {
        // Claims its own category and defers every other one to XNode.
        if( category == XNodeTypeEnum.XV5LISTSUMMARY )
        {
            return true;
        }
        else
        {
            return super.isOfCategory( category );
        }
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // Reads each V5ListSummarySpec element into an id-only rule, removing it from the element
        // list as it goes, then lets XNode capture the rest. Numeric attributes must be present
        // and parse as integers, or Integer.parseInt throws; a missing distinct attribute reads as
        // false.
        List<Element> v5DemoSpecsList = inputNode.elements(V5LISTSUMMARYSPEC);
        ListIterator<Element> it = v5DemoSpecsList.listIterator();
        int i = 0;
        while (it.hasNext()) {
            Element anElement = it.next();

            int edgeNum = Integer.parseInt(anElement.attributeValue(EDGENUM));
            int rowsetId = Integer.parseInt(anElement.attributeValue(ROWSETID));
            int dataItemIndex = Integer.parseInt(anElement.attributeValue(DATAITEMINDEX));
            String summaryFunction = anElement.attributeValue(SUMMARYFUNCTION);
            int detailRowsetId = Integer.parseInt(anElement.attributeValue(DETAILROWSETID));
            int detailDataItemIndex = Integer.parseInt(anElement.attributeValue(DETAILDATAITEMINDEX));
            boolean bDistinct = Boolean.parseBoolean(anElement.attributeValue(DISTINCT));

            mV5ListSummarySpecs.add(new XV5ListSummarySpec(edgeNum, rowsetId, dataItemIndex, summaryFunction, detailRowsetId, detailDataItemIndex, bDistinct));
            it.remove();
            i++;
        }
        super.capture(env, inputNode);
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // Writes each rule with the same element and attribute names that capture reads.
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
        for (XV5ListSummarySpec v5DemoSpec : mV5ListSummarySpecs)
        {
            trace.beginElement(V5LISTSUMMARYSPEC, -1);
            trace.attribute(EDGENUM, Integer.toString(v5DemoSpec.getEdgeNum()));
            trace.attribute(ROWSETID, Integer.toString(v5DemoSpec.getRowsetId()));
            trace.attribute(DATAITEMINDEX, Integer.toString(v5DemoSpec.getDataItemIndex()));
            trace.attribute(SUMMARYFUNCTION, v5DemoSpec.getSummaryFunction());
            trace.attribute(DETAILROWSETID, Integer.toString(v5DemoSpec.getDEtailRowsetId()));
            trace.attribute(DETAILDATAITEMINDEX, Integer.toString(v5DemoSpec.getDetailDataItemIndex()));
            trace.attribute(DISTINCT, Boolean.toString(v5DemoSpec.getDistinct()));
            trace.endElement(-1);
        }

    }

    /**
     * Does nothing; row state lives in the result set and its iterators, which have their own
     * release methods.
     */
    public void release()
    {

    }

    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx)
    {
        // Persist and restore add nothing beyond XNode; none of these four methods writes or reads
        // the rules.
        super.persistAttributeProperties(ctx);
    }

    @Override
    protected void persistElementProperties(XQEPersistContext ctx)
    {
        super.persistElementProperties(ctx);
    }

    @Override
    protected void restoreAttributeProperty(
            XQERestoreContext ctx,
            Attribute att,
            Element inputNode) {
        super.restoreAttributeProperty(ctx, att, inputNode);
    }

    @Override
    protected void restoreElementProperty(
            XQERestoreContext ctx,
            Element node,
            Element inputNode) {
        super.restoreElementProperty(ctx, node, inputNode);
    }

}
