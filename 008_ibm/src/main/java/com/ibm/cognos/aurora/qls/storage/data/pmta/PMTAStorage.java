/*
 * Runs a dimensional local data storage whose cubes and dimensions live on a private server
 * reached through the PMTA bridge. initialize() creates a private data directory, refills it from
 * the zip archive if one exists, starts the server in or out of process, opens the application and
 * writes the XML descriptor. quickImport() then deploys data and records each cube and dimension
 * by caption in two maps. Each change to the maps is followed by saveDescriptor(), so the
 * descriptor mirrors them. shutdown() disposes the application, stops the server and zips the data
 * directory for the next initialize(). The public getters and mutators of the maps are
 * synchronized on the instance.
 */
package com.ibm.cognos.aurora.qls.storage.data.pmta;

import com.ibm.cognos.aurora.api.model.EDataSourceType;
import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.pmta_bridge.ICDFDataImporter;
import com.ibm.cognos.aurora.api.pmta_bridge.ICDFDeployResult;
import com.ibm.cognos.aurora.api.pmta_bridge.IPMTAApplication;
import com.ibm.cognos.aurora.api.pmta_bridge.IPMTABridge;
import com.ibm.cognos.aurora.api.pmta_bridge.IPMTADimension;
import com.ibm.cognos.aurora.api.pmta_bridge.ITM1DataDirectory;
import com.ibm.cognos.aurora.api.pmta_bridge.ITM1LocalServer;
import com.ibm.cognos.aurora.api.pmta_bridge.PMTABridgeException;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.data.pmta.IDeployedCube;
import com.ibm.cognos.aurora.api.storage.data.pmta.IDeployedDimension;
import com.ibm.cognos.aurora.api.storage.data.pmta.ILocalPMTAStorage;
import com.ibm.cognos.aurora.core.io.ZipUtil;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.logging.event.PerfLogEvent;
import com.ibm.cognos.aurora.core.model.ConnectionSpec;
import com.ibm.cognos.aurora.qls.model.LocalDataSource;
import com.ibm.cognos.aurora.qls.model.physical.olap.OlapModelBuilder;
import com.ibm.cognos.aurora.qls.storage.data.AbstractLocalDataStorage;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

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

public class PMTAStorage extends AbstractLocalDataStorage implements ILocalPMTAStorage
{
  private static final String DEFAULT_USERNAME = "admin"; //$NON-NLS-1$
  private static final String DEFAULT_PASSWORD = ""; //$NON-NLS-1$

  /**
   * Fixed at construction; it picks the in-process or out-of-process server start in initialize
   * and is written to both the connection spec and the descriptor.
   */
  private final boolean mInProcess;
  /**
   * Both files sit in the base directory and are named after the uuid, e.g. uuid abc gives abc.xml
   * and abc.zip. The descriptor holds the credentials and deployed names; the archive holds the
   * zipped data directory between shutdown and the next initialize.
   */
  private File mDescriptorFile;
  private File mDataArchiveFile;
  /**
   * These start at the defaults; decodeDescriptorDocument overwrites both with the stored values,
   * and initialize passes them to the server it starts.
   */
  private String mUsername = DEFAULT_USERNAME;
  private String mPassword = DEFAULT_PASSWORD;
  /**
   * Set by initialize and released by shutdown. mApp is null until initialize succeeds, and every
   * method that drops or imports goes through it.
   */
  private ITM1DataDirectory mDataDir;
  private ITM1LocalServer mLocalServer;
  private IPMTAApplication mApp;
  /**
   * Keyed by the caption a cube or dimension was deployed under. Insertion order keeps getCubes,
   * the descriptor and the drop loops in deploy order, and a second deploy under the same caption
   * replaces the earlier entry.
   */
  private final Map<String, IDeployedCube> mCubesByName = new LinkedHashMap<String, IDeployedCube>();
  private final Map<String, IDeployedDimension> mDimsByName = new LinkedHashMap<String, IDeployedDimension>();

