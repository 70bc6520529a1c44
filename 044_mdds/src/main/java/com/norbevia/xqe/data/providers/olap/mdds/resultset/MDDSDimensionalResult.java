package com.norbevia.xqe.data.providers.olap.mdds.resultset;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.data.providers.IProviderContextContainer;
import com.norbevia.xqe.data.providers.ProviderResultSetBase;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.olap.mdds.MDDSCancelListener;
import com.norbevia.xqe.data.providers.olap.mdds.MDDSConnection;
import com.norbevia.xqe.data.providers.olap.mdds.MDDSDataProvider;
import com.norbevia.xqe.data.providers.qfwbridge.DatasetInfo;
import com.norbevia.xqe.data.providers.qfwbridge.QFWConnection;
import com.norbevia.xqe.data.providers.qfwbridge.QFWQuery;
import com.norbevia.xqe.data.providers.qfwbridge.QFWResultPart;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;

/**
 * Implementation of a XQE ICubeResultSet interface.
 */
public class MDDSDimensionalResult
    extends ProviderResultSetBase
    implements ICubeResultSet, IProviderContextContainer
{

    /**
     * Private Back door class which returns an empty iterator.
     */
    static final class EmptyIterator extends XIterator
    {
        /**
         * Stands in for an axis iterator when the provider returned no dataset; it is always
         * exhausted immediately.
         */
        private EmptyIterator(XDataContext theContext)
        {
            super(theContext);
        }

        /**
         * Return -1.
         */
        public long getIndex()
        {
            return (-1);
        }

        /**
         * Return null.
         */
        public Object nextImpl()
        {
            return null;
        }

        /**
         * Does nothing here.
         */
        @Override
        public void release()
        {
            // Not required.
        }
    }

    private DatasetInfo datasetInfo = null;
    private QFWResultPart resultPart = null;

    private int numAxes = 0;
    private QFWQuery qfwQuery;
    private ICube cube = null;
    private IDimension[][] dimensions = null;
    private boolean hasSlicerAxis = false;

    private final XIterator mEmptyIterator;

    private MDDSConnection mddsConnRef = null;
    private MDDSCancelListener cancelListener;
    private final CancelManager cancelManager;

    /**
     * Serial version id.
     */
    static final long serialVersionUID = 1L;

    /**
     * Constructor which takes the resultset from the queryEngine and wraps it
     * in a provider instance of ICubeResultSet.
     * 
     * @param provider Owner of this MDDSDimensionalResult instance.
     * @param connref The MDDSConnection instance from which this
     *            QFWQuery/ResultSet is created.
     * @param qfwQuery The QFWQuery resultSet, may be null.
     * @param xDataContext The data context of this resultset.
     * @param queryArgs The MDX query arguments for which we are getting this
     *            resultset.
     */
    public MDDSDimensionalResult(
        MDDSDataProvider provider,
        MDDSConnection connref,
        QFWQuery qfwQuery,
        XDataContext xDataContext,
        MDXQueryArguments queryArgs)
    {
        // The owning connection is returned to its pool in releaseImpl, so this result set takes
        // responsibility for the connection.
        super(provider, xDataContext, queryArgs.getRunLocale());
        MDXQuery mdxQuery = queryArgs.getMDXQuery();

        this.mddsConnRef = connref;
        this.qfwQuery = qfwQuery;
        ExecutionEnvironment executionEnvironment =
            (ExecutionEnvironment) xDataContext.getEnvironment();
        cancelManager = executionEnvironment.getCancelManager();
        mEmptyIterator = new EmptyIterator(xDataContext);

        QFWConnection qfwconn = mddsConnRef.getConnection();
        cancelListener =
            new MDDSCancelListener(qfwconn, executionEnvironment, queryArgs,
                connref.getConnectionParameters());
        // Registered cancel handlers are removed again in releaseImpl; if a result set is never
        // released, its handler stays registered.
        cancelManager.addCancelHandler(cancelListener);

        if (this.qfwQuery != null)
        {
            datasetInfo = this.qfwQuery.getDatasetInfo(0);
            resultPart = this.qfwQuery.getResultPart(0);

            numAxes = datasetInfo.getNumEdges();

            // The provider sends one more edge than the MDX query declares when a slicer is
            // present. The extra edge is the last one and is left out of numAxes; for example, 3
            // edges for a 2-edge query gives numAxes 2 plus a slicer.
            if (datasetInfo.getNumEdges() > mdxQuery.getNumberOfEdges())
            {
                hasSlicerAxis = true;
                numAxes--;
            }
            // This array is only created when a query exists, so with a null query getDimensions
            // throws NullPointerException; getNumAxes is 0 in that case.
            dimensions = new IDimension[numAxes][];            
        }
        cube = mdxQuery.getReferencedCube();

    }

    /**
     * @param axisId ordinal (0-based) of the axis being returned, slicer axis is
     *   not included in axis count
     * @throws IllegalArgumentException when invalid axisId requested
     * @return Tuple iterator for the given axis
     */
    public XIterator getAxisIterator(int axisId)
    {
        // Valid range is 0 to numAxes-1; the slicer cannot be reached through this method.
        if (axisId >= getNumAxes()
            || axisId < 0)
        {
            throw new IllegalArgumentException();
        }

        // null means a resultset with no dimensions was returned by MDDS
        if (datasetInfo == null || resultPart == null)
        {
            return mEmptyIterator;
        }

        // Each call creates a fresh iterator over the edge, and the caller must release it.
        return new QFWEdgeIteratorAdaptor(
            this, getDataContext(),
            datasetInfo.getEdgeInfo(axisId), resultPart.getEdgeIterator(axisId),
            cube, nodeId, axisId);
    }

    /**
     * Not supported.
     * 
     * @param axId the axis number
     * @return the axis iterator
     */
    public XScrollableIterator getScrollableAxisIterator(int axId)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * get the cell iterator.
     * 
     * @return Iterator over cells
     */
    public XCellIterator getCellIterator()
    {
        // null means a resultset with no dimensions was returned by MDDS
        if (null != resultPart)
        {
            // A null source gives an adaptor that yields no cells, rather than a null result.
            return new QFWCellIteratorAdaptor(
                this, getDataContext(), resultPart.getCellIterator(), nodeId);
        }
        else
        {
            return new QFWCellIteratorAdaptor(
                this, getDataContext(), null, nodeId);
        }
    }

    /**
     * get the scrollable cell iterator.
     * 
     * @return the new scrollable cell iterator
     */
    public XScrollableCellIterator getScrollableCellIterator()
    {
        // null means a resultset with no dimensions was returned by MDDS
        return new QFWCellIteratorAdaptor(
            this, getDataContext(),
            resultPart == null ? null : resultPart.getCellIterator(), nodeId);
    }

    /**
     * Returns the number of axes in this result set.
     * 
     * @return the number of axes
     */
    public int getNumAxes()
    {
        return numAxes;
    }

    /**
     * Returns the one member from each dimension on the slicer axis that does
     * not have the default member as its dimension. Ths returned tuple may be
     * null if there aren't any non-default slicer members in the request of if
     * the MDDS server sent the slicer axis and indicated that it had no
     * members. A return value of null cannot be used to mean "call MDDS
     * directly to determine the slicer tuple".
     * 
     * @return A tuple which represents the slicer of the result, null if the
     *            result doesn't have a slicer.
     */
    public ITuple getSlicer()
    {
        if (hasSlicerAxis)
        {
            // null means a resultset with no dimensions was returned by MDDS
            if (datasetInfo == null || resultPart == null)
            {
                return null;
            }
            
            // The slicer edge's index equals numAxes because it comes after all the regular axes;
            // -1 marks it as the slicer for the adaptor.
            int axes = getNumAxes();
            QFWEdgeIteratorAdaptor adaptor = new QFWEdgeIteratorAdaptor(
                this, getDataContext(), datasetInfo.getEdgeInfo(axes),
                resultPart.getEdgeIterator(axes), cube, nodeId, -1);

            ITuple aTuple = null;
            try
            {
                // Only the first tuple of the slicer edge is used; null means the slicer edge has
                // no members.
                aTuple = (ITuple)adaptor.next();
            }
            finally
            {
                adaptor.release();
            }

            return aTuple;
        }

        return null;
    }

    /**
     * Returns list of all the dimension for the given axis.
     * 
     * @param axisId the axis number for which the dimensions are required.
     * @return the dimensions of the specified axis, may return empty array but
     *   never null
     */
    public IDimension[] getDimensions(int axisId)
    {
        // The result is computed lazily from the first tuple of the axis and cached per axis; an
        // empty axis caches an empty array.
        if (null == dimensions[axisId])
        {
            XIterator iter = getAxisIterator(axisId);
            try
            {
                ITuple t = (ITuple)iter.next();
                if (null != t)
                {
                    dimensions[axisId] = t.getDimensions();
                }
                else
                {
                    dimensions[axisId] = new IDimension[0];
                }
            }
            finally
            {
                iter.release();
            }
        }
        return dimensions[axisId];
    }

    /**
     * Not supported.
     * 
     * @param theAxId the axis number
     * @return the axis size
     */
    public long getAxisSize(int theAxId)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the number of tabular measures in the result set of result. This can
     * also be used to get the number of columns for report jobs.
     * 
     * @return the number of measures
     */
    public int getNumTabularMeasures()
    {
        return 0;
    }

    /**
     * Gets the number of data item for column name for summary query.
     * 
     * @param rowsetId the rowset id
     * @return the number of data items for column name
     */
    public int getNumDataItemForSummary(int rowsetId)
    {
        return 0;
    }

    /**
     * Implement the releaseImpl method, release all of the rsources that it
     * owns.
     */
    @Override
    protected void releaseImpl()
    {
        // Releases in this order: stop cancel handling, drop the result views, release the query,
        // then return the connection to the pool. The base release always runs even if one of
        // these steps throws.
        try
        {
            if (cancelListener != null)
            {
                cancelManager.removeCancelHandler(cancelListener);
                cancelListener = null;
            }
            datasetInfo = null;
            resultPart = null;

            if (qfwQuery != null)
            {
                qfwQuery.release();
                qfwQuery = null;
            }
            qfwQuery = null;
            cube = null;

            if (mddsConnRef != null)
            {
                mddsConnRef.returnToPool();
                mddsConnRef = null;
            }
        }
        finally
        {
            super.releaseImpl();
        }
    }

    /**
     * Returns null once the result set has been released.
     */
    public Object[] getContext()
    {
        if (mddsConnRef != null)
        {
            return mddsConnRef.getContext();
        }
        else
        {
            return null;
        }
    }
}
