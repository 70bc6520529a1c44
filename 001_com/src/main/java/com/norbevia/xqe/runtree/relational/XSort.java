/*
 * Sorts the rows produced by a single child node, optionally dropping duplicates. capture reads
 * the sort keys from the first child element of the plan XML and builds the input node from the
 * second; executeImpl wraps an XSortResultSet in a TabularHybridResultSet. The result set runs
 * child 0 at once and adopts its rowset info. Each XSortIterator builds a RowComparator and
 * SortEngine from sortKeyList, distinct and sortMemberByCaption. On its first nextImpl call it
 * drains the child iterator into the engine, then hands back one sorted row per call. The persist
 * and restore methods save and reload the flags and the key list.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.OrderBy;
import com.norbevia.xqe.resultsets.tabular.RowComparator;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeFactory;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.runtree.relational.util.SortEngine;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Runtime sort class.
 */

public class XSort extends XTabularResultSet
{

    private static final long serialVersionUID = 1L;

    /**
     * Element and attribute names shared by capture, dumpExtraInfo and the persist/restore
     * methods, so the plan XML, the trace output and the saved form use the same names.
     */
    private final static String ELEMENT_SORTKEYLIST="SortKeyList";
    private final static String ELEMENT_SORTKEY="SortKey";
    private final static String ATTRIBUTE_DISTINCT="distinct";
    private final static String ATTRIBUTE_ASCENDING="ascending";
    private final static String ATTRIBUTE_NULLSORDERING="nullOrdering";
    private final static String ATTRIBUTE_POSITION="position";
    private final static String ATTRIBUTE_LEVEL_NUMBER="levelNumber";
    private final static String ATTRIBUTE_SORT_MEMBER_BY_CAPTION="sortMemberByCaption";

    /**
     * Passed to SortEngine for every iterator. capture sets it only when the attribute is exactly
     * "true", and it is persisted only when true, so a missing attribute leaves it false.
     */
    private boolean distinct;

    /**
     * Defaults to true and is passed to each RowComparator; unlike distinct it is always
     * persisted.
     */
    private boolean sortMemberByCaption = true;

    /**
     * One OrderBy per key, in comparison order. dumpExtraInfo, getNullOrdering and the iterators
     * read it without a null check, so it must be set by capture, setSortKeyList or restore first.
     */
    private OrderBy[] sortKeyList;

    /**
     * Used only to log failures from SortEngine.release, so releasing the iterator does not throw
     * for them.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    /**
     * Sets the sort key list.
     */
    public void setSortKeyList ( OrderBy[] list)
    {
        sortKeyList = list;
    }

    public void setSortMemberByCaption(boolean value){
        sortMemberByCaption = value;
    }

    /**
     * Creates the wrapped Sort ResultSet
     *
     * @param context associated context.
     *
     * @return TabularHybridResultSet object which wraps the Sort ResultSet.
     * @see com.norbevia.xqe.runtree.XTabularResultSet
     */
    protected IValue executeImpl( XDataContext context)
    {
        // Building XSortResultSet executes the child immediately, while rows are sorted only when
        // an iterator is first read.
        return new TabularHybridResultSet( context, new XSortResultSet( context), getId());
    }

    /**
     * Gets the XNode Type.
     *
     * @return the XNode Type.
     * @see com.norbevia.xqe.runtree.XNode
     */
    public int getType()
    {
        return XNodeTypeEnum.XSORT;
    }

    public void dumpExtraInfo( XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // The distinct attribute is written before the superclass attributes and only when true,
        // matching how it is persisted.
        if (distinct)
        {
            trace.attribute(ATTRIBUTE_DISTINCT, distinct);
        }

        super.dumpExtraInfo( trace, includeRuntimeSpecifics);

        // Serialize the sort key list
        trace.beginElement(ELEMENT_SORTKEYLIST);

        OrderBy sortKey;
        for ( int i = 0; i < sortKeyList.length; i++)
        {
            sortKey = sortKeyList[i];

            trace.beginElement( ELEMENT_SORTKEY );
            trace.attribute(ATTRIBUTE_POSITION, sortKey.getPosition());
            trace.attribute(ATTRIBUTE_ASCENDING, sortKey.isAscending());
            trace.attribute(ATTRIBUTE_NULLSORDERING, sortKey.getNullOrdering().toString());
            // A level number of -1 is the "no level" value capture assigns when the attribute is
            // absent, so only real levels are traced.
            if ( sortKey.getLevelNo() >= 0)
            {
                trace.attribute(ATTRIBUTE_LEVEL_NUMBER, sortKey.getLevelNo() );
            }
            trace.endElement();
        }

        trace.endElement();
    }

