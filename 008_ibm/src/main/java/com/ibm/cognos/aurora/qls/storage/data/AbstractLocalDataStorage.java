package com.ibm.cognos.aurora.qls.storage.data;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.data.ILocalDataStorage;

import java.io.IOException;

import org.dom4j.DocumentException;

/**
 * Base class for local data storage (tabular, PMTA).
 * A local data storage is a logical data set that is stored in a local repository (on disk).
 * The actual data may be stored using various organizations/representations.
 */
public abstract class AbstractLocalDataStorage implements ILocalDataStorage {
	/**
	 * Constructor.
	 * @param qls The owner QLS instance.
	 */
	protected AbstractLocalDataStorage(IQueryLogicalStorage qls, String uuid) {
		mQLS = qls;
		mUUID = uuid;
	}
	
	protected IQueryLogicalStorage getQLS() {
		return mQLS;
	}
	
	/**
	 * Returns the owner repository instance. 
	 */
	protected final LocalDataRepositoryImpl getRepository() {
		return mRepo;
	}
	
	/**
	 * The repository calls this before initialize, so a storage can reach its owner during
	 * start-up.
	 */
	protected final void setRepository(LocalDataRepositoryImpl repo) {
		mRepo = repo;
	}
	
	/**
	 * Returns the UUID of the storage.
	 */
	public final String getUUID() {
		return mUUID;
	}
	
	@Override
	public IConnectionSpec getConnectionSpec() {
		return mConnSpec;
	}
	
	/**
	 * Called by subclasses.
	 */
	protected void setConnectionSpec(IConnectionSpec connSpec) {
		mConnSpec = connSpec;
	}
	
	abstract public void initialize() throws StorageException;
	
	abstract public void shutdown() throws StorageException;
	
	public synchronized void destroy() throws StorageException {
		// Only the first call runs destroyImpl; the flag is set in finally, so a failed destroy is
		// not retried.
		if (false == mDestroyed) {
			try {
				destroyImpl();
			} finally {
				// The storage is removed from its repository even when destroyImpl throws; a
				// storage with no repository set skips this step.
				if (null != mRepo) {
					mRepo.removeStorage(mUUID);
				}
				mDestroyed = true;
			}
		}
	}
	
	/**
	 * Called to handle destroy operation. If an error occurs, it should throw an exception.
	 * This method should also clean up the data structures associated with this storage.
	 */
	abstract protected void destroyImpl() throws StorageException;

	/**
	 * Loads the storage's internal descriptor document. 
	 * @throws IOException
	 * @throws DocumentException
	 */
	abstract protected void loadDescriptor() throws IOException, DocumentException;
	
	/**
	 * Saves the storage's internal descriptor document. 
	 * @throws IOException
	 */
	abstract protected void saveDescriptor() throws IOException;
	
	/**
	 * mQLS and mUUID are fixed at construction, while the repository and connection spec are set
	 * later by the repository or a subclass.
	 */
	protected final IQueryLogicalStorage	mQLS;
	private final String					mUUID;
	private LocalDataRepositoryImpl			mRepo;
	private IConnectionSpec 				mConnSpec;
	private volatile boolean				mDestroyed = false;
}
