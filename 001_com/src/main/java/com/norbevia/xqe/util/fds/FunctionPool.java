package com.norbevia.xqe.util.fds;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.util.JarManifestResourceMatcher;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.ResourceLocator;
import com.norbevia.xqe.util.SingletonHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This singleton class: 1) loads function definition discovered in a properties
 * configured directory path (or other path resources as added in future) and at
 * start-up; 2) loads text string resources related to the function definitions;
 * 3) registers (in memory) a multimap of function names to possibly multiple
 * functions, and an id-to-single-function lookup map; and 4) provides encoded
 * function-related information services to other classes for use by server query
 * processors and related components.
 */
public final class FunctionPool
{
	// Thread-safe singleton helper
	private static SingletonHelper<FunctionPool> 
		singletonHelper = new SingletonHelper<FunctionPool>() 
		{
			@Override
			protected FunctionPool newInstance() 
			{ 
				return new FunctionPool();
			}
			
			@Override
			protected void releaseImpl(FunctionPool theInstance)
			{
			}
			
			@Override
			protected void initializeImpl(FunctionPool theInstance)
			{
			}
		};

	// Method to return this singleton instance
	public static FunctionPool getInstance() 
	{
		// The instance is created on first request through SingletonHelper, which runs the whole
		// load in the constructor.
		return singletonHelper.getInstance();
	}

    public static final String DEV_FUNCTION_DIR = "../../src/prod/Utility/FDS";
    // Function definition directory, relative to the configuration directory and to the
    // classpath configuration location. This allows the function directory to be placed in a jar
    public static final String FUNCTION_DIR = "/functions";
    // String representing the separator as used when searching for a qualified resource
    public static final String FUNCTION_DIR_SEPARATOR = "/";
    // Name of the base function file list
    private static final String FILE_LIST="FileList.xml";
    private static final String TYPE = "type";
    private static final String FORMAT = "format";
    private static final String CONTEXT = "context";
    private static final String QUERYMODE = "queryMode";
    private static final String VENDOR = "vendor";
    private static final String OPTIONAL = "optional";
    private static final String TRUE = "true";
    private static final String ID = "id";
    private static final String INTERFACE = "interface";
    private static final String MAY_BE_SUPPORTED_BY_ANOTHER_INTERFACE = "mayBeSupportedByAnotherInterface";
    private static final String MEMBER_RELATIVE_FUNCTION = "memberRelativeFunction";

    private String dirPath;
	
	/**
	 * Locate and return the function pool node that has the supplied unique id.
	 * 
	 * @param id unique string id
	 * @return FunctionPoolNode or null if not found.
	 */
	FunctionPoolNode findById(String id)
	{
		FunctionPoolNode fNode = null;  
		
		// This returns null when no node has the id.
		if (idToFunction.containsKey(id))
			fNode = idToFunction.get(id);
		
		return fNode;
	}

	/**
	 * Locate and return the collection of one or more function pool nodes
	 * that have the supplied name.
	 * 
	 * @param name unique function name
	 * @return 1 or more FunctionPoolNode or none if not found
	 */
	public ArrayList<FunctionPoolNode> findByName(String name)
	{
		// The result is a new list, so changing it does not affect the pool. An unknown name gives
		// an empty list.
		ArrayList<FunctionPoolNode> fpList = new ArrayList<FunctionPoolNode>();
		List<FunctionPoolNode> list = new ArrayList<FunctionPoolNode>();

		// All internal function names are in lowercase, so we do a case
		// insensitive search by lowercasing the search name
		String lcaseFuncName = name;
		// Lookup keys are stored lowercased, so the search name is lowercased the same way.
		lcaseFuncName = lcaseFuncName.toLowerCase();
		if (nameToFunctions.containsKey(lcaseFuncName)) {
			list = (List<FunctionPoolNode>) nameToFunctions.get(lcaseFuncName);

			Iterator<FunctionPoolNode> fpIter = list.iterator();
			while (fpIter.hasNext())
			{
				fpList
						.add(fpIter.next());
			}
		}

		return fpList;
	}
	
	FunctionPoolNode findFirstByName(String name)
	{
		String lcaseFuncName = name;
		lcaseFuncName = lcaseFuncName.toLowerCase();
		FunctionPoolNode fNode = null;
		if (nameToFunctions.containsKey(lcaseFuncName))
		{
			fNode = ((List<FunctionPoolNode>) nameToFunctions.get(lcaseFuncName)).get(0);
		}
		return fNode;
	}

	Map<String, FunctionPoolDLL> getDLLs() // string is dll name, value is the dll struct
	{
		return dllInfo;
	}

	ArrayList<FunctionPoolNode> getFunctionIds() // return all function ids
	{
		// !!!TBD - not implemented yet
		return null;
	}

	FunctionPoolNode getRoot()
	{
		return root;
	}

	String getString(Locale locale, String stringId) // return the language
														// string identified
														// by stringId, or an
														// empty string if not
														// found for the
														// specified locale
	{
		// If it exists, find the locale to strings map for this locale. For 
		// the input stringId, return the corresponding string, or an empty string
		
		if (isLocaleLoaded(locale)) {
			String localeName = LocaleConverter.toString(locale);
            // Check whether the map of locale-strings exists already for a given locale.
			if (localeToStringMap.containsKey(localeName))
			{
                TreeMap<String, String> idToStringMap = localeToStringMap.get(localeName);
                // Check whether the string is present in that locale's map of strings to ids.
				if (idToStringMap.containsKey(stringId)) {
                    String str = idToStringMap.get(stringId);
					return str;
				}
			}
		}

		// An empty string is returned when the locale is not loaded or the id is unknown.
		return "";
	}