    /**
     * Sets the PlanningEnvironment, the XNode and the Dom4j capture node.
     *
     * @param env the PlanningEnvironment environment to be captured
     * @param inputNode the XNode to be captured
     *
     * @see com.norbevia.xqe.query.engine.PlanningEnvironment
     * @see com.norbevia.xqe.runtree.XNode
     */
    public void capture( PlanningEnvironment env, Element inputNode)
    {
        XNodeFactory nodeFactory = (XNodeFactory)env.getNodeFactory();

        // The first child element holds one element per sort key; the input node is taken from the
        // second child further down.
        Element child = (Element) inputNode.elements().get( 0);

        List<Element> keyList = child.elements();

        sortKeyList = new OrderBy[  keyList.size()];
        for( int i=0; i < keyList.size(); i++)
        {
            int position = 0;
            boolean isAscending = false;
            // -1 marks a key with no level number and stays in place when the attribute is missing
            // or empty.
            int levelNumber = -1;


            child = keyList.get( i);

            // A missing or non-numeric position attribute makes Integer.valueOf throw
            // NumberFormatException, which stops the capture.
            position = Integer.valueOf(child.attributeValue(ATTRIBUTE_POSITION)).intValue();
            // Boolean.valueOf gives true only for "true" in any case, so a missing or other value
            // makes the key descending.
            isAscending = Boolean.valueOf(child.attributeValue(ATTRIBUTE_ASCENDING)).booleanValue();
            String levelNumberString = child.attributeValue(ATTRIBUTE_LEVEL_NUMBER);
            if(levelNumberString != null && !"".equals(levelNumberString))
            {
                levelNumber = Integer.parseInt(levelNumberString);
            }
            String nullOrdering = child.attributeValue(ATTRIBUTE_NULLSORDERING);

            // The OrderBy is built without a null ordering; when the attribute is absent it keeps
            // whatever default OrderBy has.
            sortKeyList[i] = new OrderBy(
                position,
                levelNumber,
                isAscending);

            // The text is matched against the enum constants' toString forms; any other non-null
            // value becomes UNSPECIFIED.
            if(nullOrdering != null )
            {
                if(nullOrdering.equals(SQLSortKey.NullOrdering.NULLS_FIRST.toString()))
                {
                    sortKeyList[i].setNullOrdering(SQLSortKey.NullOrdering.NULLS_FIRST);
                }
                else if(nullOrdering.equals(SQLSortKey.NullOrdering.NULLS_LAST.toString()))
                {
                    sortKeyList[i].setNullOrdering(SQLSortKey.NullOrdering.NULLS_LAST);
                }
                else {
                    sortKeyList[i].setNullOrdering(SQLSortKey.NullOrdering.UNSPECIFIED);
                }
            }
        }

        // the second child element is the input node; the first is the sort key list
        child = (Element) inputNode.elements().get( 1);

        // The input node type is chosen from the element name and captured recursively; as the
        // first child added, it is child 0, which XSortResultSet executes.
        XNode xChild = (XNode)nodeFactory.createNodeByName( child.getName());

        xChild.capture( env,  child);

        addChild( xChild);

        // Only an exact, case-sensitive "true" sets the flag; any other value leaves it unchanged.
        if ("true".equals(inputNode.attributeValue( ATTRIBUTE_DISTINCT)))
        {
            distinct = true;
        }
    }

    public boolean isDistinct()
    {
        return distinct;
    }

    public void setDistinct( boolean vDistinct)
    {
        distinct = vDistinct;
    }

    /**
     * Returns one entry per sort key, in the same order as sortKeyList.
     */
    public SQLSortKey.NullOrdering[] getNullOrdering()
    {
        SQLSortKey.NullOrdering[] nullOrdering=new SQLSortKey.NullOrdering[sortKeyList.length];

        for( int i=0; i < sortKeyList.length; i++)
        {
            nullOrdering[i]=sortKeyList[i].getNullOrdering();
        }

        return nullOrdering;
    }

    /**
     * The wrapped Sort ResultSet.
     */
    private final class XSortResultSet extends XResultSetBase implements ITabularResultSet
    {
        /**
         * The child's result set. It is released and cleared in releaseImpl, so a second release
         * does nothing.
         */
        private ITabularResultSet iResultSet;

        XSortResultSet( XDataContext context)
        {
            super( context, XSort.this.getId());
            IExecutionEnvironment execEnv = context.getEnvironment();
            boolean useThreads = context.useThreads();
            try
            {
                // With threads, the child runs in a freshly pushed data context. The local
                // variable is reassigned so that the same context is popped in finally, even when
                // execute throws.
                if ( useThreads)
                {
                    context = execEnv.pushDataContext();
                }
                iResultSet = (ITabularResultSet)((IExecutable)XSort.this.getChild( 0)).execute( context);
            }
            finally
            {
                if ( useThreads)
                {
                    execEnv.popDataContext( context);
                }
            }

            // Sorting does not change the columns, so the child's rowset info is reused as-is.
            super.setTabularRowsetInfo( iResultSet.getTabularRowsetInfo());
        }
        public ITabularIterator getTabularIterator()
        {
            // Each call creates a new iterator over a new child iterator, so every iterator sorts
            // the full input again.
            return new XSortIterator( getDataContext(), iResultSet, rowsetInfo, XSort.this);

        }

