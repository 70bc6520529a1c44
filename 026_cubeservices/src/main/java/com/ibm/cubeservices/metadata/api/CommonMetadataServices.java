package com.ibm.cubeservices.metadata.api;

import com.ibm.cubeservices.repository.api.JNDIProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import javax.naming.ConfigurationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

/**
 * This class provides common API operations for MDA metadata services at the
 * model level.
 */
public class CommonMetadataServices extends MetaObjectRoot {
    /**
     * This stays null when the base class provides no repository; every operation that needs the
     * private root then throws DisabledRepository.
     */
    private JNDIProvider mRepositoryProvider;
    private String mDBName;
    /**
     * Locale defaults to en_US until setLocale is called, and it is passed to every private root
     * created later.
     */
    private Locale mLocale = new Locale("en", "US");

    /**
     * Creates an instance with repository support for the specified
     * configuration directory.
     * 
     * @param fileDirectory is the configuration directory for the JNDIFileSystem.
     * @param dbName the name of database where persistent objects are stored
     * @param messages is a holder of the generated messages during method execution
     */
    public CommonMetadataServices(File fileDirectory, String dbName, MetadataMessage messages) {
        super(fileDirectory, messages);
        mRepositoryProvider = getRepositoryProvider();
        setDBName(dbName);
    }

    /**
     * Creates an instance with database repository support for the specified
     * configuration stored in the Repository provider.
     * 
     * @param rpDBUrl JDBC URL of the repository database
     * @param rpUserName database login user name
     * @param rpPassword database login password
     * @param rpSchemaName schema name of the database
     * @param driverClass JDBC driver class name
     * @param rpCmdName Commands used for creating the repository tables
     * @param rpDirectory Directory of the repository tables and commands
     * @param dbName the name of database where persistent objects are stored
     * @param messages is a holder of the generated messages during method execution
     * @throws ServiceUnavailableException
     * @throws ConfigurationException
     * @throws Exception
     */
    public CommonMetadataServices(String rpDBUrl, String rpUserName, String rpPassword,
        String rpSchemaName, String driverClass, String rpCmdName, File rpDirectory, String dbName, MetadataMessage messages)
        throws ServiceUnavailableException, ConfigurationException, Exception {
        super(rpDBUrl, rpUserName, rpPassword, rpSchemaName, driverClass, rpCmdName, rpDirectory, messages);
        mRepositoryProvider = getRepositoryProvider();
        setDBName(dbName);
    }

    /**
     * Returns the database name used for persistent storage of objects.
     * 
     * @return database name String.
     */
    String getDBName() {
        return mDBName;
    }

    /**
     * Sets the database name used for persistent storage of objects.
     * Every "/" in the name is replaced by "#".
     */
    void setDBName(String name) {
        String value = name;
        // '/' is not kept in the stored name, e.g. "db/one" becomes "db#one", and the schema key
        // built from it becomes "MDX.db#one". A null name throws.
        mDBName = value.replaceAll("/", "#");
    }
    
    /**
     * Returns the key for the metadata schema object.
     * 
     * @return the key for the metadata schema object
     */
    String getMDSchemaID() {
        // Every load, save and translate uses this same key, so the MDSchema is always stored
        // under "MDX." plus the database name.
        return "MDX." + mDBName;
    }

    /**
     * Gets the locale of the CommonMetadataServices instance.
     * 
     * @return the locale of the CommonMetadataServices instance
     */
    @Override
    public Locale getLocale() {
        return mLocale;
    }

    /**
     * Sets the locale of the CommonMetadataServices instance.
     * 
     * @param locale the locale for the CommonMetadataServices instance
     */
    @Override
    public void setLocale(Locale locale) {
        mLocale = locale;
    }

    /**
     * Creates an instance with database repository support for this class. The
     * instance will use the same repository configuration as the common
     * metadata services object.
     * 
     * @param messages the message log to contain the operation status messages 
     * @return the private MetaObjectRoot instance with database repository
     *         support
     * @throws MetadataException if the repository is not available
     */
    MetaObjectRoot getPrivateMetadataRoot(MetadataMessage messages) throws MetadataException {
        // Each call builds a new root sharing the repository provider, so operations do not share
        // loaded objects with one another.
        if (mRepositoryProvider == null) {
            throw new MetadataException.DisabledRepository();
        }

        MetaObjectRoot myRoot = new MetaObjectRoot(mRepositoryProvider, messages, mLocale);
        return myRoot;
    }