	TreeSet<String> getSupportedLocaleNames() // return a list/array of all supported locale - string only
	{
		TreeSet<String> suppLocaleNames = new TreeSet<String>();
		// The supported locales are the normalised keys of descriptionFiles, returned in sorted
		// order.
		Iterator<Map.Entry<String,ArrayList<String>>> dfilesIter = descriptionFiles.entrySet().iterator();
		while (dfilesIter.hasNext()) 
		{
            Map.Entry<String,ArrayList<String>> pairs = dfilesIter.next();
			suppLocaleNames.add(pairs.getKey());
		}
	
		return suppLocaleNames;
	}

	/**
	 * Appends all vendor function set ids and their names for the given locale
	 * to the supplied lists.
	 */
	void getVendorFunctionSets(Locale locale, ArrayList<String> vendorFunctSetIds, ArrayList<String> vendorFuctNames)
	{				
		// Each id is paired with its localised name at the same position. Names are "" when the
		// locale is not loaded.
		int i = 0;
		for (i = 0; i < vendorFunctionSetIds.size(); i++)
		{
			vendorFunctSetIds.add(vendorFunctionSetIds.get(i));
			vendorFuctNames.add(getString(locale, vendorFunctionSetIds.get(i)));
		}
	}
	
	void getVendorFunctionSetIds(ArrayList<String> vendorFunctSetIds)
	{			
		int i = 0;
		for (i = 0; i < vendorFunctionSetIds.size(); i++)
		{
			vendorFunctSetIds.add(vendorFunctionSetIds.get(i));
		}
	}
	
	ArrayList<String> getSupportedModelDatasourceInterfaceIDs()
	{
		// This returns a copy, sorted because the source is a TreeSet.
		ArrayList<String> interfaceIDs = new ArrayList<String>();
		for (Iterator<String> iter = modelDatasourceInterfaceIDs.iterator(); iter.hasNext();)
		{
			String id = iter.next();
			interfaceIDs.add(id);
		}
		return interfaceIDs;
	}

	protected void loadFunctionDescriptionStrings(Locale locale) // load (or reload) all description (string) files for a given locale
	{
		// The locale is marked as loaded before its files are read. A locale with no description
		// files is still marked, so it is never retried and getString returns "" for it.
		if (!isLocaleLoaded(locale))
		{
			// !!!TBD - consider need for a lock concurrency concern :(
			loadedLocales.add(locale);

			// Scan descriptionFiles for locale/language, and read/load any available 
			// description (string) files for the specified locale name
			if (!descriptionFiles.containsKey(LocaleConverter.toString(locale))) 
			{
				String availLocales;
				if (0 == descriptionFiles.size()) 
				{
					// no locales are available
					availLocales = "no locales are available";
				}
				else 
				{
					availLocales = "Available locales: ";
		            Iterator<Map.Entry<String,ArrayList<String>>> it = descriptionFiles.entrySet().iterator();
		            for (int i=0; it.hasNext(); ++i) 
		            {
		                Map.Entry<String,ArrayList<String>> pairs = it.next();

		                String theLocale = pairs.getKey();
		                if (0 != i) 
		                {
		                	availLocales += ", ";
		                }
		                availLocales += theLocale;
		            }
				}
			}
			else 
			{
				ArrayList<String> fileList = descriptionFiles.get(LocaleConverter.toString(locale));
				Iterator<String>fileListIter = fileList.iterator();
				while (fileListIter.hasNext())
				{
					String fileName = fileListIter.next();
					// A description file that cannot be found resolves to null, and
					// loadTextStrings skips it.
					URL url = ResourceLocator.findURL(fileName, this.resourceSearchPath); 
					loadTextStrings(locale, url);
				}	
			}
		}
	}

	void registerVendorFunctionSetId(String theVendorFunctionSetId)
	{
		// Duplicates are skipped, so ids keep their first-registration order.
		if (!vendorFunctionSetIds.contains(theVendorFunctionSetId)) {
			vendorFunctionSetIds.add(theVendorFunctionSetId);
		}
	}

	void registerModelDatasourceInterfaceID(String theInterfaceID)
	{
		String theInterfaceIDUC = theInterfaceID;
		// Interface ids are stored upper-cased, so ids that differ only in case collapse into one
		// entry.
		theInterfaceIDUC = theInterfaceIDUC.toUpperCase();
		modelDatasourceInterfaceIDs.add(theInterfaceIDUC);
	}

	void setInDevMode()
	{
		sgInDevMode = true;
	}

