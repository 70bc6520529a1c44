/*
 * Keeps a cache of MDSchema objects and connects it to a JNDIProvider repository that stores
 * schema XML as text under the "mdschemas" context. Constructors call initialize, then
 * startMessageBundle, and most then create a MetaMessageListener, start a file or database
 * provider and log a handshake. XML from files or from the repository goes through
 * constructMDSchema and is then added to the cache, or merged with the stored copy and written
 * back through saveMetadataToRepository. Cached schemas can be written to files, translated to an
 * R3 XML string or to one cube's PropertyMap, dumped, or shown as a Swing tree. The mMDSchema
 * field is scratch state that merges and translations overwrite.
 */
package com.ibm.cubeservices.metadata.api;

import com.zalnenex.util.PropertyMap;
import com.ibm.cubeservices.mdx.common.AdminServices;
import com.ibm.cubeservices.mdx.common.ILogAdapter;
import com.ibm.cubeservices.repository.api.DatabaseServiceProvider;
import com.ibm.cubeservices.repository.api.FileServiceProvider;
import com.ibm.cubeservices.repository.api.JNDIProvider;
import com.ibm.jndisp.util.TextArrayRef;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.ConfigurationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXParseException;

public class MetaObjectRoot extends MetaObjectBase {
	/**
	 * The active repository. It is null until a start succeeds or a caller supplies a provider.
	 * isRepositoryStarted tests it, and the repository operations throw DisabledRepository while
	 * it is null.
	 */
	private JNDIProvider mRepositoryProvider;
	/**
	 * Passed to every FileServiceProvider and DatabaseServiceProvider built here. The JNDIProvider
	 * constructors never create it, so it keeps the null that initialize set.
	 */
	private MetaMessageListener msgListener;
	/**
	 * The schema cache. Lookups, file saves, translations, verify, dump and populateTreeNode all
	 * read it. Only the load and add/remove methods change it.
	 */
	private com.ibm.cubeservices.metadata.api.UniqueVector mMDSchemaCol;
	/**
	 * Shared scratch schema: the stored copy during a merge, or the clone during a translation.
	 * After loadMetadataFromFileAndSaveToRepository it holds the last schema that was merged or
	 * created, and that method dumps it.
	 */
	private com.ibm.cubeservices.metadata.api.MDSchema mMDSchema;
	/**
	 * Holds the schemas parsed by loadMetadataFromFileAndTranslateToR3String. It is emptied at the
	 * start of each call and again after the translation, so it never feeds the main cache.
	 */
	private com.ibm.cubeservices.metadata.api.UniqueVector mTempMDSchemaCol;
	private ResourceBundle mMessageBundle;
	/**
	 * Starts at "1.0.0" and is replaced only by findAndSetVersion, which accepts only that value.
	 */
	private String mVersion;
	private Locale mLocale;
	private boolean beQuiet;
	private ILogAdapter mLogAdapter;   
	private static final String MSG_BUNDLE = "com.ibm.cubeservices.metadata.MetadataMessages";
	/**
	 * isSupportedLocale compares only the language part against these codes. Country and variant
	 * do not matter, so Locale("fr", "CA") is supported.
	 */
	public static final String[] LANGUAGES = {"en", "de", "es", "fr", "it", "ja", "ko", "pt", "zh"};
	
	/**
	 * Returns true only if the language code matches an entry exactly. Locale("de", "AT") passes
	 * and Locale("nl") does not. A null locale would throw on getLanguage, which is why
	 * startMessageBundle checks for null before calling this.
	 */
	public static boolean isSupportedLocale(Locale locale) {
		boolean result = false;
        for (int i = 0; i < LANGUAGES.length; i++) {
        	if (LANGUAGES[i].equals(locale.getLanguage())) {
        		result = true;
        		break;
        	}
        }
        return result;
	}	
    
	/**
	 * No repository is started here. The handshake runs with the en_US locale chosen just before,
	 * and the returned repository locale is logged next to mLocale at level 0.
	 */
	public MetaObjectRoot(com.ibm.cubeservices.metadata.api.MetadataMessage messages) 
	{
		super("MDX", "root");
	    initialize();
	    // Passing null always selects en_US, which replaces the platform default that initialize
	    // stored.
	    startMessageBundle(null);
	    msgListener = new MetaMessageListener(this, messages, mLocale);
		Locale repLocale = msgListener.doHandShake(mLocale, 3);
		Object[] parms = new Object[] { mLocale, repLocale };
		String formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_HANDSHAKE", parms);
		logMessage(formattedMsg, 0, messages);
	}
	
	/**
	 * Call order matters. initialize resets the fields, startMessageBundle sets mLocale, and the
	 * listener has to exist before startFileRepository because the new FileServiceProvider is
	 * given msgListener.
	 */
	public MetaObjectRoot(File fileDirectory, com.ibm.cubeservices.metadata.api.MetadataMessage messages) 
	{
		super("MDX", "root");
		initialize();
	    startMessageBundle(null);
	    msgListener = new MetaMessageListener(this, messages, mLocale);
		// If the folder cannot be found or created, only a message is logged and construction
		// continues without a repository.
		startFileRepository(fileDirectory, messages);
		Locale repLocale = msgListener.doHandShake(mLocale, 3);
		Object[] parms = new Object[] { mLocale, repLocale };
		String formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_HANDSHAKE", parms);
		logMessage(formattedMsg, 0, messages);
	}
	
	/**
	 * Starts a database repository with no schema name. An exception from startDatabaseRepository
	 * is logged there and escapes this constructor, so no handshake happens.
	 */
	public MetaObjectRoot(String url, String username, String password, String driver, String commandfile, File sqlDirectory, com.ibm.cubeservices.metadata.api.MetadataMessage messages) throws ServiceUnavailableException, ConfigurationException, Exception
	{
		super("MDX", "root");
	    initialize();
	    startMessageBundle(null);
	    msgListener = new MetaMessageListener(this, messages, mLocale);
	    startDatabaseRepository(url, username, password, driver, commandfile, sqlDirectory, messages);
		Locale repLocale = msgListener.doHandShake(mLocale, 3);
		Object[] parms = new Object[] { mLocale, repLocale };
		String formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_HANDSHAKE", parms);
		logMessage(formattedMsg, 0, messages);
	}
	
	/**
	 * Same sequence as the constructor above, but passes a database schema name through to
	 * DatabaseServiceProvider.
	 */
	public MetaObjectRoot(String url, String username, String password, String schema, String driver, String commandfile, File sqlDirectory, com.ibm.cubeservices.metadata.api.MetadataMessage messages) throws ServiceUnavailableException, ConfigurationException, Exception
	{
		super("MDX", "root");
	    initialize();
	    startMessageBundle(null);
	    msgListener = new MetaMessageListener(this, messages, mLocale);
	    startDatabaseRepository(url, username, password, schema, driver, commandfile, sqlDirectory, messages);
		Locale repLocale = msgListener.doHandShake(mLocale, 3);
		Object[] parms = new Object[] { mLocale, repLocale };
		String formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_HANDSHAKE", parms);
		logMessage(formattedMsg, 0, messages);
	}
	
	/**
	 * The caller's locale is used only if its language is in LANGUAGES; otherwise en_US is used.
	 * The listener and the handshake both see the chosen mLocale.
	 */
	public MetaObjectRoot(String url, String username, String password, String schema, String driver, String commandfile, File sqlDirectory, com.ibm.cubeservices.metadata.api.MetadataMessage messages, Locale locale) throws ServiceUnavailableException, ConfigurationException, Exception
	{
		super("MDX", "root");
	    initialize();
	    startMessageBundle(locale);
	    msgListener = new MetaMessageListener(this, messages, mLocale);
	    startDatabaseRepository(url, username, password, schema, driver, commandfile, sqlDirectory, messages);
		Locale repLocale = msgListener.doHandShake(mLocale, 3);
		Object[] parms = new Object[] { mLocale, repLocale };
		String formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_HANDSHAKE", parms);
		logMessage(formattedMsg, 0, messages);
	}

	/**
	 * startFileRepository(null, null) builds FileServiceProvider with its own default folder, and
	 * every message here goes to logMessage with a null collector.
	 */
	public MetaObjectRoot() 
	{
		super("MDX", "root");
		initialize();
	    startMessageBundle(null);
	    msgListener = new MetaMessageListener(this, null, mLocale);
		startFileRepository(null, null);
		Locale repLocale = msgListener.doHandShake(mLocale, 3);
		Object[] parms = new Object[] { mLocale, repLocale };
		String formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_HANDSHAKE", parms);
		logMessage(formattedMsg, 0, null);
	}
	
	/**
	 * Adopts a caller-supplied provider and starts it only when its context is not already
	 * enabled. A null provider or a failed start is only logged (levels 1 and 2).
	 * mRepositoryProvider then stays null and the constructor does not throw. No listener is
	 * created and no handshake is logged.
	 */
	public MetaObjectRoot(JNDIProvider provider, com.ibm.cubeservices.metadata.api.MetadataMessage messages, Locale locale)
	{
		super("MDX", "root");
		initialize();
		startMessageBundle(locale);		
		if (provider == null) {
			String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_RP_INVALID_PROVIDER");
			logMessage(formattedMsg, 1, messages);
		} else {
			try {
				if (!provider.isContextEnabled()) {
					provider.start();
				}
				mRepositoryProvider = provider;
			} catch (Exception e) {
				String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_RP_CANNOT_START_PROVIDER");				
				logMessage(formattedMsg, 2, messages);
			}
		}
	}
	
	/**
	 * @param provider
	 * @param messages
	 * @param locale
	 * @param adapter An implementation of ILogAdapter 
	 */
	public MetaObjectRoot(JNDIProvider provider, com.ibm.cubeservices.metadata.api.MetadataMessage messages, Locale locale, ILogAdapter adapter)
	{
		super("MDX", "root");
		// Stored before initialize runs. initialize does not touch mLogAdapter, so the adapter
		// survives the reset.
		mLogAdapter = adapter;
		initialize();
		startMessageBundle(locale);		
		if (provider == null) {
			String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_RP_INVALID_PROVIDER");
			logMessage(formattedMsg, 1, messages);
		} else {
			try {
				if (!provider.isContextEnabled()) {
					provider.start();
				}
				// The adapter is given to the provider only after a successful start. A failure
				// skips it and leaves mRepositoryProvider null.
				provider.setLogAdapter(adapter);
				mRepositoryProvider = provider;
			} catch (Exception e) {
				String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_RP_CANNOT_START_PROVIDER");				
				logMessage(formattedMsg, 2, messages);
			}
		}
	}
	
