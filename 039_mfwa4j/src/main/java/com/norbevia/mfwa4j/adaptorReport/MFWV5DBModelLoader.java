/*
 * Turns a report spec's query set into model nodes under an existing project node. The spec XML is
 * parsed with external entities and external DTD loading turned off, then passed through
 * MFWV5QRDReportSpecPreProcessor. initializeModel fills project and namespace properties and links
 * the package named by modelPath. planAndBuildQueries sends a validate request holding the
 * querySet and a queryFeedback block to the query engine, then turns the returned feedback
 * properties into dbQuery query subjects, data sources and query items. The instance keeps the
 * project node, namespace node, expression locale, model path and created data sources across
 * these calls, so those fields must be set before any method that reads them runs.
 */
package com.norbevia.mfwa4j.adaptorReport;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWCrnIDGenerator;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.MFWXPathEvaluator;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;
import com.norbevia.xqebifw.bibushandler.RequestAdapter;
import com.norbevia.xqebifw.bibushandler.SimpleResponseAdapter;
import com.norbevia.xqebifw.bibushandler.ValidateRequestAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class MFWV5DBModelLoader {
	private MFWCluster m_cluster;
	private MFWRequestContextUser m_pContext;
	private MFWNodeObject m_rootNamespaceNode;
	private MFWNodeObject m_projectNode;
	/**
	 * Generates the IDs and the actual names for new nodes; genObjectProperties and
	 * genObjectPropertiesSimpleName store the name it returns, not the suggested one.
	 */
	private MFWCrnIDGenerator m_pIDGenerator; 
	/**
	 * Stays null until initModel or planAndBuildQueries sets it; initModel runs its setup only
	 * while it is null, and genObjectProperties calls toString on it, so it must be set before any
	 * named object is created.
	 */
	private Locale m_pReportExprLocale;
	private MFWMetadataSource m_srcMetadata;
	private MFWNodeObject m_rootObjectNode;
	private MFWModelRes m_gModelRes;  // resources
	/**
	 * Data source nodes added by this instance, checked before the linked clusters' sources so
	 * repeated connections in one load reuse the same node.
	 */
	private ArrayList<MFWNodeObject> m_dataSources; 
	/**
	 * Package search path taken from modelPath; buildV5Request overwrites the value initModel
	 * stored, and buildQueriesFromQRD passes it to the request environment.
	 */
	private String m_modelPathValue;
	
	/**
	 * Leaves the project node, namespace node and locale null; initModel or planAndBuildQueries
	 * fills them.
	 */
	MFWV5DBModelLoader(MFWCluster cluster, MFWNodeObject rootObjectNode,
			MFWMetadataSource aMetadataSrc, MFWRequestContextUser pContext){
		 m_dataSources = new ArrayList<MFWNodeObject>();
		 m_cluster = cluster;
		 m_pContext = pContext;
		 m_pIDGenerator = new MFWCrnIDGenerator(m_cluster);
		 m_srcMetadata = aMetadataSrc;
		 m_rootObjectNode = rootObjectNode;
		 m_rootNamespaceNode = null;
		 m_projectNode = null;
		 m_pReportExprLocale = null;
		 m_gModelRes = MFWModelRes.getInstance();
	}
	
	// this initializes the base model
	void initializeModel(String v5Spec){
		try {
			StringReader myReader = new StringReader(v5Spec);
			SAXReader myParser = createSpecReader();
			Document document = myParser.read(myReader);
			Element reportRoot = document.getRootElement();
			
			//preprocess
			MFWV5QRDReportSpecPreProcessor processor = new MFWV5QRDReportSpecPreProcessor();
			processor.preProcessReportSpec(reportRoot);
			
			
			// name() compares the qualified name, so the querySet element is matched anywhere in
			// the tree whatever its namespace URI, and the first one in document order is taken.
			Node querySet = reportRoot.selectSingleNode("//*[name()='querySet']");
			
			initModel((Element)querySet);
			// Must follow initModel, because it dereferences m_rootNamespaceNode, which initModel
			// creates.
			setupLinkedSources(reportRoot);
			
			return;
			
		} catch (org.dom4j.DocumentException de) {
			// Throw a runtime exception
			throw new RuntimeException(de);
		}
		
	}
	
	/**
	 * A parser that does not support one of these features throws SAXException from setFeature;
	 * that is rethrown unchecked, so parsing never runs with the features left at their defaults.
	 */
	private static SAXReader createSpecReader() {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
		return reader;
	}
	
	/**
	 * Adds a child object of kind ridPropName holding a locale and a _Value, e.g. name "Report"
	 * for locale "en" gives a name node with locale=en and _Value=Report.
	 */
	private MFWNodeObject addLocalizedProperty(MFWNodeObject parentObj,
			short ridPropName, String value, String locale)
	{
		MFWNodeObject pLocProp;
		
		pLocProp = parentObj.addExpandableObjectNode(ridPropName);
		pLocProp.addProperty(m_gModelRes.RID_locale, locale);
		pLocProp.addProperty(m_gModelRes.RID__Value, value);
		
		return pLocProp;
		
	}
	// this builds the queries 
	void planAndBuildQueries(String v5Spec){
		try {
				StringReader myReader = new StringReader(v5Spec);
				SAXReader myParser = createSpecReader();
				Document document = myParser.read(myReader);
				Element reportRoot = document.getRootElement();
				
				//preprocess
				MFWV5QRDReportSpecPreProcessor processor = new MFWV5QRDReportSpecPreProcessor();
				processor.preProcessReportSpec(reportRoot);
				
				Node querySet = reportRoot.selectSingleNode("//*[name()='querySet']");
				
				// we need the model localized for within module DB Editor'
				String locale = ((Element)querySet).attributeValue("expressionLocale");
				// An empty expressionLocale attribute stops the load with a coded error before any
				// node is touched.
				if(locale.isEmpty()){
					MFWRptAdaptor.ThrowException("RPT_FAC_EXPRESSION_LOCALE_NOT_FOUND");
				}
				
				// The whole attribute is used as the language, and Locale lowercases it, so "EN"
				// gives a locale whose toString is "en".
				m_pReportExprLocale = new Locale(locale);

				// The project node must already exist under the root object; nothing here creates
				// it.
				m_projectNode = this.m_rootObjectNode.getObjectNode(m_gModelRes.RID_project);
				if (m_projectNode == null)
				{
					MFWRptAdaptor.ThrowException("RPT_FAC_INTERNAL_EXCEPTION");
				}
				
				m_rootNamespaceNode = m_projectNode.getObjectNode(m_gModelRes.RID_namespace);
				// A namespace left by an earlier initializeModel call is reused; otherwise one is
				// created and named from the ReportName connection item, falling back to "Report".
				if (m_rootNamespaceNode == null)
				{
					String rootNamespaceName = (String)m_srcMetadata.getConnectionItem("ReportName");
					if(rootNamespaceName==null || "".equals(rootNamespaceName)){
						//default is Report
						rootNamespaceName = "Report";
					}
			
					m_rootNamespaceNode = m_projectNode.addExpandableObjectNode(m_gModelRes.RID_namespace);
					String sUsedName = m_pIDGenerator.generate( m_rootNamespaceNode, rootNamespaceName, false);
					this.addLocalizedProperty(m_rootNamespaceNode, m_gModelRes.RID_name, sUsedName, m_pReportExprLocale.toString());
				}
				buildQueriesFromQRD(reportRoot);
				
				
			} catch (org.dom4j.DocumentException de) {
				// Throw a runtime exception
				throw new RuntimeException(de);
			}
		
	}
	
	/**
	 * Sends a validate request built from the spec to the query engine and builds the model from
	 * the first attachment of the response; if that attachment cannot be read an unchecked
	 * exception carrying the cause is thrown.
	 */
	void buildQueriesFromQRD(Element reportRoot){
		// step 1: build v5Request
		Document validateDocument = DocumentHelper.createDocument();
		// Builds the validate command and stores m_modelPathValue, which the request environment
		// below needs, so this step must come first.
		Element validateCommand = buildV5Request(validateDocument, reportRoot);
		
		Element responseElement = null;
		// step 2:  provide it to query engine
		Document responseDocument = DocumentHelper.createDocument();
		responseDocument.addElement("response");
		
		
		
		try {
			ExecutionEnvironment exeEnv = null;
			exeEnv = (ExecutionEnvironment)m_pContext.getXQEExecutionEnvironment();
			
			// Without an execution environment and its request environment no request can be sent,
			// and a coded internal error is raised instead.
			if(exeEnv != null && exeEnv.getRequestEnvironment() != null){
				// The model path is set and the PAC reset on the object returned by duplicate(),
				// not on the context's own request environment.
				RequestEnvironment reqEnv = ((RequestEnvironment)(Object)exeEnv.getRequestEnvironment()).duplicate();
				reqEnv.setModelPath(m_modelPathValue);
				reqEnv.resetRequestPAC();
				BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();
				requestEnvelope.getBody().add(validateCommand);
				
				RequestAdapter validateRequestAdapter = new ValidateRequestAdapter();
				validateRequestAdapter.setEngine(QueryEngine.getInstance());
				
				final ResponseAdapter responseAdapter = ((ValidateRequestAdapter) validateRequestAdapter).executeRequest(reqEnv, false);
				SimpleResponseAdapter response = (SimpleResponseAdapter)(Object)responseAdapter;
				Iterator<? extends InputStream> attachmentIter = response.getAttachmentIterator();
				// Only the first attachment is parsed; with none, responseElement stays null for
				// checkForMDX and buildMFWModel.
				if (attachmentIter.hasNext()) {
					InputStream inStream = attachmentIter.next();
					SAXReader xmlReader = null;
					try {
						// The pooled reader is handed back in the finally block even when parsing
						// fails; an error while returning it is only printed, so it cannot replace
						// the parse result or the parse error.
						xmlReader = XQESAXReaderPool.getInstance().borrowReader();
						Document document = xmlReader.read(inStream);
						responseElement = document.getRootElement();
					}
					catch (Exception e) {
						throw new RuntimeException(e);
					}
					finally {
						if (xmlReader != null) {
							try {
								XQESAXReaderPool.getInstance().returnReader(xmlReader);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				
			}
			else{
				MFWRptAdaptor.ThrowException("RPT_FAC_INTERNAL_EXCEPTION");
			}
		} catch(UnresolvedParameterException upe){
			
			throw upe;
		}
		catch(RuntimeException rt){
			
			throw rt;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		// Runs before any model node is built, so an MDX source leaves the namespace without new
		// query subjects.
		checkForMDX(responseElement);
		
		buildMFWModel(responseElement, reportRoot);
	}
	
	/**
	 * The spec must contain a modelPath element; its text becomes the cmSearchPath of a modelFM
	 * source, the link manager returns an ID for that source, and a link node under the namespace
	 * points at /project/namespace[0] of the linked model.
	 */
	void setupLinkedSources(Element reportRoot){
		String modelXPath = "//*[name()='modelPath']";
		Element modelPath = (Element) reportRoot.selectSingleNode(modelXPath);
		String searchPath = modelPath.getText();
		
		MFWMetadataSource aLinkedSrc = MFWMetadataSource.create("modelFM");
		aLinkedSrc.addConnectionItem("cmSearchPath", searchPath);
		short idLinkSrc = 
				m_rootNamespaceNode.getCluster().getLinkManager().findOrAddLink(aLinkedSrc,m_rootNamespaceNode);
		m_rootNamespaceNode.addLinkNode(m_gModelRes.RID_namespace, idLinkSrc, "/project/namespace[0]");
		
	}
	
	/**
	 * Each property element in the whole response is checked, and any nativeCommandType property
	 * whose text is exactly MDX raises the non-relational source error; each property is expected
	 * to carry a name attribute.
	 */
	void checkForMDX(Element response){
		List<Node> properties = response.selectNodes("//*[name()='property']");
		for (Node aProperty: properties){
			String nameValue = ((Element)aProperty).attributeValue("name");
			if(nameValue.equals("nativeCommandType")){
				String value = aProperty.getText();
				if(value.equals("MDX")){
					MFWRptAdaptor.ThrowException("RPT_MDL_NONRELATIONAL_SOURCE");
				}
			}
		}
	}
		
	
	/**
	 * Produces validate holding a copy of querySet, a queryFeedback block naming the properties to
	 * return, and a copy of the prompt resolution when the context has one.
	 */
	Element buildV5Request(Document validateDoc, Element reportSpecRoot){
		// add validate to document
		Element validate = validateDoc.addElement("validate");
		// add query specs to document
		Node querySet =  reportSpecRoot.selectSingleNode("//*[name()='querySet']");
		Node clonedQuerySet = (Node)querySet.clone();
		// dom4j will not add a node that still has a parent, so the copy is detached before it is
		// added under validate.
		clonedQuerySet.detach();
		validate.add(clonedQuerySet);
		
		// Looks only at a direct modelPath child of querySet.
		Node modelPathNode = clonedQuerySet.selectSingleNode("modelPath");
		m_modelPathValue = modelPathNode.getText();
		
		// now we need to add the queryFeedback
		Element queryFeedback = validate.addElement("queryFeedback");
		Element columnListProperty = queryFeedback.addElement("property");
		columnListProperty.addAttribute("name", "columnList");
		
		Element norbeviaCommandTextProperty = queryFeedback.addElement("property");
		norbeviaCommandTextProperty.addAttribute("name", "NorbeviaCommandText");
		
		Element nativeCommandTextProperty = queryFeedback.addElement("property");
		nativeCommandTextProperty.addAttribute("name", "nativeCommandText");
		
		Element nativeCommandTypeProperty = queryFeedback.addElement("property");
		nativeCommandTypeProperty.addAttribute("name", "nativeCommandType");  
		
		Element connectionsProperty = queryFeedback.addElement("property");
		connectionsProperty.addAttribute("name", "connections");
		
		// now we need to add the prompt
		Element promptDom = m_pContext.getPromptResolution();	
		
		if(promptDom!=null){
			Node clonedPrompt = (Node)promptDom.clone();
			clonedPrompt.detach();
			validate.add(clonedPrompt);
		}
		return validate;
	}
	
	/**
	 * Sets up the project and root namespace only while no locale is set, so after
	 * planAndBuildQueries has run this does nothing.
	 */
	private void initModel(Element querySet){
		// we setup the DB editor	 
		if (m_pReportExprLocale == null)
		{	
			// we need the model localized for within module DB Editor'
			String locale = querySet.attributeValue("expressionLocale");
			if(locale.isEmpty()){
				MFWRptAdaptor.ThrowException("RPT_FAC_EXPRESSION_LOCALE_NOT_FOUND");
			}
			
			m_pReportExprLocale = new Locale(locale);
			
			String rootNamespaceName = (String)m_srcMetadata.getConnectionItem("ReportName");
			
			if(rootNamespaceName==null || "".equals(rootNamespaceName)){
				//default is Report
				rootNamespaceName = "Report";
			}
			
	
			m_projectNode = this.m_rootObjectNode.getObjectNode(m_gModelRes.RID_project);
			if (m_projectNode == null)
			{
				MFWRptAdaptor.ThrowException("RPT_FAC_INTERNAL_EXCEPTION");
			}
			
			
			// add properties to project
			m_projectNode.addProperty(m_gModelRes.RID_name, rootNamespaceName);
			// The project gets the raw attribute while the namespace name uses Locale.toString, so
			// "EN" is stored as "EN" here but as "en" on the namespace.
			m_projectNode.addProperty(m_gModelRes.RID_locale, locale);
			m_projectNode.addProperty(m_gModelRes.RID_defaultLocale, locale);
			
			m_rootNamespaceNode = m_projectNode.addExpandableObjectNode(m_gModelRes.RID_namespace);
			String sUsedName = m_pIDGenerator.generate(m_rootNamespaceNode, rootNamespaceName, false);
			this.addLocalizedProperty(m_rootNamespaceNode, m_gModelRes.RID_name, sUsedName, m_pReportExprLocale.toString());
			
			// The coded error is raised when querySet has no direct modelPath child.
			Node n = (Node)querySet.element("modelPath");
			if (n == null)
			{
				MFWRptAdaptor.ThrowException("RPT_FAC_INTERNAL_EXCEPTION");
			}
			m_modelPathValue = n.getText();
			
			// add package as a property to the namespace
			
			MFWNodeObject pCustomProp = m_rootNamespaceNode.addExpandableObjectNode(m_gModelRes.RID_property);
			pCustomProp.addProperty(m_gModelRes.RID_name, "package");
			pCustomProp.addProperty(m_gModelRes.RID__Value, m_modelPathValue);

			// set up empty parameter maps if the project has none
			
			
			MFWNodeObject pParamMaps = m_projectNode.getObjectNode(m_gModelRes.RID_parameterMaps);
			
			// An existing parameterMaps node is kept; one is added only when the project has none.
			if (pParamMaps == null) {
				m_projectNode.addExpandableObjectNode(m_gModelRes.RID_parameterMaps);
			}
			
		}
	}
	
	/**
	 * Each NorbeviaCommandText property gives one query subject, in document order, whatever the
	 * nesting of the property elements.
	 */
	void buildMFWModel(Element response, Element reportSpec){
		// step 3: turn feedback into query subjects (one by one) 
		
		//step 3a: go through the response
		List propertyNodes = response.selectNodes("//*[name()='property']");
		for(int i=0; i<propertyNodes.size();i++){
			 Element elem =  (Element)propertyNodes.get(i); 
			 String name = elem.attributeValue("name");
			 
			 
			 if (name.equals("NorbeviaCommandText"))
			 {
			    buildDBQuerySubject(elem, response);	 
			 }
		}
	
	}
	

	/**
	 * Tries name, then name0, name1 and so on until no node in the list has the ID
	 * "[].[dataSources].[candidate]"; e.g. with "gs" and "gs0" taken the loop tests gs, then gs0,
	 * and returns "gs1".
	 */
	private String generateUniqueDataSourceName(ArrayList<MFWNodeObject> dataSources, String name){
		boolean isDuplicate = true;
		Integer seqNo = 0;
		String candName = name;
		while(isDuplicate){
			String dataSourceID = "[].[dataSources].[";
			dataSourceID += candName;
			dataSourceID += "]";
			boolean foundMatch = false;
			for(int i=0; i< dataSources.size(); i++){
				String nodeID = dataSources.get(i).getPropertyValue(m_gModelRes.RID_ID);
				if(nodeID.equals(dataSourceID)){
					foundMatch = true;
					break;
				}
			}
			
			isDuplicate = foundMatch;
			
			if(isDuplicate){
				candName = name + seqNo.toString();
				seqNo++;
			}
			
		}
		
		return candName;
	}
	
	/**
	 * A stored data source matches when cmDataSource equals the name and catalog and schema are
	 * equal, with stored nulls read as ""; a null schema or catalog argument never matches, so
	 * such a connection always gets a new node.
	 */
	MFWNodeObject addDataSourceIfNecessary(String cmDataSourceName, String schema, String catalog){
		// find all data sources and see if we need to add a new one
		
		//step 2a: find all linked clusters
		List<MFWCluster> fmCluster = m_rootNamespaceNode.getCluster().getAllLinkedClusters();
		
		//if there is a match (cmDataSource, schema, and catalog) then we use it, otherwise we add one
		ArrayList<MFWNodeObject> dataSourcesToCheck = new ArrayList<MFWNodeObject>();
		
		// Copied into a separate list, so the node created below is not in the list used for
		// unique-name checking.
		for(int i=0; i< m_dataSources.size(); i++){
			dataSourcesToCheck.add(m_dataSources.get(i));
		}
		
		for(int i=0; i<fmCluster.size(); i++){
			// Every /project/dataSource of each linked cluster is a candidate too, so sources
			// already in the linked model are referenced rather than duplicated.
			MFWQuerySpec aQuerySpec = MFWQuerySpec.create("/project/dataSource");
			ArrayList<MFWNode> dataSources = new ArrayList<MFWNode>();
			MFWXPathEvaluator evaluator = new MFWXPathEvaluator(m_pContext);
			evaluator.evaluate(fmCluster.get(i).getRootNode(), aQuerySpec, dataSources);
			for(int dIdx =0; dIdx<dataSources.size(); dIdx++){
				dataSourcesToCheck.add((MFWNodeObject)dataSources.get(dIdx));
			}
		}
		
		MFWNodeObject dataSourceNode = null;
		for(int i=0; i<dataSourcesToCheck.size(); i++){
			// Each candidate is expected to have a cmDataSource value, since equals is called on
			// it.
			String cmDataSource = dataSourcesToCheck.get(i).getPropertyValue(m_gModelRes.RID_cmDataSource);
			String schemaValue = dataSourcesToCheck.get(i).getPropertyValue(m_gModelRes.RID_schema);
			String catalogValue = dataSourcesToCheck.get(i).getPropertyValue(m_gModelRes.RID_catalog);
			
			if (cmDataSource.equals(cmDataSourceName)){
				if(schemaValue==null) schemaValue = "";
				if(catalogValue==null) catalogValue = "";
				
				if(catalogValue.equals(catalog) && schemaValue.equals(schema)){
					dataSourceNode = dataSourcesToCheck.get(i);
					break;
				}
			}
		}
		
		if(dataSourceNode==null){
			// A new source is created only after all candidates fail; it goes under the project
			// and into m_dataSources so later connections in this load can reuse it.
			dataSourceNode = m_projectNode.addExpandableObjectNode(m_gModelRes.RID_dataSource);
			m_dataSources.add(dataSourceNode);
			String uniqueDSName = this.generateUniqueDataSourceName(dataSourcesToCheck, cmDataSourceName);
			this.genObjectPropertiesSimpleName(dataSourceNode, uniqueDSName);
			dataSourceNode.addProperty(m_gModelRes.RID_cmDataSource, cmDataSourceName);
			dataSourceNode.addProperty(m_gModelRes.RID_schema, schema);
			dataSourceNode.addProperty(m_gModelRes.RID_catalog, catalog);
			dataSourceNode.addProperty(m_gModelRes.RID_queryProcessing, "limitedLocal");
		}
		
		return dataSourceNode;
		
	}
	
	
	
	/**
	 * Adds one dbQuery query subject per NorbeviaCommandText property, with the SQL text XML-escaped
	 * and wrapped in a norbevia sql element; data source references come from the connections
	 * property carrying the same queryName.
	 */
	void buildDBQuerySubject(Element sqlProperty, Element response){
		
		String qrdName = sqlProperty.attributeValue("queryName");
		// create Query Subject 
		String queryName = qrdName;
		// Added to the namespace before its connections are known; the dropDB path below removes
		// it again.
		MFWNodeObject dbQuerySubject = m_rootNamespaceNode.addExpandableObjectNode(m_gModelRes.RID_querySubject);
		// add the name and ID
		genObjectProperties(dbQuerySubject, queryName);
		// add definition type
		dbQuerySubject.addProperty(m_gModelRes.RID_definitionType, "dbQuery");
		// add autosummary
		dbQuerySubject.addProperty(m_gModelRes.RID_autoSummary, "false");
		// get SQL
		String header = "<sql type=\"norbevia\">";
	    String sqlText = sqlProperty.getText();
	    String sqlOut = MFWStringHelper.escapeXMLChars(sqlText);
	    String ender = "</sql>";
	    // The SQL text is XML-escaped and wrapped in an sql element of type norbevia before being
	    // stored as the sql property.
	    String sqlValue = header;
	    sqlValue += sqlOut;
	    sqlValue += ender;
		dbQuerySubject.addProperty(m_gModelRes.RID_sql, sqlValue);
		
    	// see if there are connections we need to add
    	List properties = response.selectNodes("//*[name()='property']"); boolean foundDataSource= false;
    	boolean dropDB = false;
    	for(int i=0; i<properties.size();i++){
    		Element elem =  (Element)properties.get(i); 
    		
    		// set name
    		String name = elem.attributeValue("name");
    		
    		
    		
    		// Only connections properties whose queryName equals this query's name count; one
    		// query can reference several data sources, each as its own dataSourceRef.
    		if (name.equals("connections"))
    		{
    			String queryNameOfConn = elem.attributeValue("queryName");
    			if(queryNameOfConn.equals(qrdName)){
    				List individualConnections = elem.selectNodes(".//*[name()='connection']");
    				// need to find data source for each
    				// an SQL query can be associated with multiple sources 
    				for(int connIdx=0; connIdx<individualConnections.size(); 
    						connIdx++){
    					foundDataSource = true;
    					Element connection = (Element)individualConnections.get(connIdx);
    					String catalog = connection.attributeValue("catalog");
		 
    					String schema = connection.attributeValue("schema");
    					String value = connection.attributeValue("value");
    					MFWNodeObject dataSourceNode = addDataSourceIfNecessary(value, schema, catalog);
    					if (dataSourceNode == null){
    						MFWRptAdaptor.ThrowException("RPT_FAC_INTERNAL_EXCEPTION");
    					}
    					
    					String idNode = dataSourceNode.getPropertyValue(m_gModelRes.RID_ID);
    					dbQuerySubject.addProperty(m_gModelRes.RID_dataSourceRef, idNode);
    				} 
    				
    				// A matching connections property with no connection elements marks the query
    				// subject for removal, even if another matching property had connections.
    				if(individualConnections.size()==0){
    					dropDB = true;
    				}
    			}
    		}
    	
    	}
    	 	
    		
			if (dropDB == true)
			{
				m_rootNamespaceNode.removeChildNode( dbQuerySubject);
				
			}else{
				// Reaching here with no connection found at all means the response gave no data
				// source for the query, which is a coded internal error.
				if(foundDataSource==false){
					MFWRptAdaptor.ThrowException("RPT_FAC_INTERNAL_EXCEPTION");
				}
				// Add query items for the supplied spec
				// now lets look for all the query items associated with this:
			
				buildQueryItemsForDBQuery(dbQuerySubject, response, qrdName);
			}
	}
	
	/**
	 * Only the first columnList property with this queryName is used; the break skips any later
	 * one for the same query.
	 */
	void buildQueryItemsForDBQuery(MFWNodeObject dbQuerySubject, Element response, String qrdQueryName){
		List<Node> properties = response.selectNodes("//*[name()='property']");
		for(int i=0; i<properties.size();i++){
			 Element property =  (Element)properties.get(i); 
			
			// set name
			String name = property.attributeValue("name");
			if (name.equals("columnList")){
				String queryName= property.attributeValue("queryName");
				if(queryName.equals(qrdQueryName)){
					List<Node> items = 
							property.selectNodes(".//*[name()='item']");
					for(int itemIdx=0; itemIdx < items.size(); itemIdx++){
						Element item = (Element)items.get(itemIdx);
						String sqlColumnIndex = item.attributeValue("sqlColumnIndex");
					//	an sqlColumnIndex of -1 marks an internal column that we can't query
						if(!sqlColumnIndex.equals("-1")){
							createQueryItem(item, dbQuerySubject);
						}
						
					}
					break;
				}
			}
			
		}
		
	}
	
	/**
	 * Builds one query item from a column's attributes and derives its usage from the column type
	 * through the operand type.
	 */
	void createQueryItem(Element columnInfo, MFWNodeObject dbQuerySubject){
		
		String name = columnInfo.attributeValue("name");
		
		
		String externalName = columnInfo.attributeValue("sqlColumnName");
		String precisionStr = columnInfo.attributeValue("precision");
		String scaleStr = columnInfo.attributeValue("scale");
		
		//ok now we have a query item let's add it 
		
		String type = columnInfo.attributeValue("sqlColumnModelType");
		
		// Blob and text blob columns are rejected before any node is added, so no partial query
		// item is left behind.
		if( "blob".equals(type) || "textBlob".equals(type)){
			MFWRptAdaptor.ThrowException("RPT_DBL_SQL_TEXT_OR_BLOB_NOT_SUPPORTED"); 
		}
		
		MFWNodeObject queryItem = dbQuerySubject.addExpandableObjectNode(m_gModelRes.RID_queryItem);
		// add the name and ID
		genObjectProperties(queryItem, name);
		queryItem.addProperty(m_gModelRes.RID_externalName, externalName);
		queryItem.addProperty(m_gModelRes.RID_datatype, type);
		queryItem.addProperty(m_gModelRes.RID_scale, scaleStr);
		queryItem.addProperty(m_gModelRes.RID_precision, precisionStr);
		
		//  now we compute usage...,
		short opType = MFWDBConversions.translateOperandType(type);
		String usage = MFWV5QueryHelper.calculateBasicUsage(opType);
		
		queryItem.addProperty(m_gModelRes.RID_usage, usage);
		
	}
	
	/**
	 * The ID is always generated; a localized name is added only for a non-empty suggested name,
	 * and it uses the expression locale, which must be set first.
	 */
	void genObjectProperties(MFWNodeObject objNode, String sSuggestedName)
	{
		String sActualName;
		
		sActualName = m_pIDGenerator.generate(objNode, sSuggestedName, false);
		if(!sSuggestedName.isEmpty()){
			this.addLocalizedProperty(objNode, m_gModelRes.RID_name, sActualName, m_pReportExprLocale.toString());
		}
	}
	
	/**
	 * Stores the generated name as a plain name property with no locale; used for data source
	 * nodes.
	 */
	void genObjectPropertiesSimpleName(MFWNodeObject objNode, String sSuggestedName){
		String sActualName;
		
		sActualName = m_pIDGenerator.generate(objNode, sSuggestedName, false);
		objNode.addProperty(m_gModelRes.RID_name, sActualName);
	}

	
	
}