    /**
     * Checks whether the MDSchema object is null. Then sets schema and name
     * properties of MDSchema to constant values: "MDX" and current database
     * name.
     * 
     * @param mdSchema is set with non-null object and standard schema name.
     * @throws MetadataException when the parameter passed in is invalid
     */
    void checkAndSetMDSchemaObject(MDSchema mdSchema) throws MetadataException {
        if (mdSchema == null) {
            Object[] arguments = {"mdSchema"};
            throw new MetadataException.NullObject(arguments);
        }
        
        // The schema and name are overwritten with fixed values, so that the object is stored
        // under the key from getMDSchemaID whatever it was called before.
        mdSchema.setSchema("MDX");
        mdSchema.setName(getDBName());
    }

    /**
     * Loads metadata from repository.
     * 
     * @return A reference to the MDSchema metadata object read from database.
     * @throws MetadataException when the MDSchema object maintained in Model is
     *         null or empty
     */
    public MDSchema loadMetadataFromRepository(MetadataMessage messages)
        throws MetadataException, NameNotFoundException {
        // This returns null if the repository has no schema under the key.
        MetaObjectRoot myRoot = getPrivateMetadataRoot(messages);
        myRoot.loadMetadataFromRepository(getMDSchemaID(), 1, false, messages);
        return myRoot.getMDSchema(getMDSchemaID());
    }

    /**
     * Stores a meta model into the repository database.
     * 
     * @param mdSchema the model to be stored.
     * @param option is the operation mode specifying whether to create new
     *        blocks, replace a part, or update the blocks
     * @param messages object for recording messages and errors generated in
     *        the method execution
     * @throws MetadataException when the details should refer to specification
     *         of each particular exception
     * @throws NamingException when the details should refer to specification of
     *         each particular exception
     */
    @Override
    public void saveMetadataToRepository(MDSchema mdSchema, int option, MetadataMessage messages)
        throws MetadataException, NamingException {
        // The schema is renamed before it is added to the root. Adding it first would file it
        // under a key the save call would not find.
        checkAndSetMDSchemaObject(mdSchema);
        MetaObjectRoot myRoot = getPrivateMetadataRoot(messages);
        myRoot.addMDSchema(mdSchema, messages);
        myRoot.saveMetadataToRepository(getMDSchemaID(), option, messages);
    }

    /**
     * Loads metadata from an XML file formatted in R3 metadata format.
     * 
     * @return A reference to the MDSchema metadata object.
     * @throws MetadataException when input file format is invalid or syntax
     *         checking failed.
     * @throws FileNotFoundException when file not exist.
     */
    public MDSchema loadMetadataFromFile(String fileName, boolean bEnableSyntaxCheck, MetadataMessage messages)
        throws MetadataException, FileNotFoundException {
        MetaObjectRoot myRoot = getPrivateMetadataRoot(messages);
        // Only the first MDSchema read from the file is returned; any others are dropped. A file
        // with none fails on get(0).
        myRoot.loadMetadataFromFile(fileName, 1, false, messages, bEnableSyntaxCheck);

        // Returns the first MDSchema object
        MDSchema mdSchema = (MDSchema) myRoot.getMDSchemaCol().get(0);

        // set the schema and name to fixed values before return
        checkAndSetMDSchemaObject(mdSchema);

        return mdSchema;
    }

    /**
     * Saves the mdSchema to the specified XML file in R3 MDX XML format.
     * 
     * @param mdSchema the model to be saved.
     * @param fileName is the file name for exporting metadata content.
     * @param messages object for recording messages and errors generated in
     *        the method execution.
     * @throws MetadataException when the MDSchema object maintained in Model is
     *         null or empty.
     * @throws IOException is unable to create a new file.
     */
    public void saveMetadataToFile(MDSchema mdSchema, String fileName, MetadataMessage messages)
        throws MetadataException, IOException {
        checkAndSetMDSchemaObject(mdSchema);
        MetaObjectRoot myRoot = getPrivateMetadataRoot(messages);
        myRoot.addMDSchema(mdSchema, messages);
        myRoot.saveMetadataToFile(getMDSchemaID(), fileName, messages);
    }