  private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls");

  public PMTAStorage(IQueryLogicalStorage qls, String baseDirPath, String uuid, boolean isInProcess)
  {
    super(qls, uuid);
    mInProcess = isInProcess;
    mDescriptorFile = new File(FilenameUtils.concat(baseDirPath, uuid + ".xml")); //$NON-NLS-1$
    mDataArchiveFile = new File(FilenameUtils.concat(baseDirPath, uuid + ".zip")); //$NON-NLS-1$
  }

  @Override
  public boolean isDimensional()
  {
    return true;
  }

  @Override
  public boolean isTabular()
  {
    return false;
  }

  /**
   * Drops every cube and then every dimension from the server, empties both maps and rewrites the
   * descriptor; initialize must have run first. If a server drop throws, the maps are not cleared
   * and the descriptor is not rewritten.
   */
  public synchronized void clear() throws StorageException
  {
    if (logger.isInfoEnabled())
    {
      String msg = String.format("Clearing storage (%s)", getUUID()); //$NON-NLS-1$
      logger.info(msg, getClass().getName() + "::clear()"); //$NON-NLS-1$
    }
    try
    {
      for (IDeployedCube cube : mCubesByName.values())
      {
        if (logger.isDebugEnabled())
        {
          String msg = String.format("Dropping cube '%s' (%s)", cube.getName(), cube.getIdentifier()); //$NON-NLS-1$
          logger.debug(msg, getClass().getName() + "::clear()"); //$NON-NLS-1$
        }
        mApp.dropCube(cube.getIdentifier());
      }
      mCubesByName.clear();
      for (IDeployedDimension dim : mDimsByName.values())
      {
        if (logger.isDebugEnabled())
        {
          String msg = String.format("Dropping dimension '%s' (%s)", dim.getName(), dim.getIdentifier()); //$NON-NLS-1$
          logger.debug(msg, getClass().getName() + "::clear()"); //$NON-NLS-1$
        }
        mApp.dropDimension(dim.getIdentifier());
      }
      mDimsByName.clear();
    }
    catch (PMTABridgeException ex)
    {
      logger.error(ex.getLocalizedMessage(), getClass().getName() + "::clear()"); //$NON-NLS-1$
      throw new StorageException(ex);
    }
    try
    {
      saveDescriptor();
    }
    catch (Exception ex)
    {
      logger.error(ex.getLocalizedMessage(), getClass().getName() + "::clear()"); //$NON-NLS-1$
      throw new StorageException(ex);
    }
  }

  /**
   * Builds an OLAP model over this storage. Each cube is added under the fixed catalog with its
   * server identifier. Substitutions map each cube and dimension identifier to its caption, and
   * dimensions get only the substitution.
   */
  public IPhysicalModel buildPhysicalModel(String dataSourceName, ULocale modelLocale)
  {
    LocalDataSource ds = new LocalDataSource(getQLS(), EDataSourceType.DIMENSIONAL, dataSourceName, getUUID());
    OlapModelBuilder modelBuilder = new OlapModelBuilder();
    modelBuilder.setDataSource(ds);
    modelBuilder.setLocale(modelLocale);
    modelBuilder.setQLS(getQLS());
    // Add cubes
    for (IDeployedCube cube : getCubes())
    {
      modelBuilder.addCube(getCatalogName(), cube.getIdentifier());
      modelBuilder.addInternalNameSubstitution(EPhysicalMetadataType.OLAP_CUBE, cube.getIdentifier(), cube.getName());
    }
    // Add dimension identifier to caption map
    for (IDeployedDimension dim : getDimensions())
    {
      modelBuilder.addInternalNameSubstitution(EPhysicalMetadataType.OLAP_DIMENSION, dim.getIdentifier(), dim.getName());
    }
    return modelBuilder.build();
  }

  /**
   * A fixed name that buildPhysicalModel uses as the catalog for every cube.
   */
  public String getCatalogName()
  {
    return "CATALOG";
  }

