/*
 * Keeps an in-memory map of local data storages keyed by UUID and mirrors it into an XML index
 * file under the QLS data directory. initialize optionally starts an embedded MonetDB server and
 * then rebuilds storages from the index. The create methods add a storage and rewrite the index,
 * and a storage's destroy calls back removeStorage. dispose saves the index, shuts each storage
 * down and then stops the server. Tabular storages need that server, so they can only be created
 * or reloaded when it was started during initialize.
 */
package com.ibm.cognos.aurora.qls.storage.data;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.data.ILocalDataRepository;
import com.ibm.cognos.aurora.api.storage.data.ILocalDataStorage;
import com.ibm.cognos.aurora.api.storage.data.pmta.ILocalPMTAStorage;
import com.ibm.cognos.aurora.api.storage.data.tabular.ILocalTabularStorage;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.util.ConfigHelper;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.storage.data.pmta.PMTAStorage;
import com.ibm.cognos.aurora.qls.storage.data.tabular.AbstractLocalTabularStorage;
import com.ibm.cognos.aurora.qls.storage.data.tabular.monetdb.LocalMonetDBServer;
import com.ibm.cognos.aurora.qls.storage.data.tabular.monetdb.MonetDBStorage;
import com.ibm.norbevia.aurora.qls.util.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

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
 * Implementation of ILocalDataRepository. Format:
 * <pre>
 *  <repositoryIndex>
 *   <storage uuid="" type="" />
 *   <storage uuid="" type="" />
 *  </repositoryIndex>
 * </pre>
 */
public class LocalDataRepositoryImpl implements ILocalDataRepository {

	/**
	 * Only records the owner; nothing is read from disk or started until initialize is called.
	 */
	public LocalDataRepositoryImpl(IQueryLogicalStorage qls) {
		mQLS = qls;
	}
	