	// Private constructor to initialize all object data members
	private FunctionPool() 
	{
		// The loadedLocales should not go out of sync with the localeToStringMap, but we also assume that all
		// the strings from a locale would always be loaded at the same time (i.e. atomically)
		loadedLocales = new ArrayList<Locale>();

		// Locate the configured configuration directory
		XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance()
				.getConfiguration(ServiceEnumeration.XQE);
		
		root = null;

        if (sgInDevMode) 
        {
            dirPath = DEV_FUNCTION_DIR;
        } 
		else 
        {
            dirPath = xqeConfig.getConfigDirectory() + FUNCTION_DIR;
            
        }
        ICCLConfiguration config = XQECCLConfigurationFactory.getInstance();

        // The path is resolved against the configuration before it is used to build the directory
        // matcher.
        dirPath = config.resolveEffectivePath(dirPath);

        resourceSearchPath = new ArrayList<ResourceLocator.IResourceMatcher>();
        // Resources are searched in the configured directory first, then on the classpath under
        // META-INF/xqe/configuration/functions.
        resourceSearchPath.add(new ResourceLocator.DirectoryResourceMatcher(
                                       new File(dirPath)));
        resourceSearchPath.add(new ResourceLocator.ClassResourceMatcher(
                                       getClass(), 
                                       "/META-INF/xqe/configuration" + FUNCTION_DIR));

        List<URL> fileListResources = discoverFileLists(resourceSearchPath);

        // Startup fails when no FileList resource was found anywhere on the search path.
        if (fileListResources.isEmpty()) 
        {
            throw new FDSException("FDS: missing, empty or inaccessible directory: " 
                                       + dirPath);
        }
        for (URL url : fileListResources) {
            loadFileList(url);
        }

        // Functions must be loaded before the description strings, because name registration looks
        // nodes up in idToFunction and the first name for an id wins.
        loadFunctions();
        // This marks every locale in descriptionFiles as loaded, so getString works for those
        // locales from now on.
        loadAllFunctionDescriptionStrings();
	}
	// static helper for base & test processing of disparate fds file list overrides
	private static List<URL> discoverFileLists(List<ResourceLocator.IResourceMatcher> path)
	{
        List<ResourceLocator.IResourceMatcher> paths = new ArrayList<ResourceLocator.IResourceMatcher>(path);

        // We also add a jar based discovery which uses same jar as used for class discovery above
        // It is capable, albeit in a croaky way, of finding all resources with matching name in the 
        // base path, which we take here to include the java package name of this class
        ClassLoader loader = FunctionPool.class.getClassLoader();
        // This jar manifest matcher is used only to discover file lists. Definition and
        // description files are resolved through resourceSearchPath alone.
        paths.add(new JarManifestResourceMatcher(
                          loader, 
                          "com/norbevia/xqe/util/fds/filelist", 
                          "XX-FileList"));
 
        Iterable<URL> fileListResourceUrls = 
            ResourceLocator.findMatchingURLs("FileList*.xml", paths);
        List<URL> answer = 
            new ArrayList<URL>(IteratorUtils.toList(fileListResourceUrls.iterator()));
        // Ensure that the base file list takes priority when sorting the discovered list
        // since we want the application to be able to provide the definitive version of file list 
        // by using same name
        Collections.sort(answer, new Comparator<URL>(){
                             @Override
                             public int compare(URL o1, URL o2)
                             {
                                 // A file named exactly like the base file list comes first
                                 boolean o1HighestPriority = FILE_LIST.compareToIgnoreCase(
                                     FilenameUtils.getName(o1.getFile()))
                                     == 0;
                                 return o1HighestPriority ? -1 : 0;
                             }
                         });

        return answer;
	}
	
	public String getDirectoryPath() { return dirPath; }
	
	private void loadAllFunctionDescriptionStrings()
	{
		// Determine the list of supported locales.
		Set<String> locList = getSupportedLocaleNames();
		Iterator<String> it = locList.iterator();
		while (it.hasNext())
		{
			Locale theLocale = new Locale(it.next());
			loadFunctionDescriptionStrings(theLocale);
		}
	}

	private boolean isLocaleLoaded(Locale locale)
	{
		if (loadedLocales.contains(locale))
			return true;

		return false;
	}

    public static Document parseXmlFile(URL url) {

        Document document = null;
        InputStream input = null;
        try {
            input = url.openStream();
            document = parseXmlFile(input);
        }
        catch (IOException e) {
            // An I/O failure becomes an unchecked exception that keeps only the message. The
            // stream is closed either way.
            throw new RuntimeException(e.getMessage());
        }
        finally {
            // closeQuietly accepts null, so a failed openStream is handled here as well.
            IOUtils.closeQuietly(input);
        }
        return document;
    }

    public static Document parseXmlFile(InputStream input)
    {

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or external DTDs
        try {
            // External entities and DTDs are disabled. A parser that does not support these
            // features keeps its defaults instead of failing.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException pce) {
            // parser does not support these features; keep its defaults
        }
        DocumentBuilder builder = null;
        Document doc = null;

        try {
            // Use the XML DOM to parse the XML file into a DOM tree.
            builder = docBuilderFactory.newDocumentBuilder();
            // Parse failures are rethrown unchecked with only the message, so the original
            // exception type is lost.
            doc = builder.parse(input);
        } catch (ParserConfigurationException pce) {
            throw new RuntimeException(pce
                    .getMessage());
        } catch (SAXException se) {
            throw new RuntimeException(se.getMessage());
        } catch (IOException ioe) {
            throw new RuntimeException(ioe
                    .getMessage());
        }

        return doc;

    }

	/**
	 * This collects every text and CDATA descendant in document order. For example,
	 * <a>x<b>y</b></a> yields "xy".
	 */
	private void recursiveAddTextContent(Node n, StringBuilder buffer)
	{
		if (n != null)
		{
			if ((n.getNodeType() == Node.TEXT_NODE) ||
				(n.getNodeType() == Node.CDATA_SECTION_NODE))
			{
				buffer.append(n.getNodeValue());
			}
			
			NodeList nodes = n.getChildNodes();
			int ct = nodes.getLength();
			for(int i=0; i < ct; i++)
			{
				Node child = nodes.item(i);
				recursiveAddTextContent(child, buffer);
			}
		}
	}
	private String getTextContent(Element e)
	{
		StringBuilder buffer = new StringBuilder();
		recursiveAddTextContent(e, buffer);
		return buffer.toString();
	}
	