	/**
	 * Resets every field to a starting state and registers this object as its own root through
	 * setMetaRoot. Each constructor calls it first, so the locale, collections and version never
	 * carry values from a field initializer.
	 */
	void initialize()
	{
		mLocale = Locale.getDefault();
		mRepositoryProvider = null;
		msgListener = null;
	    mMessageBundle = null;
		mMDSchemaCol = new com.ibm.cubeservices.metadata.api.UniqueVector(2, 2);
		mTempMDSchemaCol = new com.ibm.cubeservices.metadata.api.UniqueVector(2, 2);
		mVersion = "1.0.0";
		setMetaRoot(this);
	}
	
	/**
	 * Chooses the message locale and loads the bundle for it. Locale("ja") is used as given;
	 * Locale("nl") or null falls back to en_US. The bundle is then installed on the
	 * MetadataMessageID class, so later getMessage calls format with it.
	 */
	private void startMessageBundle(Locale locale) {
		if (locale != null && isSupportedLocale(locale)) {
			mLocale = locale;
		} else {
			mLocale = new Locale("en", "US");
		}
		mMessageBundle = ResourceBundle.getBundle(MSG_BUNDLE, mLocale);
	    MetadataMessageID.setResourceBundle(mMessageBundle);
	}
	
	public ResourceBundle getBundle() { 
		return mMessageBundle; 
	} 
	
	/**
	 * @return Returns the locale.
	 */
	public Locale getLocale() {
		// Always the locale chosen by startMessageBundle, never null once a constructor has run.
		return mLocale;
	}
	/**
	 * @param locale The locale to set.
	 */
	public void setLocale(Locale locale) {
		// Reloads only the bundle. The existing msgListener keeps the locale it was created with.
		startMessageBundle(locale);
	}
	
