package com.ibm.cognos.aurora.qls.storage.waypoint;

import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.storage.EStorageState;
import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.waypoint.IWaypointStorage;
import com.ibm.cognos.aurora.api.storage.waypoint.IWaypointStorageManager;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Base class for waypoint storage manager implementations
 */
public abstract class AbstractWaypointStorageManager implements IWaypointStorageManager
{
    
    /**
     * Milliseconds between the end of one maintenance pass and the start of the next.
     */
    private static final long DEFAULT_MAINTENANCE_INTERVAL = 1000L;
    private static final int DEFAULT_ACTIVE_IDLE_TIME = 300; // seconds
    
    private static final String WAYPOINT_DIR_PATH = "storage/waypoint"; //$NON-NLS-1$
    private static final String INDEX_FILE_PATH = WAYPOINT_DIR_PATH + "/index.xml"; //$NON-NLS-1$

    private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls"); //$NON-NLS-1$
    
    private final IQueryLogicalStorage mQLS;
    private final String mWaypointStorageDirPath;
    private final ConcurrentHashMap<String, AbstractWaypointStorage> mStoragesByUUID = new ConcurrentHashMap<String, AbstractWaypointStorage>();
    private int mActiveIdleTime = DEFAULT_ACTIVE_IDLE_TIME;
    private long mMaintenanceInterval = DEFAULT_MAINTENANCE_INTERVAL;
    /**
     * Daemon thread, so a pending maintenance run does not keep the JVM alive.
     */
    private final Timer mMaintenanceTimer = new Timer("WPStorageTimer", true); //$NON-NLS-1$
    private volatile boolean mDisposed = false;

    /**
     * Creates a new <code>AbstractWaypointStorageManager</code> for the specified query logical storage (QLS) instance.
     * 
     * @param qls
     *            the QLS instance
     */
    public AbstractWaypointStorageManager(final IQueryLogicalStorage qls) {
        mQLS = qls;
        mWaypointStorageDirPath = FilenameUtils.concat(mQLS.getDataDirPath(), WAYPOINT_DIR_PATH);
    }
    
    /**
     * Returns the waypoint storage directory
     */
    public final File getWaypointStorageDir() {
        return new File(mWaypointStorageDirPath);
    }
    
    /**
     * Initializes the storage manager, loads the storage index and starts the maintenance timer.
     */
    @Override
    public final void initialize() throws StorageException {
        initializeImpl();
        try {
            loadIndex();
        } catch (Exception ex) {
            throw new StorageException(ex);
        }
        // start maintenance thread
        mMaintenanceTimer.schedule(new MaintenanceTask(), mMaintenanceInterval);
    }
    
    /**
     * Called by <code>#initialize()</code> to initialize the storage manager.
     */
    protected abstract void initializeImpl() throws StorageException;

    /**
     * Called by <code>#createStorage()</code> to assign a new storage that is not yet activated.
     */
    protected abstract AbstractWaypointStorage createStorageImpl(String uuid) throws StorageException;