	private void loadFileList(URL fileName)
	{		
		// Initialize the config for the normalizeLocale() function.
        ICCLConfiguration config = CCLConfigurationFactory.getInstance();
	
		Document doc = parseXmlFile(fileName);

		// Parse document
		// Determine sequence of function definition files
		// Determine the description files and locale/language for those descriptions
		NodeList domDefinitionList = doc.getElementsByTagName("definition");
		// For each definition file, get filename, and add name to definitionFile list
		// in the order listed in the file
		for(int i=0; i < domDefinitionList.getLength(); i++)
		{
			Node node = domDefinitionList.item(i);
		
			if (Node.ELEMENT_NODE == node.getNodeType()) 
			{
				Element elem = (Element)node;
				// get the filename for the definition file
				String defFile = getTextContent(elem);
				// Empty definition entries are skipped. A file named twice is read twice, but its
				// duplicate ids are then ignored.
				if(defFile.length() != 0)
				{
					// add filename to list
					definitionFiles.add(defFile);
				}
			}
		}

		// For each description file, specified for an associated locale/language, 
		// get language and filename, and add filename to descriptionFiles/language list
		NodeList domDescriptionList = doc.getElementsByTagName("description");
		// For each language/description file set, get description language and filename(s)
		for(int i=0; i < domDescriptionList.getLength(); i++)
		{
			Node node = domDescriptionList.item(i);

			if (Node.ELEMENT_NODE == node.getNodeType()) 
			{
				Element elem = (Element)node;
				Element descriptionNode = (Element)domDescriptionList.item(i);
				// If there is no language element, getTextContent receives null and yields an
				// empty string, which is then normalised.
				Node languageNode = descriptionNode.getElementsByTagName("language").item(0);  // !!!TBD - XPATH pkg
				
				// get the language from the lookup node, specify the associated
				// description file list
				String language = null;
				try {
					language = config.normalizeLocale(getTextContent((Element)languageNode));
				} catch(DOMException de) {
					throw new RuntimeException(de.getMessage());
				}
				catch(CCLConfigurationException ce) {
                    throw new RuntimeException(ce.getMessage());
                }
				
				NodeList domFileList = elem.getElementsByTagName("file");
				// Add each file name sequentially to the corresponding list
				// for the associated language
				ArrayList<String> descFiles = descriptionFiles.get(language);
				if (descFiles == null) {
					descFiles = new ArrayList<String>();
					descriptionFiles.put(language, descFiles);
				}
				
				//!!!TBD - do we set the map to a loading state ?
				for(int j=0; j < domFileList.getLength(); j++)
				{
					Node fnode = domFileList.item(j);
			
					if (Node.ELEMENT_NODE == fnode.getNodeType()) 
					{
						Element fElem = (Element)fnode;
						// get the filename for the description file
						String descrFile = getTextContent(fElem);
						if(descrFile.length() != 0)
						{
							// add filename to list
							descFiles.add(descrFile);
						}
					}
				}
			}
		}
	}

	private void loadFunctions()
	{
		// Create the root of the function tree
		root = new FunctionPoolNode(this, IFunctionNode.FDSFunctionTypeEnum.GROUP);
		// The root group has the id "/".
		root.setId("/");
		
		// Parse the function definition files (XML)
		Iterator<String> i = definitionFiles.iterator();
		while (i.hasNext())
        {
			String name = i.next();
			// A definition file that cannot be found resolves to null, and
			// loadFunctionDefinitionFile skips it.
			URL url = ResourceLocator.findURL(name, resourceSearchPath);
			loadFunctionDefinitionFile(url);
		}
		// For each supported locale, register the names of the functions
		// in the map of lowercase-names-to-functions and in the locale's
		// id-to-string map
		TreeSet<String> locList = getSupportedLocaleNames();
		Iterator<String> locIter = locList.iterator();
		while (locIter.hasNext())		
		{
			Locale theLocale = new Locale(locIter.next());
			// Create element in localeToStringMap.
			String key = LocaleConverter.toString(theLocale);
			// Each supported locale gets its id-to-string map here, seeded with the labels from
			// the definitions.
			TreeMap<String, String> lsMap;
			if (!localeToStringMap.containsKey(key))
			{
				lsMap = new TreeMap<String, String>();
				localeToStringMap.put(key, lsMap);
			}
			else
			{
				lsMap = localeToStringMap.get(key);
			}

			// Update mappings for current locale. 
            Iterator<Map.Entry<String,FunctionPoolNode>> idFunctIter = 
					idToFunction.entrySet().iterator();
			while (idFunctIter.hasNext())
			{
                Map.Entry<String,FunctionPoolNode> pairs = idFunctIter.next();
				FunctionPoolNode fnode = pairs.getValue();
				// Nodes without a label name are not registered under any name.
				String fNodeName = fnode.getNameForLabel();

				// Register the current node if it has a name.
				if (fNodeName != null && fNodeName.length() != 0)
				{
					registerNameToIdMapping(fNodeName, fnode.getId(), theLocale, lsMap);
				}
			}
		}
	}

	private void loadFunctionDefinitionFile(URL functionResource)
	{
        boolean exists = (functionResource != null);
        if (!exists ) return;

		// Use XMLParser to parse the function definition document.  
		Document doc = parseXmlFile(functionResource);

		// Use the XML DOM tree parser to process all FDS file 
		// <functionsRoot> subtrees and load the in-memory hierarchical
		// organization of function definition data
		NodeList domFunctionsRootNodes = doc.getElementsByTagName("functionsRoot");
		// Only the first functionsRoot element in each file is processed, and it merges into the
		// shared root.
		if (domFunctionsRootNodes.getLength() > 0) {
			Node node = domFunctionsRootNodes.item(0);
		
			if (null != node && Node.ELEMENT_NODE == node.getNodeType()) 
			{
				Element elem = (Element)node;
				processFunctionDefinitionGroup(root, elem, true);
			}
		}
	}