  public File getDataArchiveFile()
  {
    return mDataArchiveFile;
  }

  public ITM1LocalServer getLocalServer()
  {
    return mLocalServer;
  }

  public IPMTAApplication getApplication()
  {
    return mApp;
  }

  /**
   * Returns a new array copied under the lock, in deploy order; it is empty when nothing is
   * deployed.
   */
  public synchronized IDeployedCube[] getCubes() throws StorageException
  {
    return mCubesByName.values().toArray(new IDeployedCube[0]);
  }

  /**
   * Looks up by caption, not by server identifier, and returns null when the caption is absent.
   */
  public synchronized IDeployedCube getCube(String cubeName) throws StorageException
  {
    return mCubesByName.get(cubeName);
  }

  /**
   * Removes the entry first, then drops the server cube by its identifier and rewrites the
   * descriptor. An unknown caption does nothing and saves nothing. If the server drop throws, the
   * entry is already gone from the map but the descriptor has not been rewritten.
   */
  public synchronized void dropCube(String cubeName) throws StorageException
  {
    IDeployedCube cube = mCubesByName.remove(cubeName);
    if (null != cube)
    {
      try
      {
        getApplication().dropCube(cube.getIdentifier());
      }
      catch (PMTABridgeException ex)
      {
        throw new StorageException(ex);
      }
      try
      {
        saveDescriptor();
      }
      catch (Exception ex)
      {
        logger.error(ex.getLocalizedMessage(), getClass().getName() + "::dropCube()"); //$NON-NLS-1$
        throw new StorageException(ex);
      }
    }
  }

  public synchronized IDeployedDimension[] getDimensions() throws StorageException
  {
    return mDimsByName.values().toArray(new IDeployedDimension[0]);
  }

  public synchronized IDeployedDimension getDimension(String dimName) throws StorageException
  {
    return mDimsByName.get(dimName);
  }

  /**
   * Follows the same order as dropCube: remove from the map, drop on the server by identifier,
   * then save the descriptor; unknown captions are ignored.
   */
  public synchronized void dropDimension(String dimName) throws StorageException
  {
    IDeployedDimension dim = mDimsByName.remove(dimName);
    if (null != dim)
    {
      try
      {
        getApplication().dropDimension(dim.getIdentifier());
      }
      catch (PMTABridgeException ex)
      {
        throw new StorageException(ex);
      }
      try
      {
        saveDescriptor();
      }
      catch (Exception ex)
      {
        logger.error(ex.getLocalizedMessage(), getClass().getName() + "::dropDimension()"); //$NON-NLS-1$
        throw new StorageException(ex);
      }
    }
  }

  /**
   * Deploys fileName into a cube through the bridge importer, then records the cube and each
   * dimension the import reports. Needs initialize first. The descriptor is saved only after both
   * maps are updated.
   */
  public synchronized void quickImport(String fileName, String cubeName, ULocale locale)
  {
    if (logger.isInfoEnabled())
    {
      String msg = String.format("Quick import to cube '%s' (locale %s)", cubeName, locale.toLocale()); //$NON-NLS-1$
      logger.info(msg, getClass().getName() + "::quickImport()"); //$NON-NLS-1$
    }
    ICDFDataImporter dataImporter = mApp.getBridge().getImporter();
    ICDFDeployResult result = dataImporter.quickImport(mApp, fileName, cubeName, locale);
    // This becomes the cube's identifier, while the map stays keyed by the requested cubeName, so
    // later lookups and drops use the caller's name.
    String cubeIdentifier = result.getServerCubeName();
    if (logger.isDebugEnabled())
    {
      String msg = String.format("Deployed cube '%s' (%s)", cubeName, cubeIdentifier); //$NON-NLS-1$
      logger.debug(msg, getClass().getName() + "::quickImport()"); //$NON-NLS-1$
    }
    mCubesByName.put(cubeName, new DeployedCube(this, cubeName, cubeIdentifier));
    for (String dimName : result.getDimensionNames())
    {
      // The result gives dimension names, so each dimension is fetched from the application and is
      // then keyed by its caption with its element id as identifier.
      IPMTADimension dim = mApp.getDimension(dimName);
      if (logger.isDebugEnabled())
      {
        String msg = String.format("Deployed dimension '%s' (%s)", dim.getCaption(), dim.getElementId()); //$NON-NLS-1$
        logger.debug(msg, getClass().getName() + "::quickImport()"); //$NON-NLS-1$
      }
      // A dimension with the same caption from an earlier import is replaced here.
      mDimsByName.put(dim.getCaption(), new DeployedDimension(this, dim.getCaption(), dim.getElementId()));
    }
    try
    {
      saveDescriptor();
    }
    catch (Exception ex)
    {
      logger.error(ex.getLocalizedMessage(), getClass().getName() + "::quickImport()"); //$NON-NLS-1$
      throw new StorageException(ex);
    }
  }

