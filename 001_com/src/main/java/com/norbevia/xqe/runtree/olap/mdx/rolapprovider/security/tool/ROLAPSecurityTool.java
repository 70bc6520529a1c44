package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.tool;

import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.AnyTypeMIMEProp;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseROLAPDataSource;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.DeleteOptions;
import com.norbevia.developer.schemas.bibus._3.Model;
import com.norbevia.developer.schemas.bibus._3.ModelView;
import com.norbevia.developer.schemas.bibus._3.MultilingualToken;
import com.norbevia.developer.schemas.bibus._3.MultilingualTokenProp;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SchemaInfo;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3.UpdateActionEnum;
import com.norbevia.developer.schemas.bibus._3.UpdateOptions;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMdSchema;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObject;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaView;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.SimpleXMLValidator;
import com.norbevia.xqe.util.FileHandler;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * A command-line utility that can read, apply and save security settings to/from
 * a ROLAP cube. The security settings are saved in a separate "mapping"
 * file which its definition is validated by the RolapSecuritySpecification.xsd
 * 
 */

public class ROLAPSecurityTool
{

	private static final String SCHEMA_FILENAME = "RolapSecuritySpecification.xsd";
	private static final String SCHEMA_CLASSPATH = "/com/norbevia/xqe/runtree/olap/mdx/rolapprovider/security/tool/" + SCHEMA_FILENAME;

	private static String gCMURL = "http://localhost:9300/p2pd/servlet/dispatch";
	private static ContentManagerService_PortType cmService = null;
	private ContentManagerService_ServiceLocator cmServiceLocator = null;

	private static final String UTF_8 = "UTF-8";
	private static final String PROPERTY_STR = "property";
	private static final String NAME_ATTR = "name";
	private static final String ROLAPSOURCE_STR = "ROLAPSource";
	private static final Pattern PATTERN = Pattern.compile("NAME");
	private static final String NEWLINE = System.getProperty("line.separator");
	private static final String SPACE_COLON = " : ";
	private static final String LINE_STR = "Line ";

	private static final String TMP_EXT = ".tmp";

	// options
	private static final String DISPATCHER_OPTION = "-dp";
	private static final String DATASOURCE_OPTION = "-ds";
	private static final String RESTORE_OPTION = "-r";
	private static final String BACKUP_OPTION = "-b";
	private static final String EXPORT_OPTION = "-e";
	private static final String IMPORT_OPTION = "-i";
	private static final String USERID_OPTION = "-u";
	private static final String NAMESPACE_OPTION = "-n";
	private static final String PASSWORD_OPTION = "-p";
	private static final String PARAMS_OPTION = "-params";

	private static final int DELIMITER_REPET = 10;
	private static final int BACKUP_FILE_PARTS = 2;

	private static final List<String> OPTIONS = Arrays.asList(DISPATCHER_OPTION, DATASOURCE_OPTION, RESTORE_OPTION, BACKUP_OPTION, EXPORT_OPTION, IMPORT_OPTION, USERID_OPTION,
			PASSWORD_OPTION, NAMESPACE_OPTION, PARAMS_OPTION);