    /**
     * Checks active storage instances and passivates the idle ones.
     */
    private void runMaintenanceCheck() {
        for (AbstractWaypointStorage storage : mStoragesByUUID.values()) {
            // Checked per storage so dispose can stop a pass partway through; passivate may block
            // for a long time on reservations.
            if (mDisposed) {
                // we are being disposed, quit all maintenance tasks
                break;
            }
            long idleSeconds = storage.idleTime(TimeUnit.SECONDS);
            try {
                if (EStorageState.ACTIVE == storage.getState()) {
                    // Strictly greater: with the default 300, a storage idle for exactly 300
                    // seconds gets one more checkpoint.
                    if (idleSeconds > mActiveIdleTime) {
                        if (logger.isInfoEnabled()) {
                            logger.info(String.format("Storage (UUID=%s) has been idle for too long (%d seconds) and will be passivated", storage.getUUID(), idleSeconds), getClass().getName() + "::runMaintenanceCheck()"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        storage.passivate();
                    } else {
                        // storage is not idle, perform maintenance
                        storage.autoCheckpoint();
                    }
                }
            } catch (Throwable ex){
                logger.error(ex.getLocalizedMessage(), getClass().getName() + "::runMaintenanceCheck()", ex); //$NON-NLS-1$
            }
        }
        if (!mDisposed) {
            // schedule a subsequent run, unless we are being disposed
            mMaintenanceTimer.schedule(new MaintenanceTask(), mMaintenanceInterval);
        }
    }

    /**
     * Generates and saves the index file.
     */
    protected final synchronized void saveIndex() throws IOException {
        // Creates the directory on first save; openOutputStream replaces an existing index in
        // place rather than writing it atomically.
        FileUtils.forceMkdir(getWaypointStorageDir());
        final String waypointIndexFilePath = FilenameUtils.concat(mQLS.getDataDirPath(), INDEX_FILE_PATH);
        final File waypointIndexFile = new File(waypointIndexFilePath);
        final Document doc = encodeIndexDocument();
        OutputFormat format = OutputFormat.createPrettyPrint();
        OutputStream os = FileUtils.openOutputStream(waypointIndexFile);
        try {
            XMLWriter writer = new XMLWriter(os, format);
            writer.write(doc);
            writer.flush();
        } finally {
            os.close();
        }
    }
    
    /**
     * Loads the index file if it exists, and recreates storage instances in passivated form.
     */
    protected final void loadIndex() throws IOException, DocumentException {
        final String waypointIndexFilePath = FilenameUtils.concat(mQLS.getDataDirPath(), INDEX_FILE_PATH);
        final File waypointIndexFile = new File(waypointIndexFilePath);
        if (!waypointIndexFile.exists()) {
            return;
        }
        SAXReader reader = new SAXReader();
        // the index never contains a DOCTYPE, so reject one to keep external entities out
        try {
            // Setting the feature can throw SAXException; it is wrapped so callers see a
            // DocumentException.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
        } catch (SAXException ex) {
            throw new DocumentException(ex);
        }
        InputStream is = FileUtils.openInputStream(waypointIndexFile);
        try {
            Document doc = reader.read(is);
            decodeIndexDocument(doc);
        } finally {
            is.close();
        }
    }
    
    /**
     * Converts the storage index in a DOM.
     */
    private Document encodeIndexDocument() {
        final Document doc = DocumentFactory.getInstance().createDocument("UTF8");
        final Element rootElem = doc.addElement("waypointStorageIndex"); //$NON-NLS-1$
        // The index holds only UUIDs; state is not written, so every storage is loaded back as
        // passive.
        for (String uuid: mStoragesByUUID.keySet()) {
            // add a child element for the storage
            final Element storageElem = rootElem.addElement("waypointStorage"); //$NON-NLS-1$
            // add an uuid attribute
            storageElem.addAttribute("uuid", uuid); //$NON-NLS-1$
        }
        return doc;
    }
    
    /**
     * Creates storage instances for a the specified storage index.
     */
    private void decodeIndexDocument(final Document doc) throws IOException, DocumentException {
        // Loading replaces the whole map, so it must run before any storage is created.
        mStoragesByUUID.clear();
        final Element rootElem = doc.getRootElement();
        for (final Element storageElem: (java.util.List<Element>) rootElem.elements("waypointStorage")) {
            // A missing uuid attribute gives null; createStorageImpl then decides, and null keys
            // make the map put throw, which is caught below.
            String uuid = storageElem.attributeValue("uuid"); //$NON-NLS-1$
            try {
                AbstractWaypointStorage storage = createStorageImpl(uuid);
                // add to map
                mStoragesByUUID.put(uuid, storage);
            } catch (Exception ex) {
                // we are suppressing the exception to prevent waypoint storages that cannot be initialized to cause
                // other ones to fail.
                logger.error(ex.getLocalizedMessage(), getClass().getName() + "::decodeIndexDocument()", ex); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Returns the query logical storage (QLS) associated with this storage manager.
     */
    public IQueryLogicalStorage getQLS() {
        return mQLS;
    }

    /**
     * Returns <code>true</code> if this storage manager was disposed. A disposed storage manager cannot be reused.
     */
    public final boolean isDisposed() {
        return mDisposed;
    }
    
    /**
     * Asserts that the storage manager was not disposed.
     */
    protected final void assertNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("Storage Manager was disposed"); //$NON-NLS-1$
        }
    }
    
    /**
     * Returns the active stage idle time in seconds.
     */
    public final int getActiveIdleTime() {
        return mActiveIdleTime;
    }
    
    /**
     * Sets the active stage idle time, in seconds.
     * 
     * @param activeIdleTime
     */
    public void setActiveIdleTime(final int activeIdleTime) {
        if (activeIdleTime < 1) {
            throw new IllegalArgumentException("activeIdleTime must be > 0"); //$NON-NLS-1$
        }
        mActiveIdleTime = activeIdleTime;
    }
    
    /**
     * Returns the maintenance interval in milliseconds.
     */
    public final long getMaintenanceInterval() {
        return mMaintenanceInterval;
    }
    
    /**
     * Sets the maintenance interval, in milliseconds.
     * 
     * @param maintenanceInterval
     *            the maintenance interval in milliseconds
     */
    public void setMaintenanceInterval(final long maintenanceInterval) {
        if (maintenanceInterval < 1) {
            throw new IllegalArgumentException("maintenanceInterval must be > 0"); //$NON-NLS-1$
        }
        mMaintenanceInterval = maintenanceInterval;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.cognos.aurora.api.storage.waypoint.IWaypointStorageManager#createStorage
     * ()
     */
    @Override
    public final IWaypointStorage createStorage() throws StorageException {
        assertNotDisposed();
        // A random UUID is used, so a clash with a loaded storage is not expected; putIfAbsent
        // below would keep the existing entry.
        String uuid = UUID.randomUUID().toString();
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Creating new storage (UUID=%s)", uuid), getClass().getName() + "::createStorage()"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        AbstractWaypointStorage storage = createStorageImpl(uuid);
        try {
            // The storage is activated before it is put in the map, so others never see it in a
            // not-yet-activated state.
            storage.activate();
        } catch (RuntimeException ex) {
            // if we could not activate the storage, we have failed.
            logger.error(ex.getLocalizedMessage(), getClass().getName() + "::createStorage()"); //$NON-NLS-1$
            try {
                // try to destroy the storage instance
                storage.destroy();
            } catch (Throwable ex2) {
                logger.error(ex2.getLocalizedMessage(), getClass().getName() + "::createStorage()", ex2); //$NON-NLS-1$
            }
            throw ex;
        }
        // add storage instance to map, if not already there
        mStoragesByUUID.putIfAbsent(uuid, storage);
        try {
            saveIndex();
            return storage;
        } catch (Exception ex) {
            throw new StorageException(ex);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.cognos.aurora.api.storage.waypoint.IWaypointStorageManager#getStorage(java.lang.String)
     */
    @Override
    public final IWaypointStorage getStorage(String uuid) throws StorageException {
        assertNotDisposed();
        return mStoragesByUUID.get(uuid);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.cognos.aurora.api.storage.waypoint.IWaypointStorageManager#getAllStorage()
     */
    @Override
    public final IWaypointStorage[] getAllStorage() throws StorageException {
        assertNotDisposed();
        return mStoragesByUUID.values().toArray(new IWaypointStorage[0]);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.cognos.aurora.api.storage.waypoint.IWaypointStorageManager#destroyStorage
     * (java.lang.String)
     */
    @Override
    public final void destroyStorage(String uuid) throws StorageException {
        assertNotDisposed();
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Destroying storage (UUID=%s)", uuid), getClass().getName() + "::destroyStorage()"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // remove the storage from the map
        AbstractWaypointStorage storage = mStoragesByUUID.remove(uuid);
        try {
            if (null != storage ) {
                // if storage was found in the map, destroy it
                storage.destroy();
            } else if (logger.isWarnEnabled()) {
                logger.warn(String.format("Storage not found (UUID=%s)", uuid), getClass().getName() + "::destroyStorage()"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (Throwable e) {
            // rethrow after finally
            throw e;
        } finally {
            // The index is saved even when destroy failed or the UUID was unknown; a save failure
            // here replaces any destroy exception.
            try {
                // update the storage index again
                saveIndex();
            } catch (Exception ex) {
                throw new StorageException(ex);
            }
        }
    }

    /**
     * Disposes the storage manager, passivating all active storage instances and saving the index.
     */
    @Override
    public void dispose() throws StorageException {
        if (mDisposed) {
            // already disposed !
            return;
        }
        // Set before the timer is cancelled and storages are passivated, so reserve and activate
        // on any storage start failing at once.
        mDisposed = true;
        // terminate the maintenance timer
        mMaintenanceTimer.cancel();
        logger.info("Storage Manager is being disposed", getClass().getName() + "::dispose()"); //$NON-NLS-1$ //$NON-NLS-2$
        // ensure that all storage instances are passivated
        for (AbstractWaypointStorage storage: mStoragesByUUID.values()) {
            try {
                EStorageState state = storage.getState();
                // ACTIVATING is included because passivate waits for it to finish; a passive
                // storage is left as it is.
                if (EStorageState.ACTIVE == state || EStorageState.ACTIVATING == state) {
                    // passivate waypoint storage (this call will block until the storage is no longer reserved)
                    storage.passivate();
                }
            } catch (Throwable ex) {
                logger.error(ex.getLocalizedMessage(), getClass().getName() + "::dispose()", ex); //$NON-NLS-1$
            }
        }
        try {
            // save index and release base resources
            saveIndex();
        } catch (Exception ex) {
            throw new StorageException(ex);
        } finally {
            // The map is cleared only after saveIndex has written the UUIDs, so the next load
            // recreates them.
            mStoragesByUUID.clear();
            disposeImpl();
        }
    }

    /**
     * Called by <code>#dispose()</code> to dispose the storage manager.
     */
    protected abstract void disposeImpl() throws StorageException;
    
    /**
     * <code>MaintenanceTask</code> runs maintenance checks on waypoint storage instances.
     */
    private final class MaintenanceTask extends TimerTask {

        /*
         * (non-Javadoc)
         * 
         * @see java.util.TimerTask#run()
         */
        @Override
        public void run() {
            AbstractWaypointStorageManager.this.runMaintenanceCheck();
        }
        
    }
}