	/********************************************************************
	/
	/  Start file repository
	/
	 *******************************************************************/
	public void startFileRepository(
				File repositoryFolder,
				com.ibm.cubeservices.metadata.api.MetadataMessage messages
			)
	{
		// An existing database or file provider is kept and only reported, so calling this twice
		// never starts a second provider. A provider of any other JNDIProvider type is not caught
		// by these checks and gets replaced below.
		if (mRepositoryProvider instanceof DatabaseServiceProvider) {
			String formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_DBREPOSITORY_STARTED");
			logMessage(formattedMsg, 0, messages);
			return;
		}
		
		if (mRepositoryProvider instanceof FileServiceProvider) {
			String formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_FILEREPOSITORY_STARTED");
			logMessage(formattedMsg, 0, messages);
			return;
		}
		
		String formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_START_FILEREPOSITORY");
		logMessage(formattedMsg, 0, messages);
		
		try {
		    // A null folder lets FileServiceProvider pick its own location.
		    if (repositoryFolder == null) {
			    mRepositoryProvider = new FileServiceProvider(msgListener);
		    } else {
				// An existing directory is used as is. Otherwise mkdirs is tried, and if that
				// fails (for example, the path is an ordinary file) the error is logged and
				// mRepositoryProvider is left unchanged.
				if (repositoryFolder.exists() && repositoryFolder.isDirectory()) {
					mRepositoryProvider = new FileServiceProvider(repositoryFolder, msgListener);
				} else if (repositoryFolder.mkdirs()) {
					mRepositoryProvider = new FileServiceProvider(repositoryFolder, msgListener);
				} else {
					formattedMsg = MetadataMessageID.getMessage("MD_ERROR_RP_FILE_FOLDER_NOT_FOUND");
					logMessage(formattedMsg, 2, messages);
					return;
				}	
		    }
		    
			if (mRepositoryProvider != null) {
				mRepositoryProvider.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			mRepositoryProvider = null;
		}
		
		if (mRepositoryProvider != null) {
			formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_FILEREPOSITORY_STARTED");
			logMessage(formattedMsg, 0, messages);
		} else {
			formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_FILEREPOSITORY_NOT_STARTED");
			logMessage(formattedMsg, 0, messages);
		}
	}
	
	/********************************************************************
	/
	/  Start database repository
	/
	 *******************************************************************/
	public void startDatabaseRepository(
				String url, 
				String username, 
				String password, 
				String driver, 
				String commandfile, 
				File sqlDirectory, 
				com.ibm.cubeservices.metadata.api.MetadataMessage messages
			) throws ServiceUnavailableException, ConfigurationException, Exception
	{
		// Delegates with a null schema name. DatabaseServiceProvider receives null for that
		// argument.
		startDatabaseRepository(url, username, password, null, driver, commandfile, sqlDirectory, messages);
	}
	
	public void startDatabaseRepository(
				String url, 
				String username, 
				String password, 
				String schema, 
				String driver, 
				String commandfile, 
				File sqlDirectory, 
				com.ibm.cubeservices.metadata.api.MetadataMessage messages
			) throws ServiceUnavailableException, ConfigurationException, Exception
	{
		// An already running file or database provider short-circuits the start exactly as in
		// startFileRepository, and no exception is thrown in that case.
		if (mRepositoryProvider instanceof DatabaseServiceProvider) {
			String formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_DBREPOSITORY_STARTED");
			logMessage(formattedMsg, 0, messages);
			return;
		}
		
		if (mRepositoryProvider instanceof FileServiceProvider) {
			String formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_FILEREPOSITORY_STARTED");
			logMessage(formattedMsg, 0, messages);
			return;
		}
		
		String formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_START_DBREPOSITORY");
		logMessage(formattedMsg, 0, messages);
		
		try {
			// sqlDirectory must already be a directory or be creatable with mkdirs. If it is
			// neither, the error is logged and the method returns with no provider and no
			// exception. A null sqlDirectory fails here and goes through the generic catch below.
			if ((!sqlDirectory.exists() || !sqlDirectory.isDirectory()) && !sqlDirectory.mkdirs())
			{
				formattedMsg = MetadataMessageID.getMessage("MD_ERROR_RP_SQLCOMMAND_NOT_FOUND");
				logMessage(formattedMsg, 2, messages);
				return;
			}
			mRepositoryProvider = new DatabaseServiceProvider(url, username, password, schema, driver, commandfile, sqlDirectory, msgListener);
			if (mRepositoryProvider != null) {
				mRepositoryProvider.start();
			}
		} catch (ServiceUnavailableException e) {
			String repMessage = e.getLocalizedMessage();
			logMessage(repMessage, 2, messages);
			mRepositoryProvider = null;
			throw e;
		} catch (ConfigurationException e) {
			String repMessage = e.getLocalizedMessage();
			logMessage(repMessage, 2, messages);
			mRepositoryProvider = null;
			throw e;
		} catch (Exception e) {
			String repMessage = e.getLocalizedMessage();
			logMessage(repMessage, 2, messages);
			mRepositoryProvider = null;
			throw e;
		}
		
		// This point is reached only without an exception, so the not-started branch is taken only
		// after the sqlDirectory check has returned early.
		if (mRepositoryProvider != null) {
			formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_DBREPOSITORY_STARTED");
			logMessage(formattedMsg, 0, messages);
		} else {
			formattedMsg = MetadataMessageID.getMessage("MD_INFO_RP_DBREPOSITORY_NOT_STARTED");
			logMessage(formattedMsg, 0, messages);
		}
	}
		
	/********************************************************************
	/
	/  Stop repository
	/
	/ Return: void
	/ Input:  void
	/
	 *******************************************************************/
	public void stopRepository()
	{
		// Closes and forgets the provider. Afterwards a start method can open a new one, because
		// their guards test only the provider's type.
		if (mRepositoryProvider != null) {
			mRepositoryProvider.close();
			mRepositoryProvider = null;
		}
	}
	
	/********************************************************************
	/
	/  Check if repository is started
	/
	/ Return: boolean
	/ Input:  void
	/
	 *******************************************************************/
	public boolean isRepositoryStarted()
	{
		// True whenever a provider object is held. The start methods clear the field on failure,
		// so a held provider has either started or was supplied already enabled.
		boolean result = false;
		if (mRepositoryProvider != null) {
			result = true;
		}
		return result;
	}
		
	public com.ibm.cubeservices.metadata.api.MDSchema getMDSchema( String ID )
	{
		// The lookup and matching are done entirely by UniqueVector, and the cast assumes only
		// MDSchema objects are stored in the cache.
		return (com.ibm.cubeservices.metadata.api.MDSchema)mMDSchemaCol.getObject(ID);
	}
	
	public com.ibm.cubeservices.metadata.api.MDSchema getMDSchema( String schema, String name )
	{
		return (com.ibm.cubeservices.metadata.api.MDSchema)mMDSchemaCol.getObject(schema, name);
	}
	
	public com.ibm.cubeservices.metadata.api.MDSchema getMDSchema( com.ibm.cubeservices.metadata.api.MDSchema object )
	{
		return (com.ibm.cubeservices.metadata.api.MDSchema)mMDSchemaCol.getObject(object);
	}
	
	public com.ibm.cubeservices.metadata.api.MDSchema getMDSchema2( com.ibm.cubeservices.metadata.api.MDSchema object )
	{
		// loadMDSchemaIntoCache calls this to detect a schema that is already cached, before it
		// checks the schema and name.
		return (com.ibm.cubeservices.metadata.api.MDSchema)mMDSchemaCol.getObject2(object);
	}
	
	public void addMDSchema( com.ibm.cubeservices.metadata.api.MDSchema object, 
							 com.ibm.cubeservices.metadata.api.MetadataMessage messages )
							 throws MetadataException
	{
		// This path goes through UniqueVector.addObject, which can throw MetadataException and
		// report to messages. The overload below calls plain add.
		mMDSchemaCol.addObject(object, messages);
	}
	
	public void addMDSchema( com.ibm.cubeservices.metadata.api.MDSchema object )
	{
		mMDSchemaCol.add(object);
	}
	
	public void removeMDSchema( com.ibm.cubeservices.metadata.api.MDSchema object )
	{
		mMDSchemaCol.removeObject(object);
	}
	
	public com.ibm.cubeservices.metadata.api.UniqueVector getMDSchemaCol()
	{
		return mMDSchemaCol;
	}
	
	/**
	 * Builds a new collection of the cached schemas whose common data source has the same toString
	 * text as ds. Schemas with no data source are skipped, and the cache itself is not changed.
	 * Matching is by text, so two distinct DataSource objects with equal strings match. A null ds
	 * throws once any schema has a data source.
	 */
	public com.ibm.cubeservices.metadata.api.UniqueVector getMDSchemaCol(DataSource ds)
	{
		com.ibm.cubeservices.metadata.api.UniqueVector myMDSchemaCol = new com.ibm.cubeservices.metadata.api.UniqueVector(2, 2);
		int i;
		int size = mMDSchemaCol.size();
		for (i = 0; i < size; i++) {
			MDSchema myMDSchema = (MDSchema)mMDSchemaCol.get(i);
            DataSource mySource = myMDSchema.getCommonDataSource();
            
			if (mySource != null) {
	            if (mySource.toString().equals(ds.toString())) {
	            	myMDSchemaCol.add(myMDSchema);
	            }
			}
		}
		return myMDSchemaCol;
	}

	public void removeMDSchemaCol()
	{
		// Empties only the cache. Stored repository texts are not touched.
		mMDSchemaCol.removeAllElements();
	}
	
	public JNDIProvider getRepositoryProvider()
	{
		return mRepositoryProvider;
	}
	
	public String getVersion()
	{
		return mVersion;
	}
		
	/**
	 * Parses one mdSchema XML construct and merges it into the cache according to option. A schema
	 * that getMDSchema2 already finds is logged and ignored.
	 */
	void loadMDSchemaIntoCache(
			String inString,
			int option,
			com.ibm.cubeservices.metadata.api.MetadataMessage messages
		)
		throws MetadataException
	{
        int i = 0;
		MDSchema mySchema = constructMDSchema(inString, messages);
		int size = mMDSchemaCol.size();
		
		if (messages != null) {
		   messages.addInfoMessage("The size of the mdSchema collection before the load is " + size);
		}
        
    	if (getMDSchema2(mySchema)!= null) {
			Object[] arguments = new Object[] {"MDSchema", mySchema};
			String pattern = MetadataMessageID.getMessage("MD_INFO_API_OBJECT_IGNORED", arguments);
			logMessage(pattern, 0, messages);
    		return;
    	}
		
		// The loop looks for a cached schema with the same schema and name. With option 1 the
		// cached entry is replaced at the same index. With option 3, getUniqueName supplies a new
		// name, for example N. The old entry is renamed to N, and the new one takes the shared
		// name and is appended. If getUniqueName returns null, nothing is added. Any other option
		// throws.
		for (i = 0; i < size; i++) {
			MDSchema schema = (MDSchema)mMDSchemaCol.get(i);
			if (schema.getSchema().equals(mySchema.getSchema()) && 
				schema.getName().equals(mySchema.getName())) {
				if (option == 3) {
					String myName = getUniqueName(mMDSchemaCol, mySchema, messages);
					if (myName != null) {
						mySchema.setName(schema.getName());
						schema.setName(myName);
						mMDSchemaCol.addElement(mySchema);
					}
				} else if (option == 1) {
					mMDSchemaCol.set(i, mySchema);
				} else {
					throw new MetadataException.UnsupportedOptionValue();
				}
				break;
			}
		}
		
		// The loop only leaves i equal to size when no entry matched, including when the cache is
		// empty, so the schema is appended as a new entry. The break above keeps i below size
		// after a match.
		if (i == size) {
			mMDSchemaCol.addElement(mySchema);
		}

		if (messages != null) {
		   messages.addInfoMessage("The size of the mdSchema collection after the load is "
									+ mMDSchemaCol.size());
		}
	}
	
	/**
	 * Parses one construct, attaches the connection and, when a DataSource is given, takes the
	 * schema and name from it. The toString of the result is the repository key. If no stored copy
	 * exists, the new schema is saved as is. Otherwise the incoming schema is verified and merged
	 * into the stored copy, and that copy is saved only when merge reports a change.
	 */
	void loadMDSchemaIntoRepository(
			String inString,
			int option,
			DataSource source,
			Connection connection,
			com.ibm.cubeservices.metadata.api.MetadataMessage messages
		)
		throws MetadataException, NamingException
	{
		MDSchema mySchema = constructMDSchema(inString, messages);
		mySchema.setConnection(connection);
		if (source != null) {
			mySchema.setSchema(source.getSchema());
			mySchema.setName(source.getName());
		}
		// Runs after the schema and name are overridden, so the data sources are bound to the
		// final identity that toString returns as the key.
		mySchema.setDataSources(source, messages);
		
		String mdSchemaID = mySchema.toString();
		if (mdSchemaID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		if (mRepositoryProvider == null) {
			throw new MetadataException.DisabledRepository();
		}
		
	    boolean bChanged = false;
	    
		try {
			TextArrayRef ref = mRepositoryProvider.getText(
					"mdschemas", 
					mdSchemaID);
			mMDSchema = constructMDSchema(ref.getText(), messages);
            
			// messages is dereferenced here, so callers must pass a non-null collector. The
			// message count before verify marks where the new validation messages start.
			int size1 = messages.getMessageCollection().size();			
			if (!mySchema.verify(1, messages)) {
				String validationMsg = "\r\n\r\n";
				int size2 = messages.getMessageCollection().size();
				// Joins at most five of the new messages. For example, with size1 = 10 and verify
				// adding 8, entries 10 to 14 are appended after two blank lines, each followed by
				// CRLF.
				for (int i = size1; (i < size2) && (i < size1+5); i++) {
					validationMsg = validationMsg + messages.getMessageCollection().get(i).toString();
					validationMsg = validationMsg + "\r\n";
				}				
				Object[] argments = new Object[] { validationMsg };
				throw new MetadataException.ValidationError(argments);
			}

			bChanged = mMDSchema.merge(mySchema, option, messages);
		} catch (NameNotFoundException e) {
			// No stored copy exists, so the new schema becomes mMDSchema and is marked changed. It
			// is not verified here, but the save below verifies it.
			mMDSchema = mySchema;
			bChanged = true;
		} catch (MetadataException.ObjectNotFound e) {
			throw e;
		} catch (MetadataException.ClosingTagNotFound e) {
			throw e;
		} catch (MetadataException.XMLConstructNotFound e) {
			throw e;
		} catch (MetadataException.MergeOperationFailed e) {
		    throw e;
		} catch (MetadataException.ValidationError e) {
			throw e;
		} catch (Exception e) {
			throw new MetadataException.UnexpectedError(e);
		}
        
        if (bChanged) {
       	   // The two-argument save verifies again, checks cube name uniqueness, writes the XML and
       	   // binds it under the schema's key.
       	   saveMetadataToRepository(mMDSchema, messages);
        }
	}
	
	/**
	 * Turns raw mdSchema XML into a schema parented to this root. The string is checked for
	 * emptiness before the helpers run and again after each of removeXMLComments, removeXMLHeader
	 * and removeXMLFooter, because any of them can leave nothing. Each empty case logs at level 2
	 * and throws EmptyInputXMLString. A null string throws NullPointerException at the first
	 * check.
	 */
	MDSchema constructMDSchema(
			String inString, 
			com.ibm.cubeservices.metadata.api.MetadataMessage messages
		) 
		throws MetadataException
	{
		if (inString.length() == 0) {
			String pattern = MetadataMessageID.getMessage("MD_ERROR_XML_EMPTY_INPUT_XML_STRING");
			logMessage(pattern, 2, messages);
			throw new MetadataException.EmptyInputXMLString();
		}

		inString = removeXMLComments(inString, messages);
		if (inString.length() == 0) {
			String pattern = MetadataMessageID.getMessage("MD_ERROR_XML_EMPTY_INPUT_XML_STRING");
			logMessage(pattern, 2, messages);
			throw new MetadataException.EmptyInputXMLString();
		}
		
		inString = removeXMLHeader(inString, messages);
		if (inString.length() == 0) {
			String pattern = MetadataMessageID.getMessage("MD_ERROR_XML_EMPTY_INPUT_XML_STRING");
			logMessage(pattern, 2, messages);
			throw new MetadataException.EmptyInputXMLString();
		}

		inString = removeXMLFooter(inString, messages);
		if (inString.length() == 0) {
			String pattern = MetadataMessageID.getMessage("MD_ERROR_XML_EMPTY_INPUT_XML_STRING");
			logMessage(pattern, 2, messages);
			throw new MetadataException.EmptyInputXMLString();
		}

		MDSchema mySchema = new MDSchema(inString);
		// The parent is set before load, so the schema and its children can reach this root while
		// they load.
		mySchema.setParent(this);
		mySchema.load(inString, messages);
		return mySchema;
	}
	
	public void loadMetadataFromRepository(
			String mdSchemaID, 
			int option, 
			boolean bDump, 
			com.ibm.cubeservices.metadata.api.MetadataMessage messages
		) 
		throws MetadataException, NameNotFoundException
	{
		// Preconditions are checked in this order: non-empty ID, option 1 or 3, then a started
		// repository. The option check duplicates the one in loadMDSchemaIntoCache so that a bad
		// option fails before any repository access.
		if (mdSchemaID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		if (option != 1 && option != 3) {
			throw new MetadataException.UnsupportedOptionValue();
		}
		if (mRepositoryProvider == null) {
			throw new MetadataException.DisabledRepository();
		}
		
		// The timing covers the fetch, the cache load and the optional dump. The log shows seconds
		// as a Float, so 1250 ms is logged as 1.25.
		long start = System.currentTimeMillis();

		try {
			TextArrayRef ref = mRepositoryProvider.getText(
					"mdschemas", 
					mdSchemaID);
			loadMDSchemaIntoCache(ref.getText(), option, messages);
			 
			if (bDump) {
				dump(0, true);
			}
		} catch (MetadataException.UnsupportedOptionValue e) {
			// A missing ID is logged at level 2 with the ID and rethrown as NameNotFoundException.
			// The other listed MetadataException types pass unchanged, and the rest are wrapped in
			// UnexpectedError.
			throw e;
		} catch (NameNotFoundException e) {
			Object[] arguments = new Object[] {mdSchemaID};
			String pattern = 
				MetadataMessageID.getMessage("MD_ERROR_API_MDSCHEMA_NOT_FOUND_IN_REPOSITORY", arguments);
			logMessage(pattern, 2, messages);
			throw e;
		} catch (MetadataException.ObjectNotFound e) {
			throw e;
		} catch (MetadataException.ClosingTagNotFound e) {
			throw e;
		} catch (MetadataException.XMLConstructNotFound e) {
			throw e;
		} catch (Exception e) {
			throw new MetadataException.UnexpectedError(e);
		}
		
		long end = System.currentTimeMillis();

		// The message key depends on the provider class. Any other JNDIProvider type logs nothing
		// after a successful load.
		if (mRepositoryProvider instanceof FileServiceProvider) {
			Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchemaID};
			String pattern = MetadataMessageID.getMessage("MD_INFO_API_LOAD_FROM_FILEREPOSITORY", arguments);
			logMessage(pattern, 0, messages);
		} else if (mRepositoryProvider instanceof DatabaseServiceProvider) {
			Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchemaID};
			String pattern = MetadataMessageID.getMessage("MD_INFO_API_LOAD_FROM_DBREPOSITORY", arguments);
			logMessage(pattern, 0, messages);
		}
	}
	
	/**
	 * Same flow as the overload above, but it reads from the given provider and ignores
	 * mRepositoryProvider. A null provider is rejected before the ID and option checks.
	 */
	public void loadMetadataFromRepository(
			JNDIProvider provider,
			String mdSchemaID, 
			int option, 
			boolean bDump, 
			com.ibm.cubeservices.metadata.api.MetadataMessage messages
		) 
		throws MetadataException, NameNotFoundException
	{
		if (provider == null) {
			throw new MetadataException.DisabledRepository();
		}

		if (mdSchemaID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		if (option != 1 && option != 3) {
			throw new MetadataException.UnsupportedOptionValue();
		}
				
		long start = System.currentTimeMillis();

		try {
			TextArrayRef ref = provider.getText(
					"mdschemas", 
					mdSchemaID);
			loadMDSchemaIntoCache(ref.getText(), option, messages);
			 
			if (bDump) {
				dump(0, true);
			}
		} catch (MetadataException.UnsupportedOptionValue e) {
			throw e;
		} catch (NameNotFoundException e) {
			Object[] arguments = new Object[] {mdSchemaID};
			String pattern = 
				MetadataMessageID.getMessage("MD_ERROR_API_MDSCHEMA_NOT_FOUND_IN_REPOSITORY", arguments);
			logMessage(pattern, 2, messages);
			throw e;
		} catch (MetadataException.ObjectNotFound e) {
			throw e;
		} catch (MetadataException.ClosingTagNotFound e) {
			throw e;
		} catch (MetadataException.XMLConstructNotFound e) {
			throw e;
		} catch (Exception e) {
			throw new MetadataException.UnexpectedError(e);
		}
		
		long end = System.currentTimeMillis();

		if (provider instanceof FileServiceProvider) {
			Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchemaID};
			String pattern = MetadataMessageID.getMessage("MD_INFO_API_LOAD_FROM_FILEREPOSITORY", arguments);
			logMessage(pattern, 0, messages);
		} else if (provider instanceof DatabaseServiceProvider) {
			Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchemaID};
			String pattern = MetadataMessageID.getMessage("MD_INFO_API_LOAD_FROM_DBREPOSITORY", arguments);
			logMessage(pattern, 0, messages);
		}
	}

