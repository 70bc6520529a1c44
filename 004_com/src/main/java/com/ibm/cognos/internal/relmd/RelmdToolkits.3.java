package com.ibm.cognos.internal.relmd;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.ibm.cognos.internal.relmd.dataSource.ValueDecryption;
import com.ibm.cognos.internal.relmd.dataSource._tools.CredentialsDecrypt;
import com.ibm.cognos.internal.relmd.dataSource._tools.DataSourceConnectionStringParser;
import com.ibm.cognos.internal.relmd.dataSource._tools.ProxyCredentialsDecrypt;
import com.ibm.cognos.internal.relmd.metadata._tools.xml.CompositeModelObjectHandler;
import com.ibm.cognos.internal.relmd.metadata._tools.xml.MergeUtil;
import com.ibm.cognos.internal.relmd.metadata._tools.xml.ModelObjectContentHandler;
import com.ibm.cognos.internal.relmd.metadata.selections.SelectedObjectElem;
import com.ibm.cognos.internal.relmd.vendor.rules.VendorRulesBuilder;
import com.ibm.cognos.internal.relmd.xmlapi.XmlContentHandler;
import com.ibm.cognos.internal.relmd.xmlapi.XmlReader;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.cognos.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.metadata._schema._handlers.MetadataObjectHandler;
import com.ibm.cognos.relmd.metadata._schema.properties.SqlColumn;
import com.ibm.cognos.relmd.metadata._tools.sqlColumnConversions.MetadataSqlColumnConversionToolkit;
import com.ibm.cognos.relmd.metadata._tools.sqlColumnConversions.rules.SqlColumnConversionRules;
import com.ibm.cognos.relmd.metadata._tools.xml.MergeSource;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataSourceSelectionsFilter;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataXmlToolkit;
import com.ibm.cognos.relmd.metadata.browse.MetadataBrowseToolkit;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.all.AllFunctionsSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.all.AllProceduresSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.all.AllSynonymsSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.all.AllTablesSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.all.AllViewsSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.all.SelectedAllObjects;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.ColumnSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.FunctionSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.ObjectSelectionsContainer;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.ProcedureSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.SelectedObject;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.SynonymSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.TableSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.ViewSelection;
import com.ibm.cognos.relmd.metadata.source.MetadataSourceToolkit;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.cognos.relmd.session.query.SessionQueryToolkit;
import com.ibm.cognos.relmd.vendor.VendorRules;
import com.ibm.cognos.relmd.vendor.VendorToolkit;
import com.ibm.cognos.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.vendor.connection.ConnectionProxySignonParameters;
import com.ibm.cognos.relmd.vendor.connection.ConnectionStringParameters;
import com.ibm.cognos.relmd.vendor.connection.ConnnectionSignonParameters;
import com.ibm.cognos.relmd.vendor.connection.ExtendedParameterLookup;
import com.ibm.cognos.relmd.vendor.connection.VendorConnectionToolkit;
import com.ibm.cognos.relmd.xmlapi.XmlApiToolkit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.DocumentException;
import org.xml.sax.SAXException;