	private void processFunctionDefinitionGroup(FunctionPoolNode parent, Element group, boolean isFunctionsRoot)
	{
		FunctionPoolNode groupFPNode = null;
		if (isFunctionsRoot) {
			// The functions root maps onto the single pool root rather than creating a new group.
			groupFPNode = root;
		} else {
			String groupId = "";
			
			// get function group id node
			NodeList groupIdNodes = group.getElementsByTagName("id");
			if (groupIdNodes.getLength() > 0) {
				Node node = groupIdNodes.item(0);
		
				if (null != node && Node.ELEMENT_NODE == node.getNodeType()) {
					Element elem = (Element)node;
					// get the id for the function group, lookup function_pool node, 
					// or create new and add the node as a child to parent (current) node
					groupId = getTextContent(elem);
				}
			}
			
			// Lookup a subgroup with this name. 
			groupFPNode = parent.getSubgroupById(groupId);
			if (groupFPNode == null)
			{
				groupFPNode = new FunctionPoolNode(this, parent,
						IFunctionNode.FDSFunctionTypeEnum.GROUP);
				groupFPNode.setId(groupId);
			}
		}
		// For all subtrees below the <functionsGroup> node, look for  
		// <functionGroup> nodes (recursive call) & <function> nodes
		Node iter = null;
		// Only direct children are examined, and nested groups are handled by recursion.
		for (iter = group.getFirstChild(); iter != null; iter = iter.getNextSibling()) {
			if (Node.ELEMENT_NODE == iter.getNodeType()) 
			{
				Element asElem = (Element)iter;
				String elemName = asElem.getTagName();
				
				// determine which elem we are looking at
				// get the appropriate data for that element
				IFunctionNode.FDSFunctionTypeEnum ft = IFunctionNode.FDSFunctionTypeEnum.lookup(elemName);

				if (ft == IFunctionNode.FDSFunctionTypeEnum.GROUP) {
					processFunctionDefinitionGroup(groupFPNode, asElem, false);
				}
				else if (ft != IFunctionNode.FDSFunctionTypeEnum.UNKNOWN) {
					processFunctionDefinition(groupFPNode, asElem, ft);
				}
				else if (CONTEXT.equals(elemName)) {
					String text = getTextContent(asElem);
					groupFPNode.addContext(text);
				}
				else if (VENDOR.equals(elemName)) { 
					String text = getTextContent(asElem);
					groupFPNode.addVendorFunctionSetId(text);
				}
				else if (INTERFACE.equals(elemName)) { 
					String text = getTextContent(asElem);
					groupFPNode.addModelDatasourceInterfaceID(text);
				}
				else if (MAY_BE_SUPPORTED_BY_ANOTHER_INTERFACE.equals(elemName)) {
					// These flags are set by the element's presence alone, and its content is
					// ignored.
					groupFPNode.mayBeSupportedByAnotherModelDatasourceInterfaceID = true;
				}
				else if (MEMBER_RELATIVE_FUNCTION.equals(elemName)) {
					groupFPNode.isMemberRelativeFunction = true;
				}
				else if (QUERYMODE.equals(elemName)) { 
					String text = getTextContent(asElem);
					groupFPNode.addQueryMode(text);
				}
				else {
					// silently ignore any other kind of tag
				}
			}
		}
	}

	private void processFunctionDefinition(FunctionPoolNode group, Element function, IFunctionNode.FDSFunctionTypeEnum fType)
	{
		String functionId = "";
		// get function id node, lookup or create new function pool node, and 
		// add the node as a child to parent (current) node
		NodeList functionIdElems = function.getElementsByTagName("id");
		if (functionIdElems.getLength() > 0) {
			Node node = functionIdElems.item(0);
		
			if (null != node && Node.ELEMENT_NODE == node.getNodeType()) 
			{
				Element elem = (Element)node;
				functionId = getTextContent(elem);
			}
		}

		// Ensure that the current id is valid 
		if (functionId.equals("")) 
			return; // !!!TBD - register this WARNING some how - currently might not know locale -- TBD
		
		// The first definition of an id wins, and later duplicates are dropped entirely.
		// Definition files are read in FileList order, and the base FileList is sorted first.
		if (idToFunction.containsKey(functionId)) 
		{
			// We already have a function description with this id; ignore this duplicate ******
			return; // !!!TBD - register this WARNING some how - currently might not know locale -- TBD
		}

		// Create and initialize a new function_pool node with this id
		FunctionPoolNode fp = new FunctionPoolNode(this, group, fType);
		fp.setId(functionId);

		// process contained elements
		String currentDLLName = "";
		Node iter = null;
		for (iter = function.getFirstChild(); iter != null; iter = iter.getNextSibling())
		{
			if (Node.ELEMENT_NODE == iter.getNodeType()) 
			{
				Element asElem = (Element)iter;
				String elemName = asElem.getTagName();

				// determine which elem we are looking at
				// get the appropriate data for that element
				Node firstChild = asElem.getFirstChild();
				String text = "";
				// Only an element whose first child is text or CDATA yields text here. If a
				// comment comes first, the text stays empty. For a CDATA child only that first
				// section is taken, unlike getTextContent, which concatenates all text.
				if (firstChild != null && firstChild.getNodeType() == Node.TEXT_NODE) {
					text = asElem.getTextContent();
				}
				else if (firstChild != null && firstChild.getNodeType() == Node.CDATA_SECTION_NODE) {
					CDATASection child = (CDATASection)firstChild;
					text = child.getNodeValue();
				}
				
				if ("name".equals(elemName)) {
					fp.setName(text);
				}
				else if ("formatType".equals(elemName)) { 
					fp.setFormatType(text);
				}
				else if (FORMAT.equals(elemName)) {
					fp.setFormatType(text);
				}
				else if ("returnType".equals(elemName)) { 
					fp.setReturnType(FDSDataTypeEnum.fromFDS(text));
				}
				else if ("parameterType".equals(elemName)) { 
					fp.addParameterType(FDSDataTypeEnum.fromFDS(text));
				}
				else if ("canonical".equals(elemName)) { 
					fp.setCanonical(text);
				}
				else if ("canonicalExpression".equals(elemName)) {
					fp.setCanonicalExpression(text);
				}
				else if ("dll".equals(elemName)) {
					// Only the last dll element counts, and it is applied once the whole element
					// has been read.
					currentDLLName = getTextContent(asElem);
				}
				else if ("parameter".equals(elemName)) {
					processFunctionParameter(fp, asElem);
				}
				else if (CONTEXT.equals(elemName)) {
					fp.addContext(text);
				}
				else if (VENDOR.equals(elemName)) { 
					text = getTextContent(asElem);
					fp.addVendorFunctionSetId(text);
				}
				else if ("qosLevel".equals(elemName)) { 
					processQosLevel(fp, asElem);
				}
				else if (INTERFACE.equals(elemName)) { 
					text = getTextContent(asElem);
					fp.addModelDatasourceInterfaceID(text);
				}
				else if ("hidden".equals(elemName)) {
					fp.isHidden = true;
				}
				else if (MAY_BE_SUPPORTED_BY_ANOTHER_INTERFACE.equals(elemName)) {
					fp.mayBeSupportedByAnotherModelDatasourceInterfaceID = true;
				}
				else if (MEMBER_RELATIVE_FUNCTION.equals(elemName)) {
					fp.isMemberRelativeFunction = true;
				}
				else if ("dimensional".equals(elemName)) {
					fp.dimensional = true;
				}
				else if (QUERYMODE.equals(elemName)) { 
					fp.addQueryMode(text);
				}
				// Make usage property visible to other components
				else if("usage".equals(elemName))
				{
					fp.setUsage(text);
				}
				else {
					// Turn the unrecognized defs into properties, for use as they arise
					fp.addProperty(elemName, text);
				}
			}
		}
		
		// olap_filter's second parameter is a boolean condition
		if (functionId.equals("olap_filter"))
		{
			// These overrides run after the XML is parsed and require the listed parameter
			// positions to exist. For example, olap_filter must declare at least two parameters,
			// or get(1) throws IndexOutOfBoundsException.
			FunctionPoolParameter filterCond = fp.getParameters().get(1);
			filterCond.setType(FDSDataTypeEnum.BOOLEAN);
		}

		// olap_isempty returns a boolean
		if (functionId.equals("olap_isempty")) {
			fp.setReturnType(FDSDataTypeEnum.BOOLEAN);
		}
		// olap_openingperiod's second parameter is optional
		if (functionId.equals("olap_openingperiod")) {
			FunctionPoolParameter secondParam = fp.getParameters().get(1);
			secondParam.setIsOptional(true);
		}

		
		// olap_bottomcount's third parameter accepts any value
		if (functionId.equals("olap_bottomcount")) {
			FunctionPoolParameter valueParam = fp.getParameters().get(2);
			valueParam.setType(FDSDataTypeEnum.ANY_VALUE);
		}

		// olap_topcount's third parameter accepts any value
		if (functionId.equals("olap_topcount")) {
			FunctionPoolParameter valueParam = fp.getParameters().get(2);
			valueParam.setType(FDSDataTypeEnum.ANY_VALUE);
		}

		// olap_order's second parameter accepts any value
		if (functionId.equals("olap_order")) {
			FunctionPoolParameter valueParam = fp.getParameters().get(1);
			valueParam.setType(FDSDataTypeEnum.ANY_VALUE);
		}

		// olap_member's first parameter accepts any value
		if (functionId.equals("olap_member")) {
			FunctionPoolParameter valueParam = fp.getParameters().get(0);
			valueParam.setType(FDSDataTypeEnum.ANY_VALUE);
		}
		
		// The node is registered only after the overrides are applied, so lookups by id see the
		// adjusted types.
		idToFunction.put(functionId, fp);

		// For functions isolated to a specific dll, populate/update the dll entry
		if (currentDLLName.length() > 0) {
			// Determine whether this dll has already been added.
			if (dllInfo.containsKey(currentDLLName) == false) {
				// Creating new dll
				FunctionPoolDLL newDll = new FunctionPoolDLL(currentDLLName,
						this);
				
				dllInfo.put(currentDLLName, newDll);
			}

			// Add current function to given dll.
			FunctionPoolDLL theDLL = dllInfo.get(currentDLLName);
			theDLL.addFunction(fp);
			// Set this function to point to the dll name where it's located.
			fp.setDLL(theDLL);
		}
	}