	public void initialize() throws StorageException {
		//
		// Start the MonetDB server (if enabled)
		//
		Properties cfg = mQLS.getConfigurationProperties();		
		// The flag defaults to false, which leaves mLocalMonetDBServer null; newTabularStorageImpl
		// then refuses tabular storages, including tabular entries found in the index.
		if (ConfigHelper.getBoolean(cfg, "aurora.qls.monetdb.enabled", false)) {
			try {			
				// Path to MonetDB install folder
				String monetdbInstallPath = ConfigHelper.getString(cfg, "aurora.qls.monetdb.install_dir");
				if (null == monetdbInstallPath) {
					throw new StorageException("MonetDB install path was not configured");
				}
						
				// Path to MonetDB database farm folder (will be created if it does not exists)
				String dbFarmPath = FilenameUtils.concat(mQLS.getDataDirPath(), MONETDB_DBFARM_DIR_PATH);
				{
					// Resolves to storage/monetdb/dbfarm under the data directory; forceMkdir also
					// creates any missing parent folders.
					File dbFarmDir = new File(dbFarmPath);
					if (false == dbFarmDir.exists()) {
						try {
							FileUtils.forceMkdir(dbFarmDir);
						} catch (IOException ex) {
							throw new StorageException(ex);
						}
					}			
				}
				
				// Find a free TCP port for the server
				int portRangeStart = ConfigHelper.getInteger(cfg, "aurora.qls.monetdb.port", 50000);
				// The search starts at the configured port, 50000 by default, and a result of -1
				// is treated as no port being available.
				int freePort = NetworkUtil.findFreeTCPPort(portRangeStart);
				if (-1 == freePort) {
					throw new StorageException("No free TCP ports were found");
				}
				// Start the MonetDB server 
				mLocalMonetDBServer = LocalMonetDBServer.start(monetdbInstallPath, dbFarmPath, freePort, null);
			} catch (IOException ex) {
				// IOExceptions from the server start surface as an unchecked QLSRuntimeException
				// rather than a StorageException.
				throw QLSRuntimeException.wrap(ex);
			}
		}
		
		//
		// Load the repository descriptor 
		//
		try {
			// The index is read after the server start because tabular entries need
			// mLocalMonetDBServer; failures of single entries are caught in decodeIndexDocument,
			// so only file-level errors reach this catch.
			loadRepositoryIndex();
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
	}
	
	public void dispose() throws StorageException {		
		try {
			// The index is written first; if that fails, the exception is still thrown, but the
			// finally blocks below go on to shut down the storages and the server.
			saveRepositoryIndex();
		} catch (Exception ex) {
			throw new StorageException(ex);
		} finally {
			try {
				// Stop all storage instances
				for (AbstractLocalDataStorage s : mStorageByUUID.values()) {				
					// If one storage's shutdown throws, the storages after it are not shut down,
					// but the inner finally still stops the server.
					s.shutdown();				
				}
			} finally {
				try {				
					// Stop the MonetDB server
					if (null != mLocalMonetDBServer) {
						mLocalMonetDBServer.shutdown();
					}
				} catch (Throwable ex) {
					// Server shutdown errors are only logged, so they do not replace an exception
					// raised by the save or by a storage.
					logger.error(ex.getLocalizedMessage(), getClass().getName(), ex);
				}	
			}
		}
	}
	
	private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls");
	
	/**
	 * All paths are relative to the QLS data directory: storage/monetdb, storage/monetdb/dbfarm,
	 * storage/pmta and storage/repository.xml.
	 */
	private static final String STORAGE_DIR_PATH = "storage";
	private static final String MONETDB_DIR_PATH = STORAGE_DIR_PATH + "/monetdb";
	private static final String MONETDB_DBFARM_DIR_PATH = MONETDB_DIR_PATH + "/dbfarm";
	private static final String PMTA_DIR_PATH = STORAGE_DIR_PATH + "/pmta";
	private static final String REPOSITORY_FILE_PATH = STORAGE_DIR_PATH + "/repository.xml";
	
	public IQueryLogicalStorage	getQLS() {
		return mQLS;
	}
	
	public Collection<ILocalDataStorage> getStorages() {
		// A read-only view backed by the live map, so later creates and removals show through it.
		return Collections.<ILocalDataStorage> unmodifiableCollection(mStorageByUUID.values());
	}

	@Override
	public ILocalDataStorage getStorage(String uuid) {
		// Returns null for an unknown UUID.
		return mStorageByUUID.get(uuid);
	}
	
	/* package */ void removeStorage(String uuid) throws StorageException {
		// Remove from collection
		if (null != mStorageByUUID.remove(uuid)) {	
			// Save the repository index
			try {
				// The index is rewritten only when the UUID was present, so a repeated or unknown
				// removal leaves the file untouched.
				saveRepositoryIndex();
			} catch (Exception ex) {
				throw new StorageException(ex);
			}
		}
	}
	
	public ILocalTabularStorage createTabularStorage() throws StorageException {
		String uuid = UUID.randomUUID().toString();
		return createTabularStorage(uuid);
	}
	
	public ILocalTabularStorage createTabularStorage(String uuid) throws StorageException {
		// A duplicate UUID is rejected before any storage object is built.
		if (mStorageByUUID.containsKey(uuid)) {
			throw new StorageException("UUID is already in use: " + uuid);
		}
		
		//
		// Create a new storage instance
		//
		AbstractLocalTabularStorage storage = newTabularStorageImpl(uuid);
		storage.setRepository(this);
		// initialize runs before the storage is put into the map, so if it throws, the storage is
		// neither listed nor written to the index.
		storage.initialize();
		
		//
		// Add new storage to collection
		//
		mStorageByUUID.put(uuid, storage);
		
		//
		// Save the new repository index
		//
		try {
			// If saving fails, the storage stays in the map and initialized even though the caller
			// receives an exception.
			saveRepositoryIndex();
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
		
		return storage;
	}
	
	public ILocalPMTAStorage createPMTAStorage() throws StorageException {
		String uuid = UUID.randomUUID().toString();
		return createPMTAStorage(uuid);
	}
	
	public ILocalPMTAStorage createPMTAStorage(String uuid) throws StorageException {
		if (mStorageByUUID.containsKey(uuid)) {
			throw new StorageException("UUID is already in use: " + uuid);
		}
		
		//
		// Create a new storage instance
		//
		AbstractLocalDataStorage storage = newPMTAStorageImpl(uuid);
		storage.setRepository(this);
		storage.initialize();
		
		//
		// Add new storage to collection
		//
		mStorageByUUID.put(uuid, storage);
		
		//
		// Save the new repository index
		//
		try {
			saveRepositoryIndex();
		} catch (Exception ex) {
			throw new StorageException(ex);
		}
		
		return (ILocalPMTAStorage)storage;
	}

	public void clear() {
		try {
			// Delete all storage instances
			for (AbstractLocalDataStorage s : mStorageByUUID.values().toArray(new AbstractLocalDataStorage[0])) {
				// The values are copied to an array first because destroy calls removeStorage,
				// which removes from the map during the loop; iterating values() directly would
				// throw ConcurrentModificationException. Each removal also rewrites the index.
				s.destroy();
			}
		} finally {
			// Save the new repository index
			try {
				// Runs even when a destroy threw; an exception from this save then replaces the
				// earlier one.
				saveRepositoryIndex();
			} catch (Exception ex) {
				throw new StorageException(ex);
			}
		}
	}
	
	//
	//	Utility
	//	
	
	private AbstractLocalTabularStorage newTabularStorageImpl(String uuid) throws StorageException {
		if (null == mLocalMonetDBServer) {
			// Thrown whenever initialize did not start the MonetDB server.
			throw new QLSRuntimeException(QLSMessageKeys.PRV_MonetDBNotEnabled);
		}
		String baseDirPath = FilenameUtils.concat(mQLS.getDataDirPath(), MONETDB_DIR_PATH);
		return new MonetDBStorage(mQLS, mLocalMonetDBServer, baseDirPath, uuid);
	}
	
	private AbstractLocalDataStorage newPMTAStorageImpl(String uuid) throws StorageException {
		Properties cfg = mQLS.getConfigurationProperties();
		String baseDirPath = FilenameUtils.concat(mQLS.getDataDirPath(), PMTA_DIR_PATH);
		// Out of process only when the property is exactly "true"; when it is missing or has any
		// other value, the storage runs in process.
		boolean isInProcess = !"true".equals(cfg.getProperty("aurora.qls.pmta.server_out_of_process"));
		return new PMTAStorage(mQLS, baseDirPath, uuid, isInProcess);
	}
	
	private void loadRepositoryIndex() throws IOException, DocumentException {		
		// Check if repository index exist
		String repoIndexFilePath = FilenameUtils.concat(mQLS.getDataDirPath(), REPOSITORY_FILE_PATH);
		File repoIndexFile = new File(repoIndexFilePath);
		// A missing index file means an empty repository, as on first start.
		if (false == repoIndexFile.exists()) {
			return;
		}
		
		SAXReader reader = new SAXReader();
		// The index never has a DOCTYPE; refuse one so no external entities are resolved
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException ex) {
			// A failure to set the feature is reported as a DocumentException, which initialize
			// wraps in a StorageException.
			throw new DocumentException(ex);
		}
		InputStream is = FileUtils.openInputStream(repoIndexFile);
		try {
			Document doc = reader.read(is);
			
			decodeIndexDocument(doc);
		} finally {
			is.close();
		}
	}
	
	private void saveRepositoryIndex() throws IOException {
		// Make sure storage dir exists
		String storageDirPath = FilenameUtils.concat(mQLS.getDataDirPath(), STORAGE_DIR_PATH);
		// Creates the storage folder so that opening the index file below does not fail on a fresh
		// data directory.
		FileUtils.forceMkdir(new File(storageDirPath));
		
		String repoIndexFilePath = FilenameUtils.concat(mQLS.getDataDirPath(), REPOSITORY_FILE_PATH);
		File repoIndexFile = new File(repoIndexFilePath);
		
		Document doc = encodeIndexDocument();
		OutputFormat format = OutputFormat.createPrettyPrint();
		
		// Overwrites repository.xml in place with the full current map.
		OutputStream os = FileUtils.openOutputStream(repoIndexFile);
		try {
			XMLWriter writer = new XMLWriter(os, format);
			writer.write(doc);
			writer.flush();
		} finally {
			os.close();
		}
	}
	
	private Document encodeIndexDocument() {
		Document doc = DocumentFactory.getInstance().createDocument("UTF8");
		Element rootElem = doc.addElement("repositoryIndex");
		for (Map.Entry<String /*uuid*/, AbstractLocalDataStorage /*storage*/> e : mStorageByUUID.entrySet()) {
			String uuid = e.getKey();
			AbstractLocalDataStorage storage = e.getValue();
			
			Element storageElem = rootElem.addElement("storage");
			storageElem.addAttribute("uuid", uuid);
			
			// A storage that is neither tabular nor dimensional is written without a type
			// attribute; on the next load decodeIndexDocument rejects it as unsupported and logs
			// it.
			if (storage.isTabular()) {
				storageElem.addAttribute("type", "tabular");
			} else if (storage.isDimensional()) {
				storageElem.addAttribute("type", "pmta");
			}
		}
		return doc;
	}
	
	/**
	 * @param doc {@link Document}
	 */
	private void decodeIndexDocument(Document doc) throws IOException, DocumentException {
		Element rootElem = doc.getRootElement();
		// Only direct storage children of the root are read; any other elements are ignored.
		for (Element storageElem : (java.util.List<Element>) rootElem.elements("storage")) {
			String uuid = storageElem.attributeValue("uuid");
			String type = storageElem.attributeValue("type");
			
			try {
				// Create a storage instance based on type
				AbstractLocalDataStorage storage;
				if ("tabular".equals(type)) {
					storage = newTabularStorageImpl(uuid);
				} else if ("pmta".equals(type)) {
					storage = newPMTAStorageImpl(uuid);
				} else {
					// Caught just below, so an unknown type skips only this entry.
					throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam, "Unsupported storage type: " + type);
				}
				// Load storage's descriptor document from disk 
				storage.loadDescriptor();
				// Setup storage
				storage.setRepository(this);
				// Unlike the create paths, a reloaded storage loads its descriptor before the
				// repository is set and before initialize runs.
				storage.initialize();
				// Add to collection 
				mStorageByUUID.put(uuid, storage);
			} catch (Exception ex) {
				// A failing entry is logged and left out of the map, so the next index save drops
				// it from the file.
				logger.error(ex.getLocalizedMessage(), getClass().getName(), ex);
			}
		}
	}

	private final IQueryLogicalStorage								mQLS;
	/**
	 * Stays null unless initialize started the server.
	 */
	private LocalMonetDBServer										mLocalMonetDBServer;
	/**
	 * A HashMap, so the order of storage elements in the saved index is not fixed.
	 */
	private final Map<String /*uuid*/, AbstractLocalDataStorage /*data storage*/> 	mStorageByUUID = new HashMap<String, AbstractLocalDataStorage>();
}