  @Override
  public synchronized void initialize() throws StorageException
  {
    IQueryLogicalStorage qls = getQLS();
    // Fails before any directory or server is created when no bridge is available.
    if (!qls.isPMTABridgeAvailable())
    {
      throw new StorageException("PMTA Bridge was not available."); //$NON-NLS-1$
    }
    IPMTABridge bridge = qls.getPMTABridge();
    if (logger.isInfoEnabled())
    {
      String msg = String.format("Initializing storage (%s)", getUUID()); //$NON-NLS-1$
      logger.info(msg, getClass().getName() + "::initialize()"); //$NON-NLS-1$
    }
    try
    {
      // Each initialize gets a fresh private directory; earlier data reaches it only through the
      // zip archive.
      mDataDir = bridge.createPrivateDataDirectory();
      if (logger.isInfoEnabled())
      {
        String msg = String.format("Created private data directory: %s", mDataDir.getDirectory().getAbsolutePath()); //$NON-NLS-1$
        logger.info(msg, getClass().getName() + "::initialize()"); //$NON-NLS-1$
      }
      // The archive is written by shutdown(true); when it is absent, the server starts from an
      // empty directory.
      if (mDataArchiveFile.exists())
      {
        logger.info("Unzipping archive to data directory", getClass().getName() + "::initialize()"); //$NON-NLS-1$
        ZipUtil.unzip(mDataArchiveFile, mDataDir.getDirectory());
      }
      PerfLogEvent pEvent = null;
      // In-process opens a private client model that also receives the data directory path.
      // Out-of-process opens the model with only the session id and URL. Both use English as the
      // model locale.
      if (mInProcess)
      {
        if (logger.isPerfDebugEnabled())
        {
          pEvent = logger.startPerfDebug(getClass().getName(), "initialize", "Starting in-process TM1 server ..."); //$NON-NLS-1$
        }
        mLocalServer = bridge.startInProcessServer(mDataDir, mUsername, mPassword);
        if (pEvent != null)
        {
          logger.stopPerfDebug(pEvent, "Started in-process TM1 server"); //$NON-NLS-1$
        }
        mApp = bridge.openPrivateClientModel(mLocalServer.getSessionID(), mLocalServer.getURL(), mDataDir.getDirectory().getAbsolutePath(), Locale.ENGLISH);
      }
      else
      {
        if (logger.isPerfDebugEnabled())
        {
          pEvent = logger.startPerfDebug(getClass().getName(), "initialize", "Starting out-of-process TM1 server ..."); //$NON-NLS-1$
        }
        mLocalServer = bridge.startOutOfProcessServer(mDataDir, mUsername, mPassword);
        if (pEvent != null)
        {
          logger.stopPerfDebug(pEvent, "Started out-of-process TM1 server"); //$NON-NLS-1$
        }
        mApp = bridge.openModel(mLocalServer.getSessionID(), mLocalServer.getURL(), Locale.ENGLISH);
      }
      // Records how to reach this server: the session id and URL of the started server plus this
      // storage's uuid. dataDir is set only in-process, matching the extra path given to
      // openPrivateClientModel.
      ConnectionSpec connSpec = new ConnectionSpec();
      connSpec.setParameterValue("providerType", "tm1"); //$NON-NLS-1$ //$NON-NLS-2$
      connSpec.setParameterValue("usePMTA", "true"); //$NON-NLS-1$ //$NON-NLS-2$
      connSpec.setParameterValue("inProcess", mInProcess); //$NON-NLS-1$
      connSpec.setParameterValue("sessionID", mLocalServer.getSessionID()); //$NON-NLS-1$
      connSpec.setParameterValue("url", mLocalServer.getURL()); //$NON-NLS-1$
      if (mInProcess)
      {
        connSpec.setParameterValue("dataDir", mDataDir.getDirectory().getAbsolutePath()); //$NON-NLS-1$
      }
      connSpec.setParameterValue("localStorageUUID", getUUID()); //$NON-NLS-1$
      setConnectionSpec(connSpec);
      // The descriptor is written last, after the connection spec is set. Every failure in this
      // block, from directory creation to the save, is logged and rethrown as a StorageException.
      saveDescriptor();
    }
    catch (Exception ex)
    {
      logger.error(ex.getLocalizedMessage(), getClass().getName() + "::initialize()"); //$NON-NLS-1$
      throw new StorageException(ex);
    }
  }

