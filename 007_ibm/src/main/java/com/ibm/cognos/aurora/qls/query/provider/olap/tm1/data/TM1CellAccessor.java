/*
 * Gives read and write access to single cells of one TM1 cube over a pooled connection. The
 * constructor finds the server-side cube by the metadata cube's name and fails if the server has
 * none. Cell reads wrap the server's cell in a one-off cube result set and take its first data
 * point; writes, reservation and saving go straight to the server cube. Member unique names are
 * converted from MDDS form to provider form before each server call, and each TM1Exception is
 * logged and rethrown converted. dispose releases a held reservation, disposes the cube and
 * returns the connection to the pool, only once.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.data;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.data.IDataPointIterator;
import com.ibm.cognos.aurora.api.query.provider.dim.ICellAccessor;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.TM1Connection;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.TM1DataProvider;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1ProviderException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Cube;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataLoader;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.norbevia.tm1.Cube;
import com.ibm.norbevia.tm1.TM1Exception;

public class TM1CellAccessor implements ICellAccessor {
    private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls_providers");
	/**
	 * Provider.
	 */
	private final TM1DataProvider mProvider;
	
	/**
	 * Only passed on to the result sets built in getCell.
	 */
	private final TM1MetadataLoader mMetadataLoader;

	/**
	 * TM1 cube.
	 */
	private final TM1Cube mTM1Cube;
	
	/**
	 * API cube.
	 */
	private final Cube mAPICube;
	
	/**
	 * TM1 connection.
	 */
	private final TM1Connection mConnection;

	/**
	 * Query context.
	 */
	private final IQueryContext mQueryContext;

	/**
	 * Reservation status.
	 */
	private boolean mReserved = false;
	
	/**
	 * Disposition status.
	 */
	private volatile boolean mDisposed = false;

	public TM1CellAccessor(TM1DataProvider provider, TM1MetadataLoader metadataLoader, TM1Cube tm1Cube, TM1Connection connection, IQueryContext queryContext) {
		mProvider = provider;
		mMetadataLoader = metadataLoader;
		mTM1Cube = tm1Cube;
		mConnection = connection;
		mQueryContext = queryContext;
		try {
			// The server cube is looked up once here and used by every later call until dispose.
			mAPICube = connection.getServer().findCube(tm1Cube.getName());
			if(null == mAPICube) {
				throw new TM1ProviderException(TM1MessageKeys.MET_CubeNotFound, mTM1Cube.getName());
			}
		} catch(TM1Exception ex) {
            logger.error (ex.getLocalizedMessage(), this.getClass().getName() + "::TM1CellAccessor()");
			throw TM1ProviderException.convert(ex);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.cognos.aurora.api.query.provider.dim.ICellAccessor#getCatalogName()
	 */
	public String getCatalogName() {
		// A fixed catalog name, the same for any cube.
		return "CATALOG";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.cognos.aurora.api.query.provider.dim.ICellAccessor#getCubeName()
	 */
	public String getCubeName() {
		return mTM1Cube.getName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.cognos.aurora.api.query.provider.dim.ICellAccessor#isWriteEnabled()
	 */
	public boolean isWriteEnabled() {
		try {
			// Asks the server on each call rather than caching the answer.
			return mAPICube.isWriteEnabled();
		} catch(TM1Exception ex) {
            logger.error (ex.getLocalizedMessage(), this.getClass().getName() + "::isWriteEnabled()");
			throw TM1ProviderException.convert(ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.cognos.aurora.api.query.provider.dim.ICellAccessor#getCell(java.lang.String[])
	 */
	public IValue getCell(String[] cellMembers) {
		// Positions are kept, so the converted names line up with the caller's members one for
		// one.
		String[] providerMUNs = convertToProviderMUNs(cellMembers);
		try {
			// A result set of one cell is built over the server's cell so that the value goes
			// through the same cell iterator as query results.
			TM1CubeResultSet rs = new TM1CubeResultSet(mProvider, mMetadataLoader, mTM1Cube, mConnection, mQueryContext, 1, mAPICube.getCell(providerMUNs), false);
			try {
				IDataPointIterator iter = rs.getCellIterator();
				try {
					// When the result set yields no data point, a value built from null is
					// returned.
					if(iter.hasNext()) {
						return iter.next().getValue();
					} else {
						return ValueFactory.create(null);
					}
				} finally {
					// Iterator and result set are closed in their own finally blocks, iterator
					// first, whether the method returns or throws.
					iter.close();
				}
			} finally {
				rs.close();
			}
		} catch(TM1Exception ex) {
            logger.error (ex.getLocalizedMessage(), this.getClass().getName() + "::getCell()");
			throw TM1ProviderException.convert(ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.cognos.aurora.api.query.provider.dim.ICellAccessor#updateCell(java.lang.String[], double)
	 */
	public void updateCell(String[] cellMembers, double dValue) {
		String[] providerMUNs = convertToProviderMUNs(cellMembers);
		try {
			// The numeric write goes straight to the server cube; nothing here keeps it until
			// saveChanges.
			mAPICube.updateCell(providerMUNs, dValue);
		} catch(TM1Exception ex) {
            logger.error (ex.getLocalizedMessage(), this.getClass().getName() + "::updateCell()");
			throw TM1ProviderException.convert(ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.cognos.aurora.api.query.provider.dim.ICellAccessor#updateCell(java.lang.String[], java.lang.String)
	 */
	public void updateCell(String[] cellMembers, String sValue) {
		String[] providerMUNs = convertToProviderMUNs(cellMembers);
		try {
			mAPICube.updateCell(providerMUNs, sValue);
		} catch(TM1Exception ex) {
            logger.error (ex.getLocalizedMessage(), this.getClass().getName() + "::updateCell()");
			throw TM1ProviderException.convert(ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.cognos.aurora.api.query.provider.dim.ICellAccessor#reserve()
	 */
	public void reserve() {
		try {
			// mReserved is set only after the server call succeeds, so a failed reserve is not
			// released later by dispose.
			mAPICube.reserve();
			mReserved = true;
		} catch(TM1Exception ex) {
            logger.error (ex.getLocalizedMessage(), this.getClass().getName() + "::reserve()");
			throw TM1ProviderException.convert(ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.cognos.aurora.api.query.provider.dim.ICellAccessor#release()
	 */
	public void release() {
		try {
			mAPICube.release();
			// Cleared only when the server release succeeds, so after a failed release dispose
			// tries again.
			mReserved = false;
		} catch(TM1Exception ex) {
            logger.error (ex.getLocalizedMessage(), this.getClass().getName() + "::release()");
			throw TM1ProviderException.convert(ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.cognos.aurora.api.query.provider.dim.ICellAccessor#saveChanges()
	 */
	public void saveChanges() {
		try {
			mAPICube.saveChanges();
		} catch(TM1Exception ex) {
            logger.error (ex.getLocalizedMessage(), this.getClass().getName() + "::saveChanges()");
			throw TM1ProviderException.convert(ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.cognos.aurora.api.query.provider.dim.ICellAccessor#dispose()
	 */
	public void dispose() {
		if(mDisposed) return;
		// The flag is set before any work, so a second call does nothing, even if the first one
		// threw.
		mDisposed = true;
		try {
			// A reservation still held is released first.
			if(mReserved) {
        release();
      }	
		} finally {
			// In finally, so the cube is disposed and the connection returned to the pool even if
			// the release throws.
			mAPICube.dispose();
			mConnection.returnToPool();
		}
	}
	
	/**
	 * Converts each MDDS unique name to provider form in the same position; an empty array yields
	 * an empty array.
	 */
	private static String[] convertToProviderMUNs(String[] mddsMUNs) {
		String[] providerMUNs = new String[mddsMUNs.length];
		
		for(int i = 0; i < mddsMUNs.length; ++i) {
			providerMUNs[i] = TM1Utils.convertMDDSMUNToProviderMUN(mddsMUNs[i]);
		}		
		return providerMUNs;
	}
}
