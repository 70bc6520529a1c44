package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLBetween;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.ExactNumericValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

/*
 * Rewrites long IN predicates: contiguous runs of integer or date literals
 * in the in-list are collapsed into BETWEEN predicates combined with OR,
 * and in-lists longer than the data source's limit are split into several
 * IN predicates combined with OR.
 */
public class RewriteLongInPredicates extends RQETransformation 
{
    /**
     * Default minimum count of contiguous steps a run needs before it becomes a BETWEEN. It is
     * replaced by the minBlockSize hint when the in-list carries one.
     */
    private static final int MIN_BLOCK_SIZE = 50;
    private static final String COLLAPSE_HINT = "collapseInList";
    private static final String BLOCK_SIZE_HINT = "minBlockSize";
    /**
     * Read in apply with a default of true, so collapsing runs into BETWEEN happens unless this
     * property is explicitly false. Splitting over-long lists does not depend on it.
     */
    private static final String COLLAPSE_INLIST_CONFIG = "queryPlanning.collapseLargeInLists[@enabled]";


    /**
     * Abstracts the per-type step test so the run detection loop can treat integer and date
     * literals alike. Both methods return 0 for the matching case, and the loop only tests against
     * 0.
     */
    public static interface ComparisonHelper {
        /**
         * Is toBeCompared 1 larger than current?
         * @param current
         * @param toBeCompared
         * @return 0 means current+1 == toBeCompared, non-zero otherwise
         */
        int compareToNext(IValue current, IValue toBeCompared);
        
        /**
         * compare two values
         * @param prev
         * @param current
         * @return 0 means same, negative otherwise
         */
        int compareTo(IValue prev, IValue current);
    }
    
    public static final class IntegerHelper implements ComparisonHelper {
        
        @Override
        public int compareToNext(IValue current, IValue toBeCompared) {
            // Both values are read as long, so the in-list literals must be exact numerics.
            // Another value class would fail the cast here.
            long l = ((ExactNumericValue)toBeCompared).getLong();
            long next = ((ExactNumericValue)current).getLong() + 1L;
            if (l == next) return 0;
            // The sign shows whether toBeCompared lies above or below current+1. For current=4 and
            // toBeCompared=9, next is 5 and the result is 1. Callers only check for 0.
            if (l > next) return 1;
            return -1;
        }

        @Override
        public int compareTo(IValue prev, IValue current) {
            long cValue = ((ExactNumericValue)current).getLong();
            long pValue = ((ExactNumericValue)prev).getLong();

            if (cValue == pValue) return 0;
            // Any difference gives -1 regardless of order, so this answers only equality, not
            // ordering. The loop uses it just to spot duplicates in the sorted list.
            return -1;
        }
    }
    
    public static final class DateHelper implements ComparisonHelper {
        /**
         * One scratch value is reused for each call to avoid allocating a date per comparison. A
         * DateHelper instance therefore must not be shared across threads.
         */
        DateValue nextDate = DataValueFactory.createDateValue();
        
        @Override
        public int compareToNext(IValue current, IValue toBeCompared) {
            // Overwrites the scratch date with current before stepping it by one day. Without this
            // copy, days would pile up across calls.
            nextDate.copyFrom(current);
            nextDate.addDays(1);
            return nextDate.compareTo(toBeCompared);
        }
        
        @Override
        public int compareTo(IValue prev, IValue current) {
            if (current.compareTo(prev) == 0) return 0;
            return -1;
        }

    };

    /**
     * Constructor
     */
    public RewriteLongInPredicates() {
        // Runs in the constant-folding pass, once per SQL IN node, with no iteration limit.
        // passesNodeCondition decides whether apply actually fires.
        mName = "Rewrite long IN predicates.";
        mMode = QTEAbstractTransformation.Mode.INDEXED;
        mPassNumbers = new int[] { SQLOptimizer.FOLD_CONSTANTS_PASS_NUMBER };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
        // SQL IN node type
        mTypes = new int[] { SQLNodeTypeEnum.SQLIN };
    }
    
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        
        final SQLIn originalInClause = (SQLIn)node;
        
