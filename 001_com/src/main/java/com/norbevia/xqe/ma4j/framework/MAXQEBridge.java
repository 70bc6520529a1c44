/*
 * Turns an XMAQuery runtree node into a metadata query, runs it and returns the response document.
 * processQuery first copies the request locales, passport, depth, start point, model path,
 * property lists and collection restrictions into an MAQueryInfo and a fresh MAMetadataParameters.
 * It then initializes the parser, builds the constraint tree and runs MAQueryExecutor. If the
 * start point given to the query parses as a member unique name, the executor still runs, but its
 * result is replaced by an empty document containing response/ResponseRoot. getStartAtRef and
 * getStartingElementType read from the executor, so they only give results after processQuery.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoObject;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.ast.XQEUberNodeFactory;
import com.norbevia.xqe.ast.macro.MXNodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeFactory;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeFactory;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMACollection;
import com.norbevia.xqe.runtree.ma.XMAGlobalProperty;
import com.norbevia.xqe.runtree.ma.XMAQuery;
import com.norbevia.xqe.runtree.ma.XMARequest;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MAXQEBridge {
    /**
     * Only the parser and the query info are created here; the gateway, the metadata parameters
     * and the constraint processor stay null until processQuery runs.
     */
    public MAXQEBridge(XMAQuery xmaQuery, XDataContext context) {
        mXmaQuery = xmaQuery;
        mContext = context;
        queryParser = new MAQueryParser();
        mQueryInfo = new MAQueryInfo();
    } // end

    public Document processQuery() {
        // Must run before the executor is built, because it sets mGateway, initializes queryParser
        // and creates constraintProcessor, which the constructor call on the next step receives.
        initializeMAFromXQERuntree();
        Document responseElement = null;
        
        mQueryExecutor = new MAQueryExecutor(mGateway, queryParser, constraintProcessor, ((ExecutionEnvironment)mContext.getEnvironment()).getPAC());
        mQueryExecutor.executeQuery();
        
        // The executor has already run by this point, even when its response is thrown away for a
        // member unique name start point.
        if(checkForMUNInStart()) {
            //synth empty bus:response
            responseElement= DocumentHelper.createDocument();
            Element response = responseElement.addElement(RESPONSE);
            response.addElement(RESPONSE_ROOT); 
        }
        else {
            responseElement = mQueryExecutor.getResponseDOM();
        }
        return responseElement;
    } // end
    
    /**
     * Has no null check, so calling it before processQuery throws NullPointerException.
     */
    public String getStartAtRef() {
        return mQueryExecutor.getStartAtRef();
    } // end
    
    public String getStartingElementType() {
        if (mQueryExecutor != null) {
            return mQueryExecutor.getStartingElementType();
        }
        else {
            return null;
        }
    } // end


    /**
     * Initialize the query info and metadata parameters from the runtree query node:
     * locales, depth, start point, data source, properties and constraints.
     */
    private void initializeMAFromXQERuntree() { 
        // A new parameter object is made on each call, while mQueryInfo is the one created in the
        // constructor.
        metadataParameters = new MAMetadataParameters();
        ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
        RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
        mQueryInfo.setRunLocale(LocaleConverter.toString(reqEnv.getRunLocale()));  
        mQueryInfo.setProductLocale(LocaleConverter.toString(reqEnv.getProductLocale()));
        mQueryInfo.setCAMPassport(reqEnv.getCAMPassport());
        int depth = mXmaQuery.getDepth();
        metadataParameters.setDepth(depth);
        
        String startAtRef = mXmaQuery.getStartAtRef();
        mQueryInfo.setInitialStartAtRef(startAtRef);      // kept to check later whether startAtRef included a MUN
        
        if (null != startAtRef) {
            if(startAtRef.contains("]->:[") || startAtRef.contains("]->[")) { //in case the startAtRef is a MUN, only want the first part, e.g. the _ActualProfit
                // Only the left part of the member unique name goes to the parser, while the
                // unchanged value was stored above so that checkForMUNInStart can test the full
                // string.
                startAtRef = UniqueNameGenerator.extractLeftPartFromNorbeviaMUN(startAtRef);
            }
        }
        
        String startAtPath = mXmaQuery.getStartAt();
        mQueryInfo.setInitialStartAtPath(startAtPath);
        
        if (null != startAtPath) {
            if(startAtPath.contains("]->:[") || startAtPath.contains("]->[")) { //in case the startAtPath is a MUN, only want the first part, e.g. the _ActualProfit
                startAtPath = UniqueNameGenerator.extractLeftPartFromNorbeviaMUN(startAtPath);
            }
        }
        
        String authLocale = mXmaQuery.getAuthoringLocale();
        mQueryInfo.setAuthoringLocale(authLocale);

        mQueryInfo.setStartAtPath(startAtPath);
        mQueryInfo.setStartAtRef(startAtRef);
        if (mXmaQuery.getType() == XNodeTypeEnum.XMAFUNCTIONQUERY) {
            mQueryInfo.setIsFunction(true);
        }
        
        
        // check for _enumLabels
         
        String enumLabels = mXmaQuery.getEnumLabels();
        // These three values are passed on even when the query node did not set them, so null may
        // reach addAttributeProperty.
        metadataParameters.addAttributeProperty("_enumLabels", enumLabels);
        
        // check if we gonna return v5
        String generateV5 = mXmaQuery.getGenerateV5();
        metadataParameters.addAttributeProperty("GenerateV5", generateV5);
        
        // see if we need to return ParentPathRefs 
        String hasPaths = mXmaQuery.getMultiplePathsFlag();
        metadataParameters.addAttributeProperty("hasMultipleStartPaths", hasPaths);
        
        IXQEQueryNode requestAncestor = mXmaQuery.getAncestorOfType(XNodeTypeEnum.XMAREQUEST);

        // Without an XMAREQUEST ancestor, the data source and the model search path are left
        // unset.
        if (requestAncestor != null) {
            XMARequest requestNode = (XMARequest)requestAncestor;
            String connectionString = requestNode.getModelPath();
            String updatedConnectionString = null;
            String packagePath = null;

            // A null or empty model path leaves both values null, and the null values are still
            // stored below.
            if (null != connectionString && connectionString.length() > 0) {
                // A bare package name becomes a search path: for a name such as Sales, the package
                // path is /content/package[@name=<XPath literal of Sales>] and the model path adds
                // /model[last()], which is XPath for the last model element in the package.
                if (connectionString.indexOf("@") == -1) {
                    
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("/content/package[@name="). append(XMLUtils.xPathLiteral(connectionString)).append("]");
                    packagePath = buffer.toString();
                    buffer.append("/model[last()]");
                    updatedConnectionString = buffer.toString();
                } else {
                    updatedConnectionString = connectionString;
                    // A path containing "@" is used as the model search path unchanged, and the
                    // package path is cut just after the "]" that closes the package step; for
                    // example, /content/package[@name='S']/model[@name='m'] gives
                    // /content/package[@name='S']. If "]/model" is absent, the whole string is the
                    // package path.
                    int index = connectionString.indexOf("]/model");
                    
                    if (index != -1) {
                        packagePath = connectionString.substring(0, index + 1);
                    } else {
                        packagePath = connectionString;
                    }
                }
            }
            mQueryInfo.setDataSource(packagePath);
            mQueryInfo.setModelSearchPath(updatedConnectionString);
        }
        
        Set<String> internalProperties = mXmaQuery.getInternalProperties();
        // Internal property names get a "_" prefix before they are added, while query hint names
        // are added as they stand.
        appendInternalProperties(internalProperties);
        
        Set<String> queryHintProperties = mXmaQuery.getQueryHintProperties();
        appendPlainProperties(queryHintProperties);
        
        // The gateway may be null if the context has no "gateway" property; in that case the
        // effective authoring locales are not calculated below.
        mGateway = (MFWGateway)mContext.getProperty("gateway");
        metadataParameters.addQueryInfo(mQueryInfo);
        
        // Collections, restricted properties and global properties are gathered into
        // metadataParameters here, before queryParser.initialize receives the same object.
        getProperties();
        queryParser.initialize(metadataParameters);
        if (mGateway != null) { 
             queryParser.calcEffectiveAuthoringLocales(mGateway);
        }

        // Runs last because it reads the working locales from the parser, after
        // calcEffectiveAuthoringLocales may have set them.
        prepareConstraints();       
    }// end of function 
    
    private void appendInternalProperties(Set<String> properties) {
        if (properties != null) {
            String name = null;
            for (Iterator<String> it = properties.iterator(); it.hasNext();) {
                // For example, a property named foo is registered as _foo.
                name = "_" + it.next();
                metadataParameters.addInternalProperty(name);
            }// endfor
        }// endif
    } // end
    
    private void appendPlainProperties(Set<String> properties) {
        if (properties != null) {
            String name = null;
            for (Iterator<String> it = properties.iterator(); it.hasNext();) {
                name = it.next();
                metadataParameters.addPlainProperty(name);
            }// endfor
        }// endif
    } // end

    private void prepareConstraints() { 
        MAWorkingLocales workLocales = queryParser.getWorkingLocales();
        String effectLocale = workLocales.getEffectiveLocale();
        // The constraint tree is built using the effective locale from the parser's working
        // locales, not the authoring locale stored in the query info.
        constraintProcessor = new MAConstraintProcessor (mGateway); 
        constraintProcessor.buildCOnstraintsTreeFromConstraintRunTree(mXmaQuery, mContext, effectLocale); 
    }

    private void getProperties() {
        // Starts a depth-first walk of the query node's children; processChildNode and
        // browseCollection call each other, so nested collections are registered after their
        // parent.
        IXQEQueryNode[] children = mXmaQuery.getChildren();
        for (IXQEQueryNode child : children) {
            processChildNode(child);
        }// endfor
    }
  
    private void browseCollection(XMACollection collection) {
        IXQEQueryNode[] children = collection.getChildren();
        for (IXQEQueryNode child : children) {
            processChildNode(child);
        }// endfor
    }
    
    private void processChildNode(IXQEQueryNode child) {
        if (child instanceof XMACollection) {
            XMACollection childCollection = (XMACollection) child;
            String collectionName = childCollection.getName();
          
            // A collection named "namespace" is registered, and its properties restricted, under
            // the name "folder".
            if(collectionName.equals(namespace)) {
                collectionName = folder;
            }
            
            metadataParameters.addCollection(collectionName);
            
            String[] propNames = childCollection.getMaProperties();
            
            // The collection's own restricted properties are added before its nested children are
            // visited.
            appendRestrictedProperties(collectionName, propNames); 
            browseCollection(childCollection);
        }
        
        // A global property is registered by its name only.
        if(child instanceof XMAGlobalProperty ) { 
            XMAGlobalProperty globalProperty = (XMAGlobalProperty) child;
            String globalName = globalProperty.getName();
            
            metadataParameters.addGlobalProperty(globalName);
        }
    }// end

    private void appendRestrictedProperties(String collectionName, String[] propNames) {
        for (int k = 0; k < propNames.length; k++) {
            String propertyName = propNames[k];
            // The name "sources" is registered as "dataSourceRef", and "*" is expanded into the
            // model's property names for that collection instead of being stored.
            if(propertyName.equals("sources")) { 
                propertyName = "dataSourceRef";
            }
            if (propertyName.equals("*")) {
                getAllPropertiesNames(collectionName);
            } else {
                metadataParameters.addRestrictedProperty(collectionName, propertyName);
            }// endif
        }// endfor
    }// end

    private void getAllPropertiesNames(String collectionName) {
        
        // The collection name is mapped to a resource ID and then to model info; when no info is
        // found, nothing is added for "*".
        MFWModel mfwModel = MFWModel.getInstance();
        short rid = MFWModelRes.getInstance().getResourceID(collectionName);
        MFWInfo info = mfwModel.findInfoByRID(rid);
        if(info != null) {
            // A collection whose model info is named "namespace" or "folder" also gets the
            // "isNamespace" property.
            if(info.getName().equals(namespace) || info.getName().equals(folder)) {
                metadataParameters.addRestrictedProperty(collectionName, "isNamespace");
            }
            MFWInfo[] childInfos = ((MFWInfoObject)(Object)info).getChildrenInfo();
            if(childInfos.length > 0) {
                for (int i = 0; i < childInfos.length; i++) {
                    MFWInfo childInfo = childInfos[i];
                    // A child is added if it is a property node or has one of the six listed
                    // resource IDs, so name, description, screenTip, rootCaption, dimensions and
                    // hierarchies children are included even when they are not property nodes.
                    if (childInfo.getNodeType() == MFWInfo.NODE_TYPE_PROPERTY
                            || childInfo.getRID() == MFWModelRes.getInstance().RID_name
                            || childInfo.getRID() == MFWModelRes.getInstance().RID_description
                            || childInfo.getRID() == MFWModelRes.getInstance().RID_screenTip
                            || childInfo.getRID() == MFWModelRes.getInstance().RID_rootCaption
                            || childInfo.getRID() == MFWModelRes.getInstance().RID_dimensions 
                            || childInfo.getRID() == MFWModelRes.getInstance().RID_hierarchies
                          ) {
                        metadataParameters.addRestrictedProperty(collectionName, childInfo.getName());
                    }
                } 
            }
        }
    } //end

    /**
     * Tests whether the initial start path, or otherwise the initial start reference,
     * is a raw member unique name. In that case an empty response is returned.
     */
    private boolean checkForMUNInStart() {
        String startAtPath = mQueryInfo.getInitialStartAtPath();
        String startAtRef = mQueryInfo.getInitialStartAtRef();
        // The start path takes precedence; the start reference is only tested when the path is
        // null or empty. For example, an empty path with the reference [a]->[b] tests the
        // reference.
        if (startAtPath != null && startAtPath.length() > 0 ) {
            return checkForMUNInStart(startAtPath);
        }
        else if (startAtRef != null && startAtRef.length() > 0) {
            return checkForMUNInStart(startAtRef);
        }
        return false;
    }
    
    private boolean checkForMUNInStart(String startPoint) {
        // a start point without "->" cannot be a MUN
        if (startPoint.indexOf("->") == -1) { 
            return false;
        }
        
        // A parse that throws XQERuntimeException counts as not being a member unique name; other
        // exceptions propagate to processQuery.
        IXQEQueryNode startNode = null;
        try {
            // Parsing uses the authoring locale read from the query node.
            Locale locale = LocaleConverter.strToLocale(mQueryInfo.getAuthoringLocale());
            PlanningEnvironment planningEnvironment = getPlanningEnvironment();
            startNode = V5ExpressionProcessor.parse(startPoint, planningEnvironment, locale);   
        } catch (XQERuntimeException e) {
            startNode = null;
        }
        if (startNode == null)
            return false;
        
        // the parsed start point must be a member unique name expression
        return startNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME;
    }

    
    private PlanningEnvironment getPlanningEnvironment() {
        // Builds a new planning environment on every call, with a fresh trace, ID generator and
        // node factory that combines the V5, V5 expression and macro node factories.
        ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
        PlanningEnvironment planningEnvironment = QueryPlanner.setupEnvironment(execEnv.getRequestEnvironment()); 
        XQETrace trace = new XQETrace(); 
    
        XQEIDGenerator nodeIDGenerator = new XQEIDGenerator();
 
        XQEUberNodeFactory nodeFactory = new XQEUberNodeFactory();
        nodeFactory.addNodeFactory(new V5NodeFactory());
        nodeFactory.addNodeFactory(new V5ExpNodeFactory());
        nodeFactory.addNodeFactory(new MXNodeFactory());
        nodeFactory.setNodeIDGenerator(nodeIDGenerator);  
        nodeFactory.setTrace(trace);
        nodeFactory.setPlanningEnvironment(planningEnvironment);

        //need to establish a trace
        planningEnvironment.setTrace(trace);
        // The factory and the environment each point at the other and share the same trace
        // instance.
        planningEnvironment.setNodeFactory(nodeFactory);
        return planningEnvironment;
    }
    
    
    private XMAQuery mXmaQuery = null;
    private MAQueryParser queryParser = null;
    private MAQueryExecutor mQueryExecutor = null;
    private MAQueryInfo mQueryInfo = null;
    private XDataContext mContext = null;
    private MAMetadataParameters metadataParameters = null;
    private MAConstraintProcessor constraintProcessor = null;
    /**
     * Element names used for the empty response that processQuery builds for member unique name
     * start points.
     */
    private static final String RESPONSE = "response";
    private static final String RESPONSE_ROOT = "ResponseRoot";
    /**
     * Compared in processChildNode and getAllPropertiesNames, where collection and info names are
     * matched against these two values.
     */
    private String folder = "folder";
    private String namespace = "namespace";
    /**
     * Package-private, and stays null until initializeMAFromXQERuntree reads it from the context.
     */
    MFWGateway  mGateway = null;
}