	public static void main(String[] args)
	{
		try
		{
			HashMap<String, String> m = parseArgs(args);
			// With -params every other command-line option is discarded and the options are read
			// only from the file. An -params inside that file is not followed again.
			if (m.containsKey(PARAMS_OPTION))
			{
				String paramFile = m.get(PARAMS_OPTION);
				String line = FileHandler.fileToString(paramFile);
				m.clear();
				m = parseArgs(parseLine(line));
			}

			// The usage text is also printed at the end when a mode lacks its required values, for
			// example -i without -ds.
			if (m.size() == 0)
			{
				// output usage
				System.out.append(usage());
				return;
			}

			String userid = m.get(USERID_OPTION);
			String password = m.get(PASSWORD_OPTION);
			String namespace = m.get(NAMESPACE_OPTION);
			String dispatcher = m.get(DISPATCHER_OPTION);

			// gCMURL is static and read by the constructor, so it must be set before the tool is
			// created.
			if (notEmpty(dispatcher))
			{
				gCMURL = dispatcher;
			}

			ROLAPSecurityTool secTool = new ROLAPSecurityTool(userid, password, namespace);

			if (notEmpty(m.get(IMPORT_OPTION)))
			{ // import mode
				String input = m.get(IMPORT_OPTION);
				String ds = m.get(DATASOURCE_OPTION);
				if (notEmpty(input) && notEmpty(ds))
				{
					// import
					String inputContent = FileHandler.fileToString(input);
					secTool.validateSecurityFile(inputContent);
					SecuritySpec security = SecuritySpec.createInstanceFromSecurityFile(ds, inputContent);

					String cubeModel = secTool.retrieveROLAPCubeModel(ds);
					String newCubeModel = security.serializeSecuritySpecToCubeModel(cubeModel);
					// The backup is taken before any write to Content Manager, so it holds the
					// cube as it was before the import.
					if (m.containsKey(BACKUP_OPTION))
					{
						secTool.backupCube(ds);
					}
					// commit
					try
					{
						ROLAPMetaMdSchema metaSchema = secTool.parseCubeModel(newCubeModel);
						if (metaSchema == null)
							throw new XQERuntimeException(XQEMessageKeys.ROL_FailedToParseCubeModel, ds);
						else
						{
							Model md = secTool.retrieveCMROLAPModel(ds);
							String rolapModel = secTool.extractROLAPModel(md);
							ArrayList<String> secViewNames = secTool.extractMetaSecurityViewNames(metaSchema);
							String finalROLAPModel = secTool.insertROLAPCubeModelToROLAPModel(rolapModel, newCubeModel);
							// The steps follow this order: save the model, replace all model views
							// with one view per security view name, reread them to get their
							// search paths, then apply the policies. Applying the mapping before
							// the reread would have no views to attach it to.
							secTool.saveROLAPModel(md.getSearchPath().getValue(), finalROLAPModel);
							secTool.deleteAllROLAPModelViews(md.getSearchPath().getValue());
							secTool.addROLAPModelViews(md.getSearchPath().getValue(), secViewNames);
							BaseClass[] modelViews = secTool.retrieveROLAPModelViews(md.getSearchPath().getValue());
							ModelView[] modelViewsToUpdate = security.fillMappingForModelViewList(modelViews);
							// A null result means there are no view policies to write.
							if (modelViewsToUpdate != null)
							{
								cmService.update(modelViewsToUpdate,new UpdateOptions());
							}
						}
					}
					catch (Exception e)
					{
						// Any failure during the commit is reported as a cube model validation
						// error, whichever step failed. The steps already done are not undone.
						throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolCubeModelValidation, e.getMessage());
					}
					System.out.append(NEWLINE + XQEMessages.getMessage(XQEMessageKeys.ROL_SecToolCommandSucceed, XQEMessages.getCurrProductLocale()) + NEWLINE);
					return;
				}
			}
			else if (notEmpty(m.get(EXPORT_OPTION)))
			{ // export mode
				String ds = m.get(DATASOURCE_OPTION);
				String output = m.get(EXPORT_OPTION);
				if (notEmpty(ds))
				{
					String securitySpec = secTool.exportSecurity(ds);
					if (notEmpty(output))
						writeToFile(output, securitySpec);
					else
						System.out.append(securitySpec);
					System.out.append(NEWLINE + XQEMessages.getMessage(XQEMessageKeys.ROL_SecToolCommandSucceed, XQEMessages.getCurrProductLocale()) + NEWLINE);
					return;
				}
			}
			else if (notEmpty(m.get(RESTORE_OPTION)))
			{
				// restore mode
				String input = m.get(RESTORE_OPTION);
				String ds = m.get(DATASOURCE_OPTION);

				if (notEmpty(input) && notEmpty(ds))
				{
					// restore
					// read cube model and security specification
					String backupFile = FileHandler.fileToString(input);
					// The backup is the cube model, then the data source name repeated ten times,
					// then the security file. The split quotes that same string so it matches
					// literally, and a name that also occurs ten times in a row inside either
					// part yields more than two parts and is rejected.
					String[] parts = backupFile.split(Pattern.quote(createBackupFileDelimiter(ds)));
					if (parts.length != BACKUP_FILE_PARTS)
					{
						throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolUnableToRestoreCube, input, "");
					}
					String cubeModel = parts[0];
					String securityFile = parts[1];

					try
					{
						ROLAPMetaMdSchema metaSchema = secTool.parseCubeModel(cubeModel);
						// If parsing returns null, the restore still prints success without
						// changing anything.
						if (metaSchema != null)
						{

							Model md = secTool.retrieveCMROLAPModel(ds);
							String rolapModel = secTool.extractROLAPModel(md);
							ArrayList<String> secViewNames = secTool.extractMetaSecurityViewNames(metaSchema);
							String finalROLAPModel = secTool.insertROLAPCubeModelToROLAPModel(rolapModel, cubeModel);
							secTool.saveROLAPModel(md.getSearchPath().getValue(), finalROLAPModel);
							secTool.deleteAllROLAPModelViews(md.getSearchPath().getValue());
							secTool.addROLAPModelViews(md.getSearchPath().getValue(), secViewNames);
							BaseClass[] modelViews = secTool.retrieveROLAPModelViews(md.getSearchPath().getValue());
							SecuritySpec security = SecuritySpec.createInstanceFromSecurityFile(ds, securityFile);
							ModelView[] modelViewsToUpdate = security.fillMappingForModelViewList(modelViews);
							if (modelViewsToUpdate != null)
							{
								cmService.update(modelViewsToUpdate, new UpdateOptions());
							}
						}
					}
					catch (Exception e)
					{
						// Any failure during restore is reported with the decryption failure
						// message.
						throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolCubeModelValidation,
								XQEMessages.getMessage(XQEMessageKeys.SEC_DecryptionFailure, XQEMessages.getCurrProductLocale()));
					}
					System.out.append(NEWLINE + XQEMessages.getMessage(XQEMessageKeys.ROL_SecToolCommandSucceed, XQEMessages.getCurrProductLocale()) + NEWLINE);
					return;
				}
			}
		}
		catch (Exception e)
		{
			// Errors go to standard output with their stack trace, and the usage text is not
			// printed.
			e.printStackTrace(System.out);
			return;
		}
		// output usage
		System.out.append(usage());
	}

	private String exportSecurity(String ds) throws Exception
	{
		String cubeModel = retrieveROLAPCubeModel(ds);
		Model md = retrieveCMROLAPModel(ds);
		BaseClass[] modelViews = retrieveROLAPModelViews(md.getSearchPath().getValue());
		SecuritySpec security = SecuritySpec.createInstanceFromCubeModel(cubeModel, modelViews);
		return security.serializeAsSecurityFile();
	}

	private void backupCube(String ds) throws Exception
	{
		// 1. get cube model
		String cubeModel = retrieveROLAPCubeModel(ds);
		// 2. get security specification
		String securityFile = exportSecurity(ds);
		String backupFile = cubeModel + createBackupFileDelimiter(ds) + securityFile;
		// 3. write to file
		writeToFile(ds + "_" + System.currentTimeMillis() + TMP_EXT, backupFile);
	}

	/**
	 * Splits the contents of a parameter file into arguments, separated by whitespace. The input
	 * is reencoded as UTF-8 so the scanner reads it in the same charset.
	 */
	public static String[] parseLine(String line) throws Exception
	{
		ArrayList<String> argList = new ArrayList<String>();

		Scanner sc = new Scanner(new ByteArrayInputStream(line.getBytes(UTF_8)), UTF_8);

		while (sc.hasNext())
		{
			// A token starting with a double quote is read up to the next double quote on the same
			// line, and the quotes are removed, so quoted values may hold spaces. With no closing
			// quote the token is taken as it is.
			if (sc.hasNext("\\\".*"))
			{
				String quotedString = sc.findInLine("\\\".*?\\\"");
				if (quotedString != null)
					argList.add(quotedString.substring(1, quotedString.length() - 1));
				else
					argList.add(sc.next());

			}
			else
			{
				argList.add(sc.next());
			}
		}
		sc.close();

		String[] args = new String[argList.size()];

		return argList.toArray(args);
	}

	/**
	 * Only known option flags are stored, each taking the following word as its value. A flag
	 * followed by another flag gets an empty value, a flag in last position is dropped, and
	 * unknown words are ignored. A repeated flag keeps its last value.
	 */
	public static HashMap<String, String> parseArgs(String[] args)
	{
		HashMap<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++)
		{
			if (OPTIONS.contains(args[i]))
			{
				int next = i + 1;
				if (next < args.length)
				{
					if (OPTIONS.contains(args[next]))
					{ // next is also an option, so this one gets an empty value
						m.put(args[i], "");
					}
					else
					{
						m.put(args[i], args[next]);
					}
				}
			}
		}
		return m;
	}

	public static String usage()
	{
		return XQEMessages.getMessage(XQEMessageKeys.ROL_SecToolUsage, XQEMessages.getCurrProductLocale(), NEWLINE);
	}

	/**
	 * Prints every parsed option, one per line, for tracing. The password value is masked.
	 */
	public static void dumpOptions(HashMap<String, String> m)
	{
		Set<String> s = m.keySet();
		Iterator<String> it = s.iterator();
		while (it.hasNext())
		{
			String key = it.next();
			// never print the password itself
			String value = PASSWORD_OPTION.equals(key) ? "****" : m.get(key);
			System.out.append("option: " + key + " value:" + value + NEWLINE);
		}
	}

	/**
	 * The credential values are XML-escaped so that markup characters in a user name, namespace or
	 * password cannot change the credential document.
	 */
	private void logon(String userid, String password, String namespace) throws Exception
	{
		StringBuilder credentialXML = new StringBuilder();
		credentialXML.append("<credential>");
		credentialXML.append("<namespace>").append(StringEscapeUtils.escapeXml(namespace)).append("</namespace>");
		credentialXML.append("<username>").append(StringEscapeUtils.escapeXml(userid)).append("</username>");
		credentialXML.append("<password>").append(StringEscapeUtils.escapeXml(password)).append("</password>");
		credentialXML.append("</credential>");
		String encodedCredentials = credentialXML.toString();
		XmlEncodedXML xmlCredentials = new XmlEncodedXML();
		xmlCredentials.set_value(encodedCredentials);
		try
		{
			cmService.logon(xmlCredentials, null);
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolLogonError, userid, namespace);
		}
		return;
	}

	/**
	 * Create local instance of ROLAPSecurityTool and connect to Content Manager
	 * 
	 * @param userid
	 *            user to log on with, or null to skip the logon
	 * @param password
	 *            password of the user
	 * @param namespace
	 *            namespace of the user
	 * @throws Exception
	 */
	public ROLAPSecurityTool(String userid, String password, String namespace) throws Exception
	{
		cmServiceLocator = new ContentManagerService_ServiceLocator();
		// The session is kept, so the logon holds for all later calls made through cmService.
		cmServiceLocator.setMaintainSession(true);
		try
		{

			URL serverURL = new URL(gCMURL);

			cmService = cmServiceLocator.getcontentManagerService(serverURL);
			// Without a user ID no logon is made and calls run in whatever session the server
			// grants.
			if (userid != null)
			{
				logon(userid, password, namespace);
			}

			// A query on the root checks that the connection and the logon work. Any failure
			// becomes an unable-to-connect error.
			cmService.query(new SearchPathMultipleObject("/"), new PropEnum[0], new Sort[0], new QueryOptions());

		}
		catch (Exception e)
		{
			throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolUnableToConnectToCM, e.getMessage());
		}
	}

	/**
	 * Given a ROLAP model search path, replace the model content with the new
	 * model content
	 * 
	 * @param dataSourceModelSearchPath
	 *            model search path
	 * @param model
	 *            model content
	 * @throws Exception
	 */
	public void saveROLAPModel(String dataSourceModelSearchPath, String model) throws Exception
	{
		try
		{
			Model m = new Model();
			AnyTypeMIMEProp smodel = new AnyTypeMIMEProp();
			smodel.setValue(model);
			m.setModel(smodel);
			SchemaInfo sinfo = new SchemaInfo();

			StringProp prop = new StringProp(sinfo, dataSourceModelSearchPath);

			m.setSearchPath(prop);

			cmService.update(new BaseClass[] { m }, new UpdateOptions());
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolUnableToSaveRolapModelToCM, e.getMessage());
		}
	}

	/**
	 * Given a ROLAP model search path, retrieve all the model views under that
	 * level
	 * 
	 * @param dataSourceModelSearchPath
	 *            model search path
	 * @return BaseClass[] array composed of modelView objects
	 * @throws Exception
	 */
	public BaseClass[] retrieveROLAPModelViews(String dataSourceModelSearchPath) throws Exception
	{
		BaseClass[] modelViews;
		try
		{
			QueryOptions queryOpt = new QueryOptions();
			queryOpt.setSchemaInfo(true);
			// Only the name, search path and policies of the views are fetched, which are the
			// properties the security mapping needs. Schema info is requested as well.
			modelViews = cmService.query(new SearchPathMultipleObject(dataSourceModelSearchPath + "/*[@objectClass='modelView']"), new PropEnum[] { PropEnum.defaultName,
					PropEnum.searchPath, PropEnum.policies }, new Sort[0], queryOpt);
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolUnableToRetrieveRolapModelFromCM, e.getMessage());
		}
		return modelViews;
	}

	public ModelView retrieveSingleROLAPModelView(String dataSourceModelSearchPath, String modelViewName) throws Exception
	{
		ModelView modelViews;
		try
		{
			// The view name is passed through xPathLiteral so that quotes in the name cannot break
			// the search path expression.
			BaseClass[] returnedModels = cmService.query(new SearchPathMultipleObject(dataSourceModelSearchPath + "/modelView[@name=" + XMLUtils.xPathLiteral(modelViewName) + "]"),
					new PropEnum[] { PropEnum.defaultName, PropEnum.searchPath, PropEnum.policies }, new Sort[0], new QueryOptions());

			// Null is returned for both no match and several matches.
			if (returnedModels.length != 1)
			{
				return null;
			}
			modelViews = (ModelView) returnedModels[0];
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolUnableToSingleRetrieveRolapModelFromCM, modelViewName, e.getMessage());
		}
		return modelViews;
	}

	/**
	 * Given a ROLAP datasource, remove all the model views for this dataSource
	 * 
	 * @param dataSourceModelSearchPath
	 *            of the ROLAP dataSource
	 * @throws Exception
	 */
	public void deleteAllROLAPModelViews(String dataSourceModelSearchPath) throws Exception
	{
		BaseClass[] modelView = retrieveROLAPModelViews(dataSourceModelSearchPath);
		try
		{
			DeleteOptions deleteOpt = new DeleteOptions();
			// Recursive forced delete removes each view together with its children.
			deleteOpt.setRecursive(true);
			deleteOpt.setForce(true);
			cmService.delete(modelView, deleteOpt);
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolUnableToDeleteAllModelViewsFromCM, dataSourceModelSearchPath, e.getMessage());
		}
	}

	/**
	 * Create all the new model views given a list of view names
	 * 
	 * @param dataSourceModelSearchPath
	 *            search path for dataSource of modelViews
	 * @param viewNames
	 *            list of model view names
	 * @throws Exception
	 */
	public void addROLAPModelViews(String dataSourceModelSearchPath, ArrayList<String> viewNames) throws Exception
	{

		if (viewNames.size() > 0)
		{
			ModelView modelViews[] = new ModelView[viewNames.size()];
			try
			{
				for (int i = 0; i < viewNames.size(); i++)
				{
					ModelView mv = new ModelView();
					MultilingualTokenProp viewName = new MultilingualTokenProp();
					MultilingualToken value = new MultilingualToken();
					value.setValue(viewNames.get(i));
					// The view names are stored under the en-us locale only.
					value.setLocale("en-us");
					viewName.setValue(new MultilingualToken[] { value });
					mv.setName(viewName);
					modelViews[i] = mv;
				}
				SearchPathSingleObject s = new SearchPathSingleObject(dataSourceModelSearchPath);
				AddOptions addOpts = new AddOptions();
				// With replace, adding a view whose name already exists overwrites it rather than
				// failing.
				addOpts.setUpdateAction(UpdateActionEnum.replace);
				cmService.add(s, modelViews, addOpts);
			}
			catch (Exception e)
			{
				throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolUnableToSaveModelViewsToCM, e.getMessage());
			}
		}
	}

	/**
	 * Given a ROLAP datasource name, retrieve its Model object from CM
	 * 
	 * @param dataSourceName
	 *            name of the ROLAP dataSource
	 * @return the Model object of the dataSource
	 * @throws Exception
	 */
	public Model retrieveCMROLAPModel(String dataSourceName) throws Exception
	{
		try
		{
			// The expression covers both plain and virtual ROLAP data sources and takes the last
			// model of each. The first result is used, and an empty result leads to an index error
			// that is reported as a retrieval failure.
			BaseClass[] modelList = cmService.query(new SearchPathMultipleObject(buildModelSearchPath(dataSourceName)), new PropEnum[] { PropEnum.model, PropEnum.searchPath },
					new Sort[0], new QueryOptions());
			Model m = (Model) modelList[0];
			return m;
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolUnableToRetrieveRolapModelFromCM, e.getMessage());
		}

	}

	public String extractROLAPModel(Model m) throws Exception
	{
		AnyTypeMIMEProp smodel = m.getModel();
		return smodel.getValue();
	}

	/**
	 * Given a ROLAP datasource name, retrieve the cube model from CM
	 * 
	 * @param dataSourceName
	 *            name of the ROLAP dataSource
	 * @return string representation of the cube model
	 * @throws Exception
	 */
	public String retrieveROLAPCubeModel(String dataSourceName) throws Exception
	{
		try
		{
			Model m = retrieveCMROLAPModel(dataSourceName);
			String model = extractROLAPModel(m);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities are disabled, so parsing a model cannot read outside files or
			// URLs.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			ByteArrayInputStream bis = new ByteArrayInputStream(model.getBytes(UTF_8));

			Document doc = docBuilder.parse(bis);
			NodeList nl = doc.getElementsByTagName(PROPERTY_STR);

			int l = nl.getLength();
			for (int i = 0; i < l; i++)
			{
				NamedNodeMap nnm = nl.item(i).getAttributes();
				int t = nnm.getLength();
				for (int j = 0; j < t; j++)
				{
					Node n = nnm.item(j);
					// This returns the text of the first property element whose name attribute is
					// ROLAPSource. It fails if that element has no child.
					if (n.getNodeName().equals(NAME_ATTR) && n.getNodeValue().equals(ROLAPSOURCE_STR))
					{
						return nl.item(i).getFirstChild().getNodeValue();
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolUnableToRetrieveRolapCubeModelToCM, e.getMessage());
		}
		// This is reached only when no ROLAPSource property exists, and it reports that the cube
		// cannot be found.
		throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolUnableToRetrieveRolapCubeModelToCM,
				XQEMessages.getMessage(XQEMessageKeys.ROL_CannotFindCube, XQEMessages.getCurrProductLocale(), dataSourceName));
	}

	/**
	 * Given a ROLAPModel, insert the cube model in the ROLAPModel.
	 * 
	 * @param model
	 *            ROLAPModel
	 * @param cubeModel
	 *            cube model to be inserted
	 * @return string representation of the new ROLAPModel
	 */
	public String insertROLAPCubeModelToROLAPModel(String model, String cubeModel)
	{

		// replace the content between <property name=\"ROLAPSource\"> and </property>
		String startTag = "<property name=\"ROLAPSource\">";
		String endTag = "</property>";
		// The start tag must occur exactly once. If it is absent, or the split gives any other
		// count, an exception is thrown instead of returning a model.
		String[] first = model.split(startTag);
		if (first.length == 2)
		{
			// The limit of 2 splits only at the first closing property tag after ROLAPSource, so
			// later properties stay intact in second[1]. If no closing tag follows, second has one
			// element and second[1] throws.
			String[] second = first[1].split(endTag, 2);
			// The cube model is stored as escaped text inside the property element, which matches
			// how retrieveROLAPCubeModel reads it back as the first child's text value.
			return first[0] + startTag + StringEscapeUtils.escapeXml(cubeModel) + endTag + second[1];
		}
		throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolUnableToSaveRolapModelToCM, ROLAPSOURCE_STR);
	}

	/**
	 * Parse the cube model and validate it.
	 * 
	 * @param cubeModel
	 *            String representing the cube model to be parsed and validated
	 * @return Object representation of the cube model
	 * @throws Exception
	 */
	public ROLAPMetaMdSchema parseCubeModel(String cubeModel) throws Exception
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			ByteArrayInputStream bis = new ByteArrayInputStream(cubeModel.getBytes(UTF_8));
			// will throw exception if cubeModel is invalid
			@SuppressWarnings("unused")
			Document doc = docBuilder.parse(bis);

			return ROLAPMetaObject.parse(cubeModel);
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolCubeModelValidation, e.getMessage());
		}
	}

	/**
	 * Given a Model Object, extract all the "security" view names
	 * 
	 * @param schema
	 *            model object
	 * @return ArrayList<String> containing the names of the "security" view
	 */
	public ArrayList<String> extractMetaSecurityViewNames(ROLAPMetaMdSchema schema)
	{
		ArrayList<String> names = new ArrayList<String>();
		ROLAPMetaCube[] cubes = schema.getCubes();
		for (int i = 0; i < cubes.length; i++)
		{
			Map<String, ROLAPMetaView> views = cubes[i].getSecurityViews();
			if (views != null)
			{
				Set<String> sv = views.keySet();
				// The view names are the keys of each cube's security view map. A cube without a
				// map adds nothing, and the same name in two cubes is added twice.
				for (Object s : sv)
				{
					names.add((String) s);
				}
			}
		}
		return names;
	}

	private static boolean notEmpty(String s)
	{
		return s != null && !s.equals("");
	}

	private String buildModelSearchPath(String dataSourceName)
	{
		String template = "CAMID(\":\")/rolapDataSource[@name=NAME]/model[last()] | CAMID(\":\")/rolapVirtualDataSource[@name=NAME]/model[last()]";
		// Every NAME in the template is replaced with the quoted literal. quoteReplacement keeps
		// any dollar sign or backslash in the name from being read as a group reference.
		return PATTERN.matcher(template).replaceAll(Matcher.quoteReplacement(XMLUtils.xPathLiteral(dataSourceName)));
	}

	private String buildDataSourceSearchPath(String dataSourceName)
	{
		String template = "CAMID(\":\")/rolapDataSource[@name=NAME] | CAMID(\":\")/rolapVirtualDataSource[@name=NAME]";
		return PATTERN.matcher(template).replaceAll(Matcher.quoteReplacement(XMLUtils.xPathLiteral(dataSourceName)));
	}

	/**
	 * Get a ROLAP or virtual ROLAP data source
	 * 
	 * @param dataSourceName
	 *            name of the datasource to be retrieved
	 * @return BaseROLAPDataSource
	 * @throws Exception
	 */
	public BaseROLAPDataSource retrieveCMROLAPDataSource(String dataSourceName) throws Exception
	{
		try
		{

			BaseClass[] dsList = cmService.query(new SearchPathMultipleObject(buildDataSourceSearchPath(dataSourceName)), new PropEnum[] { PropEnum.searchPath, PropEnum.defaultName },
					new Sort[0], new QueryOptions());
			BaseROLAPDataSource ds = (BaseROLAPDataSource) dsList[0];
			return ds;
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolUnableToRetrieveRolapDatasourceFromCM, e.getMessage());
		}

	}

	public String getROLAPModel(String dataSourceName) throws Exception
	{
		Model m = retrieveCMROLAPModel(dataSourceName);
		return m.getModel().getValue();
	}

	private void validateSecurityFile(String fileContent) throws Exception
	{
		SimpleXMLValidator validator = new SimpleXMLValidator();
		// The schema is loaded from the classpath next to this class. Fatal errors, then errors,
		// then warnings are gathered, and any of them rejects the file.
		URL schemaURL = this.getClass().getResource(SCHEMA_CLASSPATH);
		validator.validateString(fileContent, schemaURL);
		StringBuilder sb = new StringBuilder();
		if (validator.encounteredErrors())
		{
			for (SAXParseException se : validator.getFatalErrors())
			{
				String message = LINE_STR + se.getLineNumber() + SPACE_COLON + se.getMessage();
				sb.append(message).append(NEWLINE);
			}
			for (SAXParseException se : validator.getErrors())
			{
				String message = LINE_STR + se.getLineNumber() + SPACE_COLON + se.getMessage();
				sb.append(message).append(NEWLINE);
			}
			for (SAXParseException se : validator.getWarnings())
			{
				String message = LINE_STR + se.getLineNumber() + SPACE_COLON + se.getMessage();
				sb.append(message).append(NEWLINE);
			}
			throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolSecurityFileValidation, sb.toString());
		}
	}

	private static void writeToFile(String fileName, String text)
	{
		try
		{
			// The output file is overwritten and written as UTF-8.
			OutputStream fout = new FileOutputStream(fileName, false);
			OutputStreamWriter writer = new OutputStreamWriter(fout, UTF_8);
			writer.write(text);
			writer.close();
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolGeneralError, e.getMessage());
		}
	}

	/**
	 * Builds the separator between cube model and security file in a backup. For ds "Sales" it is
	 * "Sales" ten times, fifty characters. An empty name gives an empty delimiter, so the restore
	 * split never yields exactly two parts.
	 */
	private static String createBackupFileDelimiter(String ds)
	{
		String delimiterString = "";
		for (int i = 0; i < DELIMITER_REPET; i++)
		{
			delimiterString += ds;
		}
		return delimiterString;
	}

}