	private void processFunctionParameter(FunctionPoolNode theFunction, Element theParmElem)
	{
		// allocate and add the new parameter into the list of parameters in
		// the current function node
		FunctionPoolParameter fpParm = new FunctionPoolParameter(this, theFunction);
		theFunction.addParameter(fpParm);
		
		Node iter = null;	
		for (iter = theParmElem.getFirstChild(); iter != null; iter = iter.getNextSibling())
		{
			if (Node.ELEMENT_NODE == iter.getNodeType()) 
			{
				Element asElem = (Element)iter;
				String elemName = asElem.getTagName();
				
				// determine which elem we are looking at
				// get the appropriate data for that element
				String text = getTextContent(asElem);
				if (TYPE.equals(elemName)) {
					fpParm.addType(FDSDataTypeEnum.fromFDS(text));
				}
				else if (OPTIONAL.equals(elemName)) {
					// Only the exact text "true" makes the parameter optional.
					fpParm.setIsOptional(text.equals(TRUE));
				}
				else if ("minOccurs".equals(elemName)) {
					// A non-numeric minOccurs or maxOccurs throws NumberFormatException and aborts
					// loading.
					int min = Integer.parseInt(text);
					fpParm.setMinOccurs(min);
				}
				else if ("maxOccurs".equals(elemName)) {
					int max = Integer.parseInt(text);
					fpParm.setMaxOccurs(max);
				}
				else if ("nullable".equals(elemName)) {
					// Any text other than exactly "true", including "True", counts as not
					// nullable.
					if (text.equals(TRUE))
					{
						fpParm.setIsNullable(FunctionPoolParameter.ENullableValue.kTrue); 
					}
					else
					{
						fpParm.setIsNullable(FunctionPoolParameter.ENullableValue.kFalse);
					}
				}
			}
		}
		// The type may also be given as an attribute of the parameter element
		String typeValue = theParmElem.getAttribute(TYPE);
		if (typeValue.length() > 0) {
			fpParm.setType(FDSDataTypeEnum.fromFDS(typeValue));
		}

		// Check for optional attribute
		String optionalValue = theParmElem.getAttribute(OPTIONAL);
		if (optionalValue.length() > 0)
		{
			fpParm.setIsOptional(optionalValue.equals(TRUE)); 
		}
	}