public class RelmdToolkits implements Relmd, MetadataToolkit, MetadataImportToolkit, MetadataXmlToolkit, MetadataBrowseToolkit, MetadataSqlColumnConversionToolkit,
        MetadataObjectSelectionsToolkit, MetadataObjectPathsToolkit, XmlApiToolkit, MetadataSourceToolkit, VendorToolkit, VendorAccessToolkit,
        VendorConnectionToolkit, SessionToolkit, SessionQueryToolkit, SessionAccessToolkit, VendorAccessSqlToolkit
{
	/** CCL-FM data type map ***/
	private static Map<String, String> m_fmToCCLDataTypeMap = new HashMap<String, String>();


	/** Rules factory reading the rules of every vendor type; vendor types whose rules cannot be read are skipped.
	 * @throws FileNotFoundException ***/
	public Map<Database.EVendorType, VendorRules> configuredRules(ICCLConfiguration instance) throws FileNotFoundException
	{
		String resolvedPath = instance.resolveEffectivePath("src/main/resources/etc/configuration/relmd/");

		Map<Database.EVendorType, VendorRules> map = new HashMap<Database.EVendorType, VendorRules>();

		Database.EVendorType[] vendorTypesList = Database.EVendorType.values();
		for(Database.EVendorType vendorType : vendorTypesList)
		{

			try{
				String vendorTypeValue = vendorType.toString();

				if(vendorTypeValue.indexOf("generic") >= 0)
					vendorTypeValue = "generic";

				String filePath = resolvedPath + "/" + vendorTypeValue + ".xml";

				File candidateRulesFile = new File(filePath);
				InputStream inStream = null;

				if(candidateRulesFile.exists())
					inStream = new FileInputStream(candidateRulesFile);
				else
				{
					String resourcePath = "/" + vendorTypeValue + ".xml";
					inStream = getClass().getResourceAsStream(resourcePath);
					if(inStream == null)
						throw new FileNotFoundException(resourcePath);
				}

				VendorRulesBuilder vendorRulesReader = new VendorRulesBuilder(vendorType);
				XmlReader reader = new XmlReader(vendorRulesReader);
				InputStream inputStream = new BufferedInputStream(inStream, 8192);
				reader.read(inputStream);

				// get the vendor rules from the rules reader
				VendorRules vendorRules = vendorRulesReader.getRulesProvider();
				if(null != vendorRules)
				{
					map.put(vendorType, vendorRules);
				}

			}
			catch(Exception e)
			{}
		}

		return map;
	}

	// returns a vendor rules implementation derived by default for the given type.
	public VendorRules vendorRules(Database.EVendorType vendorType, Database.ECatalogSupport catalogSupport) throws SAXException, IOException, ParserConfigurationException
	{
		String vendorTypeValue = vendorType.toString();

		// default the rules according to their vendor types
		if(vendorTypeValue.indexOf("generic") != -1 || vendorType == Database.EVendorType.local)
			vendorTypeValue = "generic";

		String filePath = "src/main/resources/etc/configuration/relmd/" + vendorTypeValue + ".xml";
		String resolveEffectivePath = CCLConfigurationFactory.getInstance().resolveEffectivePath(filePath);

		File file = new File(resolveEffectivePath);
		InputStream inStream = null;

		if(file.exists())
			inStream = new FileInputStream(file);
		else
		{
			String resourcePath = "/" + vendorTypeValue + ".xml";
			inStream = getClass().getResourceAsStream(resourcePath);
			if(inStream == null)
				throw new FileNotFoundException(resourcePath);
		}

		VendorRulesBuilder vendorRulesReader = new VendorRulesBuilder(vendorType, catalogSupport);
		XmlReader reader = new XmlReader(vendorRulesReader);
		InputStream inputStream = new BufferedInputStream(inStream, 8192);
		reader.read(inputStream);

		// get the vendor rules from the rules reader
		VendorRules vendorRules = vendorRulesReader.getRulesProvider();

		return vendorRules;
	}

	// Returns a vendor rules implementation derived by default for the given type.
	public VendorRules vendorRules(Database.EVendorType vendorType) throws SAXException, IOException, ParserConfigurationException
	{
		String vendorTypeValue = vendorType.toString();

		// default the rules according to their vendor types
		if(vendorTypeValue.indexOf("generic") != -1 || vendorType == Database.EVendorType.local)
			vendorTypeValue = "generic";

		String filePath = "src/main/resources/etc/configuration/relmd/" + vendorTypeValue + ".xml";
		String resolveEffectivePath = CCLConfigurationFactory.getInstance().resolveEffectivePath(filePath);

		File file = new File(resolveEffectivePath);
		InputStream inStream = null;

		if(file.exists())
			inStream = new FileInputStream(file);
		else
		{
			String resourcePath = "/" + vendorTypeValue + ".xml";
			inStream = getClass().getResourceAsStream(resourcePath);
			if(inStream == null)
				throw new FileNotFoundException(resourcePath);
		}

		VendorRulesBuilder vendorRulesReader = new VendorRulesBuilder(vendorType);
		XmlReader reader = new XmlReader(vendorRulesReader);
		InputStream inputStream = new BufferedInputStream(inStream, 8192);
		reader.read(inputStream);

		// get the vendor rules from the rules reader
		VendorRules vendorRules = vendorRulesReader.getRulesProvider();

		return vendorRules;
	}

	public void mergeFiltered(InputStream inputModelStream, MergeSource mergee, MetadataSourceSelectionsFilter importSourceFilter,
	        MetadataObjectHandler modelObjectHandler) throws SAXException, IOException, ParserConfigurationException
	{
		MetadataObjectHandler handler = modelObjectHandler;
		if(mergee != null)
			handler = new MergeUtil(mergee, modelObjectHandler);

		ModelObjectContentHandler modelReader = new ModelObjectContentHandler(importSourceFilter, XmlContentHandler.EElementRule.accept, handler);

		XmlReader reader = new XmlReader(modelReader);
		reader.read(inputModelStream);
	}

	// deletes elements in the filter from the specified table/view column source.

	public void delete(InputStream inputModelStream, MetadataSourceSelectionsFilter filter, MetadataObjectHandler handler) throws SAXException, IOException,
	        ParserConfigurationException
	{
		// simply re-serialize the model with a filtered view.
		CompositeModelObjectHandler dispatchingHandler = new CompositeModelObjectHandler(handler);

		ModelObjectContentHandler modelReader = new ModelObjectContentHandler(filter, null, dispatchingHandler);
		XmlReader reader = new XmlReader(modelReader);
		reader.read(inputModelStream);
	}

	/***
	 * Create a table selection implementation.
	 */
	public TableSelection tableSelection(String objectName)
	{
		return new SelectedObjectElem("tableSelection", objectName);
	}

	/***
	 * Create a view selection implementation.
	 */
	public ViewSelection viewSelection(String objectName)
	{
		return new SelectedObjectElem("viewSelection", objectName);
	}

	/***
	 * Create a synonym selection implementation.
	 */
	public SynonymSelection synonymSelection(String objectName)
	{
		return new SelectedObjectElem("synonymSelection", objectName);
	}

	/***
	 * Create a procedure selection implementation.
	 */
	public ProcedureSelection procedureSelection(String objectName)
	{
		return new SelectedObjectElem("procedureSelection", objectName);
	}

	/***
	 * Create a function selection implementation.
	 */
	public FunctionSelection functionSelection(String objectName)
	{
		return new SelectedObjectElem("functionSelection", objectName);
	}

	/***
	 * Create a column selection implementation.
	 */
	public ColumnSelection columnSelection(String objectName)
	{
		return new SelectedObjectElem("columnSelection", objectName);
	}

	/***
	 * @return CCL data type from the FM data type in the content map.
	 */
	public String cclDataType(String fmDataType)
	{
		return m_fmToCCLDataTypeMap.get(fmDataType);
	}

	/***
	 * Returns an FM SQL Column with properties converted from the native source using the conversion rules provided.
	 * 
	 * @param nativeColumn the native column to convert
	 * @param rules the conversion rules
	 * @return SqlColumn
	 */
	public SqlColumn fmColumn(final SqlColumn nativeColumn, SqlColumnConversionRules rules)
	{
		final String mappedDataType = rules.mapDataType(nativeColumn);
		final Integer mappedSize = rules.mapSize(nativeColumn);
		final Integer mappedPrecision = rules.mapPrecision(nativeColumn);
		final Integer mappedScale = rules.mapScale(nativeColumn);
		final Boolean isNullable = nativeColumn.isNullable();

		SqlColumn fmColumn = new SqlColumn()
		{
			public String datatype()
			{
				return mappedDataType;
			}

			public Boolean hasSize()
			{
				return null != mappedSize;
			}

			public Integer size()
			{
				return mappedSize;
			}

			public Boolean hasPrecision()
			{
				return null != mappedPrecision;
			}

			public Integer precision()
			{
				return mappedPrecision;
			}

			public Boolean hasScale()
			{
				return null != mappedScale;
			}

			public Integer scale()
			{
				return mappedScale;
			}

			public Boolean hasIsNullable()
			{
				return null != isNullable;
			}

			public Boolean isNullable()
			{
				return isNullable;
			}

			public Boolean hasDefaultValue()
			{
				return nativeColumn.hasDefaultValue();
			}

			public String defaultValue()
			{
				return nativeColumn.defaultValue();
			}

			public Boolean hasCollationSequence()
			{
				return nativeColumn.hasCollationSequence();
			}

			public String collationSequence()
			{
				return nativeColumn.collationSequence();
			}

			@Override
			public String toString()
			{
				return "datatype: " + mappedDataType + ", size: " + mappedSize + ", precision: " + mappedPrecision + ", scale: " + mappedScale
				        + ", isNullable: " + isNullable;
			}

            @Override
            public SqlColumn.SourceType sourceType() {
                return SqlColumn.SourceType.frameworkManager;
            }
		};

		return fmColumn;
	}

	/***
	 *
	 * Factory for a connection string parser.
	 */
	public ConnectionStringParameters parseConnectionString(String initialConnectionString)
	{
		return new DataSourceConnectionStringParser(initialConnectionString);
	}

	/***
	 *
	 * Factory for a connection string parser using the given credentials.
	 */
	public ConnectionStringParameters parseConnectionString(String initialConnectionString, ConnnectionSignonParameters credentials)
	{
		return new DataSourceConnectionStringParser(initialConnectionString, null, credentials);
	}

	/***
	 *
	 * Factory for a connection string parser using the given header and credentials.
	 */
	public ConnectionStringParameters parseConnectionString(String initialConnectionString, BiBusHeader biBusHeader, ConnnectionSignonParameters credentials)
	{
		return new DataSourceConnectionStringParser(initialConnectionString, biBusHeader, credentials);
	}

	/***
	 * Returns the signon parameters decrypted from the given credentials XML.
	 * 
	 * @throws CAMCryptoException
	 * @throws DocumentException
	 * @throws UnsupportedEncodingException
	 */
	public ConnnectionSignonParameters decryptCredentials(String encryptedCredentialsXml, ValueDecryption encryptedValueDecrypter)
	        throws UnsupportedEncodingException, DocumentException, CAMCryptoException
	{
		CredentialsDecrypt credentialsDecrypt = new CredentialsDecrypt(encryptedCredentialsXml, (encryptedValueDecrypter));

		return credentialsDecrypt;
	}

	/***
	 * Returns the proxy signon parameters decrypted from the given credentials XML.
	 * 
	 * @throws CAMCryptoException
	 * @throws DocumentException
	 * @throws UnsupportedEncodingException
	 */
	public ConnectionProxySignonParameters decryptProxyCredentials(String encryptedProxyCredentialsXml, ValueDecryption encryptedValueDecrypter)
	        throws UnsupportedEncodingException, DocumentException, CAMCryptoException
	{
		ProxyCredentialsDecrypt credentialsDecrypt = new ProxyCredentialsDecrypt(encryptedProxyCredentialsXml, (encryptedValueDecrypter));
		return credentialsDecrypt;
	}

	/***
	 * Determines whether all sub selections are in the 'all' state.
	 * 
	 * @return true if all selection for all sub objects selected, false otherwise.
	 */
	public boolean allSelected(ObjectSelectionsContainer objectSelectionsContainer)
	{
		boolean bAllSelected = allSelected(objectSelectionsContainer.tableSelections());

		bAllSelected = bAllSelected && allSelected(objectSelectionsContainer.viewSelections());

		bAllSelected = bAllSelected && allSelected(objectSelectionsContainer.procedureSelections());

		bAllSelected = bAllSelected && allSelected(objectSelectionsContainer.functionSelections());

		bAllSelected = bAllSelected && allSelected(objectSelectionsContainer.synonymSelections());

		return bAllSelected;
	}

	/***
	 * Determine whether this selection choice is in the 'all' state.
	 * 
	 * @param selectionChoice
	 * @return true if all false otherwise.
	 */
	public <T extends SelectionChoice<? extends SelectedObject, ? extends SelectedAllObjects>> boolean allSelected(T selectionChoice)
	{
		boolean equals = false;
		if(null != selectionChoice)
		{
			SelectionChoice.EChoice choice = selectionChoice.choice();
			equals = SelectionChoice.EChoice.all.equals(choice);
		}

		return equals;
	}

	/***
	 * Determine whether this selection choice is in the 'all' state or has any selected objects.
	 * 
	 * @param selectionChoice
	 * @return true if all or any selected, false otherwise.
	 */
	public <T extends SelectionChoice<? extends SelectedObject, ? extends SelectedAllObjects>> boolean anySelected(T selectionChoice)
	{
		boolean equals = false;
		if(null != selectionChoice)
		{
			SelectionChoice.EChoice choice = selectionChoice.choice();
			equals = SelectionChoice.EChoice.all.equals(choice) || 0 < selectionChoice.selectedObjects().size();
		}

		return equals;
	}

	/***
	 * Selects all tables, views, synonyms, procedures and functions of the container.
	 */
	public void selectAllChildren(ObjectSelectionsContainer objectSelectionsContainer)
	{
		selectAllTables(objectSelectionsContainer);

		selectAllViews(objectSelectionsContainer);

		selectAllSynonyms(objectSelectionsContainer);

		selectAllProcedures(objectSelectionsContainer);

		selectAllFunctions(objectSelectionsContainer);
	}

	/***
	 * Sets the table selections of the container to 'all'.
	 */
	public void selectAllTables(ObjectSelectionsContainer objectSelectionsContainer)
	{
		SelectionChoice<TableSelection, AllTablesSelection> tableSelections = objectSelectionsContainer.tableSelections();
		AllTablesSelection allTablesSelection = allTablesSelection();
		tableSelections.setAll(allTablesSelection);
	}

	/***
	 * Sets the view selections of the container to 'all'.
	 */
	public void selectAllViews(ObjectSelectionsContainer objectSelectionsContainer)
	{
		SelectionChoice<ViewSelection, AllViewsSelection> viewSelections = objectSelectionsContainer.viewSelections();
		AllViewsSelection allViewsSelection = allViewsSelection();
		viewSelections.setAll(allViewsSelection);
	}

	/***
	 * Sets the synonym selections of the container to 'all'.
	 */
	public void selectAllSynonyms(ObjectSelectionsContainer objectSelectionsContainer)
	{
		SelectionChoice<SynonymSelection, AllSynonymsSelection> synonymSelections = objectSelectionsContainer.synonymSelections();
		AllSynonymsSelection allSynonymsSelection = allSynonymsSelection();
		synonymSelections.setAll(allSynonymsSelection);
	}

	/***
	 * Sets the procedure selections of the container to 'all'.
	 */
	public void selectAllProcedures(ObjectSelectionsContainer objectSelectionsContainer)
	{
		SelectionChoice<ProcedureSelection, AllProceduresSelection> procedureSelections = objectSelectionsContainer.procedureSelections();
		AllProceduresSelection allProceduresSelection = allProceduresSelection();
		procedureSelections.setAll(allProceduresSelection);
	}

	/***
	 * Sets the function selections of the container to 'all'.
	 */
	public void selectAllFunctions(ObjectSelectionsContainer objectSelectionsContainer)
	{
		SelectionChoice<FunctionSelection, AllFunctionsSelection> functionSelections = objectSelectionsContainer.functionSelections();
		AllFunctionsSelection allFunctionsSelection = allFunctionsSelection();
		functionSelections.setAll(allFunctionsSelection);
	}

	/**
	 * Delegates to the full overload with default values for the remaining parameters.
	 */
	public ConnectionParameters connectionParameters(Database.EVendorType vendorType, Database.EVendorType rawVendor, String jdbcConnectionString, String driverClass,
	        String userName, String password, ExtendedParameterLookup extendedParameterLookup, String localeString, Properties jdbcConnPooling)
	{
		return connectionParameters(vendorType, rawVendor, jdbcConnectionString, driverClass, userName, password, extendedParameterLookup, localeString, null,
		        false, false, null, null, null, null, jdbcConnPooling);
	}

}
