/*
 * Presents an XMLA multidimensional dataset as a cube result set. The constructor finds the
 * optional slicer axis by name and maps the caller's axis numbers onto dataset ordinals, leaving
 * the slicer out. Axis and cell iterators are created over the dataset on each call, and cell
 * iterators also receive the XMLAConfig chosen by the connection's provider type. A cache keyed by
 * member unique name is filled and read through the package-level put and get methods. Release
 * clears the cache, releases the dataset and, if this object manages the connection, returns that
 * connection to the pool.
 */
package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.data.providers.ProviderResultSetBase;
import com.norbevia.xqe.data.providers.connection.parameters.ProviderTypeParameter;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.trace.LogLevel;

import java.util.HashMap;
import java.util.Map;

public final class XMLACubeResultSet extends ProviderResultSetBase
                                     implements ICubeResultSet {

    /**
     * The slicer is found in the dataset by this axis name, not by its position.
     */
    private final static String SLICER_AXIS = "SlicerAxis";

    
    private final XMLAConnection connection;
    /**
     * Starts as true, so release returns the connection to the pool unless
     * setManagingConnection(false) is called first.
     */
    protected boolean managesConnection = true;
    private final ICube cube;
    private final XMLADataset dataset;

    /**
     * Holds -1 when the dataset has no slicer axis; getSlicer checks for this value.
     */
    private final int slicerAxisOrdinal;
    /**
     * The index is the axis number seen by callers, and the value is the dataset's ordinal for
     * that axis.
     */
    private final int[] axisOrdinals;
    /**
     * Keyed by member unique name; a second put with the same name replaces the earlier member.
     */
    private final Map<String,IMember> memberCache = new HashMap<String,IMember>();

    XMLACubeResultSet(XMLADataProvider theDataProvider,
                  XMLAConnection theConnection,
                  XDataContext xDataContext,
                  MDXQueryArguments theQueryArguments,
                  ICube theCube,
                  XMLADataset theDataset) {
        super(theDataProvider, xDataContext, theQueryArguments.getRunLocale());
        this.connection = theConnection;
        this.cube = theCube;
        this.dataset = theDataset;

        final XMLADataset.Axis slicerAxis = dataset.getAxis(SLICER_AXIS);
        if (null != slicerAxis) {
            slicerAxisOrdinal = slicerAxis.getOrdinal();
            // One slot fewer than the dataset's axis count, because the slicer is not exposed as a
            // numbered axis.
            axisOrdinals = new int[dataset.numAxes() - 1];
        } else {
            slicerAxisOrdinal = -1;
            axisOrdinals = new int[dataset.numAxes()];
        }

        // Copies each ordinal except the slicer's, keeping their order. With 3 axes and the slicer
        // at ordinal 2, the result is {0, 1}; with the slicer at ordinal 0, it is {1, 2}.
        for (int i = 0, ordinal = 0; ordinal < dataset.numAxes(); ordinal++) {
            if (ordinal != slicerAxisOrdinal) {
                axisOrdinals[i++] = ordinal;
            }
        }
    }

    public boolean isManagingConnection() {
        return managesConnection;
    }

    public void setManagingConnection(boolean isManagingConnection) {
        this.managesConnection = isManagingConnection;
    }

    public XMLAConnection getConnection() {
        return connection;
    }

    public ICube getCube() {
        return cube;
    }

    @Override
    protected void releaseImpl() {
        // The steps run in order inside one try. An exception from an earlier step skips the later
        // ones and is logged at ERROR, not rethrown. super.releaseImpl() always runs afterwards.
        try {

            if (XMLALog.isOn("DataQuery", LogLevel.INFO)) {
                XMLALog.getLogger("DataQuery").log(LogLevel.INFO, "Releasing result set.");
            }
            memberCache.clear();
            dataset.release();     
            returnConnectionToPool();

        } catch (Throwable ex) {
            if (XMLALog.isOn("DataQuery", LogLevel.ERROR)) {
                XMLALog.getLogger("DataQuery").log(LogLevel.ERROR, ex);
            }
        } finally {
            super.releaseImpl();
        }
    }

    private void returnConnectionToPool() {
        // When another owner manages the connection, release leaves it untouched.
        if (isManagingConnection()) {
            connection.returnToPool();
        }
    }

    @Override
    public XIterator getAxisIterator(int axisNumber) {
        // The caller's axis number is translated through axisOrdinals, so axis 0 may be dataset
        // ordinal 1 when the slicer comes first. A number outside the array throws
        // ArrayIndexOutOfBoundsException.
        return new XMLAAxisIterator(this,
                                    getDataContext(),
                                    nodeId,
                                    dataset.getAxis(axisOrdinals[axisNumber]));
    }

    @Override
    public long getAxisSize(int axisNumber) {
        return dataset.getAxis(axisOrdinals[axisNumber]).numTuples();
    }

    @Override
    public XCellIterator getCellIterator() {
		// The config is looked up on each call from the connection's provider type parameter, so
		// it follows that parameter's current value.
		String providerType = connection.getConnectionParameters().valueOf( ProviderTypeParameter.class, String.class);
		XMLAConfig currConfig = XMLAConfigManager.getConfig(providerType);
        return new XMLACellIterator(this,
                                    getDataContext(),
                                    nodeId,
                                    dataset,
                                    currConfig);
    }

    @Override
    public IDimension[] getDimensions(int axisNumber) {
        // The axis is resolved to its dataset ordinal first, and the AxisInfo is then looked up by
        // that ordinal, not by the caller's number.
        final XMLADataset.Axis axis = dataset.getAxis(axisOrdinals[axisNumber]);
        final XMLADataset.AxisInfo axisInfo = dataset.getAxesInfo().getAxisInfo(axis.getOrdinal());
        final IDimension[] cubeDimensions = new IDimension[axisInfo.numHierarchies()];

        // Returns one entry per hierarchy in AxisInfo order. Each hierarchy is resolved by name in
        // the cube and then mapped to its dimension, so two hierarchies of one dimension yield
        // that dimension twice.
        for (int i = 0; i < axisInfo.numHierarchies(); i++) {
            final XMLADataset.HierarchyInfo hierInfo = axisInfo.getHierarchy(i);
            final IHierarchy cubeHierarchy = cube.getHierarchy(hierInfo.getName());
            cubeDimensions[i] = cubeHierarchy.getDimension();
        }
        return cubeDimensions;
    }

    @Override
    public int getNumAxes() {
        // Counts only the non-slicer axes.
        return axisOrdinals.length;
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
        throw new UnsupportedOperationException();
    }

    @Override
    public XScrollableCellIterator getScrollableCellIterator() {
		// Builds the same kind of iterator as getCellIterator, so XMLACellIterator serves both the
		// plain and the scrollable cell iterator types.
		String providerType = connection.getConnectionParameters().valueOf( ProviderTypeParameter.class, String.class);
		XMLAConfig currConfig = XMLAConfigManager.getConfig(providerType);
        return new XMLACellIterator(this,
                                    getDataContext(),
                                    nodeId,
                                    dataset,
                                    currConfig);
    }

    @Override
    public ITuple getSlicer() {
        // Returns null when the dataset had no slicer axis.
        if (-1 == slicerAxisOrdinal) {
            return null;
        }
        final XMLAAxisIterator axisIter = new XMLAAxisIterator(this,
                                                               getDataContext(),
                                                               nodeId,
                                                               dataset.getAxis(slicerAxisOrdinal));
        // Only the first tuple of the slicer axis is read. The iterator is released in the finally
        // block even if next() throws.
        ITuple aTuple = null;
        try {
            aTuple = (ITuple)axisIter.next();
        } finally {
            axisIter.release();
        }
        return aTuple;
    }

    /**
     * Stored under the member's unique name so that getCachedMember can find it again from a
     * unique name string.
     */
    void putCachedMember(IMember member) {
        memberCache.put(member.getUniqueName(), member);
    }

    IMember getCachedMember(String mun) {
        // Returns null when no member with that unique name has been cached.
        return memberCache.get(mun);
    }
}
