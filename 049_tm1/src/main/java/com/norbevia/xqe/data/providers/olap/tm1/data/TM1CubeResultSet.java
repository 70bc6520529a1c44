/*
 * Wraps a TM1 cellset and its axes as a cube result set and hands out axis and cell iterators that
 * read back through this object. The constructor decides how many axes count as query edges and
 * whether the last counted axis becomes the slicer. TM1 failures are converted using the pooled
 * connection's TM1Connection. releaseImpl disposes the axes and cellset, returns the connection to
 * the pool and clears the member cache that putCachedMember fills.
 */
package com.norbevia.xqe.data.providers.olap.tm1.data;

import com.norbevia.xqe.data.providers.IProviderContextContainer;
import com.norbevia.xqe.data.providers.ProviderResultSetBase;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.olap.tm1.TM1Connection;
import com.norbevia.xqe.data.providers.olap.tm1.TM1DataProvider;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1ExceptionConverter;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.ibm.norbevia.tm1.Axis;
import com.ibm.norbevia.tm1.Cellset;
import com.ibm.norbevia.tm1.Rowset;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.HashMap;
import java.util.Map;

/*
 * TM1 Cube ResultSet implementation. See ICubeResultSet.
 */
public class TM1CubeResultSet extends ProviderResultSetBase implements ICubeResultSet, IProviderContextContainer {
    private final IPooledConnection mPooledConnection;
    private final Cellset mCellset;
    private final Axis[] mAxes;
    /**
     * Number of axes exposed through getNumAxes; the constructor shrinks it when an empty trailing
     * axis or a slicer axis is left out.
     */
    private int numAxes;
    private final ICube mModelCube;
    /**
     * Index into mAxes of the slicer axis, or -1 when there is none.
     */
    private final int mSlicerAxisOrdinal;

    private final Map<String, Member> mMemberCache = new HashMap<String, Member>();
    
    public TM1CubeResultSet(TM1DataProvider provider, IPooledConnection connection, Cellset cellset,
                            XDataContext xDataContext, MDXQueryArguments queryArguments) {
        super(provider, xDataContext, queryArguments.getRunLocale());
        mPooledConnection = connection;
        mCellset = cellset;
        mAxes = cellset.getAxes();
        mModelCube = queryArguments.getCube();
        int numRequestedEdges = queryArguments.getMDXQuery().getNumberOfEdges();
        
        // A trailing axis with no dimension names is not counted; for example, three axes whose
        // last is empty give two.
        if (mAxes[ mAxes.length - 1 ].getDimensionNames().length == 0) {
            numAxes = mAxes.length - 1;
        } else {
            numAxes = mAxes.length;
        }

        // Axes beyond the requested edges mean the last counted axis is the slicer and drops out
        // of the count: three non-empty axes with two requested edges give numAxes 2 and slicer
        // ordinal 2, while three axes with an empty last one give numAxes 2 and no slicer.
        if (numAxes > numRequestedEdges) {
            mSlicerAxisOrdinal = --numAxes;
        } else {
            mSlicerAxisOrdinal = -1;
        }
    }

    Cellset getCellset() {
        return mCellset;
    }

    Axis[] getAxes() {
        return mAxes;
    }

    public ICube getCube() {
        return mModelCube;
    }

    @Override
    public XIterator getAxisIterator(int axisNumber) {
        try {
            return new TM1AxisIterator(this, mAxes[ axisNumber ], getDataContext(), nodeId);
        } catch (TM1Exception ex) {
            throw TM1ExceptionConverter.convert(ex, (TM1Connection) mPooledConnection.getConnection());
        }
    }

    @Override
    public long getAxisSize(int axisNumber) {
        try {
            // The size is read from the tuple rowset fetched with no columns, and the rowset is
            // disposed even if getCount fails.
            Rowset rs = mAxes[ axisNumber ].getTupleRowset( new String[0] );
            try {
                return rs.getCount();
            } finally {
                rs.dispose();
            }
        } catch (TM1Exception ex) {
            throw TM1ExceptionConverter.convert(ex, (TM1Connection) mPooledConnection.getConnection());
        }
    }

    @Override
    public XCellIterator getCellIterator() {
        try {
            // Both cell iterators share mCellset; TM1CellIterator resets it when constructed.
            return new TM1CellIterator(this, mCellset, getDataContext(), nodeId);
        } catch (TM1Exception ex) {
            throw TM1ExceptionConverter.convert(ex, (TM1Connection) mPooledConnection.getConnection());
        }
    }

    @Override
    public IDimension[] getDimensions(int axisNumber) {
        String[] dimNames = mAxes[ axisNumber ].getDimensionNames();
        IDimension[] cubeDimensions = new IDimension[ dimNames.length ];

        for (int i = 0; i < dimNames.length; i++) {
            String dimName = dimNames[ i ];
            // Each axis dimension name is resolved against the model cube as a single-part unique
            // name.
            cubeDimensions[ i ] = mModelCube.getDimension(UniqueNameGenerator.createSingleNamePart(dimName));
        }

        return cubeDimensions;
    }

    @Override
    public int getNumAxes() {
        return numAxes;
    }

    @Override
    public int getNumDataItemForSummary(int rowsetId) {
        return 0;
    }

    @Override
    public int getNumTabularMeasures() {
        return 0;
    }

    @Override
    public XScrollableIterator getScrollableAxisIterator(int axisNumber) {
        // Scrollable axis iteration is not supported and always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public XScrollableCellIterator getScrollableCellIterator() {
        try {
            return new TM1ScrollableCellIterator(this, mCellset, getDataContext(), nodeId);
        } catch (TM1Exception ex) {
            throw TM1ExceptionConverter.convert(ex, (TM1Connection) mPooledConnection.getConnection());
        }
    }

    @Override
    public ITuple getSlicer() {
        // Returns null when there is no slicer axis; otherwise the first tuple of the slicer axis,
        // with the iterator released even if next throws.
        if (-1 == mSlicerAxisOrdinal) {
            return null;
        }

        XIterator axisIter = getAxisIterator(mSlicerAxisOrdinal);
        
        try {
            return (ITuple) axisIter.next();
        } finally {
            axisIter.release();
        }
    }    

    @Override
    protected void releaseImpl() {
        // Nested finally blocks make sure the connection goes back to the pool and the cache is
        // cleared even if disposing fails, and the base release always runs.
        try {
            try {
                for (Axis axis : mAxes) {
                    axis.dispose();
                }
                mCellset.dispose();
            } finally {
                mPooledConnection.returnConnection();
                mMemberCache.clear();
            }
        } finally {
            super.releaseImpl();
        }
    }

    void putCachedMember(Member member) {
        // Members are keyed by unique name; a later member with the same name replaces the earlier
        // one.
        mMemberCache.put( member.getUniqueName(), member );
    }

    Member getCachedMember(String mun) {
        return mMemberCache.get(mun);
    }

    @Override
    public Object[] getContext() {
        // The context comes from the pooled connection, which must be a DefaultConnection or the
        // cast fails.
        DefaultConnection connection = (DefaultConnection) mPooledConnection.getConnection();
        return connection.getContext();
    }
}
