package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5FilterExpression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqebifw.bibushandler.MoserCommandAdapter;
import com.norbevia.xqemoser.IMoserModule;
import com.norbevia.xqemoser.MoserCalculation;
import com.norbevia.xqemoser.MoserEmbeddedFilter;
import com.norbevia.xqemoser.MoserEmbeddedModuleWrapper;
import com.norbevia.xqemoser.MoserFilter;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModule;
import com.norbevia.xqemoser.MoserModuleManager;
import com.norbevia.xqemoser.MoserModuleUtil;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqemoser.MoserQueryItemFolder;
import com.norbevia.xqemoser.MoserQuerySubject;
import com.norbevia.xqemoser.QsClassifierType;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class GenerateV5QueryFromMoserValidate
{

	public static final String MODULE = "module";
    private static final String CALCULATION_EXPRESSION = "calculationExpression";
    private static final String FILTER_EXPRESSION = "filterExpression";
    public static final String IDENTIFIER = "identifier";
    private static final String MOSER_FUNCTION_TYPE = "moserFunctionType";
    private static final String COLUMN_LIST = "columnList";
    public static final String ITEM = "item";
    private static final String DATATYPE = "datatype";
    public static final String LENGTH = "length";
	public static final String PRECISION = "precision";
	public static final String SCALE = "scale";
	public static final String USAGE = "usage";
	public static final String REGULARAGGREGATE = "regularAggregate";
	public static final String NULLABLE = "nullable";
	public static final String ATTRIBUTE = "attribute";
	public static final String MINIMUM = "minimum";
	public static final String BOOLEAN = "boolean";

    private static final String CALCULATED = "calculated";
    private static final String TOTAL = "total";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String QUERY_NAME = "validateQuery";
    private static final String QRD_NAME = "QRD1";
    private static final String EDGE_NAME = "Edge1";
    private static final String VALUESET_NAME = "valueSet1";
    private static final String GROUPBODY_NAME = "groupBody1";

    public static final String CHAR_NAME_UTF8 = "UTF-8";
    public static final String STR_NEW = "new";
    public static final String STR_CONTEXT_IDENTIFIER = "contextIdentifier";
    public static final String STR_MODULE_LOCATION = "moduleLocation";
    public static final String STR_FILTER_DASH = "filter-";
    public static final String STR_CALCULATION_DASH = "calculation-";
    public static final String STR_ESCAPE_DOT = "\\.";
    public static final String STR_SLASH_EXPRESSION = "]/expression";
    public static final String STR_QUERYSUBJECT_INDEX = "./querySubject[";
    public static final String STR_CALCULATION_INDEX = "./calculation[";
       public static final String STR_FILTER_INDEX = "/filter[";
    public static final String STR_ITEM_INDEX = "/item[";
    private static final String STR_FOLDER_INDEX = "]/folder";
    public static final String STR_CONTEXT_METADATA = "contextMetadata";
    public static final String STR_DOT = ".";
    private static final String FILTER_PLACEHOLDER_EXPR = "1";
    private static final String STR_CLOSE_BRACKET = "]";
    public static final String STR_SLASH_EXPR = "/expression";
    public static final String STR_FAULTS = "moserFaults";
    /**
     * The pattern is MULTILINE and CASE_INSENSITIVE, so a "// Validate:" prefix on any line of the
     * expression matches, not only on the first line; group 2 is the rest of that line.
     */
    public static final Pattern VALIDATE_EXPRESSION_REPLACEMENT_PATTERN = Pattern.compile("(^[ \t]*//[ \t]*validate[ \t]*:[ \t]*)(.*$)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    public static void generateV5QuerySet(PlanningEnvironment planningEnvironment, Element functionSpec)
    {
    	Element faults;
    	// Debugging helper - log the full incoming document to the trace file
    	MoserCommandUtil.logMoserCommandSpec(functionSpec);

    	XQENodeFactory factory = planningEnvironment.getNodeFactory();

		// Create the nodes of the V5Query tree!
		V5QuerySet querySet = (V5QuerySet)factory.createNode(V5NodeTypeEnum.QUERYSET);

		planningEnvironment.getNodeIndex().addNode(querySet);
		planningEnvironment.setRoot(querySet);


		V5Query v5Query = (V5Query) factory.createNode(V5NodeTypeEnum.QUERY);
		querySet.addChild(v5Query);
		v5Query.setPropertyValue("name",QUERY_NAME);

		// Mark this V5Query as for use by Dashboard
	    v5Query.setPropertyValue(V5Query.QueryHint.DASHBOARD.getPropertyName(), "true");

	    V5Source source = (V5Source)factory.createNode(V5NodeTypeEnum.SOURCE);
    	v5Query.addChild(source);

    	String module = null;
    	String calculationOrFilterExpression = null;
    	String filterExpression = null;
    	String contextIdentifier = null;
    	String moserFunctionType = null;
    	String usage = null;
    	String aggregateType = null;

    	// The nvPairs may arrive in any order: each child element holds one name/value pair,
    	// so look them up by name rather than by position.

    	List<Element> children = functionSpec.elements();
    	int count = children.size();

    	for (int i=0; i<count; ++i)
    	{
    		Element child = children.get(i);

    		// collect the name/value children into a map
    		List nameValue = child.elements();
    		HashMap<String, String> nvMap = new HashMap<String, String>();
    		for (int j=0;j<nameValue.size();j++) {
	    		Element element = (Element)nameValue.get(j);
	    		String eName = element.getName();
	    		String eText = element.getText();
	    		nvMap.put(eName, eText);
    		}
    		String nvpName = nvMap.get("name");	// the name might legitimately be null
    		if (nvpName == null)
    			continue;
    		String nvpValue = nvMap.get("value");	// value must also be present...next
    		if (nvpValue == null)
    			continue;

			if (MODULE.equals(nvpName))
			{
		    	module = nvpValue;

			}
			else if (CALCULATION_EXPRESSION.equals(nvpName))
			{
				calculationOrFilterExpression = adjustExpressionForValidateMode(nvpValue);
			}
			else if (FILTER_EXPRESSION.equals(nvpName))
			{
				filterExpression = adjustExpressionForValidateMode(nvpValue);
			}
			else if (IDENTIFIER.equals(nvpName))
			{
				contextIdentifier = nvpValue;
			}
			else if (MOSER_FUNCTION_TYPE.equals(nvpName))
			{
				moserFunctionType = nvpValue;
			}
			else if (USAGE.equals(nvpName))
			{
				usage = nvpValue;
			}
			else if (REGULARAGGREGATE.equals(nvpName))
			{
				aggregateType = nvpValue;
			}

    	}


		// A plain "validate" call needs a calculation or filter expression; any other function
		// type, including "validateAll", only needs the module. Otherwise the exception at the end
		// of this method is thrown.
		if (module != null &&
			(!"validate".equals(moserFunctionType) || calculationOrFilterExpression!= null || filterExpression != null)){
			querySet.setPropertyValue("modelPath", module);

			MetadataConnection metadataConnection = planningEnvironment.getMetadataConnection();
			if(metadataConnection == null)
			{
				source.setModel(module);
				source.setModelType("module");
			}
			else
			{
				source.setModel(metadataConnection.getModelPath());
				source.setModelType(metadataConnection.getModelType());
			}

			RequestEnvironment requestEnv = planningEnvironment.getRequestEnvironment();
			ExecutionEnvironment execEnv = requestEnv.getExecutionEnvironment();

			// A connection already on the planning environment is reused; only when there is none
			// is a new one opened, and that call is timed under the "mfwRequest" metric.
			if (metadataConnection == null){
				MetricsService.startCollectingMetric(requestEnv, "mfwRequest");
				metadataConnection = MetadataService.getInstance().getConnection("MOSER", module, execEnv,true);
			   MetricsService.endCollectingMetric(requestEnv, "mfwRequest");
			}

			// since we may have chained modules, we need to add any datasources that have been delivered by those modules
        	List<IModelDataSource> modelDataSources = metadataConnection.getModelDataSources();
            if(modelDataSources != null && ! modelDataSources.isEmpty()){
            	for(int j=0;j<modelDataSources.size();j++){
            		IModelDataSource dataSource = modelDataSources.get(j);
            		 execEnv.getOrAddDataSource(dataSource);
            	}
            }

            // set the MetadataConnection on the planning environment
            planningEnvironment.setMetdataConnection(metadataConnection);

            // Allow binding to "this." if in MOSER base module, but don't set in Advanced/embedded
            // They always have an explicit Expression Context.
            boolean allowBindToSelf = IMoserModule.ModuleType.BASE.equals(((MoserMetadataConnection)metadataConnection)
            	    .getModule().getModuleType());
            planningEnvironment.getSymbolTableStack().setAllowBindToSelf(allowBindToSelf);

            // set the expression locale from the module if defined.
            Locale moduleExpLocale = ((MoserMetadataConnection)metadataConnection).getModuleExpressionLocale();
			if (moduleExpLocale != null) {
				requestEnv.setExpressionLocale(moduleExpLocale);
			}

    		// Ensure source is marked as bound
			source.setIsBound();

			IXQEQueryNode selection = factory.createNode(V5NodeTypeEnum.SELECTION);

			boolean isAutoSummary = CALCULATED.equals(aggregateType);
			selection.setPropertyValue("autoSummary", (isAutoSummary));

			v5Query.addChild(selection);

			String diName = null;
			// Keep track of the dataItems we will generate to tell the façade what order they came in
			List<String> dataItemNames = new ArrayList<String>();

			// For "validateAll" the data items come from the whole module, and any single
			// expression passed in the spec is ignored.
			if("validateAll".equals(moserFunctionType)){
				dataItemNames =  createItemsForValidateAll(metadataConnection, selection, factory, v5Query);
			}
			else{
				if (calculationOrFilterExpression != null)
				{
					/*
					 * Validate must check whether a calculation refers to a nullable data item.
					 * Set a flag on the request environment indicating that the property resolver
					 * should interrogate the database (when unknown) for isNullable.
					 */
					requestEnv.setResolveIsNullable(true);

					if(contextIdentifier!=null){
						// The identifier is split on literal dots: "qs" gives "calculation-new",
						// "qs.item" gives "calculation-item", and three or more parts give
						// "calculation-dummy".
						String[] refs = contextIdentifier.split(STR_ESCAPE_DOT);
						if(refs.length==1){
							diName = STR_CALCULATION_DASH+STR_NEW;
						}else if(refs.length==2){
							diName = STR_CALCULATION_DASH + refs[1];
						}else{
							diName = STR_CALCULATION_DASH+"dummy";
						}
					}else{
						diName = STR_CALCULATION_DASH+STR_NEW;
					}

					IMetadata metadataObject = null;
					MoserMetadataConnection mdc = (MoserMetadataConnection)metadataConnection;
					if(mdc != null && contextIdentifier != null  && !contextIdentifier.isEmpty())
					{
						metadataObject = mdc.bindQuerySubjectReference(contextIdentifier);
						// if still not found, check the contextId against the module identifier
						if (metadataObject == null && !contextIdentifier.equals(mdc.getModule().getIdentifier()))
						{
							throw new XQERuntimeException(
									XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
									contextIdentifier + " invalid context element - must be one of queryItem, querySubject, module or calculation");
						}
					}

					/*
					 * should not validate query item expressions, available when we are updating a calculation
					 * that is used within a query item, in that case the expression will be changed to
					 * contextIdentifer placeholder expression which is the expression of the actual query
					 * item.
					 */
					String calcExpr = calculationOrFilterExpression;
					if (metadataObject instanceof MoserQueryItem || metadataObject instanceof MoserCalculation)
					{
						if (metadataObject instanceof MoserCalculation )
						{
           					XQERuntimeException a_faultException =
           							MoserModuleUtil.preCheckCalculatedQueryItem((MoserCalculation)metadataObject, calculationOrFilterExpression);
           					if (a_faultException != null){
               					// Set expression to the lightest-weight we know of - only works until we attempt to run the expression!
           						calcExpr = "1";
               					faults = DocumentHelper.createElement(STR_FAULTS);
               					faults.addText(a_faultException.getLocalizedMessage());
               					functionSpec.add(faults);
           					}
						}

						createDataItem(factory, selection, diName, calcExpr, null, contextIdentifier);

						// save the query items expression as a map so it can be resolved by calculation parser
						MoserMetadataConnection mdcc = (MoserMetadataConnection)metadataConnection;
					    MoserModule mm = mdcc.getModule();
        	  			String moduleId = mm.getUniqueName();
            			// The key is "<module unique name>.<contextIdentifier>". The new
            			// expression is registered under it so that references to this item
            			// resolve to the edited text rather than the stored one.
            			String key = moduleId + STR_DOT + contextIdentifier;
            			mdcc.setExpressionOverride(key, calculationOrFilterExpression);
					}
					else
					{
						if (metadataObject instanceof MoserQuerySubject && CALCULATED.equalsIgnoreCase(aggregateType))
						{
	           				XQERuntimeException a_faultException = MoserModuleUtil.preCheckCalculatedExpression((MoserQuerySubject)metadataObject, calculationOrFilterExpression, usage);
	           				if (a_faultException != null){
	               				// Set expression to the lightest-weight we know of - only works until we attempt to run the expression!
	           					calcExpr = "1";
	               				faults = DocumentHelper.createElement(STR_FAULTS);
	               				faults.addText(a_faultException.getLocalizedMessage());
               				functionSpec.add(faults);
	           				}
						}
						createDataItem(factory, selection, diName, calcExpr, null, contextIdentifier);
					}
					dataItemNames.add(diName);
				}
				else{
					if(contextIdentifier!=null){
						diName = STR_FILTER_DASH + contextIdentifier;
					}else{
						diName = STR_FILTER_DASH+STR_NEW;
					}
					// A filter is validated through a detail filter; the data item only gives the
					// query a selected column, so its expression is the constant placeholder.
					createDataItem(factory, selection, diName, FILTER_PLACEHOLDER_EXPR, null, null);
					dataItemNames.add(diName);
					V5DetailFilter v5Filter = createDetailFilter(factory, v5Query, filterExpression, null, contextIdentifier, null);

					/*
					 * Set property for macro contextMetadata that will be
					 * used when the filter expression is evaluated
					 */
					if(contextIdentifier!=null && !contextIdentifier.isEmpty()){
						if(metadataConnection!=null){
							IMetadata metadataObject = null;
							MoserMetadataConnection mdc = (MoserMetadataConnection)metadataConnection;
							metadataObject = mdc.bindMetadataReference(contextIdentifier);
							if (metadataObject instanceof MoserFilter){
								v5Filter.setPropertyValue(STR_CONTEXT_METADATA, metadataObject);
							}
						}
					}
				}
			}

    	    V5QueryResultDefinition v5QueryResultDefinition = (V5QueryResultDefinition) factory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
    	    querySet.addChild(v5QueryResultDefinition);
    	    v5QueryResultDefinition.setPropertyValue(NAME,QRD_NAME);
    	    v5QueryResultDefinition.setRefQueryProperty(QUERY_NAME);

      	    IXQEQueryNode edgeLayout = factory.createNode(V5NodeTypeEnum.EDGE);
      	    v5QueryResultDefinition.addChild(edgeLayout);
      	    edgeLayout.setPropertyValue(NAME, EDGE_NAME);

      	    V5EdgeGroup v5EdgeGroup = (V5EdgeGroup) factory.createNode(V5NodeTypeEnum.EDGEGROUP);
      	    edgeLayout.addChild(v5EdgeGroup);

      	    V5ValueSet v5ValueSet = (V5ValueSet) factory.createNode(V5NodeTypeEnum.VALUESET);
      	    v5EdgeGroup.addChild(v5ValueSet);
      	    v5ValueSet.setNameProperty(VALUESET_NAME);

      	    IXQEQueryNode v5GroupBody = factory.createNode(V5NodeTypeEnum.GROUPBODY);
      	    v5ValueSet.addChild(v5GroupBody);
      	    v5GroupBody.setPropertyValue(NAME, GROUPBODY_NAME);
      	    // One data item reference is added per generated data item, in the same order, so the
      	    // result columns follow the order kept in dataItemNames.
      	    for(String dataItemName : dataItemNames){
      	    	V5DataItemRef v5DataItemRef = (V5DataItemRef)factory.createNode(V5NodeTypeEnum.DATAITEMREF);
      	    	v5DataItemRef.setPropertyValue("refDataItem", dataItemName);
      	    	v5GroupBody.addChild(v5DataItemRef);
      	    }
		}else
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Missing parameter module or expression in API feedbackCalculation");
    }

    /*
     * Strips a leading "// validate :" comment prefix from the expression and
     * keeps the rest of that line.
     */
    public static String adjustExpressionForValidateMode(String incomingExpression){
    	// use the new class Matcher to determine if there is a "validate comment" prefix block of text at the start of the expression
    	//    ^[ \t]*//[ \t]*validate[ \t]*:[ \t]*(.*$)
    	Matcher m = GenerateV5QueryFromMoserValidate.VALIDATE_EXPRESSION_REPLACEMENT_PATTERN.matcher(incomingExpression);
    	// Only the first match is used and only group 2 is returned, so every other line of the
    	// expression is dropped. For "x\n// validate: [a]+1" the result is "[a]+1"; with no match
    	// the input comes back unchanged.
    	if (m.find())
    		incomingExpression = m.group(2);
    	return incomingExpression;
    }
    private static void setCtxMapforMacro(IXQEQueryNode expressionNode, IMetadata metadata){
    	// Only metadata whose parent is a query item gets a context map; anything else leaves the
    	// node unchanged.
    	IMetadata parent = metadata.getParentObject();
    	if(parent instanceof MoserQueryItem) {
		    MoserQueryItem moserQI = (MoserQueryItem)parent;
    		// associate contextmap with query reference
    		HashMap<String, String> ctxMap = new HashMap<String, String>();
    		ctxMap.put("parent.idForExpression", moserQI.getIdForExpression());
		    String splitRef = moserQI.getSplitRef();
    		if (splitRef != null){
    			ctxMap.put("parent.split.ref", splitRef);
    		}
    		((XQEQueryNode)expressionNode).setPropertyValue("contextMap", ctxMap);
    	}
    }
    /**
     * Only relative-time calculations count as generated.
     */
    private static boolean isGeneratedCalculation(MoserCalculation mc){
		boolean return_value = false;
    	if (mc.isRelativeTime()){
    		return_value = true;
    	}
    	return return_value;
    }

    private static List<String> createItemsForValidateAll(MetadataConnection metadataConnection, IXQEQueryNode selection,
    		               XQENodeFactory factory, V5Query v5Query) {
    	List<String> dataItemNames = new ArrayList<String>();
    	/*
		 * We are creating service request for "validateAll".
		 * Create the query container node to hold data items and
		 * filters from MFW. This needs to be created in order to perform
		 * expression parsing and compilation. Since these items
		 * can refer to other items in the model the QuerySet needs to
		 * be built corresponding to the original XML.
		 */
		String moduleLocation = null;
		/*
		 * Calculations can be of 2 types generated from MFW Or end user created.
		 * Generated calculations are relative time calculations and are skipped.
		 */
		MoserModule modsingModule = ((MoserMetadataConnection)metadataConnection).getModule();
		List<MoserCalculation> calculations = modsingModule.getCalculations();
		for (int i=0; i< calculations.size();i++) {
			MoserCalculation calculation = calculations.get(i);
			// Do not add generated relative time calculations
			if(!isGeneratedCalculation(calculation)){
				MoserQuerySubject moserQS = MoserModuleUtil.getParentQuerySubject(calculation);

				// A calculation with no parent query subject is addressed at module level by its
				// 1-based position in the calculation list, e.g. "./calculation[3]/expression" for
				// index 2. Skipped generated calculations still use up a position.
				if(moserQS==null){
					moduleLocation = buildModuleLocation(STR_CALCULATION_INDEX, 0, i+1);
				}else{
	    			// Must set parent index for query subject properly in a embedded/advanced module.
					int qsLocation = moserQS.getLocation() + 1;
					if(modsingModule instanceof MoserEmbeddedModuleWrapper){
						qsLocation = ((MoserEmbeddedModuleWrapper)modsingModule).getQuerySubjectPosition(moserQS,qsLocation);
	    			}
					List<Pair> locations = calculation.getLocations(moserQS);
					moduleLocation =  buildModuleLocationForQueryItem(qsLocation, locations);
				}

		    	String calculationName = calculation.getName();
		    	V5DataItem v5DI = createDataItem(factory, selection, calculationName, adjustExpressionForValidateMode(calculation.getExpression()), moduleLocation, calculation.getID());
		    	dataItemNames.add(calculationName);
		    	setCtxMapforMacro(v5DI.getChild(0), (IMetadata)calculation);
		    	v5DI.setPropertyValue(STR_CONTEXT_METADATA,calculation);

			}
		}

		List<MoserFilter> moserFilters = modsingModule.getFilters();
		int unnamedFilters = 0;
		for(int i=0;i < moserFilters.size();i++){
			MoserFilter moserFilter = moserFilters.get(i);
			moduleLocation = null;

			IMetadata parentObj = moserFilter.getParentObject();
			if(parentObj!=null){
				MoserQuerySubject moserQS = null;
				if(parentObj instanceof MoserQueryItem){
					moserQS = (MoserQuerySubject)((MoserQueryItem)parentObj).getQuerySubject();
				}
				else if(parentObj instanceof MoserQueryItemFolder){
	    			moserQS = (MoserQuerySubject)((MoserQueryItemFolder)parentObj).getQuerySubject();
	    		}
	    		else if(parentObj instanceof MoserQuerySubject){
	    			moserQS = (MoserQuerySubject)parentObj;
	    		}

				if(moserQS!=null){
	    			int qsLocation = getQuerySubjectLocation(modsingModule, moserQS);
	    			if(modsingModule instanceof MoserEmbeddedModuleWrapper){
	    				qsLocation = ((MoserEmbeddedModuleWrapper)modsingModule).getQuerySubjectPosition(moserQS, qsLocation);
	    			}

					List<Pair> locations = moserFilter.getLocations(moserQS);
					moduleLocation = buildModuleLocationForFilter(qsLocation, locations);
				}
			}

			// Filters that cannot be placed under a query subject are numbered 1, 2, ... in the
			// order they are met, for example "./filter[2]/expression" for the second one.
			if(moduleLocation==null){
				unnamedFilters++;
				moduleLocation = buildModuleLocation("./filter[", 0, unnamedFilters);
			}

			String filterName = STR_FILTER_DASH + moserFilter.getName();

			createDataItem(factory, selection, filterName, FILTER_PLACEHOLDER_EXPR, moduleLocation, moserFilter.getID());

	    	dataItemNames.add(filterName);

			/*
	    	 * when a detailed filter name is null, a internal qry name will
	    	 * be created using name, which is contextId in default sq filter case.
	    	 */
			V5DetailFilter v5Filter = createDetailFilter(factory, v5Query, adjustExpressionForValidateMode(moserFilter.getExpression()), moduleLocation,moserFilter.getID(),moserFilter.getName());
    		/*
    		 * Set property for macro contextMetadata that will be
    		 * used when the filter expression is evaluated
    		 */
    		setCtxMapforMacro(v5Filter.getChild(0),(IMetadata)moserFilter);
		}

		List<MoserQuerySubject> modulequerySubjects = modsingModule.getQuerySubjects();
		// When any query subject is an operation query subject, every query item of every subject
		// is selected by its "qs.item" name and filters are not added. Otherwise transient
		// subjects are skipped and filters are included.
		boolean hasUserQS = hasSQLorSetQuerySubject(modulequerySubjects);

		if (hasUserQS) {
			for (int j=0;j<modulequerySubjects.size();j++) {
			    MoserQuerySubject querySubject = modulequerySubjects.get(j);
			    String qsID = querySubject.getName();
			    List<IMetadata> packages = querySubject.getQueryItemsAndMeasures();
			    for (int k=0;k<packages.size();k++) {
					// The package maybe a query item or measure
			    	MoserQueryItem item = (MoserQueryItem)packages.get(k);
			    	// In this branch the position is the plain list index plus one, with no
			    	// adjustment for embedded modules.
			    	int qsLocation = j + 1;
			    	List<Pair> locations = item.getLocations(querySubject);
				    String qiLocation =  buildModuleLocationForQueryItem(qsLocation, locations);

				    String itemName = qsID + STR_DOT + item.getName();
				    createDataItem(factory, selection, itemName, itemName, qiLocation, null);
			    	dataItemNames.add(itemName);
			    }
			}
		}
		else {
			for (int j=0;j<modulequerySubjects.size();j++) {
			    MoserQuerySubject querySubject = modulequerySubjects.get(j);
			    if(!querySubject.isTransient()){
				    int qsLocation = j + 1;
			    	if(modsingModule instanceof MoserEmbeddedModuleWrapper){
						qsLocation = ((MoserEmbeddedModuleWrapper)modsingModule).getQuerySubjectPosition(querySubject,qsLocation);
	    			}

					String qsID = querySubject.getName();
					// All filters should be added after original query subject expression, no matter how intermingled in the MFW
					List<IEmbeddedFilter> moserSQFilters = querySubject.getFilters();
					for (int k=0;k<moserSQFilters.size();k++) {
					    int filterIndex = k + 1;
					    String filterLocation = buildModuleLocation(STR_FILTER_INDEX, qsLocation, filterIndex);
					    MoserEmbeddedFilter moserSQFilter = (MoserEmbeddedFilter)moserSQFilters.get(k);
					    // in an embedded module only add filters that belong to the embedded module itself
					    if( !(modsingModule instanceof MoserEmbeddedModuleWrapper) || moserSQFilter.inEmbeddedModule()){
						    String filterName = qsID + "/" + moserSQFilter.getName();
					    	// Filter data items use "0" as a constant placeholder; the real
					    	// expression goes into the detail filter.
					    	createDataItem(factory, selection, filterName,"0", null, null);
						    createDetailFilter(factory, v5Query, adjustExpressionForValidateMode(moserSQFilter.getExpression()), filterLocation,qsID,moserSQFilter.getName());
					    	dataItemNames.add(filterName);
					    }
					}
					List<IMetadata> queryItems = querySubject.getQueryItemsAndMeasures();
				    for (int l=0;l<queryItems.size();l++) {
				    	// the package maybe a query item or measure
				    	MoserQueryItem queryItem =(MoserQueryItem)queryItems.get(l);
				    	if(!(modsingModule instanceof MoserEmbeddedModuleWrapper) || queryItem.inEmbeddedModule()){
					    	List<Pair> itemLocations = queryItem.getLocations(querySubject);
						    String qiLocation =  buildModuleLocationForQueryItem(qsLocation, itemLocations);
						    String itemName = qsID + STR_DOT + queryItem.getName();
						    String expression = adjustExpressionForValidateMode(queryItem.getOriginalExpression());
							// in a base module we need to use the ID instead of the expression.
						    if (IMoserModule.ModuleType.BASE.equals(modsingModule.getModuleType()))
							    expression = itemName;
						    V5DataItem dataItem = createDataItem(factory, selection, itemName, expression,qiLocation, queryItem.getID());
						    dataItem.setPropertyValue(STR_CONTEXT_METADATA,queryItem);
					    	dataItemNames.add(itemName);
				    	}
				    }
			    }
			}
		}
		return dataItemNames;
	}
    /**
     * Returns the position of the query subject in the module. Check the actual
     * node in module to match if there are two query subjects have the same name.
     * @param modsingModule
     * @param moserQuerySubject
     * @return the 1-based position, or 0 if not found
     */
    private static int getQuerySubjectLocation(MoserModule modsingModule, MoserQuerySubject moserQuerySubject){
		List<MoserQuerySubject> modulequerySubjects = modsingModule.getQuerySubjects();
		for(int i=0;i<modulequerySubjects.size();i++){
			// compare by unique id rather than by query subject name
			MoserQuerySubject moserQS = modulequerySubjects.get(i);
			if (moserQS.getUniqueID().equals(moserQuerySubject.getUniqueID())) {
				return i+1;
			}
		}
    	return 0;
    }
    /**
     * Return true if model has at least one SQL or SET QuerySubject
     * otherwise return false
     *
     * @param querySubjects   list of MoserQuerySubject
     * @return boolean
      */
    private static boolean hasSQLorSetQuerySubject(List<MoserQuerySubject> querySubjects) {
    	boolean hasUserSQ = false;
    	for(MoserQuerySubject qs : querySubjects) {
    		QsClassifierType classifier = qs.getClassifier();
    		if (classifier == QsClassifierType.OPERATION_QUERY_SUBJECT)
    			return true;
    	}
    	return hasUserSQ;
    }


	/**
	 * This method generates the module location of the object being validated.
	 * @param type - the type of the object.
	 * @param parentIndex - the index of the parent query subject.
	 * @param index - the index of the object among other query items, calculations or filters.
	 * @return the module location of the object being validated.
	 */
	private static String buildModuleLocation(String type, int parentIndex, int index){
    	StringBuffer buf = new StringBuffer();

    	if(parentIndex>0){
    		buf.append(STR_QUERYSUBJECT_INDEX);
        	buf.append(parentIndex);
        	buf.append(STR_CLOSE_BRACKET);
    	}
    	buf.append(type);
    	buf.append(index);
    	buf.append(STR_SLASH_EXPRESSION);
		return buf.toString();
	}
	/**
	 * This method generates StringBuilder instance for the module location of an object to be validated.
	 * @param parentIndex - the index of the parent query subject.
	 * @param locations - the positions and types of the object and its enclosing folders.
	 * @return the module location of the object being validated.
	 */
	private static StringBuilder buildModuleLocationFolder(int parentIndex, List<Pair> locations){
		StringBuilder buf = new StringBuilder();
		buf.append(STR_QUERYSUBJECT_INDEX);
		buf.append(parentIndex);
		buf.append(STR_CLOSE_BRACKET);
		for(Pair p : locations){
			MetadataType type = (MetadataType)p.getSecond();
			if(MetadataType.FOLDER.equals(type)) {
				buf.append(STR_ITEM_INDEX);
				// We have the zero based index incoming in the locator but the query engine parser
				// expects 1 based! Adjust here!
				Integer positionInCache = (Integer) p.getFirst();
				buf.append(positionInCache.intValue() + 1);
				buf.append(STR_FOLDER_INDEX);
			} else if (MetadataType.QUERY_ITEM.equals(type) || MetadataType.CALCULATION.equals(type)) {
				buf.append(STR_ITEM_INDEX);
				// We have the zero based index incoming in the locator but the query engine parser
				// expects 1 based! Adjust here!
				Integer positionInCache = (Integer) p.getFirst();
				buf.append(positionInCache.intValue() + 1);
				buf.append("]/queryItem");
			} else if (MetadataType.FILTER.equals(type)) {
				buf.append(STR_ITEM_INDEX);
				// We have the zero based index incoming in the locator but the query engine parser
				// expects 1 based! Adjust here!
				Integer positionInCache = (Integer) p.getFirst();
				buf.append(positionInCache.intValue() + 1);
				buf.append("]/filter");
			}
		}
		return buf;
	}

	/**
	 * This appends "/expression" to the path built by buildModuleLocationFolder.
	 */
	private static String buildModuleLocationForQueryItem(int parentIndex, List<Pair> locations) {
		StringBuilder buf = buildModuleLocationFolder(parentIndex, locations);
    	buf.append(STR_SLASH_EXPR);
		return buf.toString();
	}


	/**
	 * The result is built exactly as for query items; the "filter" segment comes from the FILTER
	 * entry in the locations.
	 */
	private static String buildModuleLocationForFilter(int parentIndex, List<Pair> locations) {
		StringBuilder buf = buildModuleLocationFolder(parentIndex, locations);
    	buf.append(STR_SLASH_EXPR);
		return buf.toString();
	}
    /**
     * The filter is attached to the query before its expression node is added; the expression
     * becomes child 0, which setCtxMapforMacro depends on.
     */
    private static V5DetailFilter createDetailFilter(XQENodeFactory factory, V5Query v5Query, String urlDecodedExpression,String location, String contextID,String filterName){

    	V5DetailFilter v5Filter = (V5DetailFilter)factory.createNode(V5NodeTypeEnum.DETAILFILTER);
    	v5Filter.setPropertyValue(STR_CONTEXT_IDENTIFIER, contextID);
    	v5Filter.setPropertyValue(STR_MODULE_LOCATION, location);
    	v5Filter.setPropertyValue(NAME, filterName);
    	v5Query.addChild(v5Filter);

    	V5FilterExpression v5Expression = (V5FilterExpression)factory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
    	v5Expression.setPropertyValue("expression", urlDecodedExpression);
    	v5Filter.addChild(v5Expression);

    	return v5Filter;

    }

	/**
	 * The expression node is always child 0 of the data item, which the getChild(0) call in
	 * createItemsForValidateAll depends on.
	 */
	private static V5DataItem createDataItem(XQENodeFactory factory, IXQEQueryNode selection, String dataItemName,
			String calculationExpression, String location, String contextID){
        V5DataItem v5DataItem = (V5DataItem)factory.createNode(V5NodeTypeEnum.DATAITEM);
    	selection.addChild(v5DataItem);
    	v5DataItem.setPropertyValue(NAME,dataItemName);
    	v5DataItem.setPropertyValue(STR_CONTEXT_IDENTIFIER,contextID);
    	v5DataItem.setPropertyValue(STR_MODULE_LOCATION,location);

		V5Expression vExpression = (V5Expression)factory.createNode(V5NodeTypeEnum.EXPRESSION);
		vExpression.setExpression(calculationExpression);
        v5DataItem.addChild(vExpression);

        return v5DataItem;
	}

    /**
     * The following method takes the result of the query from the database
     * and packages it back into the response to the caller.
     * @param executionEnvironment
     * @param dataset
     * @param functionSpec
     * @return
     */
    public static Element generateResponse(ExecutionEnvironment executionEnvironment, RSAPIDataset dataset, Element functionSpec) {
    	GenerateV5QueryFromMoserValidate generator = new GenerateV5QueryFromMoserValidate();
    	return generator.generateResponseValidate(executionEnvironment, dataset,functionSpec);
    }

    /**
     * Processes the result of the validation query. If it succeeds without error,
     * this produces the validation response for an success. The response will contain the
     * datatype of the expression validated as well as the data item names that model
     * produced as part of the query package name. If the expression fails the failure
     * response will be sent back.
     * @param executionEnvironment encapsulating the execution specific environment
     * @param dataset The resulting query data set in RSAPIDataset format
     * @param functionSpec    The parsed query specification for the validation of the query items.
     * @return The validate response indicating the expression succeeded or failed.
     *
     * <p>
     * <pre>
     * &lt;validateResponse&gt;
     *	&lt;validateResult&gt;
     *		&lt;item&gt;
     *			{
	 *			"columnList": [
	 *				{
     *				datatype:"string"},
     *				usage:"fact",
     *				name:"Year_date",
     *				regularAggregate: "minimum"
	 *			},
     *			],
     *			...
     *	}
     *	&lt;/item&gt;
     *	&lt;/validateResult&gt;
     *	&lt;/validateResponse&gt;
     * <p>
     * </pre>
     */
	protected Element generateResponseValidate(ExecutionEnvironment executionEnvironment, RSAPIDataset dataset, Element functionSpec)
	{
		// A fault element added to the spec while the query was built takes priority: when present
		// with text, the query result is ignored and a failure response is returned.
		Element faults = functionSpec.element(STR_FAULTS);
       	if (faults != null){
       		String msg = faults.getText();
       		if (msg != null){
       			return MoserCommandAdapter.generateValidateResponse(executionEnvironment.getRequestEnvironment(), msg, false);
       	    }
      	}

		// Generate the validate response object to return to dashboard
		Element responseElement   = DocumentHelper.createElement("validateResponse");
		Element result   = DocumentHelper.createElement("validateResult");
		responseElement.add(result);
		Element itemElement   = DocumentHelper.createElement(ITEM);
		result.add(itemElement);

		//Object e.g. {"columnList":[{"datatype":"string","usage":"fact","name":"Year_date","regularAggregate":"minimum"}]
	    JSONObject jsonObject = new JSONObject();

		JSONArray array = new JSONArray();
		jsonObject.put(COLUMN_LIST, array);

		JSONObject jsonObjectList =new JSONObject();
		array.add(jsonObjectList);

		/* Take the response data from the RSAPIDataset and reconstruct it */
		RSAPIColumn rsapiColumn = dataset. getEdge(0).getRowset(0).getColumns()[0];
		String dataItemName = rsapiColumn.getName();

		// dashboard uses the dataitem name from response to know
		// if the expression is for a filter or calculation. It contains a leading
		// "calculation-" or "filter-" prefix and must be removed.
		String[] split = dataItemName.split("-");
		boolean isCalculation = false;
		if(split.length==2)
		{
			if("calculation".equals(split[0]))
				isCalculation = true;
			dataItemName = split[1];
		}
		else
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Data item name of validate Moser command is not well formed");


		if(!isCalculation)
		{
		    jsonObjectList.put(NAME, dataItemName);
		    jsonObjectList.put(DATATYPE, BOOLEAN);
		}
		else
		{
		    jsonObjectList.put(NAME, dataItemName);

			IDataType columnDt =rsapiColumn.getDatatype();
			// Boolean calculations are refused with a failure response, while filters always
			// report boolean.
			if(BOOLEAN.equals(columnDt.toString())){
				// user should not be able to create boolean calculation.
				return MoserCommandAdapter.generateValidateResponse(executionEnvironment.getRequestEnvironment(),
							XQEMessages.getMessage(XQEMessageKeys.MSR_ValidationCalculationExpression,XQEMessages.getCurrProductLocale()), false);
			}
			// Adjust the data type such that it conforms to the list of datatypes in the MFW
			String jmdDatatype = MoserModuleUtil.convertToJMDDataType(columnDt);
		    jsonObjectList.put(DATATYPE, jmdDatatype);

		    String usage = rsapiColumn.getUsage().toString();
		    // An unknown usage falls back to "fact" for numeric columns and "attribute" for all
		    // others.
		    if("unknown".equals(usage)){
		    	usage = resolveUsageBasedOnDataType(columnDt);
		    }
		    jsonObjectList.put(USAGE, usage);

		    String regularAggregate =null;
		    if(IDENTIFIER.equals(usage)){
		    	regularAggregate = "none";
		    }else if(ATTRIBUTE.equals(usage)){
		    	// for usage of attribute, we set regularAggregate to "minimum"
		    	regularAggregate = MINIMUM;
		    }else if(columnDt.isNumeric()){
		    	String edit_identifier = MoserCommandUtil.getNamedValue(functionSpec, IDENTIFIER);
		    	String moduleName = MoserCommandUtil.getNamedValue(functionSpec, MODULE);
		    	// A numeric result reopens the module connection to check the edited item. An
		    	// identifier that is absent or equal to the module identifier gives "calculated",
		    	// a calculation gives "calculated", and anything else gives "total".
		    	MoserMetadataConnection mdc = (MoserMetadataConnection)MetadataService.getInstance().getConnection("MOSER", moduleName, executionEnvironment, true);

		    	// if edit_identifier == null or same as module ID use calculated (default)
		    	regularAggregate = TOTAL;
		    	if (mdc.getModule() != null &&
		    		(edit_identifier == null || edit_identifier.equals(mdc.getModule().getIdentifier())))
		    		regularAggregate = CALCULATED;
		    	else
		    	{
					IMetadata metadataObject = mdc.bindMetadataReference(edit_identifier);
					if (metadataObject != null && MetadataType.isCalculation(metadataObject))
						regularAggregate = CALCULATED;
				}
		    } else if(columnDt.isTextType()){
		    	regularAggregate = "count";
		    }else if (columnDt.isDate() || columnDt.isDatetime() || columnDt.isTime() || columnDt.isTimestamp()){
		    	regularAggregate = "maximum";
		    }else{
		    	regularAggregate = MINIMUM;
		    }

		    jsonObjectList.put(REGULARAGGREGATE,regularAggregate);
		    jsonObjectList.put("datatypeCategory",ReferenceResolver.generateDatatypeCategory(jmdDatatype));
		    jsonObjectList.put("highlevelDatatype",ReferenceResolver.generateHighLevelDatatype(jmdDatatype));

		    String moserFunctionType = MoserCommandUtil.getNamedValue(functionSpec, MOSER_FUNCTION_TYPE);
		    // Nullability is reported only when a function type is given and it is not
		    // "validateAll".
		    if (moserFunctionType != null && !moserFunctionType.equals("validateAll"))
		    	jsonObjectList.put(NULLABLE, rsapiColumn.getNullsOK());
		}
		// The value returned here is discarded; the JSON response built above is what goes back.
		MoserCommandAdapter.generateValidateResponse(executionEnvironment.getRequestEnvironment(), null, false);
	    if (MoserModuleManager.loggingEnabled())
	    	MoserModuleManager.log(LogLevel.INFO,"Response for valid expression:" + jsonObject.toString());

		itemElement.setText(jsonObject.toString());
		return responseElement;
	}

    private String resolveUsageBasedOnDataType(IDataType columnDt){
		String usage;
    	if (columnDt.isNumeric()){
			usage = "fact";
		}else{
			usage = ATTRIBUTE;
		}
    	return usage;
    }
 }