  @Override
  public void shutdown() throws StorageException
  {
    // The public shutdown always archives the data directory so the next initialize can unzip it.
    shutdown(true);
  }

  /**
   * Disposes the application while its server is still running, then stops the server, then
   * archives the data directory when zipDataDir is set, and deletes it. mApp and mLocalServer are
   * set to null, so a later call skips them.
   */
  private synchronized void shutdown(boolean zipDataDir) throws StorageException
  {
    if (logger.isInfoEnabled())
    {
      String msg = String.format("Shutting down storage (%s)", getUUID()); //$NON-NLS-1$
      logger.info(msg, getClass().getName() + "::shutdown()"); //$NON-NLS-1$
    }
    try
    {
      if (null != mApp)
      {
        mApp.dispose();
        mApp = null;
      }
      if (null != mLocalServer)
      {
        if (logger.isInfoEnabled())
        {
          logger.info("Shutting down local TM1 server", getClass().getName() + "::shutdown()"); //$NON-NLS-1$
        }
        mLocalServer.shutdown(false);
        mLocalServer = null;
      }
      if (null != mDataDir)
      {
        try
        {
          removeTm1sCfgFromDataDir(mDataDir.getDirectory().getAbsolutePath());
          if (zipDataDir)
          {
            if (logger.isInfoEnabled())
            {
              String msg = String.format("Archiving data directory to: %s", mDataArchiveFile.getAbsolutePath()); //$NON-NLS-1$
              logger.info(msg, getClass().getName() + "::shutdown()"); //$NON-NLS-1$
            }
            // Produces the archive that the next initialize unzips into its new private directory.
            ZipUtil.zipDirectory(mDataDir.getDirectory(), mDataArchiveFile);
          }
        }
        catch (IOException ex)
        {
          logger.error(ex.getLocalizedMessage(), getClass().getName() + "::shutdown()"); //$NON-NLS-1$
          throw new StorageException(ex);
        }
        if (logger.isInfoEnabled())
        {
          String msg = String.format("Deleting data directory: %s", mDataDir.getDirectory().getAbsolutePath()); //$NON-NLS-1$
          logger.info(msg, getClass().getName() + "::shutdown()"); //$NON-NLS-1$
        }
        // If the directory cannot be removed now, deletion is deferred to JVM exit instead of
        // failing the shutdown.
        if (!mDataDir.delete())
        {
          if (logger.isWarnEnabled())
          {
            logger.warn("Data directory could not be deleted -  Retry will occur on JVM exit", getClass().getName() + "::shutdown()"); //$NON-NLS-1$
          }
          mDataDir.getDirectory().deleteOnExit();
        }
      }
    }
    catch (PMTABridgeException ex)
    {
      logger.error(ex.getLocalizedMessage(), getClass().getName() + "::shutdown()"); //$NON-NLS-1$
      throw new StorageException(ex);
    }
  }