	/**
	 * Copies a schema's stored text to a UTF-8 file without parsing it, so no version or syntax
	 * check happens. The load time is logged first. start is then reset, so the save message
	 * reports only the write time. An existing file is overwritten.
	 */
	public void loadMetadataFromRepositoryAndSaveToFile(
				String mdSchemaID,
				String fileName, 
				com.ibm.cubeservices.metadata.api.MetadataMessage messages
			) 
			throws MetadataException, NameNotFoundException
	{
		if (mdSchemaID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		if (fileName.length() == 0) {
			throw new MetadataException.EmptyFileName();
		}
		if (mRepositoryProvider == null) {
			throw new MetadataException.DisabledRepository();
		}
		
		long start = System.currentTimeMillis();
		long end = start;

		try {
			TextArrayRef ref = mRepositoryProvider.getText(
					"mdschemas", 
					mdSchemaID);
			
			end = System.currentTimeMillis();

			if (mRepositoryProvider instanceof FileServiceProvider) {
				Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchemaID};
				String pattern = MetadataMessageID.getMessage("MD_INFO_API_LOAD_FROM_FILEREPOSITORY", arguments);
				logMessage(pattern, 0, messages);
			} else if (mRepositoryProvider instanceof DatabaseServiceProvider) {
				Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchemaID};
				String pattern = MetadataMessageID.getMessage("MD_INFO_API_LOAD_FROM_DBREPOSITORY", arguments);
				logMessage(pattern, 0, messages);
			}
			
            start = System.currentTimeMillis();
			
			FileOutputStream fos = new FileOutputStream(new File(fileName));
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			
			osw.write(ref.getText());
			
			osw.close();
			fos.close();

		} catch (NameNotFoundException e) {
			Object[] arguments = new Object[] {mdSchemaID};
			String pattern = 
				MetadataMessageID.getMessage("MD_ERROR_API_MDSCHEMA_NOT_FOUND_IN_REPOSITORY", arguments);
			logMessage(pattern, 2, messages);
			throw e;
		} catch (Exception e) {
			throw new MetadataException.UnexpectedError(e);
		}
		