	private void processQosLevel(FunctionPoolNode theFunction, Element theQosLevel)
	{		
		// process any rules below <qoslevel>
		Node iter = null;
		// The rule number counts only rule elements, starting at 1.
		int ruleNumber = 1; // !!!TBD - include rule number in QosRule object when we expose the qos rules being shared with client
		for (iter = theQosLevel.getFirstChild(); iter != null; iter = iter.getNextSibling())
		{
			if (Node.ELEMENT_NODE == iter.getNodeType()) 
			{
				Element asElem = (Element)iter;
				String elemName = asElem.getTagName();
				
				// determine which elem we are looking at
				// get the appropriate data for that element
				if ("rule".equals(elemName)) {
					processQosRule(theFunction, asElem, ruleNumber);
					ruleNumber++;
				}
			}
		}
	}
	
	private void processQosRule(FunctionPoolNode theFunction, Element theQosRule, int ruleNumber)
	{
		// reset the temporary variables
		String ruleKey = "";
		FunctionPoolNode.QosRuleType ruleType = null;
		IFunctionNode.FDSQoSLevelEnum qosValue = null;
		boolean validRuleKey = false;
		boolean validRuleType = false;
		boolean validQosValue = false;
		
		// process elements below <rule>
		Node iter = null;
		for (iter = theQosRule.getFirstChild(); iter != null; iter = iter.getNextSibling())
		{
			if (Node.ELEMENT_NODE == iter.getNodeType()) 
			{
				Element asElem = (Element)iter;
				String elemName = asElem.getTagName();
				
				// determine which elem we are looking at
				// get the appropriate data for that element
				String text = getTextContent(asElem);
				
				// An unrecognised value clears validity. A later value element in the same rule
				// can set it again, because the last one processed wins.
				if ("value".equals(elemName)) {
					// map the value text to the corresponding qosLevel enum
					validQosValue = true;
					
					if ("unavailable".equals(text)) { 
						qosValue = IFunctionNode.FDSQoSLevelEnum.UNAVAILABLE;
					}
					else if ("restricted".equals(text)) { 
						qosValue = IFunctionNode.FDSQoSLevelEnum.RESTRICTED;
					}
					else if ("limited".equals(text)) { 
						qosValue = IFunctionNode.FDSQoSLevelEnum.LIMITED;
					}
					else if ("ok".equals(text)) {
						qosValue = IFunctionNode.FDSQoSLevelEnum.OK;
					}
					else {
						validQosValue = false;
					}
				}
				else if ("default".equals(elemName)) {
					// A default rule always has an empty key and still counts as valid.
					ruleType = FunctionPoolNode.QosRuleType.eRDefault;
					validRuleType = true;
					ruleKey = "";
					validRuleKey = true;
				}
				else if ("datasourceQueryType".equals(elemName)) {
					ruleType = FunctionPoolNode.QosRuleType.eRDatasourceQueryType;
					validRuleType = true;
					ruleKey = text;
					if (ruleKey.length() > 0) {
						validRuleKey = true;
					}
				}
				else if (INTERFACE.equals(elemName)) {
					ruleType = FunctionPoolNode.QosRuleType.eRDatasourceInterfaceID;
					validRuleType = true;
					ruleKey = text;
					if (ruleKey.length() > 0) {
						validRuleKey = true;
					}
					
					// Interface ids named in qos rules are also added to the global set of model
					// datasource interface ids.
					if (validRuleKey)
					{
						registerModelDatasourceInterfaceID(ruleKey);						
					}
				}
			}
		}
		
		// create the rule
		if (validRuleKey && validRuleType && validQosValue)
		{
			// QosRule is an inner class, so it is created through the owning function node.
			FunctionPoolNode.QosRule fpRule = theFunction.new QosRule(ruleType, ruleKey, qosValue);
			
			//append the new rule to the end of the list for this function node
			theFunction.addQosRule(fpRule);
		}
	}

	private void loadTextStrings(Locale locale, URL textStringResource)
	{
        boolean fileExists = (textStringResource != null);
        if (!fileExists) return;

        String localeName = LocaleConverter.toString(locale);

		// Get or create the id-to-string map for this locale
		TreeMap<String, String> lsMap;
		// A locale map may already exist, created by loadFunctions, so strings are added to it
		// rather than replacing it.
		if (!localeToStringMap.containsKey(localeName))
		{
			lsMap = new TreeMap<String, String>();
			localeToStringMap.put(localeName, lsMap);				
		}
		else
			lsMap = localeToStringMap.get(LocaleConverter.toString(locale));

		Document doc = parseXmlFile(textStringResource);

		NodeList domComponentList = doc.getElementsByTagName("component");
		// get component node, process <string> nodes within the sections of the component subtree
		for (int c=0; c < domComponentList.getLength(); c++) {
			Node cnode = domComponentList.item(c);

			if (Node.ELEMENT_NODE == cnode.getNodeType())
			{
				Element celem = (Element)cnode;
				NodeList domSectionList = celem.getElementsByTagName("section");
				for (int s=0; s < domSectionList.getLength(); s++) {
					Node snode = domSectionList.item(s);
					if (Node.ELEMENT_NODE == snode.getNodeType())
					{
						Element selem = (Element)snode;

						// process contained elements
						Node siter = null;
						for (siter = selem.getFirstChild(); siter != null; siter = siter.getNextSibling())
						{
							if (Node.ELEMENT_NODE == siter.getNodeType()) 
							{
								Element asElem = (Element)siter;
								// Only string elements that are direct children of a section are
								// read. Their id attribute is "" when it is absent.
								if (asElem.getNodeName().equals("string")) {
									String id = asElem.getAttribute("id");

									String text = getTextContent(asElem);
									registerNameToIdMapping(text, id, locale, lsMap);
								}
							}
						}
					}
				}
			}
		}
	}