        public void releaseImpl()
        {
            if ( iResultSet != null)
            {
                iResultSet.release();
                iResultSet = null;
            }
            rowsetInfo = null;
        }
        private final class XSortIterator extends XTabularIterator
        {
            // Sort Engine
            private SortEngine sortEngine;
            private XTabularIterator tabIt = null;

            private XSortIterator( XDataContext context, ITabularResultSet resultSet, IRowsetInfo rowsetInfo, XSort parent)
            {
                super( context, XSort.this.getId());
                try
                {
                    startTimer();
                    // nRows stays 0 until a row has been returned; nextImpl uses that to decide
                    // when to load the engine.
                    nRows = 0;

                    RowComparator comparator = new RowComparator( rowsetInfo, sortKeyList, context.getLocalCollator(),sortMemberByCaption);
                    sortEngine = new SortEngine( context, rowsetInfo, comparator, distinct);
                    tabIt = (XTabularIterator)resultSet.getTabularIterator();
                }
                catch ( RuntimeException e)
                {
                    if ( tabIt != null && sortEngine == null)
                    {
                        tabIt.release();
                    }
                    // release frees whichever of the child iterator and sort engine was created
                    // before the exception is rethrown.
                    release();
                    throw e;
                }
                finally
                {
                    stopTimer();
                }
            }

            private void loadSortEngine()
            {
                // Reads the child iterator until it returns null. Each row is stored as a copy, so
                // the engine never keeps the object the child returned.
                IRow inputRow  = (IRow)tabIt.next();
                traceRow("inRow", inputRow);

                while ( inputRow != null)
                {
                    sortEngine.write( (IRow)inputRow.copy());
                    inputRow = (IRow)tabIt.next();
                    traceRow("inRow", inputRow);
                }

            }

            public Object nextImpl()
            {
                openIteratorTrace( XSort.this,  -1, "", true);
                openNextImplTrace(++callId);

                // The engine is filled on the first call only. If the sorted output is empty,
                // nRows stays 0, so a later call reads from the child iterator again.
                if ( nRows == 0)
                {
                    loadSortEngine();
                }

                // Cancellation is checked after loading, so a cancel during loading is reported
                // before any sorted row is returned.
                if (context.isCanceled())
                {
                    throw new OperationCanceledException(context.getCancelSource());
                }
                // A null from the engine ends the iteration and is passed back unchanged.
                Object row = sortEngine.next();
                if (row != null)
                {
                    nRows++;
                }
                traceRow("outRow", (IRow)row);
                return row;
            }

            public long getIndex()
            {
                // Number of sorted rows returned so far.
                return nRows;
            }

            public void release()
            {
                // The child iterator is released before the engine. The engine is cleared in
                // finally, so a failed or repeated release does not release it twice.
                if ( tabIt != null)
                {
                    tabIt.release();
                }
                if ( sortEngine != null)
                {
                    try
                    {
                        sortEngine.release();
                    }
                    catch ( Exception ex)
                    {
                        mErrorLogger.log( ex);
                    }
                    finally
                    {
                        sortEngine = null;
                    }
                }
                super.release();
            }

        }
    }

    protected void persistAttributeProperties( XQEPersistContext ctx)
    {
        super.persistAttributeProperties( ctx);

        // persist simple property of this class
        if ( distinct)
        {
            ctx.property( ATTRIBUTE_DISTINCT, Boolean.valueOf( distinct));
        }
        ctx.property( ATTRIBUTE_SORT_MEMBER_BY_CAPTION, Boolean.valueOf( sortMemberByCaption));

    }

    protected void persistElementProperties( XQEPersistContext ctx)
    {
        super.persistElementProperties( ctx);

        if ( sortKeyList != null)
        {
            ctx.elementProperty( ELEMENT_SORTKEYLIST, sortKeyList);
        }
    }

    protected void restoreAttributeProperty( XQERestoreContext ctx, Attribute att, Element inputNode)
    {
        String attname = att.getName();

        // ctx.attributeValue must return a Boolean for both flags; other attributes go to the
        // superclass.
        if ( attname.equals( ATTRIBUTE_DISTINCT))
        {
            Object val = ctx.attributeValue( att);
            distinct = ((Boolean)val).booleanValue();
        }
        else if( attname.equals( ATTRIBUTE_SORT_MEMBER_BY_CAPTION))
        {
            Object val = ctx.attributeValue( att);
            sortMemberByCaption = ((Boolean)val).booleanValue();
        }
        else
        {
            super.restoreAttributeProperty( ctx, att, inputNode);
        }
    }

    protected void restoreElementProperty( XQERestoreContext ctx, Element node, Element inputNode)
    {
        String pname = node.attributeValue( "pname");

        // The element's pname attribute names the property; a missing pname or any other name goes
        // to the superclass.
        if ( pname != null && pname.equals( ELEMENT_SORTKEYLIST))
        {
            Object val = ctx.elementValue( node);
            sortKeyList = (OrderBy[])val;
        }
        else
        {
            super.restoreElementProperty( ctx, node, inputNode);
        }
    }
}