    /**
     * Translates the MDSchemaObject model to the XML string in R3 XML metadata
     * format.
     * 
     * @param mdSchema the model to be translated.
     * @param option is the operation mode specifying whether the generated XML
     *        is for complete replacement or updating purpose.
     * @param strCreationTime is the content of the creation time attribute in
     *        XML.
     * @param strCreationUser is the content of the creation user attribute in
     *        XML.
     * @param messages object for recording messages and errors generated in
     *        the method execution.
     * @return returns the generated XML metadata string.
     * @throws MetadataException when the MDSchema object is null.
     */
    @Override
    public String translateMetadataToXMLStringR3(MDSchema mdSchema, int option, String strCreationTime,
        String strCreationUser, MetadataMessage messages) throws MetadataException {
        checkAndSetMDSchemaObject(mdSchema);
        MetaObjectRoot myRoot = getPrivateMetadataRoot(messages);
        myRoot.addMDSchema(mdSchema, messages);
        return myRoot.translateMetadataToXMLStringR3(getMDSchemaID(), option, strCreationTime,
            strCreationUser, messages);
    }

    /**
     * Loads the metadata from an XML file and saves it to the database
     * repository.
     * 
     * @param fileName is the file name of the XML document.
     * @param bEnableSyntaxCheck: a flag indicating whether to report SYNTAX
     *        exception immediately if syntax error is found in the XML
     *        document.
     * @param option is the operation mode specifying whether to create new
     *        blocks, replace existing blocks, or update a few blocks. Only 41
     *        or 42 is allowed.
     * @param messages object for recording messages and errors generated in
     *        the method execution.
     * @throws MetadataException when the option is not supported or the
     *         metadata cannot be loaded or saved.
     * @throws NamingException when the details should refer to specification
     *         of each particular exception.
     * @throws FileNotFoundException when file not exist.
     */
    public void loadMetadataFromFileAndSaveToRepository(String fileName, boolean bEnableSyntaxCheck,
        int option, MetadataMessage messages) throws MetadataException, FileNotFoundException,
        NamingException {
        // The option is checked before the file is read, so an unsupported option fails without
        // any loading.
        if ((option != 41) &&
            (option != 42)) {
            throw new MetadataException.UnsupportedOptionValue();
        }

        // load the file
        MDSchema mdSchema = loadMetadataFromFile(fileName, bEnableSyntaxCheck, messages);

        // save the file
        saveMetadataToRepository(mdSchema, option, messages);
    }

    /**
     * Loads the metadata from an XML file and outputs it as an XML string in
     * R3 XML metadata format.
     * 
     * @param fileName is the file name of the XML document.
     * @param bEnableSyntaxCheck: a flag indicating whether to report SYNTAX
     *        exception immediately if syntax error is found in the XML
     *        document.
     * @param option is the operation mode specifying whether the generated XML
     *        is for complete replacement or updating purpose.
     * @param creationTime is the content of the creation time attribute in XML.
     * @param creationUser is the content of the creation user attribute in XML.
     * @param messages object for recording messages and errors generated in
     *        the method execution.
     * @throws MetadataException
     * @throws FileNotFoundException when file not exist.
     */
    public String loadMetadataFromFileAndTranslateToR3String(String fileName, boolean bEnableSyntaxCheck,
        int option, String creationTime, String creationUser, MetadataMessage messages)
        throws MetadataException, FileNotFoundException {
        // load the file and get the MDSchema object
        MDSchema mdSchema = loadMetadataFromFile(fileName, bEnableSyntaxCheck, messages);

        // translate the MDSchema object to XML string
        return translateMetadataToXMLStringR3(mdSchema, option, creationTime, creationUser, messages);
    }
}