	private void registerNameToIdMapping(String theName, String theId, Locale theLocale, TreeMap<String, String> lsMap) // update the relevant locale map
	{
		// The first name registered for an id in a locale wins, and later names for the same id
		// are ignored. loadFunctions runs before the description strings are loaded, so a
		// definition's own label keeps priority over a description-file string with the same id.
		// Registration also stops here, so an id that is already present never adds a second name
		// mapping.
		if (lsMap != null && lsMap.containsKey(theId))
			return; // Assumes can't duplicate

		// Add the current id and name to the Locale specific map
		lsMap.put(theId, theName);

		// Find the id in the list of all id to node mappings. If it exists,
		// then add the name and id to the multimap of names to nodes, et al.
		if (!idToFunction.containsKey(theId)) 
			return; // silently ignore names not associated with a valid function
		
		FunctionPoolNode fpNode = idToFunction.get(theId);

		String lcaseName = theName;
		lcaseName = lcaseName.toLowerCase();
		if (nameToFunctions.containsKey(lcaseName))
		{
			/*
			 * Literals and operators (infix, prefix, suffix, case, etc.) never
			 * conflict with other entries of the same name. For the other
			 * types, an existing entry decides whether the new node is
			 * registered under this name as well.
			 */
			List<FunctionPoolNode> list = (List<FunctionPoolNode>) nameToFunctions.get(lcaseName);

			// Get the type enum of the source node.
			IFunctionNode.FDSFunctionTypeEnum idFtype = fpNode.getType();
			
			// Check whether the function exists in the list already. 
			Iterator<FunctionPoolNode> iter = list.iterator();
			while (iter.hasNext())
			{
				FunctionPoolNode existingFunction = iter.next();
				
				// If this is the same node, return immediately.
				if (existingFunction == fpNode)
					return;
				
				// Literal_<type> nodes and operators aren't a conflict.
				IFunctionNode.FDSFunctionTypeEnum existingFtype = existingFunction.getType();
				// A literal or operator on either side never blocks a mapping, so several
				// same-named literal or operator nodes can share one name.
				if ((existingFtype == IFunctionNode.FDSFunctionTypeEnum.LITERAL) ||
					(existingFtype == IFunctionNode.FDSFunctionTypeEnum.OPERATOR) ||
					(idFtype == IFunctionNode.FDSFunctionTypeEnum.LITERAL) ||
					(idFtype == IFunctionNode.FDSFunctionTypeEnum.OPERATOR))
					continue;

				// For other types, every existing entry must accept the new node. A single
				// rejection returns without adding it, and the new node is appended only if the
				// loop finishes.
				switch (idFtype)
				{
				// FUNCTION, SUMMARY, OPERATION and FORMAT may share a name only with nodes of the
				// same type. Any other type always drops the new mapping.
				case FUNCTION:
				case SUMMARY:
				case OPERATION:
				case FORMAT:
					// An existing entry of a different type drops the new mapping.
					if (existingFunction.getType() != fpNode.getType())
						return;
					
					// For functions, check the dlls and the canonical forms.
					if (idFtype == IFunctionNode.FDSFunctionTypeEnum.FUNCTION)
					{
						// Two functions of the same name coexist only when exactly one has a dll,
						// or when neither has a dll and their canonical forms are equal.
						FunctionPoolDLL exDll = existingFunction.getDLL();
						FunctionPoolDLL idDll = fpNode.getDLL();
						
						// Both functions are in dlls: drop the new mapping.
						if ((null != exDll) && (null != idDll))
							return;

						// Neither function is in a dll and the canonical forms
						// differ: drop the new mapping.
						if (!existingFunction.getCanonical().equals(fpNode.getCanonical())
								&& (null == exDll) && (null == idDll))
							return;
					}
					// This entry does not conflict, so the check moves on to the next existing
					// node.
					continue;
					
				default:
					// Any other type drops the new mapping.
					return;
				}
			}
			// we already know it's not a duplicate name, 
			// so, pretend that there are no name conflicts
			// as far as the mapping goes;
			// the type will distinguish
			nameToFunctions.putValue(lcaseName, fpNode);
		}
		else
		{
			nameToFunctions.putValue(lcaseName, fpNode);
		}
	}

	private boolean sgInDevMode = false;
	private ArrayList<String> definitionFiles = new ArrayList<String>();

	// Maps a locale name to its description file names
	private TreeMap<String, ArrayList<String>> descriptionFiles = new TreeMap<String, ArrayList<String>>();
	private ArrayList<Locale> loadedLocales = new ArrayList<Locale>();
    private List<ResourceLocator.IResourceMatcher> resourceSearchPath;
	private ArrayList<String> vendorFunctionSetIds = new ArrayList<String>();
	private TreeSet<String> modelDatasourceInterfaceIDs = new TreeSet<String>(); 

	/**
	 * Root of the function group tree.
	 */
	private FunctionPoolNode root;

	/**
	 * Maps each function id to its function node.
	 */
	private TreeMap<String, FunctionPoolNode> idToFunction = new TreeMap<String, FunctionPoolNode>();
	/**
	 * Maps lowercased names to possibly several nodes, in registration order.
	 */
	private MultiTreeMap<String, FunctionPoolNode> nameToFunctions = new MultiTreeMap<String, FunctionPoolNode>();

	// Maps locale,id to string for that locale.
	private TreeMap<String, TreeMap<String, String>> localeToStringMap = new TreeMap<String, TreeMap<String, String>>();

	/**
	 * Maps each dll name to the functions defined in it.
	 */
	private TreeMap<String, FunctionPoolDLL> dllInfo = new TreeMap<String, FunctionPoolDLL>();

	/**
	 * Unlike getSupportedModelDatasourceInterfaceIDs, this returns the live set itself.
	 */
	TreeSet<String> getModelDataSourceInterfaceIDs() { return modelDatasourceInterfaceIDs; }
	
	// Release the singleton function pool instance
	public static void releaseInstance() 
	{ 
		// This hands the current instance to SingletonHelper for release.
		singletonHelper.releaseInstance(); 
	}

}