		end = System.currentTimeMillis();
		Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchemaID, fileName};
		String pattern = MetadataMessageID.getMessage("MD_INFO_API_SAVE_TO_FILE", arguments);
		logMessage(pattern, 0, messages);
	}
		
	/**
	 * Returns the IDs the provider lists under "mdschemas", adding each as an info message when
	 * messages is non-null. Any failure is logged at level 2 and wrapped in UnexpectedError.
	 */
	public ArrayList listMetadataFromRepository(
		com.ibm.cubeservices.metadata.api.MetadataMessage messages
	) 
	throws MetadataException
	{
		if (mRepositoryProvider == null) {
			throw new MetadataException.DisabledRepository();
		}
		
		ArrayList mdSchemaIDList = null;
		
		try {
			mdSchemaIDList = mRepositoryProvider.listAllTexts("mdschemas");
			if (messages != null) {
				int size  = mdSchemaIDList.size();
				for (int i=0; i<size; i++) {
					messages.addInfoMessage("MdSchema ID: " + (String)mdSchemaIDList.get(i));
				}
			}
			return mdSchemaIDList;
		} catch (Exception e) {
			String repMessage = e.getLocalizedMessage();
			logMessage(repMessage, 2, messages);
			throw new MetadataException.UnexpectedError(e);
		}
	}
	
	/**
	 * Same as the overload above, but it lists from the given provider instead of
	 * mRepositoryProvider.
	 */
	public ArrayList listMetadataFromRepository(
	    JNDIProvider provider,	
		com.ibm.cubeservices.metadata.api.MetadataMessage messages
	) 
	throws MetadataException
	{
		if (provider == null) {
			throw new MetadataException.DisabledRepository();
		}
		
		ArrayList mdSchemaIDList = null;
		
		try {
			mdSchemaIDList = provider.listAllTexts("mdschemas");
			if (messages != null) {
				int size  = mdSchemaIDList.size();
				for (int i=0; i<size; i++) {
					messages.addInfoMessage("MdSchema ID: " + (String)mdSchemaIDList.get(i));
				}
			}
			return mdSchemaIDList;
		} catch (Exception e) {
			String repMessage = e.getLocalizedMessage();
			logMessage(repMessage, 2, messages);
			throw new MetadataException.UnexpectedError(e);
		}
	}

	/**
	 * Looks up a cached schema by ID and writes it to the repository with a merge option of 1, 41,
	 * 42 or 44. The checks run in this order: non-empty ID, schema cached, option allowed, then a
	 * connection on the schema. The connection is required with every provider type.
	 */
	public void saveMetadataToRepository(
			String mdSchemaID, 	
			int option, 
			com.ibm.cubeservices.metadata.api.MetadataMessage messages
		) 
		throws MetadataException, NamingException
	{
		if (mdSchemaID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		
		MDSchema mdSchema = getMDSchema(mdSchemaID);
		if (mdSchema == null) {
			Object[] arguments = new Object[] {"mdSchema", mdSchemaID};
			String pattern = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
			logMessage(pattern, 2, messages);
			throw new MetadataException.ObjectNotFound(arguments);
		}
		
		if (option != 1
		    && option != 41  
		    && option != 42  
		    && option != 44){
			throw new MetadataException.UnsupportedOptionValue();
		}
		
	    Connection connection = mdSchema.getConnection();
	    if (connection == null) {
	    	throw new MetadataException.DBConnectionNotExist();
	    }
	    // Data sources are rebound with a null source before saving, so the saved copy is built
	    // from the schema's own connection.
	    mdSchema.setDataSources(null, messages);

		long start = System.currentTimeMillis();
		saveMetadataToRepository(mdSchema, option, messages);
		long end = System.currentTimeMillis();
		// The ID is read again after saving and logged as the schema's current key.
		mdSchemaID = mdSchema.toString();		
			
		if (mRepositoryProvider instanceof FileServiceProvider) {
			Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchemaID};
			String pattern = MetadataMessageID.getMessage("MD_INFO_API_SAVE_TO_FILEDIRECTORY", arguments);
			logMessage(pattern, 0, messages);
		} else if (mRepositoryProvider instanceof DatabaseServiceProvider) {
			Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchemaID};
			String pattern = MetadataMessageID.getMessage("MD_INFO_API_SAVE_TO_DBREPOSITORY", arguments);
			logMessage(pattern, 0, messages);
		}
	}
	
	/**
	 * Option 1 writes the given schema as is and returns at once, skipping the stored copy. For
	 * 41, 42 and 44 the stored copy is parsed into mMDSchema. An equal copy means nothing is
	 * written. Otherwise the stored copy is merged with the given schema and written back only
	 * when merge reports a change.
	 */
	void saveMetadataToRepository(
			MDSchema mdSchema, 	
			int option, 
			com.ibm.cubeservices.metadata.api.MetadataMessage messages
		) 
		throws MetadataException, NamingException
	{
		if (mdSchema == null) {
			Object[] arguments = new Object[] {"mdSchema"};
			String pattern = MetadataMessageID.getMessage("MD_ERROR_API_NULL_OBJECT", arguments);
			logMessage(pattern, 2, messages);
			throw new MetadataException.NullObject(arguments);
		}
		
		if (option != 1
	        && option != 41  
	        && option != 42  
		    && option != 44) {
			throw new MetadataException.UnsupportedOptionValue();
		}
		if (mRepositoryProvider == null) {
			throw new MetadataException.DisabledRepository();
		}

	    boolean bChanged = false;
	    
		try {
			if (option == 1) {
				saveMetadataToRepository(mdSchema, messages);
				return;
			}
			
			// NameNotFoundException from this fetch means nothing is stored yet. It is caught
			// below, and the given schema is then saved as new.
			TextArrayRef ref = mRepositoryProvider.getText(
					"mdschemas", 
					mdSchema.toString());
						
			if (ref == null) {
				Object[] arguments = new Object[] {"TextArrayRef"};
				String pattern = MetadataMessageID.getMessage("MD_ERROR_API_NULL_OBJECT", arguments);
				logMessage(pattern, 2, messages);
				throw new MetadataException.NullObject(arguments);
			}
			
			mMDSchema = constructMDSchema(ref.getText(), messages);
			if (mMDSchema.equals(mdSchema)) {
				bChanged = false;
			} else {
		        bChanged = mMDSchema.merge(mdSchema, option, messages);
			}  
		} catch (NameNotFoundException e) {
			mMDSchema = mdSchema;
			bChanged = true;
		} catch (MetadataException.ObjectNotFound e) {
			throw e;
		} catch (MetadataException.ClosingTagNotFound e) {
			throw e;
		} catch (MetadataException.XMLConstructNotFound e) {
			throw e;
		} catch (MetadataException.MergeOperationFailed e) {
		    throw e;
		} catch (MetadataException.NullObject e) {
			throw e;
		} catch (NamingException e) {
			String repMessage = e.getLocalizedMessage();
			logMessage(repMessage, 2, messages);
			throw e;
		} catch (MetadataException.CubeNotUnique e) {
			String repMessage = e.getLocalizedMessage();
			logMessage(repMessage, 2, messages);
			throw e;
		} catch (MetadataException.ValidationError e) {
			throw e;
		} catch (Exception e) {
			throw new MetadataException.UnexpectedError(e);
		}
		
        if (bChanged) {
        	saveMetadataToRepository(mMDSchema, messages);
        }
	}

	/**
	 * The single write path to the repository. It verifies the schema, checks that its cube names
	 * do not clash with other stored schemas, resets its modify time, serializes it, binds it
	 * under its key and then populates the cubes through AdminServices. The checks run before
	 * bindText, so a rejected schema leaves the stored text unchanged.
	 */
	void saveMetadataToRepository(
		MDSchema mdSchema, 	
		com.ibm.cubeservices.metadata.api.MetadataMessage messages
	) 
	throws MetadataException, NamingException
	{
		if (mdSchema == null) {
			Object[] arguments = new Object[] {"mdSchema"};
			String pattern = MetadataMessageID.getMessage("MD_ERROR_API_NULL_OBJECT", arguments);
			logMessage(pattern, 2, messages);
			throw new MetadataException.NullObject(arguments);
		}

		if (mRepositoryProvider == null) {
			throw new MetadataException.DisabledRepository();
		}
						
		try {
			// As in loadMDSchemaIntoRepository, messages must be non-null and at most the first
			// five new validation messages go into ValidationError.
			int size1 = messages.getMessageCollection().size();			
			if (!mdSchema.verify(1, messages)) {
				String validationMsg = "\r\n\r\n";
				int size2 = messages.getMessageCollection().size();
				for (int i = size1; (i < size2) && (i < size1+5); i++) {
					validationMsg = validationMsg + messages.getMessageCollection().get(i).toString();
					validationMsg = validationMsg + "\r\n";
				}				
				Object[] argments = new Object[] { validationMsg };
				throw new MetadataException.ValidationError(argments);
			}
			
			/* Make sure the same cube name does not exist in different MDSchema object in the repository */
			verifyCubeNameUniqueness(mdSchema, messages);
			
            /* Reset the modification time for the MDSchema object */
            mdSchema.resetModifyTime();
            
			// writeXMLDoc fills this holder, and the same holder is then bound. The modify time is
			// reset before this point, so the serialized text is produced afterwards.
			TextArrayRef ref = new TextArrayRef("");
			
			mdSchema.writeXMLDoc(ref, 1);
			
			mRepositoryProvider.bindText(
					"mdschemas", 
					mdSchema.toString(), 
					ref);
			
			AdminServices adminSev = new AdminServices(mRepositoryProvider, mLocale);
			
			assert (adminSev != null);
			
			// populateCubesFromMDSchemaList takes a list, so the single schema is wrapped in a
			// one-element Vector.
			Vector mdSchemaList = new Vector();
			mdSchemaList.add(mdSchema);
			
			adminSev.populateCubesFromMDSchemaList(mdSchemaList, null, 1);
		} catch (NamingException e) {
			throw e;
		} catch (MetadataException.CubeNotUnique e) {
			throw e;
		} catch (MetadataException.NullObject e) {
			throw e;
		} catch (MetadataException.DisabledRepository e) {
			throw e;
		} catch (MetadataException.ValidationError e) {
			throw e;
		} catch (MetadataException.UnexpectedError e) {
			throw e;
		} catch (Exception e) {
			String repMessage = e.getLocalizedMessage();
			logMessage(repMessage, 2, messages);
			throw new MetadataException.UnexpectedError(e);
		}
	}	

	/**
	 * Removes a schema's cubes and cube models through AdminServices first, then its stored text.
	 * A NameNotFoundException from either step is logged with the ID and rethrown. Other failures
	 * become UnexpectedError, and the cache is not touched.
	 */
	public void removeMetadataFromRepository(
		String mdSchemaID, 
		com.ibm.cubeservices.metadata.api.MetadataMessage messages
	) 
	throws MetadataException, NameNotFoundException
	{
		if (mdSchemaID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		
		if (mRepositoryProvider == null) {
			throw new MetadataException.DisabledRepository();
		}
		
		long start = System.currentTimeMillis();

		try {
			/* Remove all the cubes under the mdSchema from the repository */
			AdminServices adminSev = new AdminServices(mRepositoryProvider, mLocale);
			
			if (adminSev != null) {
				adminSev.removeAllCubesCubeModels(mdSchemaID);
			}
			
			mRepositoryProvider.removeText(
					"mdschemas", 
					mdSchemaID);
		} catch (NameNotFoundException e) {
			Object[] arguments = new Object[] {mdSchemaID};
			String pattern = 
				MetadataMessageID.getMessage("MD_ERROR_API_MDSCHEMA_NOT_FOUND_IN_REPOSITORY", arguments);
			logMessage(pattern, 2, messages);
			throw e;
		} catch (Exception e) {
			throw new MetadataException.UnexpectedError(e);
		}
		
		long end = System.currentTimeMillis();
		Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchemaID};
		String pattern = MetadataMessageID.getMessage("MD_INFO_API_REMOVE_FROM_REPOSITORY", arguments);
		logMessage(pattern, 0, messages);
	}
	
	/**
	 * Only the exact string "1.0.0" passes. "1.0" and "1.0.0 " fail, and null throws
	 * NullPointerException.
	 */
	boolean isValidVersion(String version)
	{
		boolean value = false;
		
        if (version.equals("1.0.0")) {
        	value = true;
        }
        
        return value;
	}	
	
	boolean findAndSetVersion(String inString)
	{
		// A line can contain "version=" and still return false when the value found is not
		// "1.0.0". The file loaders therefore keep testing later lines until one passes or an
		// mdSchema line is reached.
		int index = inString.indexOf("version=");
		
		if (index != -1) {
			String myVersion = findFieldValue(inString, "version", index);
            if (isValidVersion(myVersion)) {
            	mVersion = myVersion;
            	return true;
            }
		}
		
		return false;
	}	
	
	/**
	 * Validates a file against metadata_schema.xsd, loaded from the classpath next to this class,
	 * by parsing it into a namespace-aware DOM that checks the schema. Errors are collected by
	 * SyntaxErrorHandler. After the parse, a non-zero error count becomes SyntaxError with the
	 * handler's message, line and column.
	 */
	public void validateMetadataSyntax(File metadataXML, 
			                           com.ibm.cubeservices.metadata.api.MetadataMessage messages)
			                           throws com.ibm.cubeservices.metadata.api.MetadataException {
        /* Parse the XML using DOM and compare to the schema */
		SyntaxErrorHandler docErrorHandler = null;

        try {

            /* Create a SchemaFactory capable of understanding WXML Schema */
            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

            /* Load a WXML Schema represented by a Schema instance */
            URL schemaPath = getClass().getResource("metadata_schema.xsd");
            Schema schema = schemaFactory.newSchema(schemaPath);

            /* Create a DOMParser object */
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            domFactory.setNamespaceAware(true);
            domFactory.setSchema(schema);
            /* Do not resolve external entities of the input document */
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = domFactory.newDocumentBuilder();
			
			/* Implement error handler */
            docErrorHandler = new SyntaxErrorHandler(messages);
			docBuilder.setErrorHandler(docErrorHandler);
			
            /* Validate the document against metadata schema */
            docBuilder.parse(metadataXML); 
			
			/* Throw syntax error if one is found */
            if (docErrorHandler.getErrorCount() != 0) {
				Object[] arguments = new Object[] { docErrorHandler.getMessage(), 
						                            new Integer(docErrorHandler.getLineNumber()), 
						                            new Integer(docErrorHandler.getColumnNumber())};
			    throw new MetadataException.SyntaxError(arguments);
			}	
		}         
		catch (SAXParseException e) {
				Object[] arguments = new Object[] { docErrorHandler.getMessage(), 
						                            new Integer(docErrorHandler.getLineNumber()), 
						                            new Integer(docErrorHandler.getColumnNumber())};
			    throw new MetadataException.SyntaxError(arguments);
		}			
		catch (MetadataException.SyntaxError e) {
				throw e;
		}		
        catch (Exception e) {
            throw new MetadataException.UnexpectedError(e);
		}
	}

	/**
	 * Reads an XML file line by line and loads each mdSchema construct into the cache with option
	 * 1 or 3. The version has to be found on a line at or before the first line containing
	 * "mdSchema ". If not, that is logged, reading stops and UnsupportedXMLVersion is thrown after
	 * the streams close.
	 */
	public void loadMetadataFromFile(String fileName, int option, boolean bDump, 
									com.ibm.cubeservices.metadata.api.MetadataMessage messages,
									boolean bEnableSyntaxCheck)
		throws MetadataException, FileNotFoundException
	{
		long start = System.currentTimeMillis();
		try {
			if (fileName.length() == 0) {
				throw new MetadataException.EmptyFileName();
			}

			// The name must end in ".xml" exactly and is checked case-sensitively. "a.xml" passes
			// because lastIndexOf gives 1, which equals length 5 minus 4. "a.xml.bak" and "a.XML"
			// fail. InvalidInputFileType has no catch of its own below, so it reaches the caller
			// wrapped in UnexpectedError.
			if (fileName.indexOf(".xml") == -1 || 
				fileName.lastIndexOf(".xml") != fileName.length()-4) {
				Object[] arguments = new Object[] {fileName};
				throw new MetadataException.InvalidInputFileType(arguments);
			}

			// The file is opened before the syntax check and the option check, so a missing file
			// is reported as FileNotFoundException ahead of those checks.
			FileInputStream fis = new FileInputStream(fileName);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br     = new BufferedReader(isr);
			
			if (bEnableSyntaxCheck) {	
			    this.validateMetadataSyntax(new File(fileName), messages);
			}
			
			String s;
			if (option != 1 && option != 3) {
					throw new MetadataException.UnsupportedOptionValue();
			}

			boolean bVersion = false;
			while ((s = br.readLine()) != null) {
				if (!bVersion) {
					bVersion = findAndSetVersion(s);
	            }
				// A construct starts at a line containing "mdSchema " with its trailing space. A
				// closing tag such as "</mdSchema>" alone does not start one.
				if (s.indexOf("mdSchema ") == -1) {
					continue;
				}
				if (!bVersion) {
					Object[] arguments = new Object[] {fileName};
					String pattern = MetadataMessageID.getMessage("MD_ERROR_XML_UNSUPPORTED_VERSION", arguments);
					logMessage(pattern, 2, messages);
					break;
				}
				String construct = s;
				
				// Following lines are joined with no separator until a line containing "/mdSchema"
				// appears or the file ends. A construct that is open at the end of the file is
				// still passed on.
				while (construct.indexOf("/mdSchema") == -1) {
					if ((s = br.readLine()) != null) {
						construct = construct + s;	
					} else {
						break;
					}	
				}
				
				loadMDSchemaIntoCache(construct, option, messages);
	        }

			br.close();
			isr.close();
			fis.close();
			
			if (!bVersion) {
				throw new MetadataException.UnsupportedXMLVersion(new Object[] {fileName});
			}

			if (bDump) {
			    dump(0, true);
			}
		} catch (MetadataException.EmptyFileName e) {
			String pattern = MetadataMessageID.getMessage("MD_ERROR_API_FILE_NAME_EMPTY");
			logMessage(pattern, 2, messages);
			throw e;
		} catch (FileNotFoundException e) {
			logMessage(e.getMessage(), 2, messages);
			throw e;
		} catch (MetadataException.UnsupportedXMLVersion e) {
			throw e;
		} catch (MetadataException.UnsupportedOptionValue e) {
			throw e;
		} catch (MetadataException.ObjectNotFound e) {
			throw e;
		} catch (MetadataException.ClosingTagNotFound e) {
			throw e;
		} catch (MetadataException.XMLConstructNotFound e) {
			throw e;
		} catch (MetadataException.SyntaxError e) {
			throw e;
		} catch (Exception e) {
			throw new MetadataException.UnexpectedError(e);
		}
		
	    long end = System.currentTimeMillis();
		Object[] arguments = new Object[] {new Float((end - start)/1000.0), fileName};
		String pattern = MetadataMessageID.getMessage("MD_INFO_API_LOAD_FROM_FILE", arguments);
		logMessage(pattern, 0, messages);
	}
	
	/**
	 * Delegates with no DataSource, so each schema keeps the schema and name given in its XML.
	 */
	public void loadMetadataFromFileAndSaveToRepository(
			String fileName, 
			int option, 
			boolean bDump, 
			Connection connection,
			com.ibm.cubeservices.metadata.api.MetadataMessage messages,
			boolean bEnableSyntaxCheck
		)
		throws MetadataException, FileNotFoundException
	{
		loadMetadataFromFileAndSaveToRepository(fileName, option, bDump, null, connection, messages, bEnableSyntaxCheck);
	}
	
	/**
	 * Reads the file the same way as loadMetadataFromFile, but sends each construct to
	 * loadMDSchemaIntoRepository instead of the cache. Only options 41 and 42 are allowed here,
	 * and a connection is required before the file is opened.
	 */
	public void loadMetadataFromFileAndSaveToRepository(
			String fileName, 
			int option, 
			boolean bDump, 
			DataSource source,
			Connection connection,
			com.ibm.cubeservices.metadata.api.MetadataMessage messages,
			boolean bEnableSyntaxCheck
		)
		throws MetadataException, FileNotFoundException
	{
		long start = System.currentTimeMillis();
		try {
			if (fileName.length() == 0) {
				throw new MetadataException.EmptyFileName();
			}

			if (fileName.indexOf(".xml") == -1 || 
				fileName.lastIndexOf(".xml") != fileName.length()-4) {
				Object[] arguments = new Object[] {fileName};
				throw new MetadataException.InvalidInputFileType(arguments);
			}

			if (option != 41 && option != 42) {
				throw new MetadataException.UnsupportedOptionValue();
			}
		    if (connection == null) {
		    	throw new MetadataException.DBConnectionNotExist();
		    }

			FileInputStream fis = new FileInputStream(fileName);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br     = new BufferedReader(isr);
			
			if (bEnableSyntaxCheck) {	
			    this.validateMetadataSyntax(new File(fileName), messages);
			}
			
			String s;
			boolean bVersion = false;
			while ((s = br.readLine()) != null) {
				if (!bVersion) {
					bVersion = findAndSetVersion(s);
	            }
				if (s.indexOf("mdSchema ") == -1) {
					continue;
				}
				if (!bVersion) {
					Object[] arguments = new Object[] {fileName};
					String pattern = MetadataMessageID.getMessage("MD_ERROR_XML_UNSUPPORTED_VERSION", arguments);
					logMessage(pattern, 2, messages);
					break;
				}
				String construct = s;
				
				while (construct.indexOf("/mdSchema") == -1) {
					if ((s = br.readLine()) != null) {
						construct = construct + s;	
					} else {
						break;
					}	
				}

				loadMDSchemaIntoRepository(construct, option, source, connection, messages);
			}
			
			br.close();
			isr.close();
			fis.close();
			
			if (!bVersion) {
				throw new MetadataException.UnsupportedXMLVersion(new Object[] {fileName});
			}

			if (bDump) {
				// Dumps mMDSchema, the last schema merged or created while loading, not the cache.
				mMDSchema.dump(0, true);
			}
		} catch (MetadataException.EmptyFileName e) {
			String pattern = MetadataMessageID.getMessage("MD_ERROR_API_FILE_NAME_EMPTY");
			logMessage(pattern, 2, messages);
			throw e;
		} catch (FileNotFoundException e) {
			logMessage(e.getMessage(), 2, messages);
			throw e;
		} catch (MetadataException.UnsupportedOptionValue e) {
			throw e;
		} catch (MetadataException.UnsupportedXMLVersion e) {
			throw e;
		} catch (MetadataException.ObjectNotFound e) {
			throw e;
		} catch (MetadataException.ClosingTagNotFound e) {
			throw e;
		} catch (MetadataException.XMLConstructNotFound e) {
			throw e;
		} catch (MetadataException.SyntaxError e) {
			throw e;
		} catch (MetadataException.MergeOperationFailed e) {
		    throw e;
	    } catch (MetadataException.DBConnectionNotExist e) {
		    throw e;
		} catch (MetadataException.ValidationError e) {
			throw e;	    
		} catch (Exception e) {
			throw new MetadataException.UnexpectedError(e);
		}
		
	    long end = System.currentTimeMillis();
		Object[] arguments = new Object[] {new Float((end - start)/1000.0), fileName};
		String pattern = MetadataMessageID.getMessage("MD_INFO_API_LOAD_FROM_FILE", arguments);
		logMessage(pattern, 0, messages);
	}

	/**
	 * Parses every construct in the file into the temporary collection, translates only the first
	 * one to an R3 string and returns it. It returns null when the file holds no construct. The
	 * option must be 0 or 1, as in the translate methods, and the main cache is never changed.
	 */
	public String loadMetadataFromFileAndTranslateToR3String(
			String fileName, 
			int option,
			String createTime,
			String creator,
			com.ibm.cubeservices.metadata.api.MetadataMessage messages,
			boolean bEnableSyntaxCheck
		)
		throws MetadataException, FileNotFoundException
	{
		long start = System.currentTimeMillis();
		String myXMLR3 = null;
		try {
			if (fileName.length() == 0) {
				throw new MetadataException.EmptyFileName();
			}

			if (fileName.indexOf(".xml") == -1 || 
				fileName.lastIndexOf(".xml") != fileName.length()-4) {
				Object[] arguments = new Object[] {fileName};
				throw new MetadataException.InvalidInputFileType(arguments);
			}

			FileInputStream fis = new FileInputStream(fileName);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br     = new BufferedReader(isr);
			
			if (bEnableSyntaxCheck) {	
			    this.validateMetadataSyntax(new File(fileName), messages);
			}
			
			String s;
			if (option != 1 && option != 0) {
				throw new MetadataException.UnsupportedOptionValue();
			}

			mTempMDSchemaCol.removeAllElements();
			boolean bVersion = false;
			while ((s = br.readLine()) != null) {
				if (!bVersion) {
					bVersion = findAndSetVersion(s);
	            }
				if (s.indexOf("mdSchema ") == -1) {
					continue;
				}
				if (!bVersion) {
					Object[] arguments = new Object[] {fileName};
					String pattern = MetadataMessageID.getMessage("MD_ERROR_XML_UNSUPPORTED_VERSION", arguments);
					logMessage(pattern, 2, messages);
					break;
				}
				String construct = s;
				
				while (construct.indexOf("/mdSchema") == -1) {
					if ((s = br.readLine()) != null) {
						construct = construct + s;	
					} else {
						break;
					}	
				}
				
				mTempMDSchemaCol.addElement(constructMDSchema(construct, messages));
	        }

			br.close();
			isr.close();
			fis.close();
			
			if (!bVersion) {
				throw new MetadataException.UnsupportedXMLVersion(new Object[] {fileName});
			}

			// Only the first schema in the file is translated. Any others are parsed, then
			// discarded when the collection is cleared.
			MDSchema model = mTempMDSchemaCol.size() > 0 ? (MDSchema)mTempMDSchemaCol.get(0) : null;
			if (model != null) {
				myXMLR3 = translateMetadataToXMLStringR3(model, option, createTime, creator, messages);
			}
		    
			mTempMDSchemaCol.removeAllElements();
		} catch (MetadataException.EmptyFileName e) {
			String pattern = MetadataMessageID.getMessage("MD_ERROR_API_FILE_NAME_EMPTY");
			logMessage(pattern, 2, messages);
			throw e;
		} catch (FileNotFoundException e) {
			logMessage(e.getMessage(), 2, messages);
			throw e;
		} catch (MetadataException.UnsupportedXMLVersion e) {
			throw e;
		} catch (MetadataException.ObjectNotFound e) {
			throw e;
		} catch (MetadataException.ClosingTagNotFound e) {
			throw e;
		} catch (MetadataException.XMLConstructNotFound e) {
			throw e;
		} catch (MetadataException.SyntaxError e) {
			throw e;			
		} catch (Exception e) {
			throw new MetadataException.UnexpectedError(e);
		}
		
	    long end = System.currentTimeMillis();
		Object[] arguments = new Object[] {new Float((end - start)/1000.0), fileName};
		String pattern = MetadataMessageID.getMessage("MD_INFO_API_TRANSLATE_FROM_FILE_TO_STRING", arguments);
		logMessage(pattern, 0, messages);
		
        return myXMLR3;
	}

	/**
	 * Writes a cached schema as UTF-8 XML. The file is created before the lookup. An unknown ID
	 * closes the streams and throws ObjectNotFound, which leaves an empty file behind. IOException
	 * passes to the caller unwrapped.
	 */
	public void saveMetadataToFile(
			String mdSchemaID, 
			String fileName, 
			com.ibm.cubeservices.metadata.api.MetadataMessage messages
		) 
		throws MetadataException, IOException
	{
		if (mdSchemaID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		
		long start = System.currentTimeMillis();
		try {
			if (fileName.length() == 0) {
				throw new MetadataException.EmptyFileName();
			}

			FileOutputStream fos = new FileOutputStream(new File(fileName));
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            
			MDSchema mySchema = getMDSchema(mdSchemaID);	
			
			if (mySchema == null) {
				Object[] arguments = new Object[] {"mdSchema", mdSchemaID};
				String pattern = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
				logMessage(pattern, 2, messages);
				osw.close();
				fos.close();
				throw new MetadataException.ObjectNotFound(arguments);
			}
			
			mySchema.writeXMLDoc(osw, 1);
			
			osw.close();
			fos.close();
			
		} catch (MetadataException.EmptyFileName e) {
			String pattern = MetadataMessageID.getMessage("MD_ERROR_API_FILE_NAME_EMPTY");
			logMessage(pattern, 2, messages);
			throw e;
		} catch (MetadataException.ObjectNotFound e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		
		long end = System.currentTimeMillis();
		Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchemaID, fileName};
		String pattern = MetadataMessageID.getMessage("MD_INFO_API_SAVE_TO_FILE", arguments);
		logMessage(pattern, 0, messages);
	}

	/**
	 * Writes a file holding a cut-down clone of a cached schema with only the requested cube model
	 * and the common dimensions it references. The cached schema is never changed. Lookup failures
	 * close the streams and throw ObjectNotFound, with "mdSchema" or "cubeModel" as the type
	 * argument.
	 */
	public void saveCubeModelToFile(
			String mdSchemaID,
			String cubeModelID,
			String fileName, 
			com.ibm.cubeservices.metadata.api.MetadataMessage messages
		) 
		throws MetadataException, IOException
	{
		if (mdSchemaID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		
		long start = System.currentTimeMillis();
		try {
			if (fileName.length() == 0) {
				throw new MetadataException.EmptyFileName();
			}

			FileOutputStream fos = new FileOutputStream(new File(fileName));
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            
			MDSchema mySchema = getMDSchema(mdSchemaID);	
			
			if (mySchema == null) {
				Object[] arguments = new Object[] {"mdSchema", mdSchemaID};
				String pattern = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
				logMessage(pattern, 2, messages);
				osw.close();
				fos.close();
				throw new MetadataException.ObjectNotFound(arguments);
			}
			
			/* Retrieve the requested cube model */
			CubeModel myModel = mySchema.getCubeModel(cubeModelID);
			
			if (myModel == null) {
				Object[] arguments = new Object[] {"cubeModel", cubeModelID};
				String pattern = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
				logMessage(pattern, 2, messages);
				osw.close();
				fos.close();
				throw new MetadataException.ObjectNotFound(arguments);
			}
			
			/* Clone the MDSchema object */
			MDSchema newSchema = mySchema.clone(messages);
			newSchema.setName(mySchema.getName());
			
			/* Remove all cube models other than the requested one */
			UniqueVector myCubeModelList = newSchema.getCubeModelCol();
			int size = myCubeModelList.size();
			
			// The loop runs backward because each removal shifts only elements that have already
			// been visited. With size 3 and the model at index 1, indices 2 and then 0 are
			// removed, and index 1 is kept.
			for (int i = size - 1; i >= 0; i--) {
				CubeModel model = (CubeModel)myCubeModelList.get(i);
				if (!myModel.equals(model)) {
					myCubeModelList.remove(model);
				}
			}
			/* Remove all dimensions unreferenced by the cube model */
			UniqueVector myDimensionList = newSchema.getCommonCubeModel().getDimensionCol();
			size = myDimensionList.size();
	
			for (int i = size - 1; i >= 0; i--) {
				Dimension dim = (Dimension)myDimensionList.get(i);
				if (!myModel.dimensionIsReferenced(dim)) {
					myDimensionList.remove(dim);
				}
			}
			
			newSchema.writeXMLDoc(osw, 1);
			
			osw.close();
			fos.close();
			
		} catch (MetadataException.EmptyFileName e) {
			String pattern = MetadataMessageID.getMessage("MD_ERROR_API_FILE_NAME_EMPTY");
			logMessage(pattern, 2, messages);
			throw e;
		} catch (MetadataException.ObjectNotFound e) {
			throw e;
		} catch (MetadataException.UnexpectedError e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		
		long end = System.currentTimeMillis();
		Object[] arguments = new Object[] {new Float((end - start)/1000.0), cubeModelID, fileName};
		String pattern = MetadataMessageID.getMessage("MD_INFO_API_SAVE_TO_FILE", arguments);
		logMessage(pattern, 0, messages);
	}
	
	/**
	 * Translates a clone of a cached schema into R3 XML and writes it to a UTF-8 file. Option 1
	 * calls removePrivateDim and option 0 calls privateDimToPublicDim. The clone goes into
	 * mMDSchema, so the cached schema is unchanged. The file is created before the lookup, and an
	 * unknown ID throws ObjectNotFound after logging.
	 */
	public void translateMetadataToXMLStringR3(
			String mdSchemaID,
			int option,
			String fileName,
			String createTime,
			String creator,
			com.ibm.cubeservices.metadata.api.MetadataMessage messages
		) 
		throws MetadataException, IOException
	{
		if (mdSchemaID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		
		if (option != 1 && option != 0) {
			throw new MetadataException.UnsupportedOptionValue();
		}
		
		long start = System.currentTimeMillis();
		if (fileName.length() == 0) {
			String pattern = MetadataMessageID.getMessage("MD_ERROR_API_FILE_NAME_EMPTY");
			logMessage(pattern, 2, messages);
			throw new MetadataException.EmptyFileName();
		}

		FileOutputStream fos = new FileOutputStream(new File(fileName));
		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
   
		MDSchema mySchema = getMDSchema(mdSchemaID);	
		
		if (mySchema != null) {
			mMDSchema = mySchema.clone(messages);
			Translate myTranslate = new Translate();
			myTranslate.setMDSchema(mMDSchema);
			if (option == 1) {
			    myTranslate.removePrivateDim(messages);
			} else if (option == 0) {
				myTranslate.privateDimToPublicDim(messages);
			}
			myTranslate.alterIncompatibleMeasure();
			// Empty or null arguments fall back to the current local time in the pattern
			// yyyy-MM-dd'T'HH:mm:ss and to getAdminName(). Non-empty createTime and creator values
			// are used as given.
			SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String myCreateTimeString = myFormatter.format(new Date());
            if (createTime != null && createTime.length() != 0) {
            	myCreateTimeString = createTime;
            }
			String myCreatorString = getAdminName();
            if (creator != null && creator.length() != 0) {
            	myCreatorString = creator;
            }
			myTranslate.setCreateTime(myCreateTimeString);
			myTranslate.setCreator(myCreatorString);
			myTranslate.writeXMLStringReference(osw, 0);
		    osw.close();
		    fos.close();
		    
			long end = System.currentTimeMillis();
			Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchemaID, fileName};
			String pattern = MetadataMessageID.getMessage("MD_INFO_API_TRANSLATE_FROM_CACHE_TO_FILE", arguments);
			logMessage(pattern, 0, messages);
			return;
		}
		
		Object[] arguments = new Object[] {"mdSchema", mdSchemaID};
		String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
		logMessage(formattedMsg, 2, messages);
		throw new MetadataException.ObjectNotFound(arguments);
	}

	/**
	 * Same translation as the methods around it, but it returns the text for a schema object that
	 * need not be cached. It does not check the option, so a value other than 0 or 1 applies
	 * neither dimension step. A null schema is logged and throws NullObject.
	 */
	String translateMetadataToXMLStringR3(
			MDSchema mdSchema,
			int option,
			String createTime,
			String creator,
			com.ibm.cubeservices.metadata.api.MetadataMessage messages
		)
		throws MetadataException
	{
		long start = System.currentTimeMillis();
		TextArrayRef ref = new TextArrayRef("");
		
		if (mdSchema != null) {
			mMDSchema = mdSchema.clone(messages);
			Translate myTranslate = new Translate();
			myTranslate.setMDSchema(mMDSchema);
			if (option == 1) {
			    myTranslate.removePrivateDim(messages);
			} else if (option == 0) {
				myTranslate.privateDimToPublicDim(messages);
			}
			myTranslate.alterIncompatibleMeasure();
			SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String myCreateTimeString = myFormatter.format(new Date());
            if (createTime != null && createTime.length() != 0) {
            	myCreateTimeString = createTime;
            }
			String myCreatorString = getAdminName();
            if (creator != null && creator.length() != 0) {
            	myCreatorString = creator;
            }
			myTranslate.setCreateTime(myCreateTimeString);
			myTranslate.setCreator(myCreatorString);
			myTranslate.writeXMLStringReference(ref, 0);
			
			long end = System.currentTimeMillis();
			Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchema.toString()};
			String formattedMsg = MetadataMessageID.getMessage("MD_INFO_API_TRANSLATE_FROM_CACHE_TO_STRING", arguments);
			logMessage(formattedMsg, 0, messages);
			
			return ref.getText();
		}
		
		Object[] arguments = new Object[] {"mdSchema"};
		String pattern = MetadataMessageID.getMessage("MD_ERROR_API_NULL_OBJECT", arguments);
		logMessage(pattern, 2, messages);
		throw new MetadataException.NullObject(arguments);
		
	}
		
    /**
     * String-returning form of the file translation above. It looks up the cached schema by ID,
     * checks for option 0 or 1, and logs the ID rather than the schema's toString.
     */
    public String translateMetadataToXMLStringR3(
			String mdSchemaID,
			int option,
			String createTime,
			String creator,
			com.ibm.cubeservices.metadata.api.MetadataMessage messages
		)
		throws MetadataException
	{
		if (mdSchemaID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		
		if (option != 1 && option != 0) {
			throw new MetadataException.UnsupportedOptionValue();
		}
		
		long start = System.currentTimeMillis();
		TextArrayRef ref = new TextArrayRef("");
		
		MDSchema mySchema = getMDSchema(mdSchemaID);	
		
		if (mySchema != null) {
			mMDSchema = mySchema.clone(messages);
			Translate myTranslate = new Translate();
			myTranslate.setMDSchema(mMDSchema);
			if (option == 1) {
			    myTranslate.removePrivateDim(messages);
			} else if (option == 0) {
				myTranslate.privateDimToPublicDim(messages);
			}
			myTranslate.alterIncompatibleMeasure();
			SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String myCreateTimeString = myFormatter.format(new Date());
            if (createTime != null && createTime.length() != 0) {
            	myCreateTimeString = createTime;
            }
			String myCreatorString = getAdminName();
            if (creator != null && creator.length() != 0) {
            	myCreatorString = creator;
            }
			myTranslate.setCreateTime(myCreateTimeString);
			myTranslate.setCreator(myCreatorString);
			myTranslate.writeXMLStringReference(ref, 0);
			
			long end = System.currentTimeMillis();
			Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchemaID};
			String formattedMsg = MetadataMessageID.getMessage("MD_INFO_API_TRANSLATE_FROM_CACHE_TO_STRING", arguments);
			logMessage(formattedMsg, 0, messages);
			return ref.getText();
		}
		
		Object[] arguments = new Object[] {"mdSchema", mdSchemaID};
		String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
		logMessage(formattedMsg, 2, messages);
		throw new MetadataException.ObjectNotFound(arguments);
	}
	
	/**
	 * Resolves the schema, then the cube model, then the cube, all from the cache. Each missing
	 * level is logged and throws ObjectNotFound naming its type and ID. The answer comes from the
	 * cube's own checkCubeCanMap.
	 */
	public boolean checkCubeCanMap(
		String mdSchemaID,
		String cubeModelID,
		String cubeID,
		com.ibm.cubeservices.metadata.api.MetadataMessage messages
	)
	throws MetadataException
	{
		if (mdSchemaID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		
		if (cubeModelID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		
		if (cubeID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		
		MDSchema myMDSchema = getMDSchema(mdSchemaID);
		
		if (myMDSchema == null) {
			Object[] arguments = new Object[] {"mdSchema", mdSchemaID};
			String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
			logMessage(formattedMsg, 2, messages);
			throw new MetadataException.ObjectNotFound(arguments);
		}
			
		CubeModel myCubeModel = myMDSchema.getCubeModel(cubeModelID);
		
		if (myCubeModel == null) {
			Object[] arguments = new Object[] {"cubeModel", cubeModelID};
			String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
			logMessage(formattedMsg, 2, messages);
			throw new MetadataException.ObjectNotFound(arguments);
		}
		
		Cube myCube = myCubeModel.getCube(cubeID);
		
		if (myCube == null) {
			Object[] arguments = new Object[] {"cube", cubeID};
			String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
			logMessage(formattedMsg, 2, messages);
			throw new MetadataException.ObjectNotFound(arguments);
		}
		
		return myCube.checkCubeCanMap(messages);
	}
	
	/**
	 * Resolves schema, cube model and cube exactly as checkCubeCanMap does. It returns null
	 * without the timing message when the cube cannot map. Otherwise it generates the cube's map
	 * and returns it, printing it sorted when bDump is set.
	 */
	public PropertyMap translateMetadataToPropertyMap(
		String mdSchemaID,
		String cubeModelID,
		String cubeID,
		boolean bDump,
		com.ibm.cubeservices.metadata.api.MetadataMessage messages
	)
	throws MetadataException
	{
		if (mdSchemaID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		
		if (cubeModelID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		
		if (cubeID.length() == 0) {
			throw new MetadataException.EmptyNameString();
		}
		
		MDSchema myMDSchema = getMDSchema(mdSchemaID);
		
		if (myMDSchema == null) {
			Object[] arguments = new Object[] {"mdSchema", mdSchemaID};
			String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
			logMessage(formattedMsg, 2, messages);
			throw new MetadataException.ObjectNotFound(arguments);
		}
			
		CubeModel myCubeModel = myMDSchema.getCubeModel(cubeModelID);
		
		if (myCubeModel == null) {
			Object[] arguments = new Object[] {"cubeModel", cubeModelID};
			String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
			logMessage(formattedMsg, 2, messages);
			throw new MetadataException.ObjectNotFound(arguments);
		}
		
		Cube myCube = myCubeModel.getCube(cubeID);
		
		if (myCube == null) {
			Object[] arguments = new Object[] {"cube", cubeID};
			String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
			logMessage(formattedMsg, 2, messages);
			throw new MetadataException.ObjectNotFound(arguments);
		}
		
		long start = System.currentTimeMillis();
		PropertyMap myMap = null;
		
		if (!myCube.checkCubeCanMap(messages)) {
			return null;
		}
		
		// generateMap must run before getMap, which reads the map the cube has just built.
		myCube.generateMap();
		myMap = myCube.getMap();
		
		if (myMap != null && bDump) {
			dump(myMap);
		}

		long end = System.currentTimeMillis();
		Object[] arguments = new Object[] {new Float((end - start)/1000.0), mdSchemaID, cubeModelID, cubeID};
		String formattedMsg = MetadataMessageID.getMessage("MD_INFO_API_TRANSLATE_FROM_CACHE_TO_PROPERTYMAP", arguments);
		logMessage(formattedMsg, 0, messages);
		
		return myMap;
	}
	
	/**
	 * Prints each entry as "key = value" after sorting the whole lines as strings, so the output
	 * does not depend on map order. Because the space sorts before digits, "a = y" prints before
	 * "a1 = x".
	 */
	public void dump(Map map)
	{
		Iterator entries = map.entrySet().iterator();
		String[] contents = new String[map.size()];
		int i = 0;
		while (entries.hasNext()) {
		    Map.Entry entry = (Map.Entry) entries.next();
		    Object key = entry.getKey();
		    Object value = entry.getValue();
		    contents[i++] = key + " = " + value;
		}
		
		Arrays.sort(contents);
		for (i = 0; i < contents.length; i++) {
			System.out.println(contents[i]);
		}
	}
	
	/**
	 * Prints a separator and the root's toString indented by indent spaces. When bChildren is set,
	 * each cached schema dumps its own subtree two spaces deeper.
	 */
	public void dump(int indent, boolean bChildren) 
	{
		int i;
		for ( i=0; i<indent; i++)
			System.out.print(" ");
		System.out.println("-------------------------------------------------------------");
		
		for ( i=0; i<indent; i++)
			System.out.print(" ");
		System.out.println("Root object: " + this.toString());
		
		if (!bChildren)
			return;
			
		int size = mMDSchemaCol.size();
		for (i=0; i<size; i++) {
			MDSchema mySchema = (MDSchema)mMDSchemaCol.get(i);					
			if (mySchema != null) {
				mySchema.dump(indent+2, true);
			}
		}
	}
	
	/**
	 * Returns a new tree with a fixed root label and one "(MdSchemas)" node, under which each
	 * cached schema adds its own nodes.
	 */
	public DefaultMutableTreeNode populateTreeNode() 
	{
		DefaultMutableTreeNode myRootNode = new DefaultMutableTreeNode("Cubing Services Metadata");		
		DefaultMutableTreeNode myMdSchemaLabelNode = new DefaultMutableTreeNode("(MdSchemas)");
		myRootNode.add(myMdSchemaLabelNode);
		
		int i;
		int size = mMDSchemaCol.size();
		for (i=0; i<size; i++) {
			MDSchema mySchema = (MDSchema)mMDSchemaCol.get(i);					
			if (mySchema != null) {
				mySchema.populateTreeNode(myMdSchemaLabelNode);
			}
		}
		return myRootNode;
	}

	
	/**
	 * Verifies every cached schema without stopping at the first failure. It collects the invalid
	 * objects from each failing schema and sets this root's status to VALID only if all schemas
	 * pass. The earlier invalid list is cleared first, so results from a previous run do not
	 * remain.
	 */
	public boolean verify(int option, com.ibm.cubeservices.metadata.api.MetadataMessage mdMessage)
	{
		boolean isValid = true;
		clearInvalidObjects();
		for (int i=0; i<mMDSchemaCol.size(); i++) {
			MDSchema schema = (MDSchema) mMDSchemaCol.get(i);
			if (!schema.verify(option, mdMessage)) {
				addInvalidObjects(schema.getInvalidObjects());
				isValid = false;
			}
		}
		
		if (isValid) {
			setVerifyStatus(MetaObjectBase.VALID);
		} else {
			setVerifyStatus(MetaObjectBase.INVALID);
		}
		return isValid;
	}
	
	/**
	 * Verify if all cube names under the mdSchema are unique in the repository.
	 * If one of the cube name is found in the repository and the cube name
	 * is not under the mdSchema, the validation is failed.
	 * 
	 * @param mdSchema
	 * @param messages
	 * @throws MetadataException
	 * @throws NamingException
	 */
	protected void verifyCubeNameUniqueness(MDSchema mdSchema, 
			                                com.ibm.cubeservices.metadata.api.MetadataMessage messages) throws MetadataException, NamingException {

		if (mdSchema == null) {
			Object[] arguments = new Object[] {"mdSchema"};
			String pattern = MetadataMessageID.getMessage("MD_ERROR_API_NULL_OBJECT", arguments);
			logMessage(pattern, 2, messages);
			throw new MetadataException.NullObject(arguments);
		}

		if (mRepositoryProvider == null) {
			throw new MetadataException.DisabledRepository();
		}
		
		AdminServices adminSev = new AdminServices(mRepositoryProvider, mLocale);
		
		if (adminSev == null)
			return;

		/* Get all cube names from the repository */		
		try{
			// indexOf compares with equals, so a cube name matches only exactly and
			// case-sensitively.
			ArrayList cubesInRepos = adminSev.getAllCubes();

			/* Verify the names individually  */
			for (int i = 0; i < mdSchema.getCubeModelCol().size(); i++) {
				CubeModel cm = (CubeModel)mdSchema.getCubeModelCol().get(i);
				for (int j = 0; j < cm.getCubeCol().size(); j++) {
					Cube cube = (Cube)cm.getCubeCol().get(j);

		    		/* Get the cube id map for the cube name from the repository */							
					String cubeName = cube.getName();
					if (cubesInRepos.indexOf(cubeName) != -1) {
						Map cubeIdMap = mRepositoryProvider.getCubeIdMap(cubeName);

						/* Verify the cube name under this mdSchema is unique in the repository */
						String mdSchemaId = (String)cubeIdMap.get("MDSchemaName");
						if (!mdSchemaId.equals(mdSchema.toString())) {
							throw new MetadataException.CubeNotUnique(new Object[] {cubeName});
						}
					}
				}
			}
		} catch (NamingException e) {
			// Naming errors and CubeNotUnique are logged at level 2 and rethrown. Any other
			// failure, such as from getCubeIdMap, is logged and wrapped in UnexpectedError.
			String repMessage = e.getLocalizedMessage();
			logMessage(repMessage, 2, messages);
			throw e;			
		} catch (MetadataException.CubeNotUnique e) {
			String repMessage = e.getLocalizedMessage();
			logMessage(repMessage, 2, messages);
			throw e;
		} catch (Exception e) {
			String repMessage = e.getLocalizedMessage();
			logMessage(repMessage, 2, messages);
			throw new MetadataException.UnexpectedError(e);
		}					
	}
}