  /**
   * Deletes only that one config file in the given directory; a failed delete is ignored.
   */
  private void removeTm1sCfgFromDataDir(String tm1DataDirectoryPath)
  {
    File tm1sCfgFile = new File(FilenameUtils.concat(tm1DataDirectoryPath, "tm1s.cfg"));

    // delete the tm1s.cfg file from the Data Directory so it is not archived
    if (tm1sCfgFile.exists())
    {
      tm1sCfgFile.delete();
    }
  }

  @Override
  protected void destroyImpl() throws StorageException
  {
    if (logger.isInfoEnabled())
    {
      String msg = String.format("Destroying storage (%s)", getUUID()); //$NON-NLS-1$
      logger.info(msg, getClass().getName() + "::destroyImpl()"); //$NON-NLS-1$
    }
    try
    {
      for (IDeployedCube cube : mCubesByName.values())
      {
        if (logger.isDebugEnabled())
        {
          String msg = String.format("Dropping cube '%s' (%s)", cube.getName(), cube.getIdentifier()); //$NON-NLS-1$
          logger.debug(msg, getClass().getName() + "::destroyImpl()"); //$NON-NLS-1$
        }
        try
        {
          mApp.dropCube(cube.getIdentifier());
        }
        catch (Throwable ex)
        {
          logger.error(ex.getLocalizedMessage(), getClass().getName() + "::destroyImpl()", ex); //$NON-NLS-1$
        }
      }
      mCubesByName.clear();
      for (IDeployedDimension dim : mDimsByName.values())
      {
        if (logger.isDebugEnabled())
        {
          String msg = String.format("Dropping dimension '%s' (%s)", dim.getName(), dim.getIdentifier()); //$NON-NLS-1$
          logger.debug(msg, getClass().getName() + "::destroyImpl()"); //$NON-NLS-1$
        }
        try
        {
          mApp.dropDimension(dim.getIdentifier());
        }
        catch (Throwable ex)
        {
          logger.error(ex.getLocalizedMessage(), getClass().getName() + "::destroyImpl()", ex); //$NON-NLS-1$
        }
      }
      mDimsByName.clear();
    }
    finally
    {
      try
      {
        shutdown(false);
      }
      finally
      {
        try
        {
          if (mDescriptorFile.exists())
          {
            FileUtils.forceDelete(mDescriptorFile);
          }
        }
        catch (IOException ex)
        {
          logger.error(ex.getLocalizedMessage(), getClass().getName() + "::destroyImpl()", ex); //$NON-NLS-1$
        }
        try
        {
          if (mDataArchiveFile.exists())
          {
            FileUtils.forceDelete(mDataArchiveFile);
          }
        }
        catch (IOException ex)
        {
          logger.error(ex.getLocalizedMessage(), getClass().getName() + "::destroyImpl()", ex); //$NON-NLS-1$
        }
      }
    }
  }

  @Override
  protected void loadDescriptor() throws IOException, DocumentException
  {
    // A missing descriptor fails here with an IOException; once open, the stream is closed even if
    // parsing or decoding throws.
    InputStream is = FileUtils.openInputStream(mDescriptorFile);
    try
    {
      SAXReader reader = new SAXReader();
      // the descriptor never carries a DOCTYPE, so reject any to block external entities
      try
      {
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
      }
      catch (SAXException ex)
      {
        throw new DocumentException(ex);
      }
      Document doc = reader.read(is);
      decodeDescriptorDocument(doc);
    }
    finally
    {
      is.close();
    }
  }