        final XQEConfiguration config = XQEConfigurationManager.getInstance().getOrCreateXQEConfiguration();
        
        if (config.getBooleanProperty(COLLAPSE_INLIST_CONFIG, true)) {
            convertInClauseToBetweenClause(originalInClause, environment);
        }
        // Collapsing can move every literal into BETWEEN nodes, leaving an empty in-list. An empty
        // IN cannot be emitted, so the IN node is detached and its parent node is extracted.
        if(originalInClause.getChild(1).getNumberChildren() == 0 )
        {
            IXQEQueryNode parent = originalInClause.getParent();
            originalInClause.detach();
            // Assumes the IN has a parent, normally the OR inserted by the collapse step. The
            // remaining BETWEEN predicates then stand in for the IN.
            parent.extract();
            return;
        }
        // Splitting runs after collapsing, so it only has to cope with the literals that are left
        // over.
        splitInClause(originalInClause, environment);
    }


    /** turn contiguous runs of values, e.g. "a in (1,2,3,4,7)", into BETWEEN
     * predicates, e.g. "a between 1 and 4 or a in (7)".
     * break list into blocks of contiguous values where each block is
     * larger than the minimum block size (MIN_BLOCK_SIZE unless given by hint).
     *   
     * @param inClause
     * @param environment
     */
    private void convertInClauseToBetweenClause(final SQLIn inClause, final IPlanningEnvironment environment) {
        
        final IXQENodeFactory factory = environment.getNodeFactory();
        final IXQEQueryNode inPredicand = inClause.getChild(0);
        // SQL query block node type
        final SQLQueryBlock pQueryBlock = (SQLQueryBlock)inClause.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
            
        /* This transformation is only applied to integer and date literals in an in-list.
         * Collect the literals of the in-list.
         */ 
        IXQEQueryNode inList = inClause.getChild(1);
        // SQL literal node type
        IXQEQueryNode[] tempNodes = inList.getChildrenOfType(SQLNodeTypeEnum.SQLLITERAL);
        // Only literal children are considered. Non-literal entries in the in-list stay in the IN
        // untouched.
        SQLLiteral[] literalNodes = Arrays.copyOf(tempNodes, tempNodes.length, SQLLiteral[].class);    
        
        if (literalNodes.length == 0) return;
        
        // SQL BETWEEN node type
        SQLBetween between = (SQLBetween)factory.createNode(SQLNodeTypeEnum.SQLBETWEEN);
        
        // Collapsing into BETWEEN only for integer or date literals
                        
        IDataType type = literalNodes[0].getDataType();
        // The type of the first literal decides the helper for the whole list. The later casts in
        // IntegerHelper assume every literal shares that kind.
        if (!(type.isInteger() || type.isDate())) {
            return;
        }
        
        // Builds a throwaway BETWEEN only to ask the data source whether it can take one. The real
        // BETWEEN nodes are created per block further down.
        between.addChild( factory.deepCopyNode(inPredicand) );
        
        /*
         * BETWEEN takes three operands: operand, lower, upper.
         * The literal is copied twice to fill both bounds.
         */ 
        between.addChild( factory.copyNode(literalNodes[0]) );
        between.addChild( factory.copyNode(literalNodes[0]) );
        
        // Quick check whether the data source supports BETWEEN, using a sample SQLBetween node.
        if (pQueryBlock != null && !between.isSupported(pQueryBlock.getDataSource())) {
            // With no enclosing query block, the support check is skipped and collapsing goes
            // ahead.
            return;
        }
        
        // Sorting by value puts duplicates next to each other and makes runs contiguous. For
        // example, (7,3,1,2,4) becomes 1,2,3,4,7.
        Arrays.sort(literalNodes, new Comparator<SQLLiteral>(){
            public int compare(SQLLiteral n1, SQLLiteral n2){   
                return n1.getValue().compareTo(n2.getValue());
            }
        });
        
        // e.g., [[a2,b2],[a4,b4]]
        LinkedList<Pair> contiguousBlocks = new LinkedList<Pair>();
        // endIndex starts at -1 and is only used once a block has at least one step. A block is
        // recorded only when curBlockSize >= minBlockSize, which covers this for positive sizes.
        int startIndex = 0, endIndex = -1;
        
        final ComparisonHelper comparisonHelper;
        if (type.isDate()) {
            comparisonHelper = new DateHelper();
        } else {
            comparisonHelper = new IntegerHelper();
        }
        
        IValue prevValue = literalNodes[0].getValue();
        // Counts steps, not values: a run of N distinct values gives curBlockSize N-1. With the
        // default of 50, a block needs at least 51 values.
        int curBlockSize = 0;
        
        Integer blockSizeHint = (Integer)inClause.getHint(BLOCK_SIZE_HINT);
        int minBlockSize = MIN_BLOCK_SIZE;
        if (blockSizeHint != null) minBlockSize = blockSizeHint.intValue();
        
        for (int i = 1; i < literalNodes.length; i++) {

            IValue curValue = literalNodes[i].getValue();
            // A duplicate of the previous value is removed from the tree and nulled, so the slot
            // is known to be gone. prevValue stays the same, so the run continues past it.
            if( comparisonHelper.compareTo(prevValue, curValue) == 0)
            {
                literalNodes[i].detach();
                literalNodes[i] = null;          // Marks the removed node explicitly
            }
            else if( comparisonHelper.compareToNext(prevValue, curValue) == 0) {
                // Continue
                endIndex = i;
                curBlockSize++;
                prevValue = curValue;
            } else {
                // Break
                if (curBlockSize >= minBlockSize) {
                    // Start and end are indexes into the sorted literalNodes array, not values.
                    // Null duplicate slots may lie between them.
                    contiguousBlocks.add( new Pair(XQEIntegerPool.getInteger(startIndex),
                                                   XQEIntegerPool.getInteger(endIndex)));
                }
                // Reset
                startIndex = i;
                
                curBlockSize = 0;
                endIndex = startIndex;
                prevValue = curValue;
            }
        }

        // Flushes the last run, which the loop never closes because no break follows it.
        if (curBlockSize >= minBlockSize )
            contiguousBlocks.add( new Pair(XQEIntegerPool.getInteger(startIndex),
                                           XQEIntegerPool.getInteger(endIndex)));

        for( Pair block : contiguousBlocks )
        {
            int start = (Integer) block.getFirst(), end = (Integer) block.getSecond();
            
            /* Now replace these elements with "literalNodes[start] BETWEEN literalNodes[end] ..."
             * as a child of an OR.  
             */
            // Wrap the IN predicate in an OR together with a BETWEEN for this block
            // SQL logical node type
            SQLLogical or = (SQLLogical)factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
            or.setSubType( SQLLogical.SubType.OR);
            // A fresh BETWEEN per block. Moving the start and end literals into it makes them the
            // lower and upper bounds, taken out of the in-list.
            between = (SQLBetween)factory.createNode(SQLNodeTypeEnum.SQLBETWEEN);
            between.addChild( factory.deepCopyNode(inPredicand) );
            literalNodes[start].move(between);
            literalNodes[end].move(between);
            // Each block wraps the IN in another OR. With k blocks, the IN ends up k ORs deep, and
            // each OR pairs the IN with one BETWEEN.
            inClause.insertParent(or);
            or.addChild(between);

            // Literals strictly inside the block are covered by the BETWEEN, so they are dropped
            // from the in-list.
            for (int i = start + 1; i < end; i++) {
                if (literalNodes[i] != null)    // duplicates were already removed
                    literalNodes[i].detach();
            }   
        }
    }


    private void splitInClause(final SQLIn originalInClause, final IPlanningEnvironment environment) {

        IXQEQueryNode inList = originalInClause.getChild(1);
        final XQENodeFactory factory = environment.getNodeFactory();
        final SQLQueryBlock pQueryBlock = (SQLQueryBlock)originalInClause.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        // With no enclosing query block there is no data source limit, so nothing is split.
        // passesNodeCondition only guarantees a block when the IN is under a foreign block.
        if (pQueryBlock == null) return;
        final IDataSource datasource = pQueryBlock.getDataSource();
        final IDataSourceCapabilities capabilities = datasource.getCapabilities();
        // A missing capability reads as 0, which means no limit, and nothing is split.
        int maxLengthInClause = capabilities.getIntegerValue("limits.maxLengthInClause", 0);

        if( maxLengthInClause == 0 ) return;

        int originalInListSize = inList.getNumberChildren();
        // Each pass moves the first maxLengthInClause entries into a new IN and leaves the rest in
        // the original. Example: 250 entries with a limit of 100 gives two new INs of 100 each,
        // and the original keeps 50.
        for( ; originalInListSize > maxLengthInClause; originalInListSize -= maxLengthInClause) {
            SQLLogical orNode = (SQLLogical)factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
            // The OR takes the original IN's place in the tree before the IN is re-added as the
            // OR's second child. The next pass then nests another OR around this one.
            originalInClause.exchange(orNode);
            orNode.setSubType(SQLLogical.SubType.OR);
            SQLIn newSQLINNode = (SQLIn)factory.createNode(SQLNodeTypeEnum.SQLIN);
            orNode.addChild(newSQLINNode);
            orNode.addChild(originalInClause);
            IXQEQueryNode testExpression = factory.deepCopyNode(originalInClause.getChild(0));
            newSQLINNode.addChild(testExpression);
            // SQL in-list node type
            IXQEQueryNode newInList = factory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
            newSQLINNode.addChild(newInList);
            for( int i = 0; i < maxLengthInClause; i++) {
                // Always takes child 0, because each move shrinks the original list from the
                // front.
                inList.getChild(0).move(newInList);
            }
        }
    }
    
    /**
     * Preconditions for the rule are:
     * - enclosing query block is foreign
     * - size of the IN list is bigger than max size allowed by the foreign data source OR
     * - collapseInList hint is turned on
     * @param node
     * @param environment
     */
    @Override
    public boolean passesNodeCondition( final IXQEQueryNode node, IPlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();

        boolean status;
        int maxLengthInClause = 0;
       
        SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        SQLIn in = (SQLIn)node;
        // Only a foreign query block is checked against the data source's limit.
        status = (null != pQueryBlock && pQueryBlock.isForeign());
        
        Boolean hint = (Boolean)in.getHint(COLLAPSE_HINT);
        // The hint forces the rule to apply even outside a foreign block. It is removed so the
        // unlimited iterations do not fire again on it.
        if (hint != null && hint) {
            
            // Consume the hint.
            in.removeHint(COLLAPSE_HINT);
            
            return true;
        }
        
        
        if(status) {
            final IDataSource datasource = pQueryBlock.getDataSource();
            final IDataSourceCapabilities capabilities = datasource.getCapabilities();
            maxLengthInClause = capabilities.getIntegerValue("limits.maxLengthInClause", 0);
            // With no limit there is nothing to split, and without the hint the rule does not
            // apply.
            if( maxLengthInClause == 0 ) return false;
            IXQEQueryNode inList = node.getChild(1);
            if( inList == null ) {
                status = false;
            } else {
                status = inList.getNumberChildren() > maxLengthInClause;
            }
            traceQueryCondition(status, "SQLIN contains more elements than the limit, needs to be split", trace);
        } else {
            traceQueryCondition(status, "SQLIN contains fewer elements than the max, no need to split.", trace);
        }

        return status;
    }
}
