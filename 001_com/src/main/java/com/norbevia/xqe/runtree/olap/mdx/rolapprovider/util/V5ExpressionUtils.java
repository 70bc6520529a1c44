/*
 * Plans, and sometimes runs, v5 expressions against a ROLAP cube outside any user query, in order
 * to check security member sets, validate calculated member definitions and check expression
 * syntax. The shared path duplicates the thread's current request environment, sets up a planning
 * environment, builds a metadata connection from a templated connection string, then enters the
 * execution environment context and increments the multi-request reference count. Cleanup runs in
 * reverse order in nested finally blocks: the count is decremented, the context exited, the trace
 * exited and the connection released. checkV5ExpressionSyntax instead builds a fresh environment
 * from a new envelope header through setupEnvironment.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCalculatedMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCube;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class V5ExpressionUtils {
  /**
   * Placeholder token in CONNECTION_TEMPLATE, replaced literally with the cube name when a
   * connection string is built.
   */
  private static final String CUBE_NAME = "$CUBE_NAME$";
  /**
   * Placeholder token in CONNECTION_TEMPLATE for the datasource name; buildDatasourceKey also
   * appends it to a cube name to form a system property key.
   */
  private static final String CM_DATASOURCE_NAME = "$CM_DS_NAME$";
  /**
   * Connection string template; buildMetadataConnection substitutes both placeholder tokens before
   * asking the metadata service for a connection.
   */
  private static final String CONNECTION_TEMPLATE = "dimensionalSource[sourceType=RO; cmDataSource=$CM_DS_NAME$; catalog=ROLAP Catalog; cube=$CUBE_NAME$]";
  /**
   * Request ID given to every environment created here, so validation and member-fetch requests
   * can be told apart from user requests.
   */
  private static final String REQUEST_ID_FOR_VALIDATION = "requestIDForValidation";

    /**
     * Fetch members from a v5 calculated set. The members are used to perform
     * security check on calculation deployment.
     * @param v5Expression A v5 expression of a calculated set
     * @return HashSet of distinct members returned by the expression
     */
    public static HashSet<IMember> executeAndFetchMembers(IHierarchy hierarchy,
            ROLAPCube cube, String v5Expression) {

        // The timer may be null, hence the check below; it is stopped in finally so executions
        // that throw are timed as well.
        ZipiTimer zipiTimer = ZipiBridge.startTimer("DCFetchingMembersFromCube",
                cube.getName());

        try {
            return tryToExecuteAndFetchMembers(hierarchy,cube,v5Expression);

        } finally {
            if (zipiTimer != null) {
                zipiTimer.stop();
            }
        }
    }

    /**
     * Executes the expression and returns the distinct cube members on its first axis; on a normal
     * return the set is never null, because fetchMembers always creates one.
     */
    private static HashSet<IMember> tryToExecuteAndFetchMembers(IHierarchy hierarchy,ROLAPCube cube, String v5Expression) {
        HashSet<IMember> members = null;
        TraceContext traceCtx = TraceContext.enter();
        MetadataConnection metadataConnection = null;

        try {
            // createRequestEnvironment casts the thread's current execution environment, so an
            // execution environment must already be bound to this thread.
            RequestEnvironment reqEnv = createRequestEnvironment(REQUEST_ID_FOR_VALIDATION, hierarchy, cube.getName());
            reqEnv.setCMRequestExecutor(cube.getAccountManager());
            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
            ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
            
            // Must run after the planning environment exists, because buildMetadataConnection
            // writes the cube's default locale into this request environment.
            metadataConnection = buildMetadataConnection(execEnv, cube);
            planEnv.setMetdataConnection(metadataConnection);

            MultiRequestContext multiRequestContext = execEnv.getMultiRequestContext();
            // Entered only after the connection is built; if connection building throws, only the
            // trace context and the connection are cleaned up in the outer finally.
            ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(execEnv);

            // Paired with the decrement in the finally below, which runs whether planning,
            // execution or member fetching succeeds or throws.
            multiRequestContext.incrementRefCount();
            ROLAPLog.logOpStart(LogLevel.TRACE, "ROLAPCubes.Security", "Started fetching members from cube [" + cube.getName() + "] for expression: \"" + v5Expression + "\"");

            try {
                PlannedV5QuerySet plannedQuerySet = V5SubQueryBuilder.planSingleExpressionQuery(v5Expression, planEnv, false, true);
                
                // The pushed data context is popped only after the result set has been released in
                // the inner finally, so release always happens first.
                XDataContext dataContext = execEnv.pushDataContext();
                try {
                    IHybridResultSet rs = null;
                    try {
                        rs = V5SubQueryBuilder.executeSubQuery(dataContext, plannedQuerySet);
                        members = fetchMembers(rs, cube);
                        
                        ROLAPLog.log("ROLAPCubes.Security", "Expression returned " + members.size() + " members.");
                    } finally {
                        if (rs != null) rs.release();
                    }
                } finally {
                    execEnv.popDataContext(dataContext);
                }
            } catch (XQERuntimeException e) {
                ROLAPLog.logError("ROLAPCubes.Security", "Expression evaluation had an error", e);
                // Logged and rethrown unchanged; the finally blocks below still end the log
                // operation, decrement the count and exit the context.
                throw e; // rethrow
            } finally {
                // The nested try makes the context exit run even if logging or the decrement
                // throws.
                try {
                    ROLAPLog.logOpEnd(LogLevel.TRACE, "ROLAPCubes.Security", "Finished fetching members.");
                    multiRequestContext.decrementRefCount();
                } finally {
                    executionEnvironmentContext.exit();
                }
            }
        } finally { 
            // The connection is released last, after the trace context, on every exit path
            // including exceptions.
            traceCtx.exit();          
            if (metadataConnection != null) {
                metadataConnection.release();
            }
        }
        return members;
        
    }
    
    private static MetadataConnection buildMetadataConnection(
            ExecutionEnvironment execEnv, IROLAPCube cube) {
        // The datasource name comes from a JVM system property; for cube "Sales" the key is
        // "Sales$CM_DS_NAME$", and when the property is unset the cube name itself is used.
        String cmDatasourceName = System.getProperty(buildDatasourceKey(cube.getName()));
        //if not found use the cube name (default)
        if (cmDatasourceName == null) {
            cmDatasourceName = cube.getName();
        }

        // Stays null for cube types other than the two checked below, and null is then passed to
        // both locale setters.
        String defaultLocale = null;
        if(cube instanceof ROLAPVirtualCube) {
            defaultLocale = ((ROLAPVirtualCube)cube).getMetaCube().getDefaultLocale();
        }
        else if(cube instanceof ROLAPCube) {
            defaultLocale = ((ROLAPCube)cube).getModelCube().getDefaultLocale();
        }
        
        //Set default locales for the execution environment
        execEnv.getRequestEnvironment().setRunLocale(defaultLocale);
        // Run and expression locales are set to the same default locale before the connection is
        // obtained.
        execEnv.getRequestEnvironment().setExpressionLocale(defaultLocale);
        return buildMetadataConnection(execEnv, cube.getName(), cmDatasourceName);        
    }
    
    private static MetadataConnection buildMetadataConnection(
            ExecutionEnvironment execEnv, String cubeName, String cmDatasourceName) {
        // String.replace is literal, not regex; for cube "Sales" and datasource "SalesDS" the
        // result is "dimensionalSource[sourceType=RO; cmDataSource=SalesDS; catalog=ROLAP Catalog;
        // cube=Sales]".
        String packageConnectionString = CONNECTION_TEMPLATE.replace (CUBE_NAME, cubeName);
        packageConnectionString = packageConnectionString.replace (CM_DATASOURCE_NAME, cmDatasourceName);
        
                
        // The caller owns the returned connection and releases it in a finally block.
        MetadataConnection connection = 
                MetadataService.getInstance().getConnection(
                        "MFW4J", packageConnectionString, execEnv,
                        false);
        return connection;
    }
    
    /**
     * Sets the ID, report name and cube name on the object returned by duplicate(), not on the
     * current request environment object.
     */
    private static RequestEnvironment createRequestEnvironment(String requestID, IHierarchy hierarchy, String cubeName) {
        ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
        RequestEnvironment reqEnv = execEnv.getRequestEnvironment().duplicate();
        reqEnv.setRequestID(requestID);
        // Sub-request ID is cleared so the new request carries only the validation ID.
        reqEnv.setSubRequestID(null);          
        
        if (hierarchy != null){
            // For dimension "Time" and hierarchy "Calendar" the report name is "Time_Calendar";
            // with a null hierarchy the duplicated report name is left as is.
            String reportName = hierarchy.getDimension().getName() + "_" + hierarchy.getName();
            reqEnv.setReportName(reportName);
        }
        reqEnv.setCubeName(cubeName);
        
        return reqEnv;
    }

    /* fetches members for the axis 0 of the result set */
    private static HashSet<IMember> fetchMembers(IHybridResultSet hybridResultSet, ROLAPCube cube) {
        // Empty when the result set has no axes or axis 0 yields no tuples.
        HashSet<IMember> members = new HashSet<IMember>();
        XIterator xIt = null;
        try {
            if (hybridResultSet.getNumAxes() > 0) {
                xIt = hybridResultSet.getAxisIterator(0);
                // The iterator signals its end by returning null.
                for (Object obj = xIt.next(); obj != null; obj = xIt.next()) {
                    ITuple tuple = (ITuple)obj;
                    IMember[] memberArray = tuple.getMembers();
                    // Tuples with no member array are skipped.
                    if (memberArray != null) {
                        for (IMember m : memberArray) {
                            IMember includeMember = m;
                            if (includeMember.isCalculatedMember()){
                               // Map a calculated member back to the cube's member through its original V5 name.
                               String originalV5Name =  ((CalculatedMember)m).getOriginalV5Name();
                                // Calculated measures are looked up by their original name; other
                                // calculated members are rebuilt into an "RO" provider unique name
                                // from the physical part of the original name, then looked up.
                                if (m.isMeasure()){
                                    includeMember = cube.getMeasure(originalV5Name);
                                }else{
                                    includeMember = cube.getCalculatedMember(
                                            UniqueNameGenerator.createProviderMemberUniqueName("RO", UniqueNameGenerator.extractPhysicalPartFromNorbeviaMUN(originalV5Name)));
                                }
                            }
                                
                            // Lookups that find nothing are dropped, and the HashSet drops members
                            // that appear in several tuples.
                            if (includeMember != null) {
                                members.add(includeMember);
                            }
                        }
                    }
                }
            }
        } finally {
            // Released even if a tuple cast or member lookup throws.
            if (null != xIt) xIt.release();
        }
        return members;
    }

    /**
     * Public so the key used for the system property lookup in buildMetadataConnection can be
     * formed elsewhere; for cube "Sales" it returns "Sales$CM_DS_NAME$".
     */
    static public String buildDatasourceKey(String cubeName) {
        return cubeName + CM_DATASOURCE_NAME;
    }

    /**
     * Validates the V5 expressions added by user in Model Security.
     */
    public static final boolean validateSimpleExpression(ROLAPCube cube,
    		String v5Expression, StringBuilder planningException, Map<String, Object> queryProperties, boolean isModelSecurityCheckRequired) {

        // Only plans the expression and never executes it; the result is decided by whether
        // planning throws.
        TraceContext traceCtx = TraceContext.enter();
        MetadataConnection metadataConnection = null;
        
        try {
            // No hierarchy is passed, so the report name stays as duplicated, and unlike the
            // member fetch no CM request executor is set.
            RequestEnvironment reqEnv = createRequestEnvironment(REQUEST_ID_FOR_VALIDATION, null /* hierarchy */, cube.getName());
            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
            ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
            
            MultiRequestContext multiRequestContext = execEnv.getMultiRequestContext();
            ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(execEnv);
            multiRequestContext.incrementRefCount();
            
            try {
                try {
                    // Built after the context is entered, so if it throws, the early return still
                    // decrements the count and exits the context.
                    metadataConnection = buildMetadataConnection(execEnv, cube);
                } catch (XQERuntimeException rte) {
                    // if any error, skip
                   
                    return true;
                }
                planEnv.setMetdataConnection(metadataConnection);
                
                try {
                	// The planned query set is discarded; only a thrown XQERuntimeException
                	// affects the result.
                	V5SubQueryBuilder.planSingleExpressionQuery(
                    		v5Expression, planEnv, null, queryProperties, isModelSecurityCheckRequired, false);
                } catch (XQERuntimeException e) {
                	// Planning errors with this message key still count as valid: the message is
                	// appended when a builder was given, and true is returned.
                	if (e.getMessageKey() == XQEMessageKeys.WRN_InvalidPromptOrPromptmanyFormat){	
                       	if(planningException!=null)	
                    		planningException.append(e.getMessage());                                            
                       	return true;    		
                	}
                	// Every other planning error appends its message when planningException is
                	// non-null and yields false.
                	if(planningException!=null)
                		planningException.append(e.getMessage());
                 	
                    return false;
                } 
            } finally {
                try {
                    multiRequestContext.decrementRefCount();
                } finally {
                    executionEnvironmentContext.exit();              
                }
            }    
            
            // Reached only when the connection was built and planning raised no
            // XQERuntimeException.
            return true;
        } finally { 
            traceCtx.exit();          
            if (metadataConnection != null) {
                metadataConnection.release();
            }            
        }
        
    }
    
    /** 
     * Validates a MUN referenced in the calculated member definitions. In some cases, the calculated
     * member itself is in the cube (when we are validating the calculated members for IBM Norbevia Cube), in which
     * case we do not perform any additional MUN validation.
     * @param cube the IBM Norbevia Cube or Virtual Cube with external Measure Groups.
     * @param rolapMember The ROLAP Representation of the member from which V5 definition is made out of.
     * @param calcName the calculated member name we are validating (which should be returned from the query).
     * @return true if the calculated member definition is valid.
     * 
     */
    
    public static final boolean validateCalculatedMemberDefinition(
            IHierarchy hierarchy, IROLAPCube cube, IROLAPMember rolapMember, String calcName) {

        // The timer is keyed by the name from ZipiContext.getQRDName() rather than by the cube
        // name.
        ZipiTimer zipiTimer = ZipiBridge.startTimer(
                "DCValidateExpression", ZipiContext.getQRDName());

        try {
            return tryToValidateCalculatedMemberDefinition(hierarchy,cube,rolapMember,calcName);

        } finally {
            if (zipiTimer != null) {
                zipiTimer.stop();
            }
        }
    }

    /**
     * Plans the calculated member's own v5 definition and, when required, checks that each
     * referenced MUN exists in the cube; a failure returns false and records the member as invalid
     * on the cube.
     */
    private  static boolean tryToValidateCalculatedMemberDefinition(
            IHierarchy hierarchy, IROLAPCube cube, IROLAPMember rolapMember, String calcName) {

        TraceContext traceCtx = TraceContext.enter();
        MetadataConnection metadataConnection = null;

        try {
            RequestEnvironment reqEnv = createRequestEnvironment(REQUEST_ID_FOR_VALIDATION, hierarchy,cube.getName());
            // This cast, and the one before MUN validation, require the cube to be a ROLAPCube,
            // otherwise a ClassCastException is thrown.
            reqEnv.setCMRequestExecutor(((ROLAPCube)cube).getAccountManager());
            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
            ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();

            ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(execEnv);
            MultiRequestContext multiRequestContext = execEnv.getMultiRequestContext();
            multiRequestContext.incrementRefCount();
            try {
                try {
                    metadataConnection = buildMetadataConnection(execEnv, cube);
                } catch (XQERuntimeException rte) {
                    // if any error, skip
                    ROLAPLog.logError("ROLAPCubes.Loader", "Error trying to get metadata connection when validating CM : " + rolapMember, rte);
                    // A failure to get a metadata connection is logged and treated as valid; the
                    // finally blocks still decrement and exit.
                    return true;
                }

                // Measures and virtual calculated measures use their unique caption; any other
                // member must be a ROLAPCalculatedMember, whose unique name is qualified by the
                // cube name.
                String v5Expression = null;
                if (rolapMember instanceof ROLAPMeasure) {
                    // calculatedMember represents a Measure here, unlike the case of getting a calculated member 
                    // created in the cube. They are "calculated" only in the fact that they are not
                    // physically present in the database. Their v5 definition is a reference ([..]) 
                    // to the fact, as defined in the cube model.
                    v5Expression = ((ROLAPMeasure)rolapMember).getV5UniqueCaption();
                } else if (rolapMember instanceof ROLAPVirtualCalculatedMeasure) {
                    v5Expression = ((ROLAPVirtualCalculatedMeasure)rolapMember).getV5UniqueCaption();
                } else {
                    // create the V5 definition out of the ROLAP Member.
                    v5Expression = ((ROLAPCalculatedMember)rolapMember).getV5UniqueName(cube.getName());
                }

                planEnv.setMetdataConnection(metadataConnection);                

                ROLAPLog.logOpStart(LogLevel.TRACE, "ROLAPCubes.Loader", "Validating expression: " + v5Expression);

                try {
                    // Filled during planning with the member unique names the expression
                    // references explicitly, which validateMUNs then checks.
                    ArrayList<V5MemberUniqueName> explicitMUNs = new ArrayList<V5MemberUniqueName>();
                    Map<String, Object> queryProperties = new HashMap<String, Object>();                                       
                    // The planner receives an empty list under the
                    // "calculatedDefaultMembersMaskList" key.
                    queryProperties.put("calculatedDefaultMembersMaskList", new ArrayList<>());                    
                    
                    V5SubQueryBuilder.planSingleExpressionQuery(
                            			v5Expression, planEnv, explicitMUNs, queryProperties, false, false);

                    // MUNs are checked only when the cube's isValidateCube flag is false; a MUN
                    // failure throws an XQERuntimeException, which the catch below handles like a
                    // planning error.
                    if (!((ROLAPCube)cube).isValidateCube()){
                    	validateMUNs(explicitMUNs, cube, v5Expression);
                    }

                } catch (XQERuntimeException e) {
                    String errorMessage = null;
                    // Checking if we need to perform the extra check to validate the calculated member where SQL optimization can be applied
                    // Below is the error code returned from QueryPlanner if the member need not to be invalidated, but SQL optimized.
                    if (cube instanceof IROLAPCube && (e.getMessageKey() == XQEMessageKeys.WRN_InvalidPromptOrPromptmanyFormat)){
                        // This message key logs a warning and returns true without marking the
                        // member invalid; this path and the one below both call
                        // hierarchy.getUniqueName(), so they need a non-null hierarchy.
                        errorMessage = XQEMessages.getMessage(XQEMessageKeys.WRN_CalculatedMemberToBeOptimized, XQEMessages.getCurrProductLocale(), new Object[]{calcName, hierarchy.getUniqueName()} );
                        ROLAPLog.logError("ROLAPCubes.Loader", errorMessage, e); 
                        return true;
                    }

                    if(cube instanceof IROLAPCube){
                        errorMessage = XQEMessages.getMessage(XQEMessageKeys.ROL_InvalidCalculatedMemberDefinition, XQEMessages.getCurrProductLocale(), new Object[]{calcName, hierarchy.getUniqueName()} );
                        ROLAPLog.logError("ROLAPCubes.Loader", errorMessage, e); 

                        // Records the calculated member name as invalid for this hierarchy on the
                        // cube before returning false.
                        cube.addInvalidCalculatedMember(hierarchy, calcName);
                    }
                    return false;
                } finally {
                    // Runs on every exit from the planning block, including both early returns
                    // from the catch.
                    ROLAPLog.logOpEnd(LogLevel.TRACE, "ROLAPCubes.Loader", "Finished validating expression.");
                }

            } finally { 
                try {
                    multiRequestContext.decrementRefCount();
                } finally {
                    executionEnvironmentContext.exit();
                }
            }

            // Reached when planning and any MUN check both pass.
            return true;        
        } finally { 
            traceCtx.exit();          
            if (metadataConnection != null) {
                metadataConnection.release();
            }            
        }

        
    }

    /**
     * Validates MUNs against a cube.
     * @param munList List of MUN nodes
     * @param cube The cube.
     * @param self The validated name to be eliminated from MUN arguments as a self-reference.
     */
    private static void validateMUNs(ArrayList<V5MemberUniqueName> munList, IROLAPCube cube, String self)
    {
        // Collects every unknown MUN so that one exception can report them all at once.
        ArrayList<IXQEQueryNode> invalidMUNs = new ArrayList<IXQEQueryNode>();

        for (V5MemberUniqueName mun : munList){
            // A MUN whose native name equals the validated expression is a self-reference and is
            // skipped; for a calculated member that expression is its own unique name.
            if (!mun.getNativeName().equals(self)){
                // The MUN is converted to an "RO" provider name from its physical part; it is
                // valid when the cube finds it as a regular member or as a calculated member.
                String externalName = UniqueNameGenerator.createProviderMemberUniqueName("RO", UniqueNameGenerator.extractPhysicalPartFromNorbeviaMUN(mun.getNativeName()));
                if(cube.findMember(externalName)==null && cube instanceof IROLAPCube && cube.getCalculatedMember(externalName)==null){
                    invalidMUNs.add(mun);
                }
            }
        }

        // With invalid names A and B the exception argument is "A,B," and keeps the trailing
        // comma.
        if (invalidMUNs.size() > 0){
            StringBuilder listOfMember = new StringBuilder();
            for(IXQEQueryNode mun : invalidMUNs){
                listOfMember.append(((V5MemberUniqueName)mun).getNativeName());
                listOfMember.append(",");
            }
            throw new XQERuntimeException(XQEMessageKeys.ROL_CalculatedMemberDefinitionHasInvalidMUNs, listOfMember.toString());
        }
    }


    /*
     * checks syntactic validity of a v5 expression.
     */
    public final static IXQEQueryNode checkV5ExpressionSyntax (String expression) throws com.norbevia.xqe.exception.XQERuntimeException
    {
        // Null or empty input returns null before any environment is created.
        if(expression == null || expression.length() == 0){
            return null;
        }
        // Uses a new envelope's header instead of the thread's current environment; detach removes
        // the header from its document before setupEnvironment clones it.
        BIBusEnvelope envelope = new BIBusEnvelope();
        Element bibusHeader = envelope.getBIBusHeader();
        bibusHeader.detach();
        RequestEnvironment reqEnv = setupEnvironment ( bibusHeader );
        String requestID = REQUEST_ID_FOR_VALIDATION;
        reqEnv.setRequestID(requestID);
        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
        ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
        MultiRequestContext multiRequestContext = execEnv.getMultiRequestContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(execEnv);
        multiRequestContext.incrementRefCount();

        try {
            // Macro expansion runs only when the expression contains '#', and is called with null
            // as its first argument.
            if (expression.contains("#")) {
                MacroExpander expander = new MacroExpander();
                expression = expander.expand(null, planEnv, expression);
            }

            // Parse the V5 expression into a query node
            IXQEQueryNode node = V5ExpressionProcessor.parse(expression, planEnv, reqEnv.getExpressionLocale());
            // Parsing errors propagate as XQERuntimeException after the finally block has run.
            return node;
        } finally {
            // Decrement comes before the context exit, the reverse of the setup order.
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }

    }
    /*
     * set up request environment
     */
    public static RequestEnvironment setupEnvironment(Element biBusHeader)
    {
        // The header is cloned, so the request environment does not share the caller's element;
        // each call gets a random session context ID and an empty connection element.
        RequestEnvironment reqEnv = new RequestEnvironment((Element) biBusHeader.clone()); 
        QueryEngine.getInstance().configureRequestEnvironment(reqEnv);
        ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
        execEnv.setConnectionElement(DocumentHelper.createElement("connection"));
        reqEnv.setSessionContextID(UUID.randomUUID().toString());
        // The multi-request context is configured only after the session context ID has been set,
        // with null as its second argument.
        QueryEngine.getInstance().configureMultiRequestContext(reqEnv, null);
        return reqEnv;
    }

	/** 
     * Identifiers used in the expression.
     * @param queryNode  Query node for the whole expression.
     * 
     * @return A list of strings containing identifiers in the expression.
     * 
     */
    
    public static List<String> getExpressionIdentifiers(IXQEQueryNode queryNode) {
        // 201030 is the node type of V5MultiPartIdentifier nodes
        IXQEQueryNode[] v5MultiPartIdentifierNodes  = queryNode.getChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
    	
    	// Stays empty when the node has no multipart identifier children; null identifiers are
    	// skipped, and order follows the array returned by getChildrenOfType.
    	ArrayList<String> identifiersList = new ArrayList<String>();
    	if (v5MultiPartIdentifierNodes != null) {
    	    for(int index = 0; index < v5MultiPartIdentifierNodes.length; index++) {
    	        String identifier = ((V5MultiPartIdentifier)v5MultiPartIdentifierNodes[index]).getIdentifier();
    	        if(identifier!= null) {
    	            identifiersList.add(identifier);
    	        }
    	    }
    	}
    	
    	return identifiersList;
    }
}