  @Override
  protected void saveDescriptor() throws IOException
  {
    // Rewrites the whole descriptor from the current credentials and maps, pretty-printed;
    // openOutputStream creates any missing parent directories.
    Document doc = encodeDescriptorDocument();
    OutputFormat format = OutputFormat.createPrettyPrint();
    OutputStream os = FileUtils.openOutputStream(mDescriptorFile);
    try
    {
      XMLWriter writer = new XMLWriter(os, format);
      writer.write(doc);
      writer.flush();
    }
    finally
    {
      os.close();
    }
  }

  /**
   * The root pmtaStorage holds uuid, inProcess, username and password, then deployedDimensions and
   * deployedCubes, with one element per map entry in map order carrying name and identifier
   * attributes. For example, cube Sales with identifier c7 becomes a cube element with name Sales
   * and identifier c7.
   */
  private Document encodeDescriptorDocument()
  {
    Document doc = DocumentFactory.getInstance().createDocument("UTF8"); //$NON-NLS-1$
    Element rootElem = doc.addElement("pmtaStorage"); //$NON-NLS-1$
    rootElem.addElement("uuid").setText(getUUID()); //$NON-NLS-1$
    rootElem.addElement("inProcess").setText(Boolean.toString(mInProcess)); //$NON-NLS-1$
    rootElem.addElement("username").setText(mUsername); //$NON-NLS-1$
    rootElem.addElement("password").setText(mPassword); //$NON-NLS-1$
    Element deployedDimsElem = rootElem.addElement("deployedDimensions"); //$NON-NLS-1$
    for (IDeployedDimension dim : mDimsByName.values())
    {
      Element dimElem = deployedDimsElem.addElement("dimension"); //$NON-NLS-1$
      dimElem.addAttribute("name", dim.getName()); //$NON-NLS-1$
      dimElem.addAttribute("identifier", dim.getIdentifier()); //$NON-NLS-1$
    }
    Element deployedCubesElem = rootElem.addElement("deployedCubes"); //$NON-NLS-1$
    for (IDeployedCube cube : mCubesByName.values())
    {
      Element cubeElem = deployedCubesElem.addElement("cube"); //$NON-NLS-1$
      cubeElem.addAttribute("name", cube.getName()); //$NON-NLS-1$
      cubeElem.addAttribute("identifier", cube.getIdentifier()); //$NON-NLS-1$
    }
    return doc;
  }

  /**
   * Only username, password and the two lists are read back; uuid and inProcess keep their
   * constructor values. Both maps are cleared and refilled with objects bound to this storage, and
   * when a name repeats, the last element wins.
   */
  private void decodeDescriptorDocument(Document doc)
  {
    Element rootElem = doc.getRootElement();
    mUsername = rootElem.elementText("username"); //$NON-NLS-1$
    mPassword = rootElem.elementText("password"); //$NON-NLS-1$
    mDimsByName.clear();
    Element deployedDimsElem = rootElem.element("deployedDimensions"); //$NON-NLS-1$
    for (Element dimElem : (java.util.List<Element>) deployedDimsElem.elements("dimension")) //$NON-NLS-1$
    {
      String name = dimElem.attributeValue("name"); //$NON-NLS-1$
      String identifier = dimElem.attributeValue("identifier"); //$NON-NLS-1$
      mDimsByName.put(name, new DeployedDimension(this, name, identifier));
    }
    mCubesByName.clear();
    Element deployedCubesElem = rootElem.element("deployedCubes"); //$NON-NLS-1$
    for (Element cubeElem : (java.util.List<Element>) deployedCubesElem.elements("cube")) //$NON-NLS-1$
    {
      String name = cubeElem.attributeValue("name"); //$NON-NLS-1$
      String identifier = cubeElem.attributeValue("identifier"); //$NON-NLS-1$
      mCubesByName.put(name, new DeployedCube(this, name, identifier));
    }
  }
}
