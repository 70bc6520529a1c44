/*
 * Serves the ROLAPFMRequests SOAP operation. A rolapGetMembers body returns a page of hierarchy
 * members described by an inline model, and a validateV5 body checks standalone expressions.
 * executeRequest sets up the execution, multi-request and planning environments, dispatches the
 * request, serializes the MemberInfo or ExpressionInfo results, and turns any failure into a SOAP
 * fault. Virtual cubes are answered through ROLAPVirtualCubeModel; recursive and level-based
 * hierarchies build a V5 query with createV5QuerySet, read its rows, then add calculated and
 * relative-time members. The level keys written for each member are parsed back by RequestInfo on
 * the next children request, and an int[] range carries paging start, count and total.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.exception.ISOAPFault;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPQueryResultIterator;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPDataMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPHierarchyMemberLoader;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberQuery;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPProvider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQuery;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryResultIteratorFactory;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPRelativeTimeMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaConstants;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.DummyVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.IROLAPVirtualCubeDef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCubeDef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocumentFactory;

public class FMRequestAdapter extends RequestAdapter {

    /**
     * A hierarchy element may hold one allLevelName child per locale; getAllLevelName picks the
     * one whose locale matches the model default locale.
     */
    private static final String ALL_LEVEL_NAME_TAG = "allLevelName";
    private static final String LOCALE_ATTR = "locale";
    /**
     * A system property key, not the separator itself; buildSoapFaultResponseAdapter looks the
     * separator up with it for every line it writes.
     */
    private static final String LINE_SEPARATOR = "line.separator";
    /**
     * The levelKeys text is a run of sibling key elements, so it is wrapped in this root tag and
     * its closing tag before dom4j parses it, because XML allows only one root element.
     */
    public static final String START_ROOT_TAG = "<root>";
    public static final String END_ROOT_TAG = "</root>";
    /**
     * In cubing-services-compatible mode, checkIfRemovePaddingMembers strips trailing segments of
     * this form from a parent path, repeatedly, before a named child is appended to it.
     */
    private static final String BLANK_FILLER_NAME = ".[]";
    public static final String BLANK = "";

    /**
     * generateMemberInfoElement writes each level key between these tags as text; RequestInfo and
     * getChildrenRecursive read the same text back through KEY_ELEMENT_NAME.
     */
    private static final String START_KEY_TAG = "<key>";
    private static final String END_KEY_TAG = "</key>";
    /**
     * Page size placed in range[1] when a children request carries no range element.
     * Hierarchy-roots requests are never sliced, so it does not limit them.
     */
    private static final int DEFAULT_RANGE = 100;
    private static final String TRUE = "true";
    /**
     * Query name. A single query name is used for all requests.
     */
    private static final String QUERY_NAME = "FMRequestMemberQuery";
    public static final String DEFAULT_RUN_LOCALE = "en-us";

    public static final String MODELDEFAULTLOCALE = "modelDefaultLocale";
    public static final String PRODUCTLOCALE = "productLocale";
    public static final String RUNLOCALE = "runLocale";
    public static final String CONTENTLOCALE = "contentLocale";

    /**
     * Returned by getOperationName. The request body must then hold either a rolapGetMembers or a
     * validateV5 element for executeRequest to act.
     */
    public static final String ROLAP_FM_SOAP_OP_NAME = "ROLAPFMRequests";
    public static final String VALIDATE_ELEMENT_NAME = "validateV5";
    /**
     * executeRequest looks for this element first, so a body that holds both it and validateV5 is
     * handled as a members request only.
     */
    public static final String ROLAP_GET_MEMBERS_ELEMENT_NAME = "rolapGetMembers";
    public static final String VALIDATE_RESPONSE_ELEMENT_NAME = "validateV5Response";
    public static final String STANDALONE_EXPRESSION_ELEMENT_NAME = "standaloneExpression";
    public static final String ROLAP_GET_MEMBERS_RESPONSE_ELEMENT_NAME = "rolapGetMembersResponse";
    public static final String ROLAP_MEMBERS_ELEMENT_NAME = "members";
    public static final String WARNING_ELEMENT_NAME = "warning";
    public static final String ERROR_ELEMENT_NAME = "error";
    public static final String START_NAME = "start";
    public static final String COUNT_NAME = "count";
    public static final String TOTAL_NAME = "total";
    public static final String ID_ATTRIBUTE_NAME = "id";
    public static final String HAS_ERROR_ATTRIBUTE_NAME = "hasError";
    public static final String EXCPETION_ELEMENT_NAME = "exception";
    public static final String MEMBER_ELEMENT_NAME = "member";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String UNIQUE_NAME_ELEMENT_NAME = "uniqueName";
    public static final String CAPTION_ELEMENT_NAME = "caption";
    public static final String LEVEL_KEYS_ELEMENT_NAME = "levelKeys";
    public static final String KEY_ELEMENT_NAME = "key";
    public static final String RELMODELPATH_ELEMENT_NAME = "relModelPath";
    public static final String ROLAPMODEL_ELEMENT_NAME = "rolapModel";
    public static final String QUERY_HIERARCHY_ROOTS_ELEMENT_NAME = "queryHierarchyRoots";
    public static final String QUERY_CHILDREN_ELEMENT_NAME = "queryChildren";
    public static final String CUBE_ELEMENT_NAME = "cube";
    public static final String DIM_NAME = "dimension";
    public static final String HIER_NAME = "hierarchy";

    public static final String RANGE_ELEMENT_NAME = "range";
    public static final String EXPRESSION_LOCALE_ATTRIBUTE_NAME = "expressionLocale";

    public static final String HAS_ALL_LEVEL_ATTRIBUTE_NAME = "hasAllLevel";
    public static final String YES = "yes";

    public static final String ALL_MEMBER_NAME_ATTRIBUTE_NAME = "allMemberName";

    public static final String LEVEL_REF_ELEMENT_NAME = "levelRef";
    public static final String LEVEL_KEY_REF_ELEMENT_NAME = "levelKeyRef";
    public static final String RELATEDATTRIBUTEREF_ELEMENT_NAME = "relatedAttributeRef";
    public static final String DEFAULTATTRIBUTEREF_ELEMENT_NAME = "defaultAttributeRef";
    public static final String ORDERATTRIBUTEREF_ELEMENT_NAME = "orderAttributeRef";
    public static final String CAPTIONATTRIBUTEREF_ELEMENT_NAME = "captionAttributeRef";
    public static final String DESCRIPTIONATTRIBUTEREF_ELEMENT_NAME = "descriptionAttributeRef";
    public static final String ATTRIBUTE_ELEMENT_NAME = "attribute";
    public static final String REFOBJECT_ATTRIBUTE_NAME = "refObject";
    public static final String QUERY_ITEM_ELEMENT_NAME = "queryItem";
    public static final String ORDER_ATTRIBUTE_NAME = "order";
    public static final String CS_COMPATIBLE_ELEMENT_NAME = "cubingServicesCompatible";

    public static final String LEVEL_ELEMENT_NAME = "level";

    public static final String MUN_ELEMENT_NAME = "mun";
    public static final String MODELITEM_ELEMENT_NAME = "modelItem";
    public static final String PATH_ELEMENT_NAME = "path";

    public static final String FILLERDATAMEMBERCAPTION_TYPE = "fillerDataMemberCaptionType";
    public static final String PARENT = "parent";

    public static final String EXPRESSIONS = "expressions";
    public static final String DEPLOYMENT_ATTR_NAME = "deployment";

    public static final String RECURSIVE = "recursive";

    public static final String SHOWMEMBERS_ATTR_NAME = "showMembers";
    /**
     * Column read as the member key from the rows of recursive-hierarchy queries, both for
     * top-level members and for children.
     */
    private static final int PC_MEMBER_KEY_IDX = 1;
    public static final String CALCULATEDMEMBER_ELEMENT_NAME = "calculatedMember";
    /**
     * Sole level key of every calculated member built by createCalculatedMemberInfo. RequestInfo
     * and getChildrenRecursive test incoming keys for it with contains and return no data children
     * when they find it.
     */
    public static final String CALC_MEM_KEY = "CALC_MEM";

    private static final String ALLMEMBERCAPTION_TAG = "allMemberCaption";

    /**
     * The presence of this child under the rolapModel element routes a request to the virtual cube
     * paths.
     */
    private static final String VIRTUALCUBE = "virtualCube";

    /**
     * Sole level key given to members built from virtual cube metadata by the MemberInfo
     * constructors. Extended calculated members built from a Member get RELATIVE_TIME_MEM_KEY
     * instead.
     */
    public static final String VIRTUAL_MEM_KEY = "VIRTUAL_MEM";

    public static final String TIME_ATTRIBUTE_VALUE = "time";

    /**
     * Every RELATIVE_TIME_* key below starts with this string, so one contains test on it detects
     * any relative-time marker in a key list.
     */
    public static final String RELATIVE_TIME_MEM_KEY = "RELATIVE_TIME_MEM";
    /**
     * Used in two roles: as the type key of a current-period member, and as the section marker
     * before the current-period keys that createRelativeTimeMemberInfo appends and RequestInfo
     * splits on.
     */
    public static final String RELATIVE_TIME_CURRENT_PERIOD_KEY = "RELATIVE_TIME_MEM_CURRENT_PERIOD";
    public static final String RELATIVE_TIME_PRIOR_PERIOD_KEY = "RELATIVE_TIME_MEM_PRIOR_PERIOD";
    public static final String RELATIVE_TIME_NEXT_PERIOD_KEY = "RELATIVE_TIME_MEM_NEXT_PERIOD";
    public static final String RELATIVE_TIME_PERIOD_TO_DATE_KEY = "RELATIVE_TIME_MEM_PERIOD_TO_DATE";
    public static final String RELATIVE_TIME_PERIOD_TO_DATE_LAST_CHILD_KEY = "RELATIVE_TIME_MEM_PERIOD_TO_DATE_LAST_CHILD";
    public static final String RELATIVE_TIME_PRIOR_PERIOD_TO_DATE_KEY = "RELATIVE_TIME_MEM_PRIOR_PERIOD_TO_DATE";
    public static final String RELATIVE_TIME_NEXT_PERIOD_TO_DATE_KEY = "RELATIVE_TIME_MEM_NEXT_PERIOD_TO_DATE";
    public static final String RELATIVE_TIME_PERIOD_TO_DATE_CHANGE_KEY = "RELATIVE_TIME_MEM_PERIOD_TO_DATE_CHANGE";
    public static final String RELATIVE_TIME_PERIOD_TO_DATE_GROWTH_KEY = "RELATIVE_TIME_MEM_PERIOD_TO_DATE_GROWTH";
    public static final String RELATIVE_TIME_NEXT_PERIOD_TO_DATE_CHANGE_KEY = "RELATIVE_TIME_MEM_NEXT_PERIOD_TO_DATE_CHANGE";
    public static final String RELATIVE_TIME_NEXT_PERIOD_TO_DATE_GROWTH_KEY = "RELATIVE_TIME_MEM_NEXT_PERIOD_TO_DATE_GROWTH";
    public static final String RELATIVE_TIME_PERIOD_CHILD_REF_KEY = "RELATIVE_TIME_MEM_PERIOD_CHILD_REF";
    public static final String RELATIVE_TIME_CUSTOM_SIMPLE = "RELATIVE_TIME_MEM_CUSTOM_SIMPLE";
    public static final String RELATIVE_TIME_CUSTOM_PERIOD_TO_DATE = "RELATIVE_TIME_MEM_CUSTOM_PERIOD_TO_DATE";
    public static final String RELATIVE_TIME_CUSTOM_ROLLING_TOTAL = "RELATIVE_TIME_MEM_CUSTOM_ROLLING_TOTAL";

    /**
     * Hierarchy attribute that must equal true, in any case, for getChildrenStandard and
     * getHierarchyRootsFromStandard to add relative-time members.
     */
    public static final String HASRELATIVETIMEMEMBERS_ATTRIBUTE_NAME = "hasRelativeTimeMembers";

    public static final String CURRENTPERIODEXPRESSION_ELEMENT_NAME = "currentPeriodExpression";

    public static final String SHOWRELATIVETIMEPRIORPERIODMEMBERS_ATTRIBUTE_NAME = "showRelativeTimePriorPeriodMembers";
    public static final String SHOWRELATIVETIMENEXTPERIODMEMBERS_ATTRIBUTE_NAME = "showRelativeTimeNextPeriodMembers";
    public static final String SHOWRELATIVETIMESUBTREEMEMBERS_ATTRIBUTE_NAME = "showRelativeTimeSubtreeMembers";

    public static final String CUSTOM_SIMPLE_RELATIVE_TIME_MEMBER = "customSimpleRelativeTimeMember";

    public static final String CUSTOM_PTD_RELATIVE_TIME_MEMBER = "customPTDRelativeTimeMember";

    public static final String CUSTOM_ROLLIN_TOTAL_RELATIVE_TIME_MEMBER = "customRollingTotalRelativeTimeMember";

    public static final String TODATE_PERIOD = "todatePeriod";

    public static final String TARGET_PERIOD = "targetPeriod";

    /**
     * Chosen in executeRequest from the name of the body element; NONE leads straight to the null
     * response adapter.
     */
    public enum Operation {NONE, GETMEMBERS, VALIDATEV5};

    /**
     * Answers one request. The operation element is detached into a document of its own, the
     * environments are entered, the operation runs, and the results go into a new envelope that
     * takes over the request's header. The finally block always releases the execution environment
     * context and the multi-request reference count, including when an inner failure is returned
     * as a fault.
     */
    @Override
    public ResponseAdapter executeRequest(RequestEnvironment reqEnv) throws XQEException, IOException
    {
        // Stays NONE when the body has neither operation element. The method then skips all setup
        // and returns NULL_RESPONSE_ADAPTER.
        Operation op = Operation.NONE;

        BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();
        Element v5RootElement = requestEnvelope.getBody().element(ROLAP_GET_MEMBERS_ELEMENT_NAME);

        if (v5RootElement != null) {
            op = Operation.GETMEMBERS;
        } else {
            v5RootElement = requestEnvelope.getBody().element(VALIDATE_ELEMENT_NAME);
            if (v5RootElement != null) {
                op = Operation.VALIDATEV5;
            }
        }

        // All environment setup and the finally-based cleanup happen only inside this branch, so
        // an unrecognized request allocates nothing.
        if (v5RootElement != null) {
            // detach the operation element so it becomes the root of its own document
            v5RootElement.detach();
            // Now create new dom4j document for the detached root
            Document requestDocument = DocumentHelper.createDocument(v5RootElement);

            // Make sure the request has a session context
            if(null == reqEnv.getSessionContextID()) {
                // A fresh UID string is assigned only when the request arrived without a session
                // context ID, so an existing ID is never replaced.
                reqEnv.setSessionContextID((new UID()).toString());
            }

            // The context is entered before the try block and left in the matching finally, so
            // every path after this point exits it.
            ExecutionEnvironment executionEnvironment = reqEnv
                    .getExecutionEnvironment();
            ExecutionEnvironmentContext executionEnvironmentContext
                = ExecutionEnvironmentContext.enter(executionEnvironment);

            // Get a handle to the "MultiRequestContext" associated with the request
            MultiRequestContext multiRequestContext = QueryEngine
            .getInstance().configureMultiRequestContext(reqEnv,
                    requestDocument);

            // increment the multi-request context ref count.
            multiRequestContext.incrementRefCount();

            // One planning environment serves every query of this request except the
            // current-period lookups. Those build their own through
            // RequestInfo.getNewPlanningEnvironment or QueryPlanner.setupEnvironment.
            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
            try {
                // Only the list for the chosen operation gets filled; the other stays null and is
                // never read.
                List<MemberInfo> memberInfoList = null;
                List<ExpressionInfo> validatedExpressionList = null;
                // specifying range to region: 0 - element start, 1 - element count, 2 - element total
                int[] range = {0, DEFAULT_RANGE, -1};
                // This call sits outside the inner catch, so a failure here is not turned into a
                // SOAP fault by this method. It propagates after the finally block has released
                // the contexts.
                reqEnv.extractParametersFromCommand(requestEnvelope,
                        v5RootElement);
                try {
                    if (op == Operation.GETMEMBERS) {
                        // Built only for members requests, because its constructor needs the
                        // connection child that validation requests need not carry.
                        RequestLocales requestLocales = new RequestLocales(reqEnv, v5RootElement);

                        // getMemberInfo may overwrite range[0] and range[1] from the request and
                        // writes the full member count into range[2] when it pages.
                        memberInfoList = getMemberInfo(v5RootElement, range, executionEnvironment, planEnv, requestLocales);
                    } else if (op == Operation.VALIDATEV5) {
                        validatedExpressionList = getValidateExpressions(v5RootElement, planEnv);
                    }
                } catch (Throwable throwable) {
                    // Any Throwable, including Errors, becomes a SOAP fault response. Returning
                    // from inside the outer try still runs its finally, so the reference count and
                    // the context are released.
                    SOAPFaultResponseAdapter soapFault = buildSoapFaultResponseAdapter(throwable);

                    return soapFault;
                }

                BIBusEnvelope responseEnvelope = new BIBusEnvelope();
                List<InputStream> attachmentList = null;
                // The header is detached from the request and moved into the response, so the
                // request envelope no longer holds it afterwards.
                responseEnvelope.setBIBusHeader((Element) requestEnvelope.getBIBusHeader().detach());

                if (op == Operation.GETMEMBERS) {

                    Element getMembersResponseElement =
                        DOMDocumentFactory.getInstance().createElement(ROLAP_GET_MEMBERS_RESPONSE_ELEMENT_NAME);

                    Element membersElement = DOMDocumentFactory.getInstance().createElement(ROLAP_MEMBERS_ELEMENT_NAME);

                    Element startElement = DOMDocumentFactory.getInstance().createElement(START_NAME);
                    // Echoes range[0]: the requested start, or 0 when there was no range element
                    // or the request asked for hierarchy roots.
                    startElement.setText(String.valueOf(range[0]));
                    Element countElement = DOMDocumentFactory.getInstance().createElement(COUNT_NAME);
                    // range[2] stays -1 unless getChildrenWithinRange ran, so a roots request
                    // reports the list size as its total. Example: a children request with 250
                    // members and no range gives start 0, count 100, total 250; a roots request
                    // returning 3 members gives 0, 3, 3.
                    int total = range[2];
                    if(memberInfoList != null) {
                        countElement.setText(String.valueOf(memberInfoList.size()));
                        if(total < 0) {
                            total = memberInfoList.size();
                        }
                    } else {
                        countElement.setText("0");
                        if(total < 0) {
                            total = 0;
                        }
                    }
                    Element totalElement = DOMDocumentFactory.getInstance().createElement(TOTAL_NAME);
                    totalElement.setText(String.valueOf(total));

                    membersElement.add(startElement);
                    membersElement.add(countElement);
                    membersElement.add(totalElement);

                    // Members are written in list order, after the start, count and total
                    // elements, all under one members element.
                    if(memberInfoList != null) {
                        for(MemberInfo memberInfo : memberInfoList) {
                            Element memberInfoElement = generateMemberInfoElement(memberInfo);
                            membersElement.add(memberInfoElement);
                        }

                    }

                    getMembersResponseElement.add(membersElement);
                    responseEnvelope.getBody().add(getMembersResponseElement);

                } else if (op == Operation.VALIDATEV5) {
                    Element validateResponseElement =
                        DOMDocumentFactory.getInstance().createElement(VALIDATE_RESPONSE_ELEMENT_NAME);

                    // getValidateExpressions always returns a list, possibly empty, so this loop
                    // never sees null.
                    for (ExpressionInfo expressionInfo : validatedExpressionList) {
                        Element standaloneExpressionElement = generateStandaloneExpressionElement(expressionInfo);
                        validateResponseElement.add(standaloneExpressionElement);
                    }
                    responseEnvelope.getBody().add(validateResponseElement);
                }

                // This operation never returns attachments.
                attachmentList = Collections.EMPTY_LIST;
                return new SimpleResponseAdapter(responseEnvelope,
                        attachmentList);
            } finally {
                // now that we're done executing our query, decrement
                // the reference count for the multi-request context
                multiRequestContext.decrementRefCount();
                executionEnvironmentContext.exit();
            }
        }

        // Neither operation element was present, so no context was entered and nothing needs
        // releasing.
        return NULL_RESPONSE_ADAPTER;
    }

    /**
     * Logs the throwable's message and full stack trace to both the debug log and the ROLAP error
     * log, then builds a fault response. A throwable that already implements ISOAPFault supplies
     * its own fault; any other is first wrapped in an unexpected-exception XQERuntimeException.
     */
    private SOAPFaultResponseAdapter buildSoapFaultResponseAdapter(Throwable throwable) {

        StackTraceElement stes[] = throwable.getStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append("Exception msg: " + throwable.getMessage());
        sb.append(System.getProperty(LINE_SEPARATOR));
        // Writes one stack frame per line, each followed by the platform line separator, after a
        // first line that holds the message.
        for(int index = 0;  index < stes.length; index++) {
               sb.append(stes[index].toString());
               sb.append(System.getProperty(LINE_SEPARATOR));
        }
        String msg = sb.toString();
        XQEDebugLog.out.println(msg);
        ROLAPLog.logError("ROLAPCubes.FMAPI", msg, throwable);

        ISOAPFault iSOAPFault;
        if (throwable instanceof ISOAPFault) {
            iSOAPFault = (ISOAPFault) throwable;
        } else {
            iSOAPFault = new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, throwable);
        }
        Fault fault = iSOAPFault.getFault();

        return new SOAPFaultResponseAdapter(fault, false);
    }

    /**
     * Turns one validation result into a standaloneExpression element. The id attribute is copied
     * only when present, hasError is always written as true or false, and an error child carries
     * the message only when hasError is set.
     */
    private Element generateStandaloneExpressionElement(ExpressionInfo expressionInfo) {

        Element standaloneResponseElement =
            DOMDocumentFactory.getInstance().createElement(STANDALONE_EXPRESSION_ELEMENT_NAME);

        String id = expressionInfo.getId();
        if (id != null) {
            standaloneResponseElement.addAttribute(ID_ATTRIBUTE_NAME, id);
        }
        boolean hasError = expressionInfo.isHasError();
        standaloneResponseElement.addAttribute(HAS_ERROR_ATTRIBUTE_NAME, String.valueOf(hasError));
        if (hasError) {
            Element errorResponseElement = DOMDocumentFactory.getInstance().createElement(ERROR_ELEMENT_NAME);
            // The message can be null: generateExpressionInfo flags an error without a message
            // when planning marks an expression invalid without throwing.
            errorResponseElement.setText(expressionInfo.getMessage());
            standaloneResponseElement.add(errorResponseElement);
        }

        return standaloneResponseElement;
    }

    /**
     * Serializes one member into name, caption, mun and levelKeys children. Name, caption, path
     * and both model items must already be set; the model items come from setModelInfo,
     * generateAllMemberInfo or the virtual MemberInfo constructors.
     */
    public Element generateMemberInfoElement(MemberInfo memberInfo) {
        Element memberResponseElement =
            DOMDocumentFactory.getInstance().createElement(MEMBER_ELEMENT_NAME);

        Element nameElement = DOMDocumentFactory.getInstance().createElement(NAME);
        nameElement.addText(memberInfo.getName());
        memberResponseElement.add(nameElement);

        Element captionElement = DOMDocumentFactory.getInstance().createElement(CAPTION_ELEMENT_NAME);
        captionElement.addText(memberInfo.getCaption());
        memberResponseElement.add(captionElement);

        // The mun element has mixed content: the first modelItem child, then the literal text
        // '->:[' 'RO' '].', then the second modelItem child, a '.', and finally the path child.
        Element munElement = DOMDocumentFactory.getInstance().createElement(MUN_ELEMENT_NAME);

        Element firstModelItem = DOMDocumentFactory.getInstance().createElement(MODELITEM_ELEMENT_NAME);
        firstModelItem.addText(UniqueNameGenerator.createUniqueName(memberInfo.getFirstModelItem()));
        munElement.add(firstModelItem);

        munElement.addText("->:[");
        munElement.addText("RO");
        munElement.addText("].");

        Element secondModelItem = DOMDocumentFactory.getInstance().createElement(MODELITEM_ELEMENT_NAME);
        secondModelItem.addText(UniqueNameGenerator.createUniqueName(memberInfo.getSecondModelItem()));
        munElement.add(secondModelItem);
        munElement.addText(".");

        Element path = DOMDocumentFactory.getInstance().createElement(PATH_ELEMENT_NAME);
        path.addText(memberInfo.getPath());
        munElement.add(path);
        memberResponseElement.add(munElement);

        Element levelKeyElement = DOMDocumentFactory.getInstance().createElement(LEVEL_KEYS_ELEMENT_NAME);
        // Each key becomes <key>value</key>, with the value XML-escaped and null keys left empty.
        // The string is added as text, not as child elements. A later children request sends it
        // back in its levelKeys element, and the parsers wrap it in START_ROOT_TAG and
        // END_ROOT_TAG.
        IValue[] levelKeys = memberInfo.getLevelKeys().getKeyValues();
        // When getKeyValues gives null, the levelKeys element is written with no text.
        if (levelKeys != null) {
            StringBuilder sb = new StringBuilder();
            for (IValue key : levelKeys) {
                sb.append(START_KEY_TAG);
                if (!key.isNull()) {
                    sb.append(StringEscapeUtils.escapeXml(key.toString()));
                } else {
                    sb.append(BLANK);
                }
                sb.append(END_KEY_TAG);
            }
            levelKeyElement.addText(sb.toString());
        }
        memberResponseElement.add(levelKeyElement);
        return memberResponseElement;
    }

    /**
     * Reads relModelPath and rolapModel from the operation element and picks one of five lookups:
     * hierarchy roots, virtual or regular and never paged, or children, virtual, recursive or
     * standard and paged through range. The queryChildren element must be present whenever
     * queryHierarchyRoots is absent, or the next lookup dereferences null.
     */
    private List<MemberInfo> getMemberInfo(Element operationElement, int[] range,
            ExecutionEnvironment execEnv, PlanningEnvironment planEnv, RequestLocales requestLocales) throws Exception {
        Element relModelPathElement = operationElement.element(RELMODELPATH_ELEMENT_NAME);
        // The relModelPath child is required; every relational lookup below plans its queries
        // against this model path.
        String relModelPath = relModelPathElement.getText();

        Element rolapModelElement = operationElement.element(ROLAPMODEL_ELEMENT_NAME);
        Element queryOperationElement = operationElement.element(QUERY_HIERARCHY_ROOTS_ELEMENT_NAME);

        if (queryOperationElement != null) {
            return getHierarchyRoots(queryOperationElement, relModelPath, rolapModelElement, execEnv, planEnv, requestLocales);
        } else {
            queryOperationElement = operationElement.element(QUERY_CHILDREN_ELEMENT_NAME);
            Element rangeElement = queryOperationElement.element(RANGE_ELEMENT_NAME);
            if(rangeElement != null) {
                // Both attributes are required once a range element is present. A missing or
                // non-numeric value throws NumberFormatException, which executeRequest returns as
                // a SOAP fault.
                int start = Integer.valueOf(rangeElement.attributeValue(START_NAME));
                int count = Integer.valueOf(rangeElement.attributeValue(COUNT_NAME));
                range[0] = start;
                range[1] = count;
            }

            // Virtual cube children are read from cube metadata rather than through a relational
            // query.
            if (isVirtualCube(rolapModelElement)) {
                return getChildrenVirtual(queryOperationElement, rolapModelElement, requestLocales, range);
            } else {
                Element hierNameElement = queryOperationElement.element(HIER_NAME);
                String hierName =hierNameElement.getText();
                // An unknown hierarchy name resolves to the dimension's first hierarchy. The
                // deployment attribute of the element found then decides between recursive and
                // standard handling.
                Element hierElement = getHierarchyElement(rolapModelElement, hierName);
                boolean isRecursiveHierarchy = isRecursiveHierarchy(hierElement);
                if (isRecursiveHierarchy) {
                    return getChildrenRecursive(queryOperationElement, relModelPath, rolapModelElement, hierElement, range, execEnv, planEnv);
                } else {
                    return getChildrenStandard(queryOperationElement, relModelPath, rolapModelElement, hierElement, range, planEnv, requestLocales);
                }
            }
        }
    }

    /**
     * Expands a virtual-cube member. The parent unique name is rebuilt by joining the mun's second
     * model item with its path, and the level name comes from the first model item.
     * ROLAPVirtualCubeModel returns the data children plus calculated members, which are wrapped
     * as MemberInfo and then paged.
     */
    private List<MemberInfo> getChildrenVirtual(Element queryOperationElement,
        Element rolapModelElement, RequestLocales requestLocales, int[] range) throws Exception
    {
        Element dimNameElement = queryOperationElement.element(DIM_NAME);
        String dimName =dimNameElement.getText();
        Element hierNameElement = queryOperationElement.element(HIER_NAME);
        String hierName =hierNameElement.getText();

        ROLAPVirtualCubeModel model = new ROLAPVirtualCubeModel(dimName, rolapModelElement, requestLocales);

        Element munElement = queryOperationElement.element(MUN_ELEMENT_NAME);
        String levelNameFromMUN = getLevelName(munElement);
        String parentMemberName = getParentPath(munElement);


        String modelPath = getSecondModelItem(munElement);
        // getChildrenMembers matches this string exactly against the unique names the cube
        // reports, so the join must reproduce that form.
        String memberUniqueName = UniqueNameGenerator.join(modelPath, parentMemberName);

        ArrayList<Member> children = model.getChildrenMembers(memberUniqueName, hierName, levelNameFromMUN);
        ArrayList<MemberInfo> childList = new ArrayList<MemberInfo>();
        for (Member childMember : children) {
            childList.add(new MemberInfo(childMember));
        }

        return getChildrenWithinRange(range, childList);
    }

    /**
     * Returns the text of the second modelItem child. The mun element must carry at least two, or
     * get(1) throws IndexOutOfBoundsException.
     */
    private String getSecondModelItem(Element munElement)
    {
        List modelInfoElements = munElement.elements(MODELITEM_ELEMENT_NAME);
        return ((Element)modelInfoElements.get(1)).getText();
    }

    private String getModelDefaultLocale(Element queryOperationElement) {
        Element modelDefaultLocaleElement = queryOperationElement.element(MODELDEFAULTLOCALE);
        if(modelDefaultLocaleElement != null) {
            return modelDefaultLocaleElement.getText();
        } else {
            return queryOperationElement.element(PRODUCTLOCALE).getText();
        }
    }

    /**
     * Children of a member in a recursive hierarchy. Without level keys it returns the top-level
     * members plus calculated ones, unpaged. Otherwise it filters the parent-level query items by
     * the member's last key, builds the child MemberInfos, appends a data member and calculated
     * members, sets the model items and pages the result.
     */
    private List<MemberInfo> getChildrenRecursive(Element queryOperationElement, String relModelPath, Element rolapModelElement, Element hierElement, int[] range,
            ExecutionEnvironment execEnv, PlanningEnvironment planEnv) throws Exception {
        List<MemberInfo>  children = new ArrayList<MemberInfo>();

        Element dimNameElement = queryOperationElement.element(DIM_NAME);
        String dimName =dimNameElement.getText();
        Element hierNameElement = queryOperationElement.element(HIER_NAME);
        String hierName =hierNameElement.getText();

        boolean isCubingServicesCompatible = isCubingServicesCompatible(queryOperationElement);

        // Both flags come from hierarchy attributes. Together they decide whether the data member
        // appended after the children takes its caption from the parent member.
        boolean isFillerInheritsCaptionFromParent = isFillerInheritsCaptionFromParent(hierElement);
        boolean isShowDataMember = isShowDataMember(hierElement);

        Element munElement = queryOperationElement.element(MUN_ELEMENT_NAME);
        String parentPath = getParentPath(munElement);
        Element levelKeysElement = queryOperationElement.element(LEVEL_KEYS_ELEMENT_NAME);
        String levelKeysTxt = levelKeysElement.getText();

        //Get the last key
        String[] keys = null;
        if (levelKeysTxt != null && levelKeysTxt.length() > 0) {
            // The key fragments are parsed as one document; malformed key text throws here and
            // becomes a SOAP fault.
            Document doc = DocumentHelper.parseText(START_ROOT_TAG + levelKeysTxt + END_ROOT_TAG);
            List keyElements = doc.getRootElement().elements(KEY_ELEMENT_NAME);
            // Only the last key is kept. It becomes the single filter value for the parent-level
            // query items, selecting rows whose parent is this member.
            keys = new String[1];
            String levelKey = ((Element)keyElements.get(keyElements.size()-1)).getText();
            if (levelKey.contains("?data")) {
                return new ArrayList<MemberInfo>();
            }
            // A member whose key carries the calculated-member marker written by
            // createCalculatedMemberInfo gets an empty child list.
            if(levelKey.contains(CALC_MEM_KEY)) {
                return children;
            }

            keys[0] = levelKey;
        }

        // No keys means the request is for the first level. That list is returned without paging,
        // unlike the filtered path that ends in getChildrenWithinRange.
        if (keys == null) {  //first level
            children = getTopLevelMembersFromV5Query(relModelPath, queryOperationElement, rolapModelElement, execEnv,
            planEnv, isCubingServicesCompatible, parentPath);

            addCalculatedMembers(hierElement, dimName, hierName,
                    parentPath, isCubingServicesCompatible, children);

            setModelInfo(dimName, hierName, null, isCubingServicesCompatible, children);

            return children;
        }
        // The metadata connection must be set before createV5QuerySet runs, because isItemNumeric
        // reads it to decide whether the key value is quoted in the filter.
        planEnv.setMetdataConnection(getMetadataConnection(relModelPath, execEnv));
        List<SelectAttribute> selectAttributes = new ArrayList<SelectAttribute>();
        List<SortAttribute> sortAttributes = new ArrayList<SortAttribute>();

        Element dimensionElement = rolapModelElement.element(DIM_NAME);

        Map<String, SelectAttribute> attributesMap = createSelectAttributeMap(dimensionElement.elements(ATTRIBUTE_ELEMENT_NAME));
        // levelInfos[0] describes the parent level and levelInfos[1] the member level. Both
        // register their attributes into the same select and sort lists, so their column indexes
        // refer to the columns of one query.
        LevelInfo[] levelInfos = getParentChildAttributes( dimensionElement, hierElement, attributesMap, selectAttributes, sortAttributes);

        String[] queryItems = null;
        String parentName = null;
        // The parent's caption is looked up only when it will be used, that is, when a data member
        // is shown and inherits its caption.
        if(isShowDataMember && isFillerInheritsCaptionFromParent) {
            parentName = getParentName(planEnv, execEnv, relModelPath, selectAttributes, sortAttributes, levelInfos[1], keys);
        }
        // The filter pairs each parent-level query item with the key at the same index; only one
        // key is passed here.
        queryItems = levelInfos[0].getLevelQueryItems();
        RSAPIDataset dataset = createV5QueryandGetDataset(relModelPath, planEnv,
        keys, selectAttributes, sortAttributes, queryItems);
        // With no dataset, children stays the empty list and no calculated members or model items
        // are added; paging still runs on it.
        if (dataset != null) {
            IROLAPQueryResultIterator resultIterator = ROLAPQueryResultIteratorFactory.getIterator(dataset, execEnv);
            try {
                // Index 0 holds the parent path used to build child paths, and index 1 the parent
                // caption used by createDataMember.
                String[] parentInfo = {parentPath, parentName};
                children = getRecursiveChildrenMemberNames(resultIterator,
                    parentInfo, isCubingServicesCompatible, isShowDataMember, isFillerInheritsCaptionFromParent, keys[0], levelInfos[1]);
            } finally {
                // Closed in finally, so the iterator is released even when building the member
                // list throws.
                resultIterator.close();
            }
            addCalculatedMembers(hierElement, dimName, hierName,
                parentPath, isCubingServicesCompatible, children);

            setModelInfo(dimName, hierName, null, isCubingServicesCompatible, children);

        }

        // Applies the requested page and records the full count in range[2].
        return getChildrenWithinRange(range, children);
    }

    /**
     * Builds the V5 query set, marks the ROLAP context as running a relational query, plans the
     * query on planEnv and fetches the dataset under QUERY_NAME. A null dataset is passed back;
     * callers treat it as no rows, as an empty result or, for current-period lookups, as an error.
     */
    private RSAPIDataset createV5QueryandGetDataset (String relModelPath,
    PlanningEnvironment planEnv, String[] keys,
        List<SelectAttribute> selectAttributes,
        List<SortAttribute> sortAttributes, String[] queryItems) {
        V5QuerySet querySet = createV5QuerySet(planEnv, relModelPath, selectAttributes, sortAttributes, queryItems, keys);
        ROLAPContext.setRelQueryExecuting();
        PlannedV5QuerySet plannedQuerySet = QueryPlanner.getInstance().planQuery(querySet, planEnv);
        RSAPIDataset dataset = ROLAPMemberQuery.getDataset(QUERY_NAME, plannedQuerySet);
        return dataset;
    }

    /**
     * Stores the full size in range[2], then returns a subList view of up to range[1] members
     * starting at range[0], cut at the end of the list. Example with 250 children: range {0,100}
     * gives members 0 to 99, and {200,100} gives 200 to 249. A negative start, or one at or past
     * the end, returns the whole list unsliced.
     */
    private List<MemberInfo> getChildrenWithinRange(
        int[] range, List<MemberInfo>  children) {
        range[2] = children.size();
        if ((range[0]) >= 0 && range[0] < children.size() && children.size() > (range[1]  + range[0])) {
            return children.subList(range[0], range[0]+range[1]);
        } else if ((range[0]) >= 0 && range[0] < children.size() && children.size() <= (range[1]  + range[0])) {
            return children.subList(range[0], children.size());
        }

        return children;
    }

    /**
     * Looks up the caption of the member whose own key equals keys[0] by filtering the
     * member-level query items with it. Returns the caption column of the first row, or an empty
     * string when there is no dataset or no row.
     */
    private String getParentName(PlanningEnvironment planEnv, ExecutionEnvironment execEnv, String relModelPath,
        List<SelectAttribute> selectAttributes,
        List<SortAttribute> sortAttributes, LevelInfo childLevelInfo, String[] keys) {

        RSAPIDataset dataset = createV5QueryandGetDataset(relModelPath, planEnv,
        keys, selectAttributes, sortAttributes, childLevelInfo.getLevelQueryItems());
        if (dataset != null) {
            IROLAPQueryResultIterator resultIterator = ROLAPQueryResultIteratorFactory.getIterator(dataset, execEnv);
            try {
                if (resultIterator.hasNext()) {
                    IValue[] values = resultIterator.next().getColumns();
                    return values[childLevelInfo.getCaptionColumnIndex()].toString();
                }
            } finally {
                resultIterator.close();
                // Runs after the extra query on the shared planEnv and restores its planning state
                // before getChildrenRecursive builds its main child query on the same environment.
                planEnv.setPlanningActive(execEnv.getRequestEnvironment());
            }
        }
        return "";
    }

    /**
     * Shows the data member only when the showMembers attribute is exactly 'yes'. The test is
     * case-sensitive, unlike the hasAllLevel test, which ignores case.
     */
    private boolean isShowDataMember(Element hierElement) {
        String showMemberAttribute = hierElement.attributeValue(SHOWMEMBERS_ATTR_NAME);
        return ((showMemberAttribute != null) && showMemberAttribute.equals(YES))? true : false;
    }

    /**
     * Children in a level-based hierarchy. RequestInfo parses the request; the child level is the
     * one named in the MUN when no keys are given, otherwise the level after it. The child query,
     * when it runs, filters the requested level's query items by the keys. Relative-time and
     * calculated members are then added, the model items set and the list paged.
     */
    private List<MemberInfo> getChildrenStandard(Element queryOperationElement,
        String relModelPath, Element rolapModelElement, Element hierElement, int[] range,
            PlanningEnvironment planEnv, RequestLocales requestLocales) throws Exception {
        RequestInfo reqInfo = new RequestInfo(queryOperationElement, relModelPath, rolapModelElement, range, planEnv, requestLocales);

        // Calculated members have no children. RequestInfo stopped parsing when it saw the marker,
        // so its level data is unset and must not be used.
        if(reqInfo.getIsCalcMember()) {
            return new ArrayList<MemberInfo>();
        }

        LevelInfo childrenLevelInfo = null;
        if (reqInfo.getKeys() == null) {
            childrenLevelInfo = reqInfo.getReqLevelInfo();
        } else {
            // With keys, the members requested are one level below the member named in the MUN.
            childrenLevelInfo = getNextLevelInfo(reqInfo.getLevelNameFromMUN(), reqInfo.getLevelInfos());
        }

        // Null when the MUN level is the hierarchy's last level or matches no level, so there is
        // nothing below to return.
        if (childrenLevelInfo == null) {
            return new ArrayList<MemberInfo>();
        }

        List<MemberInfo>  children = new ArrayList<MemberInfo>();
        RSAPIDataset dataset = null;
        // relative time member type 0 means a regular member
        if (reqInfo.getRelativeTimeMemberType() == ROLAPRelativeTimeMember.TYPE_NOT_RELATIVE_TIME || reqInfo.getKeys() != null) {
            planEnv.setMetdataConnection(getMetadataConnection(reqInfo.getRelModelPath(), reqInfo.getExecutionEnvironmet()));
            // Without keys, getReqLevelQueryItems gives null and the query is unfiltered, listing
            // every member of the level.
            dataset = createV5QueryandGetDataset(reqInfo.getRelModelPath(), planEnv,
            reqInfo.getKeys(), reqInfo.getSelectAttributes(), reqInfo.getSortAttributes(), reqInfo.getReqLevelQueryItems());
            if (dataset == null) {
                return new ArrayList<MemberInfo>();
            }

            IROLAPQueryResultIterator resultIterator = ROLAPQueryResultIteratorFactory.getIterator(
                dataset, reqInfo.getRequestEnvironment().getExecutionEnvironment());
            try {
                children = getChildrenMemberNames(resultIterator, reqInfo.getParentPath(), childrenLevelInfo, reqInfo.getLevelInfos(),
                        reqInfo.getIsCubingServicesCompatible(), reqInfo.getIsFillerInheritsCaptionFromParent());
            } finally {
                resultIterator.close();
            }
        }

        // Relative-time members are added only when the hierarchy enables them and the child level
        // has one of the time level types.
        if (isRelativeTimeEnabled(reqInfo.getModelHierarchyElement()) && isTimeLevel(childrenLevelInfo)) {
            // The returned list may replace the data children completely, for example with
            // child-reference copies or with current, prior and next period members.
            children = addRelativeTimeMembers(reqInfo, childrenLevelInfo, reqInfo.getLevelInfos(), children);
        }
        // Calculated members are attached only under regular members, never under relative-time
        // ones.
        if (reqInfo.getRelativeTimeMemberType() == ROLAPRelativeTimeMember.TYPE_NOT_RELATIVE_TIME) {
            addCalculatedMembers(hierElement, reqInfo.getDimensionName(), reqInfo.getHierarchyName(),
                reqInfo.getParentPath(), reqInfo.getIsCubingServicesCompatible(), children);
        }

        // The first model item carries the child level's name, so every returned member is stamped
        // with the level it belongs to.
        setModelInfo(reqInfo.getDimensionName(), reqInfo.getHierarchyName(),
                childrenLevelInfo.getLevelName(), reqInfo.getIsCubingServicesCompatible(), children);

        return getChildrenWithinRange(range, children);
    }

    /**
     * Localized name of the All level for the model default locale, or the literal '(All)' when no
     * allLevelName element matches.
     */
    private String getAllLevelName(Element hierElement, RequestLocales requestLocales) {
        List allLevelNameElements = hierElement.elements(ALL_LEVEL_NAME_TAG);
        String allLevelName = getAllLevelName(allLevelNameElements, requestLocales.getModelDefaultLocale());
        if (allLevelName == null) {
            allLevelName = "(All)";
        }
        return allLevelName;
    }

    /**
     * Appends the hierarchy's calculated members that belong under the given parent: with no
     * parent path, those without a parent element; in every case, those whose parent name equals
     * the parent MUN built here. Members are appended after the existing children, in document
     * order.
     */
    private void addCalculatedMembers(Element hierElement, String dimName, String hierName,
            String parentPath, boolean isCubingServicesCompatible, List<MemberInfo>  children)  {
        List calculatedMemberDefs = hierElement.elements(CALCULATEDMEMBER_ELEMENT_NAME);
        boolean isRecursiveHierarchy = isRecursiveHierarchy(hierElement);

        if(calculatedMemberDefs == null || calculatedMemberDefs.size() == 0) {
            return;
        }
        // The parent MUN joins dimension, hierarchy and parent path, or hierarchy and path only in
        // cubing-services-compatible mode. With no parent path it is just the dimension and
        // hierarchy part.
        String parentMun = null;
        if(parentPath != null) {
            if(!isCubingServicesCompatible) {
                parentMun = UniqueNameGenerator.join(UniqueNameGenerator.createUniqueName(dimName, hierName), parentPath);
            } else {
                parentMun = UniqueNameGenerator.join(UniqueNameGenerator.createUniqueName(hierName), parentPath);
            }
        } else {
            if(!isCubingServicesCompatible) {
                parentMun =  UniqueNameGenerator.createUniqueName(dimName, hierName);
            } else {
                parentMun =  UniqueNameGenerator.createUniqueName(hierName);
            }
        }
        for(int index = 0; index < calculatedMemberDefs.size(); index++) {
            Element calculatedMemberElement = (Element)calculatedMemberDefs.get(index);
            if(parentPath == null && isRoot(calculatedMemberElement)) {
                MemberInfo calculatedMemberInfo = createCalculatedMemberInfo((Element)calculatedMemberDefs.get(index),
                        isRecursiveHierarchy, isCubingServicesCompatible);
                children.add(calculatedMemberInfo);
                continue;
            }
            // The comparison is an exact string match, so the parent name in the model must be
            // written exactly as UniqueNameGenerator builds it here.
            if(isChild(calculatedMemberElement, parentMun)) {
                MemberInfo calculatedMemberInfo = createCalculatedMemberInfo((Element)calculatedMemberDefs.get(index),
                        isRecursiveHierarchy, isCubingServicesCompatible);
                children.add(calculatedMemberInfo);
            }
        }
    }

    private boolean isRoot(Element calculatedMemberElement) {
        return ((calculatedMemberElement.element(PARENT)) == null)? true: false;
    }

    /**
     * True only when the calculated member has a parent element whose name attribute equals the
     * given MUN. That attribute must be present once a parent element exists.
     */
    private boolean isChild(Element calculatedMemberElement, String parentPath ) {
        Element parentElement = calculatedMemberElement.element(PARENT);
        if(parentElement != null) {
            String calcParentPath = parentElement.attributeValue(NAME);
            if(calcParentPath.equals(parentPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a calculated member whose name and caption come from the name attribute and whose
     * only level key is CALC_MEM_KEY. With a parent, the path is the parent's unique name minus
     * its first two parsed parts (only the first in cubing-services-compatible mode), joined with
     * the member name. When parsing yields null or throws, the whole parent string is used as a
     * single part.
     */
    private MemberInfo createCalculatedMemberInfo(Element calculatedMemberElement, boolean isRecursive, boolean isCubingServicesCompatible) {
        String name = calculatedMemberElement.attributeValue(NAME);
        Element parentElement = calculatedMemberElement.element(PARENT);
        MemberInfo memberInfo = new MemberInfo(name);
        memberInfo.setName(name);

        StringValue value = DataValueFactory.createStringValue();
        value.set(CALC_MEM_KEY);
        // This marker is what later makes a children request for this member return nothing.
        memberInfo.setLevelKeys(new IValue[]{value});

        if(parentElement != null) {
            String parentPath = parentElement.attributeValue(NAME);
            String[] parentParts = null;
            String[] parentName = null;
            try {
                parentParts = UniqueNameParser.parseNoThrow(parentPath);
                if(parentParts != null) {
                    if (!isCubingServicesCompatible) {
                        parentName = new String[parentParts.length -2];
                        System.arraycopy(parentParts, 2, parentName, 0, parentName.length);
                    } else {
                        parentName = new String[parentParts.length -1];
                        System.arraycopy(parentParts, 1, parentName, 0, parentName.length);
                    }
                } else {
                    parentName = new String[]{parentPath};
                }
            } catch (Exception e) {
                parentName = new String[]{parentPath};
            }
            memberInfo.setPath(UniqueNameGenerator.join(UniqueNameGenerator.createUniqueName(parentName), UniqueNameGenerator.createUniqueName(name)));
        } else {
            memberInfo.setPath(UniqueNameGenerator.createUniqueName(name));
        }

        return memberInfo;
    }

    /**
     * Builds the relative-time members for a time level. A request at the root or All level gets
     * the data siblings followed by current, prior, next, to-date, change, growth and custom
     * members. Expanding a relative-time member gets child-reference copies of the siblings and,
     * for the current and to-date types, their derived members. Expanding any other member returns
     * the siblings unchanged.
     */
    private List<MemberInfo> addRelativeTimeMembers(RequestInfo reqInfo, LevelInfo childrenLevelInfo, LevelInfo[] levelInfos,
        List<MemberInfo> siblings) {
        String allLevelName = getAllLevelName(reqInfo.getModelHierarchyElement(), reqInfo.getRequestLocales());
        String parentLevelName = reqInfo.getLevelNameFromMUN();
        // The type decoded by RequestInfo from the first level key; 0 for a regular member.
        int rtMemberType = reqInfo.getRelativeTimeMemberType();
        String memberNamePath = reqInfo.getParentPath();
        String locale = reqInfo.getRequestLocales().getModelDefaultLocale();
        List<MemberInfo> children = new ArrayList<MemberInfo>();

        // change and growth members have no children
        if (rtMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_CHANGE
                || rtMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_GROWTH
                || rtMemberType == ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE_CHANGE
                || rtMemberType == ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE_GROWTH) {
            return children;
        }
        // The level named in the MUN counts as the root when it is missing, empty, or equal to the
        // localized All level name.
        boolean isAllOrRootLevel = parentLevelName==null || parentLevelName.length()==0 || parentLevelName.equals(allLevelName);

        // These three groups are the relative-time types that can be expanded. Any other type
        // below the root falls through to the sibling pass-through.
        boolean isChildRefMember = rtMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF;
        boolean isCurrentPriorOrNextPeriodMember =
            rtMemberType == ROLAPRelativeTimeMember.TYPE_CURRENT_PERIOD || rtMemberType == ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD
            || rtMemberType == ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD;
        boolean isPeriodToDateMember = rtMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE || rtMemberType == ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD_TO_DATE
            || rtMemberType == ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE
            || rtMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_LAST_CHILD;
        // A regular member below the root: its ordinary children are returned unchanged, with no
        // relative-time members.
        if (!isAllOrRootLevel && !isChildRefMember &&
            !isCurrentPriorOrNextPeriodMember && !isPeriodToDateMember) {
            return siblings;
        }

        // With no data siblings there is no current period to anchor on, so nothing is built.
        if (siblings == null || siblings.size() == 0) {
            return children;
        }
        // Locates the current, prior and next period members once, before either branch below uses
        // them.
        CurrentPeriodInfo currentPeriodInfo =
            new CurrentPeriodInfo(reqInfo, childrenLevelInfo, siblings, isAllOrRootLevel);

        // Subtree display defaults to on when the attribute is absent. Each sibling becomes a
        // child-reference member named by its index. For the to-date types, the member at the
        // current-period index is emitted as a last-child member instead and the loop stops.
        // Example: siblings P1 to P4 with the current period at index 2 give child references 0
        // and 1, then a last-child member named 2.
        if ((isChildRefMember || isCurrentPriorOrNextPeriodMember || isPeriodToDateMember) &&
            isShowRelativeTimeSubtreeMembers(reqInfo.getModelHierarchyElement())) {

            for (int i=0;  i < siblings.size(); i++) {
                MemberInfo refMemberInfo = siblings.get(i);
                if ((rtMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_LAST_CHILD ||
                    rtMemberType == ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE ||
                    rtMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE ||
                    rtMemberType == ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD_TO_DATE) &&
                    i == currentPeriodInfo.getCurrentPeriodIndex()) {
                    int memberType = ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_LAST_CHILD;
                    // At the deepest level there is nothing below to accumulate, so a plain child
                    // reference is used instead of a last-child member.
                    if (childrenLevelInfo.getLevelNumber() >= (levelInfos.length-1)) {
                        memberType = ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF;
                    }
                    MemberInfo memberInfo = createRelativeTimeMemberInfo(
                        memberType, memberNamePath, childrenLevelInfo, refMemberInfo, currentPeriodInfo, i, locale);
                    children.add(memberInfo);
                    break;
                }
                MemberInfo memberInfo = createRelativeTimeMemberInfo(
                    ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, memberNamePath, childrenLevelInfo, refMemberInfo, null, i, locale);
                children.add(memberInfo);
            }
        } else if (isAllOrRootLevel) {
            // At the root, when no relative-time subtree is being expanded, the data siblings come
            // first, followed by the relative-time members added below.
            children.addAll(siblings);
        }

        // Prior and next variants are added only when CurrentPeriodInfo found such a member; the
        // change and growth pair for the next period also depends on it.
        if (isAllOrRootLevel) {
            MemberInfo memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_CURRENT_PERIOD,
                memberNamePath, childrenLevelInfo, currentPeriodInfo.getCurrentPeriod(), currentPeriodInfo, 0, locale);
            children.add(memberInfo);
            if (currentPeriodInfo.getPriorPeriod() != null) {
                memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD,
                    memberNamePath, childrenLevelInfo, currentPeriodInfo.getPriorPeriod(), null, 0, locale);
                children.add(memberInfo);
            }
            if (currentPeriodInfo.getNextPeriod() != null) {
                memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD,
                    memberNamePath, childrenLevelInfo, currentPeriodInfo.getNextPeriod(), null, 0, locale);
                children.add(memberInfo);
            }
            // The to-date members also carry the current-period info, so their level keys record
            // the current, prior and next period sections.
            memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE,
                memberNamePath, childrenLevelInfo, currentPeriodInfo.getCurrentPeriod(), currentPeriodInfo, 0, locale);
            children.add(memberInfo);
            if (currentPeriodInfo.getPriorPeriod() != null) {
                memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD_TO_DATE,
                    memberNamePath, childrenLevelInfo, currentPeriodInfo.getPriorPeriod(), currentPeriodInfo, 0, locale);
                children.add(memberInfo);
            }
            if (currentPeriodInfo.getNextPeriod() != null) {
                memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE,
                    memberNamePath, childrenLevelInfo, currentPeriodInfo.getNextPeriod(), currentPeriodInfo, 0, locale);
                children.add(memberInfo);
            }
            // Change and growth members get no period info, so their keys are only the type key
            // and they cannot be expanded.
            memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_CHANGE,
                memberNamePath, childrenLevelInfo, currentPeriodInfo.getCurrentPeriod(), null, 0, locale);
            children.add(memberInfo);
            memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_GROWTH,
                memberNamePath, childrenLevelInfo, currentPeriodInfo.getCurrentPeriod(), null, 0, locale);
            children.add(memberInfo);
            if (currentPeriodInfo.getNextPeriod() != null) {
                memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE_CHANGE,
                    memberNamePath, childrenLevelInfo, currentPeriodInfo.getNextPeriod(), null, 0, locale);
                children.add(memberInfo);
                memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE_GROWTH,
                    memberNamePath, childrenLevelInfo, currentPeriodInfo.getNextPeriod(), null, 0, locale);
                children.add(memberInfo);
            }

            // Custom members are read from every child of the hierarchy element in document order;
            // the element name, compared ignoring case, decides the kind.
            List<Element> elements = reqInfo.hierarchyElement.elements();
            if(elements != null) {
                for(Element elem : elements) {
                    String elementTypeName = elem.getQName().getName();
                    if(elementTypeName.equalsIgnoreCase(CUSTOM_SIMPLE_RELATIVE_TIME_MEMBER)) {
                        // A custom simple member appears only at the level named by its
                        // targetPeriod child, which must exist.
                        if (elem.element(TARGET_PERIOD).attributeValue(NAME).equals(childrenLevelInfo.levelName)) {
                            memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_CUSTOM_SIMPLE,
                                memberNamePath, childrenLevelInfo, currentPeriodInfo.getCurrentPeriod(), currentPeriodInfo, 0, elem, locale);
                            children.add(memberInfo);
                        }
                    } else if(elementTypeName.equalsIgnoreCase(CUSTOM_PTD_RELATIVE_TIME_MEMBER)) {
                        // A custom to-date member appears when isLifeTodate is 'true' in any case,
                        // or at the level named by its todatePeriod child.
                        if("true".equalsIgnoreCase(elem.attributeValue("isLifeTodate")) || elem.element(TODATE_PERIOD).attributeValue(NAME).equals(childrenLevelInfo.levelName)) {
                            memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_CUSTOM_PERIOD_TO_DATE,
                                memberNamePath, childrenLevelInfo, currentPeriodInfo.getCurrentPeriod(), currentPeriodInfo, 0, elem, locale);
                            children.add(memberInfo);
                        }
                    } else if(elementTypeName.equalsIgnoreCase(CUSTOM_ROLLIN_TOTAL_RELATIVE_TIME_MEMBER)) {
                        // Rolling-total custom members are added at every time level, without a
                        // level check.
                        memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_CUSTOM_ROLLING_TOTAL,
                            memberNamePath, childrenLevelInfo, currentPeriodInfo.getCurrentPeriod(), currentPeriodInfo, 0, elem, locale);
                        children.add(memberInfo);
                    }
                }
            }
        } else if (rtMemberType == ROLAPRelativeTimeMember.TYPE_CURRENT_PERIOD) {
            // Expanding a current-period member yields the current, prior and next members for the
            // child level, plus custom simple members that target that level.
            MemberInfo memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_CURRENT_PERIOD, memberNamePath,
                childrenLevelInfo, currentPeriodInfo.getCurrentPeriod(), currentPeriodInfo, 0, locale);
            children.add(memberInfo);
            if (currentPeriodInfo.getPriorPeriod() != null) {
                memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD, memberNamePath,
                    childrenLevelInfo, currentPeriodInfo.getPriorPeriod(), null, 0, locale);
                children.add(memberInfo);
            }
            if (currentPeriodInfo.getNextPeriod() != null) {
                memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD, memberNamePath,
                    childrenLevelInfo, currentPeriodInfo.getNextPeriod(), null, 0, locale);
                children.add(memberInfo);
            }
            List<Element> customMemberElements = reqInfo.hierarchyElement.elements(CUSTOM_SIMPLE_RELATIVE_TIME_MEMBER);
            if(customMemberElements != null) {
                for(Element elem : customMemberElements) {
                    if (elem.element(TARGET_PERIOD).attributeValue(NAME).equals(childrenLevelInfo.levelName)) {
                        memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_CUSTOM_SIMPLE, memberNamePath,
                            childrenLevelInfo, currentPeriodInfo.getCurrentPeriod(), currentPeriodInfo, 0, elem, locale);
                        children.add(memberInfo);
                    }
                }
            }
        } else if (rtMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE) {
            // Above the deepest level, a to-date member expands into the to-date family for the
            // child level and the matching custom to-date members. At the deepest level it yields
            // current, prior and next members instead.
            if (childrenLevelInfo.getLevelNumber() < (levelInfos.length-1)) {
                MemberInfo memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE, memberNamePath,
                    childrenLevelInfo, currentPeriodInfo.getCurrentPeriod(), currentPeriodInfo, 0, locale);
                children.add(memberInfo);
                if (currentPeriodInfo.getPriorPeriod() != null) {
                    memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD_TO_DATE, memberNamePath,
                        childrenLevelInfo, currentPeriodInfo.getPriorPeriod(), currentPeriodInfo, 0, locale);
                    children.add(memberInfo);
                }
                if (currentPeriodInfo.getNextPeriod() != null) {
                    memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE, memberNamePath,
                        childrenLevelInfo, currentPeriodInfo.getNextPeriod(), currentPeriodInfo, 0, locale);
                    children.add(memberInfo);
                }
                memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_CHANGE,
                    memberNamePath, childrenLevelInfo, currentPeriodInfo.getCurrentPeriod(), null, 0, locale);
                children.add(memberInfo);
                memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_GROWTH,
                    memberNamePath, childrenLevelInfo, currentPeriodInfo.getCurrentPeriod(), null, 0, locale);
                children.add(memberInfo);
                if (currentPeriodInfo.getNextPeriod() != null) {
                    memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE_CHANGE,
                        memberNamePath, childrenLevelInfo, currentPeriodInfo.getNextPeriod(), null, 0, locale);
                    children.add(memberInfo);
                    memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE_GROWTH,
                        memberNamePath, childrenLevelInfo, currentPeriodInfo.getNextPeriod(), null, 0, locale);
                    children.add(memberInfo);
                }
                List<Element> customMemberElements = reqInfo.hierarchyElement.elements(CUSTOM_PTD_RELATIVE_TIME_MEMBER);
                if(customMemberElements != null) {
                    for(Element elem : customMemberElements) {
                        Element todateElement = elem.element(TODATE_PERIOD);
                        // Here a custom to-date member without a todatePeriod child is skipped,
                        // and isLifeTodate is not consulted.
                        if (todateElement != null && todateElement.attributeValue(NAME).equals(childrenLevelInfo.levelName)) {
                            memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_CUSTOM_PERIOD_TO_DATE, memberNamePath,
                                childrenLevelInfo, currentPeriodInfo.getCurrentPeriod(), currentPeriodInfo, 0, elem, locale);
                            children.add(memberInfo);
                        }
                    }
                }
            } else {
                MemberInfo memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_CURRENT_PERIOD, memberNamePath,
                    childrenLevelInfo, currentPeriodInfo.getCurrentPeriod(), null, 0, locale);
                children.add(memberInfo);
                if (currentPeriodInfo.getPriorPeriod() != null) {
                    memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD, memberNamePath,
                        childrenLevelInfo, currentPeriodInfo.getPriorPeriod(), null, 0, locale);
                    children.add(memberInfo);
                }
                if (currentPeriodInfo.getNextPeriod() != null) {
                    memberInfo = createRelativeTimeMemberInfo(ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD, memberNamePath,
                        childrenLevelInfo, currentPeriodInfo.getNextPeriod(), null, 0, locale);
                    children.add(memberInfo);
                }
            }
        }

        return children;
    }

    /**
     * Shorthand for building a relative-time member that has no custom model element.
     */
    private MemberInfo createRelativeTimeMemberInfo(int rtMemberType, String parentPath, LevelInfo levelInfo,
        MemberInfo refMemberInfo, CurrentPeriodInfo cpInfo, int childPos, String locale) {
        return createRelativeTimeMemberInfo(rtMemberType, parentPath, levelInfo, refMemberInfo, cpInfo, childPos, null, locale);
    }

    /**
     * Builds one relative-time member. Its name and caption depend on the type, its level keys
     * encode the type plus the referenced member's keys, and its path appends the name to the
     * parent path. The key list is what RequestInfo decodes when the client later expands this
     * member.
     */
    private MemberInfo createRelativeTimeMemberInfo(int rtMemberType, String parentPath, LevelInfo levelInfo,
        MemberInfo refMemberInfo, CurrentPeriodInfo cpInfo, int childPos, Element customMemberElement, String locale) {
        String memberName = null;
        String memberCaption = null;

        // Child references are named by their position among the siblings and keep the referenced
        // member's caption.
        if (rtMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF) {
            memberName = Integer.toString(childPos);
            memberCaption = refMemberInfo.getCaption();
        } else if (rtMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_LAST_CHILD) {
            memberName = Integer.toString(childPos);
            // The last-child member is also named by position, but its caption is derived by
            // ROLAPRelativeTimeMember from the level and the referenced caption.
            memberCaption = ROLAPRelativeTimeMember.getMemberCaption(rtMemberType, levelInfo.getLevelName(),
                levelInfo.getLevelType(), refMemberInfo.getCaption(), locale);
        } else if(rtMemberType == ROLAPRelativeTimeMember.TYPE_CUSTOM_ROLLING_TOTAL
                || rtMemberType == ROLAPRelativeTimeMember.TYPE_CUSTOM_SIMPLE || rtMemberType == ROLAPRelativeTimeMember.TYPE_CUSTOM_PERIOD_TO_DATE) {
            // Custom members take both name and caption from the element's name attribute;
            // customMemberElement must be non-null for these types.
            memberName = customMemberElement.attributeValue(NAME);
            memberCaption = memberName;
        } else {
            // Other types get the name and localized caption that ROLAPRelativeTimeMember derives
            // from the type, the level's name and type, and the referenced caption.
            memberName = ROLAPRelativeTimeMember.getMemberName(rtMemberType, levelInfo.getLevelName());
            memberCaption = ROLAPRelativeTimeMember.getMemberCaption(rtMemberType, levelInfo.getLevelName(),
                levelInfo.getLevelType(), refMemberInfo.getCaption(), locale);
        }

        MemberInfo memberInfo = new MemberInfo(memberCaption);
        memberInfo.setName(memberName);

        // For these types the keys are the type key, then the referenced member's keys, then, when
        // cpInfo is given, each of the current, prior and next period as a marker followed by that
        // member's keys. Example: type to-date, reference keys [A,B], current keys [A,B], prior
        // keys [A,C] and no next period give [PERIOD_TO_DATE, A, B, CURRENT_PERIOD, A, B,
        // PRIOR_PERIOD, A, C], each marker carrying the RELATIVE_TIME_MEM_ prefix.
        if (rtMemberType == ROLAPRelativeTimeMember.TYPE_CURRENT_PERIOD ||
            rtMemberType == ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD ||
            rtMemberType == ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD ||
            rtMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF ||
            rtMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE ||
            rtMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_LAST_CHILD ||
            rtMemberType == ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD_TO_DATE ||
            rtMemberType == ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE) {
            IValue[] refMemberLevelKeys = refMemberInfo.getLevelKeys().getKeyValues();
            List<IValue> memberLevelKeys = new ArrayList<IValue>();
            StringValue levelKey = DataValueFactory.createStringValue();
            // The type key must come first: RequestInfo reads the type only from the first key.
            levelKey.set(getRelativeTimeTypeStr(rtMemberType));
            memberLevelKeys.add(levelKey);
            for (int i=0;i < refMemberLevelKeys.length; i++) {
                memberLevelKeys.add(refMemberLevelKeys[i]);
            }
            if (cpInfo != null) {
                MemberInfo periodMemberInfo = cpInfo.getCurrentPeriod();
                if (periodMemberInfo != null) {
                    levelKey = DataValueFactory.createStringValue();
                    levelKey.set(RELATIVE_TIME_CURRENT_PERIOD_KEY);
                    memberLevelKeys.add(levelKey);
                    IValue[] levelKeys = periodMemberInfo.getLevelKeys().getKeyValues();
                    for (int i=0;i < levelKeys.length; i++) {
                        memberLevelKeys.add(levelKeys[i]);
                    }
                }
                periodMemberInfo = cpInfo.getPriorPeriod();
                if (periodMemberInfo != null) {
                    levelKey = DataValueFactory.createStringValue();
                    levelKey.set(RELATIVE_TIME_PRIOR_PERIOD_KEY);
                    memberLevelKeys.add(levelKey);
                    IValue[] levelKeys = periodMemberInfo.getLevelKeys().getKeyValues();
                    for (int i=0;i < levelKeys.length; i++) {
                        memberLevelKeys.add(levelKeys[i]);
                    }
                }
                periodMemberInfo = cpInfo.getNextPeriod();
                if (periodMemberInfo != null) {
                    levelKey = DataValueFactory.createStringValue();
                    levelKey.set(RELATIVE_TIME_NEXT_PERIOD_KEY);
                    memberLevelKeys.add(levelKey);
                    IValue[] levelKeys = periodMemberInfo.getLevelKeys().getKeyValues();
                    for (int i=0;i < levelKeys.length; i++) {
                        memberLevelKeys.add(levelKeys[i]);
                    }
                }
            }
            memberInfo.setLevelKeys(memberLevelKeys.toArray(new IValue[memberLevelKeys.size()]));
        } else {
            // Change, growth and custom members carry only their type key, so RequestInfo finds no
            // ordinary keys for them when they are expanded.
            StringValue levelKey = DataValueFactory.createStringValue();
            levelKey.set(getRelativeTimeTypeStr(rtMemberType));
            memberInfo.setLevelKeys(new IValue[]{levelKey});
        }
        // A parent path that does not parse gives null, and the member path is then its name
        // alone. A parse exception falls back to the whole parent string as one part.
        String[] parentParts =null;
        try {
            parentParts = UniqueNameParser.parseNoThrow(parentPath);
        } catch (Exception e) {
            parentParts = new String[]{parentPath};
        }
        if(parentParts != null) {
            memberInfo.setPath(UniqueNameGenerator.join(UniqueNameGenerator.createUniqueName(parentParts),
                UniqueNameGenerator.createUniqueName(memberName)));
        } else {
            memberInfo.setPath(UniqueNameGenerator.createUniqueName(memberName));
        }
        return memberInfo;
    }

    /**
     * Inverse of getRelativeTimeTypeStr, matching ignoring case. Any string that is not exactly
     * one of the type keys maps to TYPE_NOT_RELATIVE_TIME.
     */
    private int getRelativeTimeTypeID(String rtTypeStr) {
        if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_CURRENT_PERIOD_KEY)) {
            return ROLAPRelativeTimeMember.TYPE_CURRENT_PERIOD;
        } else if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_PRIOR_PERIOD_KEY)) {
            return ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD;
        } else if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_NEXT_PERIOD_KEY)) {
            return ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD;
        } else if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_PERIOD_TO_DATE_KEY)) {
            return ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE;
        } else if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_PERIOD_TO_DATE_LAST_CHILD_KEY)) {
            return ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_LAST_CHILD;
        } else if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_PRIOR_PERIOD_TO_DATE_KEY)) {
            return ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD_TO_DATE;
        } else if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_NEXT_PERIOD_TO_DATE_KEY)) {
            return ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE;
        } else if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_PERIOD_TO_DATE_CHANGE_KEY)) {
            return ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_CHANGE;
        } else if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_PERIOD_TO_DATE_GROWTH_KEY)) {
            return ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_GROWTH;
        } else if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_NEXT_PERIOD_TO_DATE_CHANGE_KEY)) {
            return ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE_CHANGE;
        } else if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_NEXT_PERIOD_TO_DATE_GROWTH_KEY)) {
            return ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE_GROWTH;
        } else if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_PERIOD_CHILD_REF_KEY)) {
            return ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF;
        } else if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_CUSTOM_SIMPLE)) {
            return ROLAPRelativeTimeMember.TYPE_CUSTOM_SIMPLE;
        } else if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_CUSTOM_PERIOD_TO_DATE)) {
            return ROLAPRelativeTimeMember.TYPE_CUSTOM_PERIOD_TO_DATE;
        } else if (rtTypeStr.equalsIgnoreCase(RELATIVE_TIME_CUSTOM_ROLLING_TOTAL)) {
            return ROLAPRelativeTimeMember.TYPE_CUSTOM_ROLLING_TOTAL;
        } else {
            return ROLAPRelativeTimeMember.TYPE_NOT_RELATIVE_TIME;
        }
    }

    /**
     * Maps a relative-time type to the key string stored as a member's first level key.
     * TYPE_NOT_RELATIVE_TIME and unknown values give null.
     */
    private String getRelativeTimeTypeStr(int rtTypeId) {
        if (rtTypeId == ROLAPRelativeTimeMember.TYPE_CURRENT_PERIOD) {
            return RELATIVE_TIME_CURRENT_PERIOD_KEY;
        } else if (rtTypeId == ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD) {
            return RELATIVE_TIME_PRIOR_PERIOD_KEY;
        } else if (rtTypeId == ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD) {
            return RELATIVE_TIME_NEXT_PERIOD_KEY;
        } else if (rtTypeId == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE) {
            return RELATIVE_TIME_PERIOD_TO_DATE_KEY;
        } else if (rtTypeId == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_LAST_CHILD) {
            return RELATIVE_TIME_PERIOD_TO_DATE_LAST_CHILD_KEY;
        } else if (rtTypeId == ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD_TO_DATE) {
            return RELATIVE_TIME_PRIOR_PERIOD_TO_DATE_KEY;
        } else if (rtTypeId == ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE) {
            return RELATIVE_TIME_NEXT_PERIOD_TO_DATE_KEY;
        } else if (rtTypeId == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_CHANGE) {
            return RELATIVE_TIME_PERIOD_TO_DATE_CHANGE_KEY;
        } else if (rtTypeId == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_GROWTH) {
            return RELATIVE_TIME_PERIOD_TO_DATE_GROWTH_KEY;
        } else if (rtTypeId == ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE_CHANGE) {
            return RELATIVE_TIME_NEXT_PERIOD_TO_DATE_CHANGE_KEY;
        } else if (rtTypeId == ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE_GROWTH) {
            return RELATIVE_TIME_NEXT_PERIOD_TO_DATE_GROWTH_KEY;
        } else if (rtTypeId == ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF) {
            return RELATIVE_TIME_PERIOD_CHILD_REF_KEY;
        } else if (rtTypeId == ROLAPRelativeTimeMember.TYPE_CUSTOM_SIMPLE) {
            return RELATIVE_TIME_CUSTOM_SIMPLE;
        } else if (rtTypeId == ROLAPRelativeTimeMember.TYPE_CUSTOM_PERIOD_TO_DATE) {
            return RELATIVE_TIME_CUSTOM_PERIOD_TO_DATE;
        } else if (rtTypeId == ROLAPRelativeTimeMember.TYPE_CUSTOM_ROLLING_TOTAL) {
            return RELATIVE_TIME_CUSTOM_ROLLING_TOTAL;
        } else {
            return null;
        }
    }

    /**
     * Off unless the attribute is present and equals 'true', ignoring case.
     */
    private boolean isRelativeTimeEnabled(Element hierElement) {
        String value = hierElement.attributeValue(HASRELATIVETIMEMEMBERS_ATTRIBUTE_NAME);
        return TRUE.equalsIgnoreCase(value);
    }

    /**
     * The three display switches default to on: only a value other than 'yes', in any case, turns
     * one off.
     */
    private boolean isShowRelativeTimePriorPeriodMembers(Element hierElement) {
        String value = hierElement.attributeValue(SHOWRELATIVETIMEPRIORPERIODMEMBERS_ATTRIBUTE_NAME);
        return value == null || YES.equalsIgnoreCase(value);
    }

    private boolean isShowRelativeTimeNextPeriodMembers(Element hierElement) {
        String value = hierElement.attributeValue(SHOWRELATIVETIMENEXTPERIODMEMBERS_ATTRIBUTE_NAME);
        return value == null || YES.equalsIgnoreCase(value);
    }

    private boolean isShowRelativeTimeSubtreeMembers(Element hierElement) {
        String value = hierElement.attributeValue(SHOWRELATIVETIMESUBTREEMEMBERS_ATTRIBUTE_NAME);
        return value == null || YES.equalsIgnoreCase(value);
    }

    /**
     * A level whose type is not in this list never receives relative-time members, even in a
     * hierarchy that enables them.
     */
    private boolean isTimeLevel(LevelInfo levelInfo) {
        int levelType = levelInfo.getLevelType();
        // level types 4 to 17 are the time level types
        if (levelType == ROLAPMetaConstants.LEVEL_TIME_YEARS || levelType == ROLAPMetaConstants.LEVEL_TIME_HALF_YEARS || levelType == ROLAPMetaConstants.LEVEL_TIME_QUARTERS ||
            levelType == ROLAPMetaConstants.LEVEL_TIME_MONTHS || levelType == ROLAPMetaConstants.LEVEL_TIME_WEEKS || levelType == ROLAPMetaConstants.LEVEL_TIME_DAYS ||
            levelType == ROLAPMetaConstants.LEVEL_TIME_HOURS || levelType == ROLAPMetaConstants.LEVEL_TIME_MINUTES || levelType == ROLAPMetaConstants.LEVEL_TIME_SECONDS ||
            levelType == ROLAPMetaConstants.LEVEL_TIME_PERIODS || levelType == ROLAPMetaConstants.LEVEL_TIME_SEASONS || levelType == ROLAPMetaConstants.LEVEL_TIME_HOLIDAYS ||
            levelType == ROLAPMetaConstants.LEVEL_TIME_SEMESTERS || levelType == ROLAPMetaConstants.LEVEL_TIME_TRIMESTERS) {
            return true;
        }
        return false;
    }

    /**
     * Finds the hierarchy element by name under the rolapModel's dimension element. With no
     * hierarchy elements at all, the fallback get(0) throws IndexOutOfBoundsException.
     */
    private Element  getHierarchyElement(Element rolapModelElement, String hierName) {
        Element dimensionElement = rolapModelElement.element(DIM_NAME);
        Element hierElement = null;
        List hierElements = dimensionElement.elements(HIER_NAME);
        if(hierElements != null) {
            for (int index = 0; index  < hierElements.size(); index++) {
            hierElement = (Element)hierElements.get(index);
            if(hierName.equals(hierElement.attributeValue(NAME))) {
                    return hierElement;
                }
            }
        }
        // Falls back to the first hierarchy
        return (Element)hierElements.get(0);
    }

    /**
     * True only when fillerDataMemberCaptionType is exactly 'parent'; filler members with a null
     * caption then take the nearest ancestor's caption.
     */
    private boolean isFillerInheritsCaptionFromParent(Element hierElement) {
        String parentFillerAttribute = hierElement.attributeValue(FILLERDATAMEMBERCAPTION_TYPE);
        return ((parentFillerAttribute != null) && (parentFillerAttribute.equals(PARENT)))? true: false;
    }

    /**
     * The mun element must have a path child; its text is the parent member path used to build
     * child paths.
     */
    private String getParentPath(Element munElement) {
        return munElement.element(PATH_ELEMENT_NAME).getText();
    }

    /**
     * Level for a name taken from a MUN. The literal '(All)' and an unknown name both map to the
     * first level; the localized All level name is not recognized here.
     */
    private LevelInfo getLevelInfo(String levelNameFromMUN, LevelInfo[]  levelInfos) {
        if (levelNameFromMUN.equals("(All)")) {
            return levelInfos[0];
        }
        for(LevelInfo levelInfo: levelInfos) {
            if (levelNameFromMUN.equals(levelInfo.getLevelName())) {
                return levelInfo;
            }
        }
        return levelInfos[0];
    }

    /**
     * Level below the named one. '(All)' maps to the second level, a match at index i gives level
     * i+1, and the last level or an unknown name gives null. Example: levels [Year, Quarter,
     * Month] and 'Quarter' give Month.
     */
    private LevelInfo getNextLevelInfo(String levelNameFromMUN, LevelInfo[]  levelInfos) {
        if (levelNameFromMUN.equals("(All)")) {
            return levelInfos[1];
        }
        for (int index = 0; index < (levelInfos.length - 1); index++) {
            LevelInfo levelInfo = levelInfos[index];
            if (levelNameFromMUN.equals(levelInfo.getLevelName())) {
                return levelInfos[index+1];
            }
        }
        return null;
    }

    /**
     * Takes the bracketed name that follows the last '].[' in the first modelItem's text. Example:
     * '[Time].[Calendar].[Month]' gives 'Month'.
     */
    private String getLevelName(Element munElement) {
        List modelInfoElements = munElement.elements(MODELITEM_ELEMENT_NAME);
        String firstModelInfo = ((Element)modelInfoElements.get(0)).getText();
        int levelNameStartIdx = firstModelInfo.lastIndexOf("].[");
        int levelNameEndIdx = firstModelInfo.indexOf("]", levelNameStartIdx+"].[".length());
        return firstModelInfo.substring(levelNameStartIdx+"].[".length(), levelNameEndIdx);
    }

    /**
     * Stamps both model items on every member of the list. The first holds dimension, hierarchy
     * and, when given, the level; the second holds dimension and hierarchy, or the hierarchy alone
     * in cubing-services-compatible mode. All members share the same two array instances.
     */
    private void setModelInfo(String dimName, String hierName, String levelName,
            boolean isCubingServicesCompatible, List<MemberInfo> memberInfos) {
            String[] firstModelItem;

            if (levelName == null) {
                firstModelItem = new String[]{dimName, hierName};
            } else {
                firstModelItem = new String[]{dimName, hierName, levelName};
            }

            String[] secondModelItem = null;
            if(!isCubingServicesCompatible) {
                secondModelItem = new String[]{dimName, hierName};
            } else {
                secondModelItem = new String[]{hierName};
            }
            // Update model item info for all members returned
            for (MemberInfo memberInfo : memberInfos) {
                memberInfo.setFirstModelItem(firstModelItem);
                memberInfo.setSecondModelItem(secondModelItem);
            }
    }

    /**
     * Roots come from cube metadata for virtual cubes and from the relational model otherwise.
     */
    private List<MemberInfo> getHierarchyRoots(Element queryOperationElement,
        String relModelPath, Element rolapModelElement,
        ExecutionEnvironment execEnv, PlanningEnvironment planEnv, RequestLocales requestLocales) throws Exception {
        if (isVirtualCube(rolapModelElement)) {
            return getHierarchyRootsVirtual(queryOperationElement, relModelPath, rolapModelElement, requestLocales);
        } else {
            return getHierarchyRootsRegular(queryOperationElement, relModelPath, rolapModelElement, execEnv, planEnv, requestLocales);
        }
    }

    private boolean isVirtualCube(Element rolapModelElement) {
        return (rolapModelElement.element(VIRTUALCUBE) != null) ? true : false;
    }


    /**
     * Builds the virtual cube model for the named dimension and returns the named hierarchy's root
     * members; the result is not paged.
     */
    private List<MemberInfo> getHierarchyRootsVirtual(
        Element queryOperationElement, String relModelPath, Element rolapModelElement, RequestLocales requestLocales) throws Exception {
        Element dimNameElement = queryOperationElement.element(DIM_NAME);
        String dimName =dimNameElement.getText();
        Element hierNameElement = queryOperationElement.element(HIER_NAME);
        String hierName =hierNameElement.getText();

        ROLAPVirtualCubeModel model = new ROLAPVirtualCubeModel(dimName, rolapModelElement, requestLocales);
        List<MemberInfo> rootsList = getVirtualHierarchyRoots(model, hierName, requestLocales);

        return rootsList;
    }

    /**
     * Wraps each root member of the virtual hierarchy in a MemberInfo, keeping the hierarchy's
     * order.
     */
    private List<MemberInfo> getVirtualHierarchyRoots(
        ROLAPVirtualCubeModel model, String hierName, RequestLocales requestLocales) throws Exception {
        IROLAPMember[] rootMembers = model.getHierarchyRootMembers(hierName);

        ArrayList<MemberInfo> roots = new ArrayList<MemberInfo>();
        for (IROLAPMember rootMember : rootMembers) {
            roots.add(new MemberInfo(rootMember));
        }

        return roots;
    }

    /**
     * Chooses the roots of a non-virtual hierarchy. A hierarchy with an All level gets only its
     * All member and no query runs; otherwise a recursive hierarchy queries its top-level members
     * and a standard one queries its first level.
     */
    private List<MemberInfo> getHierarchyRootsRegular(Element queryOperationElement,
        String relModelPath, Element rolapModelElement,
        ExecutionEnvironment execEnv, PlanningEnvironment planEnv, RequestLocales requestLocales) throws Exception {
        // range is null here because roots are never paged. RequestInfo still builds the level
        // infos even when only the All member is returned.
        RequestInfo reqInfo = new RequestInfo(queryOperationElement, relModelPath, rolapModelElement, null, planEnv, requestLocales);
        String dimName = reqInfo.getDimensionName();
        String hierName = reqInfo.getHierarchyName();
        List<MemberInfo>  roots = null;
        boolean isCubingServicesCompatible = reqInfo.getIsCubingServicesCompatible();
        boolean isRecursiveHierarchy = reqInfo.getIsRecursiveHierarchy();
        boolean hasAllMember = reqInfo.getHierarchyHasAllMember();
        if(hasAllMember) {
            MemberInfo allMemberInfo = createAllMemberInfo(isCubingServicesCompatible, isRecursiveHierarchy, dimName, hierName,
                    rolapModelElement, requestLocales);
            roots = new ArrayList<MemberInfo>();
            roots.add(allMemberInfo);
        } else if(isRecursiveHierarchy) {
            roots = getTopLevelMembersFromV5Query( relModelPath, queryOperationElement,
            rolapModelElement, execEnv, planEnv, isCubingServicesCompatible, null);
        } else {
            roots = getHierarchyRootsFromStandard(reqInfo, planEnv);
        }
        return roots;
    }

    /**
     * Runs an unfiltered query over the parent and member level attributes of a recursive
     * hierarchy. Returns the top-level members with root calculated members appended and model
     * items set, or null when the query yields no dataset.
     */
    private List<MemberInfo > getTopLevelMembersFromV5Query(String relModelPath,
        Element queryOperationElement, Element rolapModelElement,
        ExecutionEnvironment execEnv, PlanningEnvironment planEnv,
        boolean isCubingServicesCompatible, String parentPath) {
        Element dimNameElement = queryOperationElement.element(DIM_NAME);
        String dimName =dimNameElement.getText();
        Element hierNameElement = queryOperationElement.element(HIER_NAME);
        String hierName =hierNameElement.getText();

        List<MemberInfo > roots = null;
        // The connection is set before the query is built, as in the other relational paths, so
        // planning reads the same model.
        planEnv.setMetdataConnection(getMetadataConnection(relModelPath,
                execEnv));
        List<SelectAttribute> selectAttributes = new ArrayList<SelectAttribute>();
        List<SortAttribute> sortAttributes = new ArrayList<SortAttribute>();

        Element dimensionElement = rolapModelElement.element(DIM_NAME);
        Element hierElement = getHierarchyElement(rolapModelElement, hierName);
        Map<String, SelectAttribute> attributesMap = createSelectAttributeMap(dimensionElement.elements(ATTRIBUTE_ELEMENT_NAME));
        LevelInfo[] levelInfos = getParentChildAttributes(dimensionElement,
        hierElement, attributesMap, selectAttributes, sortAttributes);

        // Both query items and keys are null, so createV5QuerySet adds no filter and every row of
        // the hierarchy is read.
        V5QuerySet querySet = createV5QuerySet(planEnv, relModelPath,
                selectAttributes, sortAttributes, null, null);
        ROLAPContext.setRelQueryExecuting();
        PlannedV5QuerySet plannedQuerySet = QueryPlanner.getInstance().planQuery(querySet, planEnv);

        RSAPIDataset dataset = ROLAPMemberQuery.getDataset(QUERY_NAME, plannedQuerySet);
        if (dataset != null) {
            IROLAPQueryResultIterator resultIterator = ROLAPQueryResultIteratorFactory.getIterator(dataset, execEnv);
            try {
                roots = getRecursiveRootMemberNames(resultIterator, isCubingServicesCompatible, parentPath, levelInfos[1]);
                addCalculatedMembers(hierElement, dimName, hierName,
                null, isCubingServicesCompatible, roots);
            } finally {
                resultIterator.close();
            }

            setModelInfo(dimName, hierName, null, isCubingServicesCompatible, roots);
        }
        return roots;
    }

    /**
     * Collects every row keyed by its member key, asks ROLAPHierarchyMemberLoader for the
     * top-level keys, and builds one member per key with that key as its only level key. The
     * result follows the HashSet's iteration order, not the query's sort order.
     */
    private List<MemberInfo>  getRecursiveRootMemberNames(IROLAPQueryResultIterator resultIterator, boolean isCubingServicesCompatible,
            String parentPath, LevelInfo childrenLevelInfo) {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<MemberInfo> memberInfos = new ArrayList<MemberInfo>();
        Map<IValue, IValue[]> memberKeyToMemberValueMap = new HashMap<IValue, IValue[]>();

        while (resultIterator.hasNext()) {
        IValue[] values = resultIterator.next().getColumns();
        IValue[] copiedValues = new IValue[values.length];
        for (int index = 0; index < values.length; index++) {
        copiedValues[index] = (IValue) values[index].copy();
        }
        // Each row's values are copied before being stored, since the map is read after iteration
        // has finished; a later row with an equal key replaces an earlier one.
        memberKeyToMemberValueMap.put(copiedValues[PC_MEMBER_KEY_IDX], copiedValues);
        }
        HashSet<IValue> topLevelMemberKeys =
        ROLAPHierarchyMemberLoader.getTopLevelMemberKeys(memberKeyToMemberValueMap);
        Iterator<IValue> iterator = topLevelMemberKeys.iterator();
        while(iterator.hasNext()) {
            IValue[] values = memberKeyToMemberValueMap.get(iterator.next());
            IValue[] rowValues = new IValue[1];
            rowValues[0] =  (IValue)values[PC_MEMBER_KEY_IDX].copy();
            String caption = values[childrenLevelInfo.getCaptionColumnIndex()].toString();
            String name =  values[childrenLevelInfo.getNameColumnIndex()].toString();
            // A name seen before is skipped, so duplicate names collapse into one member.
            if (!names.contains(name)) {
                MemberInfo memberInfo = new MemberInfo(caption);
                memberInfo.setName(name);
                memberInfo.setLevelKeys(rowValues);
                memberInfos.add(memberInfo);
                // Outside cubing-services-compatible mode the path segment is the member key,
                // while the member's name keeps the display name.
                if(!isCubingServicesCompatible) {
                    name = (rowValues[0]).toString();
                }
                if(parentPath ==null) {
                    memberInfo.setPath(UniqueNameGenerator.createUniqueName(name));
                } else {
                    memberInfo.setPath(UniqueNameGenerator.appendUniqueName(parentPath, name));
                }
                names.add(name);
            }
        }
        return memberInfos;
    }

    /**
     * Reads the first two levelRef elements as the parent level and the member level of a
     * recursive hierarchy; fewer than two makes get(1) throw. Both levels add their attributes to
     * the shared lists, the parent level first.
     */
    private LevelInfo[]  getParentChildAttributes(Element dimensionElement, Element hierElement, Map<String, SelectAttribute> attributesMap,
            List<SelectAttribute> selectAttributes, List<SortAttribute> sortAttributes) {

        LevelInfo[] levelInfos = new LevelInfo[2];

        List levelRefsElements = hierElement.elements(LEVEL_REF_ELEMENT_NAME);

        Element parentLevelRefElement = (Element)levelRefsElements.get(0);
        Element memberLevelRefElement = (Element)levelRefsElements.get(1);

        levelInfos[0] = getLevelInfo(selectAttributes, sortAttributes, dimensionElement, attributesMap, parentLevelRefElement, 0);
        levelInfos[1] = getLevelInfo(selectAttributes, sortAttributes, dimensionElement, attributesMap, memberLevelRefElement, 1);
        return levelInfos;
    }

    /**
     * Queries the first level of a standard hierarchy with no filter, using the root-level
     * attributes RequestInfo collected. It then adds relative-time members when enabled, adds root
     * calculated members, and stamps the model items with the first level's name. Returns null
     * when no dataset comes back.
     */
    private List<MemberInfo>  getHierarchyRootsFromStandard(RequestInfo reqInfo, PlanningEnvironment planEnv) {
        List<MemberInfo>  roots = null;
        Element hierElement = reqInfo.getModelHierarchyElement();
        planEnv.setMetdataConnection(getMetadataConnection(reqInfo.getRelModelPath(),
        reqInfo.getExecutionEnvironmet()));

        List<SelectAttribute> selectAttributes = reqInfo.getSelectAttributes();
        List<SortAttribute> sortAttributes = reqInfo.getSortAttributes();
        LevelInfo levelInfo = reqInfo.getReqLevelInfo();
        LevelInfo[] levelInfos = reqInfo.getLevelInfos();
        // Null query items and keys: the first level needs no filter.
        V5QuerySet querySet = createV5QuerySet(planEnv, reqInfo.getRelModelPath(),
                selectAttributes, sortAttributes, null, null);
        ROLAPContext.setRelQueryExecuting();
        PlannedV5QuerySet plannedQuerySet = QueryPlanner.getInstance().planQuery(querySet, planEnv);

        RSAPIDataset dataset = ROLAPMemberQuery.getDataset(QUERY_NAME, plannedQuerySet);

        if (dataset != null) {
            IROLAPQueryResultIterator resultIterator =
                ROLAPQueryResultIteratorFactory.getIterator(dataset, reqInfo.getExecutionEnvironmet());
            String levelName = levelInfo.getLevelName();
            try {
                roots = getMemberNames(resultIterator, levelInfo);
                if (isRelativeTimeEnabled(hierElement)) {
                    // At the roots the MUN level is empty, so addRelativeTimeMembers treats this
                    // as the root level and appends the full relative-time set after the data
                    // members.
                    roots = addRelativeTimeMembers(reqInfo, levelInfo, levelInfos, roots);
                }
                addCalculatedMembers(hierElement, reqInfo.getDimensionName(), reqInfo.getHierarchyName(),
                    null, reqInfo.getIsCubingServicesCompatible(), roots);

            } finally {
                resultIterator.close();
            }
            setModelInfo(reqInfo.getDimensionName(), reqInfo.getHierarchyName(),
                levelName, reqInfo.getIsCubingServicesCompatible(), roots);
        }
        return roots;
    }

    /**
     * True only when a cubingServicesCompatible child exists with text 'true', ignoring case. This
     * flag changes how paths and model items are built throughout the class.
     */
    private boolean isCubingServicesCompatible(Element queryOperationElement) {
        Element csCompatibleElement = queryOperationElement.element(CS_COMPATIBLE_ELEMENT_NAME);
        boolean isCubingServicesCompatible = false;
        if(csCompatibleElement != null) {
            String cubingServicesCompatibleAttrValue =csCompatibleElement.getText();
            if((cubingServicesCompatibleAttrValue != null) && (cubingServicesCompatibleAttrValue.equalsIgnoreCase(TRUE))) {
                isCubingServicesCompatible = true;
            }
        }
        return isCubingServicesCompatible;
    }

    /**
     * One member per distinct name, in row order. The level key columns are copied into its level
     * keys, and its path is the name alone, since these are roots.
     */
    private List<MemberInfo>  getMemberNames(IROLAPQueryResultIterator resultIterator, LevelInfo levelInfo) {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<MemberInfo> memberInfos = new ArrayList <MemberInfo>();
        int[] levelKeys = levelInfo.getLevelKeyColumnIndices();
        while (resultIterator.hasNext()) {
            IValue[] rowValues = new IValue[levelKeys.length];
            IValue[] values = resultIterator.next().getColumns();
            // An empty row leaves the key array full of nulls.
            if (values.length > 0) {
                for (int col = 0; col < levelKeys.length; col++) {
                    IValue v = values[(levelKeys[col])];
                    rowValues[col] = (IValue) v.copy();
                }
            }
            String name = values[levelInfo.getNameColumnIndex()].toString();
            String caption = values[levelInfo.getCaptionColumnIndex()].toString();
            if (!names.contains(name)) {
                MemberInfo memberInfo = new MemberInfo(caption);
                memberInfo.setName(name);
                memberInfo.setLevelKeys(rowValues);
                memberInfos.add(memberInfo);
                memberInfo.setPath(UniqueNameGenerator.createUniqueName(name));
                names.add(name);
            }
        }
        return memberInfos;
    }

    /**
     * Builds child members from query rows. A null caption marks a filler member, which gets a
     * blank name and either a blank caption or the nearest ancestor's caption. Outside
     * cubing-services-compatible mode the name is replaced by the MUN key identifier of the row's
     * keys. Duplicates by that final name are dropped.
     */
    private List<MemberInfo>  getChildrenMemberNames(IROLAPQueryResultIterator resultIterator,
        String parentPath, LevelInfo levelInfo, LevelInfo[]  levelInfos,
        boolean isCubingServicesCompatible, boolean isFillerInheritsCaptionFromParent) {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<MemberInfo> memberInfos = new ArrayList <MemberInfo>();
        int[] levelKeys = levelInfo.getLevelKeyColumnIndices();
        while (resultIterator.hasNext()) {
            IValue[] rowValues = new IValue[levelKeys.length];
            IValue[] values = resultIterator.next().getColumns();
            if (values.length > 0) {
                for (int col = 0; col < levelKeys.length; col++) {
                    IValue v = values[(levelKeys[col])];
                    rowValues[col] = (IValue) v.copy();
                }
            }
            String caption = null;
            String name = null;
            IValue val = values[levelInfo.getCaptionColumnIndex()];
            if(val.isNull()) {
                if(isFillerInheritsCaptionFromParent) {
                    // The name stays blank, so at most one filler member per parent survives the
                    // duplicate check below in cubing-services-compatible mode.
                    caption = getCaptionFromParent(values, levelInfo, levelInfos);
                    name = BLANK;
                } else {
                    name = caption = BLANK;
                }
            } else {
                caption = values[levelInfo.getCaptionColumnIndex()].toString();
                name = values[levelInfo.getNameColumnIndex()].toString();
            }
            MemberInfo memberInfo = new MemberInfo(caption);
            memberInfo.setLevelKeys(rowValues);
            if(!isCubingServicesCompatible) {
                // levelInfo must come from getLevelAttributesAndName, which sets its MUN keys;
                // without them getMUNKeyIdentifier returns null.
                name = memberInfo.getMUNKeyIdentifier(levelInfo.getMUNKeys());
            }
            if (!names.contains(name)) {
                memberInfo.setName(name);
                String modifiedParentPath = parentPath;
                // In cubing-services-compatible mode, a named child's path drops any trailing
                // blank filler segments of the parent path; a blank child keeps them.
                if(isCubingServicesCompatible) {
                    if(!BLANK.equals(name)) {
                        modifiedParentPath = checkIfRemovePaddingMembers(parentPath);
                    }
                }
                memberInfo.setPath(UniqueNameGenerator.appendUniqueName(modifiedParentPath, name));
                memberInfos.add(memberInfo);
                names.add(name);
            }
        }
        return memberInfos;
    }

    /**
     * Children of a recursive hierarchy. Each row gives a member whose only level key is the
     * member key column and whose name is that key's text. When data members are shown and at
     * least one child exists, a data member is appended last.
     */
    private List<MemberInfo> getRecursiveChildrenMemberNames(IROLAPQueryResultIterator resultIterator,
            String[] parentInfo, boolean isCubingServicesCompatible, boolean isShowDataMember, boolean isFillerInheritsCaptionFromParent,
            String key, LevelInfo childrenLevelInfo) {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<MemberInfo> memberInfos = new ArrayList <MemberInfo>();

        while (resultIterator.hasNext()) {
            IValue[] rowValues = new IValue[1];
            IValue[] values = resultIterator.next().getColumns();
            rowValues[0] = (IValue) values[PC_MEMBER_KEY_IDX].copy();
            String caption = values[childrenLevelInfo.getCaptionColumnIndex()].toString();
            String name = values[PC_MEMBER_KEY_IDX].toString();
            MemberInfo memberInfo = new MemberInfo(caption);
            memberInfo.setLevelKeys(rowValues);
            if (!names.contains(name)) {
                memberInfo.setName(name);
                // In cubing-services-compatible mode the caption, not the key, forms the path
                // segment.
                if(isCubingServicesCompatible) {
                    name = caption;
                }
                memberInfo.setPath(UniqueNameGenerator.appendUniqueName(parentInfo[0], name));
                memberInfos.add(memberInfo);
                names.add(name);
            }
        }
        // The data member is added only after at least one real child, so a member with no child
        // rows gets an empty list.
        if(isShowDataMember && (memberInfos.size() > 0)) {
            memberInfos.add(createDataMember(parentInfo[0], isCubingServicesCompatible, isFillerInheritsCaptionFromParent, key, parentInfo[1]));
        }
        return memberInfos;
    }

    /**
     * Builds the extra member appended after recursive children. Its caption is the parent's
     * caption or blank, its single level key is the identifier ROLAPDataMember derives from the
     * parent key, and that identifier or the name becomes its path segment, depending on
     * cubing-services compatibility.
     */
    private MemberInfo createDataMember(String parentPath, boolean isCubingServicesCompatible,
            boolean isFillerInheritsCaptionFromParent, String key, String parentName) {
        String caption;
        if(isFillerInheritsCaptionFromParent) {
            caption = parentName;
        } else {
            caption = BLANK;
        }

        String name = caption;

        String munKeyIdentifier = ROLAPDataMember.generateMUNKeyIdentifier(key);

        MemberInfo memberInfo = new MemberInfo(caption);
        memberInfo.setName(name);

        if(!isCubingServicesCompatible) {
            memberInfo.setPath(UniqueNameGenerator.appendUniqueName(parentPath, munKeyIdentifier));
        } else {
            memberInfo.setPath(UniqueNameGenerator.appendUniqueName(parentPath, name));
        }

        StringValue value = DataValueFactory.createStringValue();
        value.set(munKeyIdentifier);
        memberInfo.setLevelKeys(new IValue[]{value});
        return memberInfo;
    }

    /**
     * Strips every trailing '.[]' segment, recursing until none remains. Example: '[A].[B].[].[]'
     * becomes '[A].[B]'.
     */
    private String checkIfRemovePaddingMembers(String parentPath) {
        if(parentPath.endsWith(BLANK_FILLER_NAME)) {
            int lastIdx = parentPath.lastIndexOf(BLANK_FILLER_NAME);
            return checkIfRemovePaddingMembers(parentPath.substring(0, lastIdx));
        }
        return parentPath;
    }

    /**
     * Walks up the levels to find the nearest ancestor whose caption in this row is not null.
     * Example: null captions at levels 2 and 1 and 'North' at level 0 give 'North'. At level 0, or
     * for a level number outside the array, the member's own caption column is returned as text.
     */
    private String getCaptionFromParent(IValue[] values, LevelInfo levelInfo, LevelInfo[] levelInfos) {
        int levelNumber = levelInfo.getLevelNumber();

        if (levelNumber > 0 && levelNumber < levelInfos.length) {
            LevelInfo parentLevelInfo = levelInfos[(levelNumber -1)];
            IValue value = values[parentLevelInfo.getCaptionColumnIndex()];
            if(!value.isNull()) {
                return value.toString();
            } else {
                return getCaptionFromParent(values, parentLevelInfo, levelInfos);
            }
        }
        return values[levelInfo.getCaptionColumnIndex()].toString();
    }

    // Debug helper that prints a result row
    private void printRow(IValue[] values, int count) {
        StringBuilder sb = new StringBuilder();
        sb.append("Row[" +count +"]: ");
        int index = 0;
        for (IValue value : values) {
            sb.append(value.toString());
            if (index < values.length) {
                sb.append(", ");
                index++;
            }
        }
        System.out.println(sb.toString());
    }

    /**
     * True when hasAllLevel equals 'yes', ignoring case; an absent attribute means no All member.
     */
    private boolean getHasAllMember(Element hierElement) {
        String value = hierElement.attributeValue(HAS_ALL_LEVEL_ATTRIBUTE_NAME);
        return YES.equalsIgnoreCase(value);
    }


    /**
     * Resolves the hierarchy element by name and builds the All member from it.
     */
    private MemberInfo createAllMemberInfo(boolean isCubingServicesCompatible, boolean isRecursiveHierarchy,
        String dimName, String hierName, Element rolapModelElement, RequestLocales requestLocales) {

        Element hierElement = getHierarchyElement(rolapModelElement, hierName);

        return generateAllMemberInfo(isCubingServicesCompatible, isRecursiveHierarchy,
                dimName, hierName, hierElement, requestLocales);
    }

    /**
     * The All member's name is the allMemberName attribute or 'All', and its caption is the
     * allMemberCaption for the model default locale, else the name. Its first model item includes
     * the localized All level name only for standard hierarchies. It carries null level keys and a
     * path made of its name alone.
     */
    private MemberInfo generateAllMemberInfo(boolean isCubingServicesCompatible,
            boolean isRecursive, String dimName, String hierName, Element hierElement, RequestLocales requestLocales) {
        String allLevelName = getAllLevelName(hierElement, requestLocales);

        String[] firstModelItem;
        if (isRecursive) {
            firstModelItem = new String[]{dimName, hierName};
        } else  {  //Standard
            firstModelItem = new String[]{dimName, hierName, allLevelName};
        }
        String allMemberName = hierElement.attributeValue(ALL_MEMBER_NAME_ATTRIBUTE_NAME);
        if(allMemberName == null){  //default to "All"
            allMemberName = "All";
        }

        String[] secondModelItem;
        if(isCubingServicesCompatible) {
            secondModelItem = new String[]{hierName};
        } else {
            secondModelItem = new String[]{dimName, hierName};
        }
        String allMemberCaption = null;
        List allMemberCaptionElements = hierElement.elements(ALLMEMBERCAPTION_TAG);
        allMemberCaption = getAllMemberCaption(allMemberCaptionElements, requestLocales.getModelDefaultLocale());
        if (allMemberCaption == null) {
            allMemberCaption = allMemberName;
        }

        MemberInfo memberInfo = new MemberInfo(allMemberCaption);
        memberInfo.setName(allMemberName);
        memberInfo.setFirstModelItem(firstModelItem);
        memberInfo.setSecondModelItem(secondModelItem);
        memberInfo.setPath(UniqueNameGenerator.createUniqueName(allMemberName));
        memberInfo.setLevelKeys(null);

        return memberInfo;
    }

    /**
     * Returns the text of the first element whose locale attribute equals the given locale
     * exactly, or null when none matches. Every element must carry a locale attribute.
     */
    private String getAllMemberCaption(List allMemberCaptionElements,String modelDefaultLocale) {
        if(allMemberCaptionElements != null && allMemberCaptionElements.size() > 0) {
            for (int index = 0; index < allMemberCaptionElements.size(); index++) {
                Element allMemberCaptionElem = (Element)allMemberCaptionElements.get(index);
                String locale = allMemberCaptionElem.attributeValue(LOCALE_ATTR);
                if (locale.equals(modelDefaultLocale)) {
                    return allMemberCaptionElem.getText();
                }
            }
        }

        return null;
    }

    /**
     * Like getAllMemberCaption, but the model default locale is first passed through
     * LocaleConverter strToLocale and localeToStr, and the result is compared with each element's
     * locale attribute.
     */
    private String getAllLevelName(List allLevelNameElements,String modelDefaultLocale) {
        if(allLevelNameElements != null && allLevelNameElements.size() > 0) {
            for (int index = 0; index < allLevelNameElements.size(); index++) {
                Element allLevelNameElm = (Element)allLevelNameElements.get(index);
                String locale = allLevelNameElm.attributeValue(LOCALE_ATTR);
                String c8StyleLocaleString = LocaleConverter.localeToStr(LocaleConverter.strToLocale(modelDefaultLocale));
                if (locale.equals(c8StyleLocaleString)) {
                    return allLevelNameElm.getText();
                }
            }
        }

        return null;
    }

    /**
     * Builds one LevelInfo per levelRef of the hierarchy, in order, registering all their
     * attributes into the shared select and sort lists. It then marks which keys of each level
     * enter the MUN key identifier.
     */
    private LevelInfo[] getLevelAttributesAndName(Element rolapModelElement, String hierarchyName,
       List<SelectAttribute> selectAttributes,
       List<SortAttribute> sortAttributes) {

        Element dimensionElement = rolapModelElement.element(DIM_NAME);
        Element hierElement = getHierarchyElement(rolapModelElement, hierarchyName);
        // A single attribute map is shared by all levels, so an attribute used by several levels
        // is one object with one column index.
        Map<String,SelectAttribute> attributesMap = createSelectAttributeMap(dimensionElement.elements(ATTRIBUTE_ELEMENT_NAME));

        List levelRefElements = hierElement.elements(LEVEL_REF_ELEMENT_NAME);
        LevelInfo[] levelInfos = new LevelInfo[levelRefElements.size()];

        for (int levelIdx = 0; levelIdx < levelRefElements.size(); levelIdx++) {
                Element levelRefElement = (Element)levelRefElements.get(levelIdx);
                levelInfos[levelIdx] = getLevelInfo(selectAttributes, sortAttributes, dimensionElement, attributesMap, levelRefElement, levelIdx);
        }

        setupMUNs(dimensionElement, levelRefElements, levelInfos);
        return levelInfos;
    }

    private int getLevelCount(Element rolapModelElement, String hierarchyName) {
        rolapModelElement.element(DIM_NAME);
        Element hierElement = getHierarchyElement(rolapModelElement, hierarchyName);

        List levelRefElements = hierElement.elements(LEVEL_REF_ELEMENT_NAME);
        return levelRefElements.size();
    }

    /* Marks, per level, the level keys not already used by an ancestor level; only those go into the member unique name key */
    public void setupMUNs(Element dimensionElement, List levelRefElements, LevelInfo[] levelInfos) {

        // Example: level 0 keys [Year] and level 1 keys [Year, Month] give MUN key flags [true]
        // and [false, true], so a month's identifier is built from Month alone.
        HashSet<Object> ancestorLevelKeys = new HashSet<Object>();

        for (int levelIdx = 0; levelIdx < levelRefElements.size(); levelIdx++) {
            Element levelRefElement = (Element)levelRefElements.get(levelIdx);
            Element levelElement = getLevelElement(dimensionElement, levelRefElement.attributeValue(NAME));
            List levelKeyRefList = levelElement.elements(LEVEL_KEY_REF_ELEMENT_NAME);
            boolean[] bKeys = new boolean[levelKeyRefList.size()];

            for (int index = 0; index < levelKeyRefList.size(); index++) {
                Element leveKeyRefElement = (Element) levelKeyRefList.get(index);
                String attributeName = leveKeyRefElement.attributeValue(NAME);

                bKeys[index] = !ancestorLevelKeys.contains(attributeName);
                ancestorLevelKeys.add(attributeName);
            }
            levelInfos[levelIdx].setMUNKeys(bKeys);
        }
    }

    /**
     * Builds the LevelInfo for the first levelRef only, as level 0. setupMUNs is not run, so its
     * MUN keys stay null.
     */
    private LevelInfo getRootLevelAttributesAndName(Element rolapModelElement, String hierarchyName,
       List<SelectAttribute> selectAttributes,
       List<SortAttribute> sortAttributes) {

        Element dimensionElement = rolapModelElement.element(DIM_NAME);
        Element hierElement = getHierarchyElement(rolapModelElement, hierarchyName);
        Map<String, SelectAttribute> attributesMap = createSelectAttributeMap(dimensionElement.elements(ATTRIBUTE_ELEMENT_NAME));

        List levelRefElements = hierElement.elements(LEVEL_REF_ELEMENT_NAME);
        Element rootLevelRefElement = (Element)levelRefElements.get(0);

        return getLevelInfo(selectAttributes, sortAttributes, dimensionElement, attributesMap, rootLevelRefElement, 0);
    }

    /**
     * Recursive only when deployment is exactly 'recursive'.
     */
    private boolean isRecursiveHierarchy(Element hierElement) {
        String deploymentType = hierElement.attributeValue(DEPLOYMENT_ATTR_NAME);
        return deploymentType != null && deploymentType.equals(RECURSIVE);
    }

    private LevelInfo getLevelInfo(List<SelectAttribute> selectAttributes, List<SortAttribute> sortAttributes,
       Element dimensionElement, Map<String, SelectAttribute> attributesMap, Element levelRefElement, int levelNumber) {
        LevelInfo levelInfo = new LevelInfo(selectAttributes, sortAttributes, dimensionElement, attributesMap, levelRefElement, levelNumber);
        return levelInfo;
    }

    /**
     * Level element whose name attribute matches, or null; LevelInfo turns null into a
     * cannot-find-level error.
     */
    private Element  getLevelElement(Element dimensionElement, String levelName) {
        List levelElements = dimensionElement.elements(LEVEL_ELEMENT_NAME);

        for (int index = 0; index < levelElements.size(); index++) {
            Element levelElement = (Element)levelElements.get(index);
            if(levelName.equals(levelElement.attributeValue(NAME))) {
                return levelElement;
            }
        }
        return null;
    }

    /**
     * Maps each dimension attribute name to a new SelectAttribute that holds its queryItem's
     * refObject. Every attribute element needs a queryItem child, and a later duplicate name
     * replaces an earlier one. Each call makes fresh objects, so column indexes set through one
     * map never affect another.
     */
    private Map<String, SelectAttribute> createSelectAttributeMap(List elements){
        HashMap<String, SelectAttribute> map = new HashMap<String, SelectAttribute>();
        if(elements == null) {
            return map;
        }

        for(int index = 0; index < elements.size(); index++) {
            Element attributeElement = (Element)elements.get(index);
            String name =attributeElement.attributeValue(NAME);
            String queryItem = ((attributeElement.element(QUERY_ITEM_ELEMENT_NAME)).attributeValue(REFOBJECT_ATTRIBUTE_NAME));
            SelectAttribute sa = new SelectAttribute(name, queryItem);
            map.put(name, sa);
        }

        return map;
    }

    /**
     * Connection for the relational model path, fetched from MetadataService with a fixed first
     * argument and true as the last argument.
     */
    private MetadataConnection getMetadataConnection(String relModelPath, ExecutionEnvironment execEnv) {
        return MetadataService.getInstance().getConnection("MFW4J", relModelPath, execEnv, true);
    }

    /**
     * Builds the V5 query tree: a query set holding a query with its selection, relational source
     * and optional detail filters, plus a result definition whose edge holds a value set of
     * grouped data item references and sort items. The tree is set as planEnv's root and returned.
     * Filters are added only when both queryItems and levelKeys are non-null.
     */
    private V5QuerySet createV5QuerySet(PlanningEnvironment planEnv, String relModelPath,
            List<SelectAttribute> selectAttributes,
            List<SortAttribute> sortAttributes, String[] queryItems, String[] levelKeys) {
        RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
        // disable logging trace messages
        XQETrace trace = planEnv.getTrace();
        // 0x100 and 256 are the same trace bit. It is cleared while the tree is built and restored
        // afterwards only if it was on before.
        boolean loggingOn = (trace.getTraceLevel() & 0x100) != 0;
        trace.removeTraceLevel(256);

        MetricsService.startCollectingMetric(reqEnv, "v5QueryToBinaryTree");

        XQENodeFactory nodeFactory = planEnv.getNodeFactory();
        V5QuerySet v5QuerySet = (V5QuerySet) nodeFactory.createV5Node("querySet");
        planEnv.getNodeIndex().addNode(v5QuerySet);
        v5QuerySet.setPropertyValue("expressionLocale",
                LocaleConverter.localeToStr(reqEnv.getExpressionLocale()));
        String modelPath = relModelPath;
        v5QuerySet.setPropertyValue("modelPath", modelPath);
        planEnv.getRequestEnvironment().setModelPath(modelPath);
        // create node for "query" element
        IXQEQueryNode query = nodeFactory.createNode(V5NodeTypeEnum.QUERY);
        query.setPropertyValue("name", QUERY_NAME);
        // Hints ask for all rows, minimal local processing and no local cache, and
        // containsQueryHint flags that hints are present.
        query.setPropertyValue(V5Query.QueryHint.EXECUTION_OPTIMIZATION
                .getPropertyName(), "allRows");
        query.setPropertyValue(V5Query.QueryHint.QUERY_PROCESSING
                .getPropertyName(), "minimizeLocal");
        query.setPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(),
                false);
        query.setPropertyValue("containsQueryHint", true);
        v5QuerySet.addChild(query);

        // create node for "selection" element
        IXQEQueryNode selection = nodeFactory
                .createNode(V5NodeTypeEnum.SELECTION);
        selection.setPropertyValue("autoSummary", false);
        query.addChild(selection);
        // create node for "source" element
        IXQEQueryNode source = nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
        source.setPropertyValue("relational", true);
        query.addChild(source);

        // create node for "groupBody" element
       IXQEQueryNode groupBody = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
       groupBody.setPropertyValue("name", QUERY_NAME);

       // Each query item gets its own detail filter on the query, paired with the key at the same
       // index; levelKeys must be at least as long as queryItems.
       if(queryItems != null && levelKeys != null) {
           for (int index = 0; index <queryItems.length; index++) {
               // create node for detailFilter
               V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
               detailFilter.setBooleanPropertyValue("postAutoAggregation","false");
               query.addChild(detailFilter);
               // Numeric items get an unquoted value. An item not found in the metadata counts as
               // non-numeric and is quoted.
               boolean bIsItemNumeric = isItemNumeric(planEnv, queryItems[index]);
               IXQEQueryNode filterExpression = nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
               filterExpression.setPropertyValue("expression", createINExpressionForMembers(queryItems[index],
               levelKeys[index], !bIsItemNumeric));
               detailFilter.addChild(filterExpression);
           }
       }

        // Every select attribute becomes a non-aggregated data item in the selection and a
        // reference in the group body, in list order, so result columns follow the column indexes
        // assigned by LevelInfo.
        for (SelectAttribute selectAttribute : selectAttributes) {
            // create node for "dataItem" element
            IXQEQueryNode dataItem = nodeFactory
                    .createNode(V5NodeTypeEnum.DATAITEM);
            String dataItemName = selectAttribute.getName();
            dataItem.setPropertyValue("name", dataItemName);
            dataItem.setPropertyValue("aggregate", "none");
            selection.addChild(dataItem);
            // create node for "expression" (nested below "dataItem") element
            IXQEQueryNode expression = nodeFactory
                    .createNode(V5NodeTypeEnum.EXPRESSION);
            expression.setPropertyValue("expression",
                    selectAttribute.getQueryItem());
            dataItem.addChild(expression);

            // create node for "dataItemRef" element
            IXQEQueryNode dataItemRef = nodeFactory
                    .createNode(V5NodeTypeEnum.DATAITEMREF);
            dataItemRef.setPropertyValue("refDataItem", dataItemName);
            groupBody.addChild(dataItemRef);
        }

        // create node for "queryReferenceDefinition" element
        IXQEQueryNode qrd = nodeFactory
                .createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        qrd.setPropertyValue("name", QUERY_NAME);
        qrd.setPropertyValue("refQuery", QUERY_NAME);
        v5QuerySet.addChild(qrd);

        // create node for "edge" element
        IXQEQueryNode edge = nodeFactory.createNode(V5NodeTypeEnum.EDGE);
        edge.setPropertyValue("name", QUERY_NAME);
        qrd.addChild(edge);
        // create node for the edge group (child of edge element)
        IXQEQueryNode edgeGroup = nodeFactory
                .createNode(V5NodeTypeEnum.EDGEGROUP);
        edge.addChild(edgeGroup);
        // create node for "valueSet" element
        V5ValueSet valueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
        valueSet.setNameProperty(QUERY_NAME);
        valueSet.addChild(groupBody);
        edgeGroup.addChild(valueSet);

        // Sort items follow the grouped references in the value set. 'desc' maps to descending;
        // any other direction, including null, maps to ascending.
        for (SortAttribute sortObject : sortAttributes) {
            String refDataItemName =  sortObject.getName();
            String sortOrder = "ascending";
            refDataItemName = sortObject.getName();
            String sortDirection = sortObject.getSortDirection();
            if("desc".equals(sortDirection)) {
                sortOrder = "descending";
            } else if ("asc".equals(sortDirection)) {
                sortOrder = "ascending";
            }
            IXQEQueryNode sortItem = nodeFactory
            .createNode(V5NodeTypeEnum.SORTITEM);
            sortItem.setPropertyValue("refDataItem", refDataItemName);
            sortItem.setPropertyValue("sortOrder", sortOrder);
            valueSet.addChild(sortItem);
        }

        planEnv.setRoot((IXQEQueryNode) v5QuerySet);
        MetricsService.endCollectingMetric(reqEnv, "v5QueryToBinaryTree");
        if(loggingOn) {
            trace.addTraceLevel(256);
        }
        planEnv.resetTreeHasBeenModified();
        return v5QuerySet;
    }

    /**
        * Determine if a v5 queryItem is numeric or not, using the metadata
        * connection of the planning environment (or of its execution environment).
        *
        * @param env the v5 planning environment.
        * @param itemName the v5 unique name of the query item.
        *
        * @return true if the query item is found and its data type is numeric.
        */
    public static boolean isItemNumeric(PlanningEnvironment env, String itemName)
    {
        MetadataConnection mdConn = env.getMetadataConnection();
        // Falls back to the execution environment's connection only when planEnv has none and that
        // connection is a MetadataConnection.
        if (mdConn == null &&
                null != env.getRequestEnvironment() &&
                null != env.getRequestEnvironment().getExecutionEnvironment() &&
                null != env.getRequestEnvironment().getExecutionEnvironment().getMetadataConnection()) {
            IMetadataConnection iConn = env.getRequestEnvironment().getExecutionEnvironment().getMetadataConnection();
            if(iConn instanceof MetadataConnection) {
                mdConn = (MetadataConnection)iConn;
            }
        }
        // With no connection at all the item counts as non-numeric.
        if (null != mdConn) {  // if using metadata connections
            List<IMetadata> mdList = mdConn.getEntities();
            if (mdList != null && mdList.size() != 0) {
                for (IMetadata mdItem : mdList)
                {
                    if (mdItem instanceof IQuerySubject)
                    {
                        IQuerySubject qs = (IQuerySubject) mdItem;
                            // A query subject is skipped unless its V5 unique name occurs inside
                            // itemName; this only narrows the search.
                            if (-1 == itemName.indexOf(qs.getV5UniqueName())) {
                                continue;
                            }

                        List<IMetadata> qiList = qs.getQueryItemsAndMeasures();
                        if (qiList != null && qiList.size() != 0) {
                            for (IMetadata qi : qiList) {
                                if(qi.getV5UniqueName().equals(itemName)) {
                                    // The first query item or measure whose unique name equals
                                    // itemName decides; later subjects are not examined.
                                    return qi.getDataType().isNumeric();
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /*
         * Returns a filter expression that restricts the column to the given value,
         * or to NULL when the value is blank.
         *
         * @param column the column the expression applies to
         * @param value the key value
         * @param useQuotes whether the value is quoted
         * @return the filter expression
         */
    public static String createINExpressionForMembers(String column, String value, boolean useQuotes)
    {
        StringBuilder tempExprBuilder = new StringBuilder();
        StringBuilder finalExprBuilder = new StringBuilder();
        // A blank value means a null key: quoting is dropped and only an 'is NULL' test is
        // produced. Examples: column C, value '7' without quotes gives '(C in (7))'; value v with
        // quotes gives "(C in ('v'))" with v passed through ROLAPQuery.escapeSQLString; value ''
        // gives '(C is NULL)'.
        if(value.equals(BLANK)) {
            useQuotes = false;
            value = null;
        }
        int countOrs = 0;
        boolean appendIsNull = false;
        int inCntr = 0;

        //finalExprBuilder: accumulates the final result.
        //tempExprBuilder: accumulates the "in" list of key values, then is appended to finalExprBuilder.
        finalExprBuilder.append('(');
        tempExprBuilder.append(column);

        if (useQuotes) {
            tempExprBuilder.append(" in (").append('\'');
        } else {
            tempExprBuilder.append(" in (");
        }

        if (value == null)
        {

            appendIsNull = true;
        } else
        {
            if (inCntr > 0 && (inCntr % 250) == 0) {
                if (useQuotes) {
                    tempExprBuilder.append('\'').append(") or ");
                    tempExprBuilder.append(column);
                    tempExprBuilder.append(" in (").append('\'');
                } else {
                    tempExprBuilder.append(") or ");
                    tempExprBuilder.append(column);
                    tempExprBuilder.append(" in (");
                }
                countOrs++;
            } else if (inCntr > 0)
            {
                if (useQuotes)
                {
                    tempExprBuilder.append("','");
                } else {
                    tempExprBuilder.append(",");
                }
            }
            inCntr++;
            // Without quotes the value is normalized through BigDecimal, so '7.50' stays '7.50'
            // and '1E+3' becomes '1000'; a non-numeric value throws NumberFormatException.
            tempExprBuilder.append(useQuotes ? ROLAPQuery.escapeSQLString(value) : new BigDecimal(value).toPlainString());
        }

        if (inCntr != 0) {
            if (useQuotes) {
                tempExprBuilder.append('\'').append(')');
            } else {
                tempExprBuilder.append(')');
            }
            // The in-list is appended only when a value was written, so a null key produces no
            // empty 'in ()' clause.
            finalExprBuilder.append(tempExprBuilder);
        }

        // Add member is null
        if (appendIsNull)
        {
            if (inCntr != 0) {
                finalExprBuilder.append(" or ");
            }
            finalExprBuilder.append(column).append(" is NULL");
        }
        finalExprBuilder.append(')');

        return finalExprBuilder.toString();

    }

    /**
     * Reads each standaloneExpression under the expressions element in order, taking its text, its
     * id and its optional expressionLocale, and validates each one on its own. A missing
     * expressions element throws, and executeRequest reports that as a fault.
     */
    private List<ExpressionInfo> getValidateExpressions(Element operationElement, PlanningEnvironment planEnv) {
        Element expressionsExpression = operationElement.element(EXPRESSIONS);
        List standaloneExpressionList = expressionsExpression.elements(STANDALONE_EXPRESSION_ELEMENT_NAME);
        List<ExpressionInfo> expressionInfoList = new ArrayList<ExpressionInfo>();

        if (standaloneExpressionList != null) {
            for (int index = 0; index < standaloneExpressionList.size(); index++) {
                Element standAloneExpressionElement = (Element)standaloneExpressionList.get(index);
                String id = standAloneExpressionElement.attributeValue(ID_ATTRIBUTE_NAME);
                String expressionLocale = standAloneExpressionElement.attributeValue(EXPRESSION_LOCALE_ATTRIBUTE_NAME);

                String expression = standAloneExpressionElement.getText();

                expressionInfoList.add(generateExpressionInfo(id, expression, expressionLocale, planEnv));
            }
        }
        return expressionInfoList;
    }

    /**
     * An expression is valid when it parses and isValidPlannedQuery does not return -1 for its
     * node. The locale is the expressionLocale attribute or, when that is absent, the request's
     * run locale. A parse exception sets hasError with the exception message; an expression that
     * parses but is marked invalid sets hasError with no message.
     */
    private ExpressionInfo generateExpressionInfo(String id, String v5Expression, String expressionLocaleString, PlanningEnvironment planEnv) {
        boolean hasError = false;
        String message = null;
        Locale expressionLocale;

        if(expressionLocaleString == null) {
            expressionLocale = planEnv.getRequestEnvironment().getRunLocale();
        } else {
           expressionLocale = LocaleConverter.strToLocale(expressionLocaleString);
        }

        try {
            IXQEQueryNode queryNode = null;
            // Expressions containing '#' go through RQPUtilities value-expression creation; all
            // others go through the V5 expression parser.
            if (v5Expression.contains("#")) {
                queryNode = RQPUtilities.createV5ValueExpression(v5Expression, planEnv, null, expressionLocale);
            } else {
                queryNode = V5ExpressionProcessor.parse(v5Expression,  planEnv, expressionLocale);
            }
            hasError =  (queryNode.isValidPlannedQuery() == -1);
        } catch (Exception e) {
            hasError = true;
            message = e.getMessage();
        }

        return new ExpressionInfo(id, hasError, message);
    }

    @Override
    public String getOperationName() {
        return ROLAP_FM_SOAP_OP_NAME;
    }

    @Override
    protected boolean requiresCancelableRegistration() {
        return false;
    }

    @Override
    public boolean requiresMultiRequestContext() {
        return false;
    }

    /**
     * Builds a virtual dimension from the virtualCube element so that members can be read from the
     * running source cubes. The source cubes are looked up once in the constructor and reserved
     * only while the dimension is built and while a level's members are scanned, each reservation
     * released in finally.
     */
    class ROLAPVirtualCubeModel{

        /**
         * Subtracted from the number of parts in a member unique name to give the index of that
         * member's level.
         */
        private static final int LEVEL_NAME_IDX = 3;
        /**
         * Built in the constructor; every hierarchy and member lookup goes through it.
         */
        ROLAPVirtualDimension tempVirtualDim;
        String vcCubeName;
        ROLAPCube[] sourceCubes;


        /**
         * Needs every source cube to exist and be running, since getSourceCubes throws otherwise.
         * The cube definition uses the model default locale.
         */
        ROLAPVirtualCubeModel(String dimName, Element rolapModelElement, RequestLocales requestLocales) throws Exception
        {
            Element virtualCubeXMLElement= rolapModelElement.element(VIRTUALCUBE);
            Provider provider = Provider.getProvider(ROLAPProvider.class.getName());
            sourceCubes = getSourceCubes(virtualCubeXMLElement);
            IROLAPVirtualCubeDef rolapVirtualCubeDef = new ROLAPVirtualCubeDef(virtualCubeXMLElement, provider,
                sourceCubes, requestLocales.getModelDefaultLocale());


            // The source cubes stay reserved only while the definition is configured and the
            // virtual dimension is built; they are unreserved in finally, even when that fails.
            ROLAPCubeReservation[] res =
                ROLAPVirtualCube.reserveSourceCubes( sourceCubes );

            try
            {
                vcCubeName = virtualCubeXMLElement.attributeValue(NAME);
                DummyVirtualCube dvc = new DummyVirtualCube(vcCubeName,
                    rolapVirtualCubeDef );
                rolapVirtualCubeDef.initializeConfig();
                IDimension[] sourceDimensions = rolapVirtualCubeDef.getSourceDimensions(dimName);
                tempVirtualDim = new ROLAPVirtualDimension(sourceDimensions,
                    dimName, dvc);
            }
            finally
            {
                ROLAPVirtualCube.unreserveSourceCubes(res);

            }


        }

        public String getVirtualCubeName() {
            return vcCubeName;
        }

        /**
         * Resolves each sourceCubeRef name through ROLAPCubeManager in document order. A missing
         * cube, or one that is not running, throws an XQERuntimeException naming it.
         */
        private ROLAPCube[] getSourceCubes(
            Element virtualCubeXMLElement) throws Exception
        {
            List<Element> sourceCubeRefs = virtualCubeXMLElement.elements( "sourceCubeRef" );
            ROLAPCube[] mSourceCubes = new ROLAPCube[sourceCubeRefs.size()];

            ArrayList<String> mSourceCubeNames = new ArrayList<String>();
            for(Element sourceCubeRef:sourceCubeRefs)
            {
                mSourceCubeNames.add( sourceCubeRef.attributeValue( NAME ) );
            }



            int i = 0;
            for ( String name : mSourceCubeNames )
            {
                ROLAPCube cube = ROLAPCubeManager.getInstance().getCube( name );
                if ( cube == null )
                {
                    throw new XQERuntimeException( XQEMessageKeys.ROL_CannotFindSourceCube,
                        name );
                }
                if ( !cube.isRunning() )
                {
                    throw new XQERuntimeException(
                        XQEMessageKeys.ROL_SourceCubeNotRunning, name );
                }
                mSourceCubes[i] = cube;
                i++;
            }

            return mSourceCubes;

        }

        /**
         * Root members of the named virtual hierarchy; an unknown hierarchy throws.
         */
        public IROLAPMember[] getHierarchyRootMembers(String hierName) throws Exception
        {
            IHierarchy hierarchy = tempVirtualDim.getHierarchy(hierName);
            if (hierarchy == null) {
                throw new XQERuntimeException(XQEMessageKeys.ROL_CannotFindVirtualHierarchy,
                        hierName, tempVirtualDim.getName());
            }
            return ((ROLAPVirtualHierarchy)hierarchy).getROLAPRootMembers(false);
        }

        /**
         * Returns the children and calculated members of the member with this unique name. The
         * level actually scanned is derived from the part count of the unique name. No matching
         * member gives an empty list.
         */
        public ArrayList<Member > getChildrenMembers(String memberUniqueName, String hierName, String levelName) {
            IHierarchy hierarchy = tempVirtualDim.getHierarchy(hierName);
            if (hierarchy == null) {
                throw new XQERuntimeException(XQEMessageKeys.ROL_CannotFindVirtualHierarchy,
                        hierName, tempVirtualDim.getName());
            }
            ILevel level = ((ROLAPVirtualHierarchy)hierarchy).getLevel(levelName);
            // A missing named level is an error only outside parent-child hierarchies; in either
            // case the level scanned is derived below.
            if ((level == null) && !hierarchy.isParentChild()) {
                throw new XQERuntimeException(XQEMessageKeys.ROL_CannotFindVirtualLevel,
                        levelName, hierName, tempVirtualDim.getName());
            }
            try
            {
                String[] parts = UniqueNameParser.parse(memberUniqueName);
                // Figure out the level by using the number of parts in
                // the unique name to identify the level number
                int levelIndex = parts.length - LEVEL_NAME_IDX;
                // Example: a unique name that parses into 5 parts selects level index 2.
                level = hierarchy.getLevel(levelIndex);
            }
            catch(UniqueNameParserException unpe)
            {
                throw new XQERuntimeException(XQEMessageKeys.ROL_CannotFindVirtualLevel,
                    levelName, hierName, tempVirtualDim.getName());
            }

            ROLAPCubeReservation[] res = ROLAPVirtualCube.reserveSourceCubes(sourceCubes);

            try {
                IROLAPMember[] levelMembers = ((ROLAPVirtualLevel)level).getROLAPMembers(true);
                for (IROLAPMember member : levelMembers) {
                    // Exact, case-sensitive match against the unique name built by
                    // getChildrenVirtual.
                    if (member.getUniqueName().equals(memberUniqueName)) {
                        ArrayList<Member > childrenList = new ArrayList<Member >();
                        // Relative-time members contribute no data children, only their calculated
                        // members.
                        if (!(member instanceof ROLAPRelativeTimeMember)) {
                            IMember[]  children = member.getChildMembers();
                            for (IMember child : children) {
                                childrenList.add((Member )child);
                            }
                        }
                        // Calculated members are appended after the data children.
                        List <ROLAPCalculatedMember> calcList = member.getROLAPCalculatedMembers(true);
                        for (ROLAPCalculatedMember calc : calcList) {
                            childrenList.add(calc);
                        }
                        return childrenList;
                    }
                }
            } finally {
                ROLAPVirtualCube.unreserveSourceCubes(res);
            }

            return new ArrayList<Member >();
        }
    }

    /**
     * Parses a members request once into the names, flags, keys and level data that the
     * standard-hierarchy methods need. The levelKeys text is split into the relative-time member
     * type (0 when none), the member's own keys, and the current, prior and next period keys,
     * following the layout written by createRelativeTimeMemberInfo.
     */
    class RequestInfo{
        //Input
        private String relationalModelPath;
        private Element hierarchyElement;
        private RequestLocales requestLocales;
        private int[] range;

        //calculated
        private String dimensionName;
        private String hierarchyName;
        private boolean hierHasAllMember;
        /**
         * Left at the int default 0 when the first key is not a relative-time key;
         * getChildrenStandard treats 0 as a regular member.
         */
        private int relativeTimeMemberType;
        /**
         * Null when no ordinary keys were sent, which makes getChildrenStandard list the MUN's own
         * level and leaves queries unfiltered.
         */
        private String[] keys;
        private String[] currentPeriodKeys;
        private String[] priorPeriodKeys;
        private String[] nextPeriodKeys;
        private LevelInfo reqLevelInfo;
        private List<SelectAttribute> selectAttributes;
        private List<SortAttribute>  sortAttributes;
        private String levelNameFromMUN;
        private LevelInfo[] levelInfos;
        private String parentPath;
        private boolean isCubingServicesCompatible;
        private boolean isFillerInheritsCaptionFromParent;
        private boolean isRecursiveHierarchy;
        private boolean isCalcMember;
        private RequestEnvironment requestEnvironment;

        RequestInfo(Element queryOperationElement, String relModelPath,
                Element rolapModelElement, int[] reqRange, PlanningEnvironment planEnv, RequestLocales reqLocales) throws Exception {
            relationalModelPath = relModelPath;
            requestLocales = reqLocales;
            this.range = reqRange;

            Element dimNameElement = queryOperationElement.element(DIM_NAME);
            dimensionName =dimNameElement.getText();
            Element hierNameElement = queryOperationElement.element(HIER_NAME);
            hierarchyName =hierNameElement.getText();
            hierarchyElement = getHierarchyElement(rolapModelElement, hierarchyName);

            isCubingServicesCompatible = isCubingServicesCompatible(queryOperationElement);
            isFillerInheritsCaptionFromParent = isFillerInheritsCaptionFromParent(hierarchyElement);
            isRecursiveHierarchy = isRecursiveHierarchy(hierarchyElement);

            // Without a mun element the level name and parent path stay null; a roots request need
            // not send one.
            Element munElement = queryOperationElement.element(MUN_ELEMENT_NAME);
            if(munElement != null) {
                levelNameFromMUN = getLevelName(munElement);
                parentPath =  munElement.element(PATH_ELEMENT_NAME).getText();
            }


            hierHasAllMember = getHasAllMember(hierarchyElement);

            Element levelKeysElement = queryOperationElement.element(LEVEL_KEYS_ELEMENT_NAME);

            if(levelKeysElement != null) {
                String levelKeysTxt = levelKeysElement.getText();
                if (levelKeysTxt != null && levelKeysTxt.length() > 0) {
                    Document doc = DocumentHelper.parseText(START_ROOT_TAG + levelKeysTxt + END_ROOT_TAG);
                    List keyElements = doc.getRootElement().elements(KEY_ELEMENT_NAME);
                    if(keyElements.size() > 0) {
                        int keyIdx = 0;
                        String levelKey = ((Element)keyElements.get(keyIdx)).getText();
                        // Only the first key is tested for the calculated-member marker. On a
                        // match, parsing stops and the select lists, level infos and request
                        // environment stay unset, so callers must check getIsCalcMember first.
                        if(levelKey.contains(CALC_MEM_KEY)) {
                            isCalcMember = true;
                            return;
                        }
                        // A relative-time type key comes first; the keys that follow, up to the
                        // next marker, are the member's own keys.
                        if (levelKey.contains(RELATIVE_TIME_MEM_KEY)) {
                            relativeTimeMemberType = getRelativeTimeTypeID(levelKey);
                            keyIdx++;
                        }
                        List<String> keysList = new ArrayList<String>();
                        for (; keyIdx < keyElements.size(); keyIdx++) {
                            levelKey = ((Element)keyElements.get(keyIdx)).getText();
                            if (levelKey.contains(RELATIVE_TIME_MEM_KEY)) {
                                break;
                            }
                            keysList.add(levelKey);
                        }
                        if (keysList.size() > 0) {
                            keys = keysList.toArray(new String[keysList.size()]);
                        }
                        // The period sections are read in this order only (current, prior, next),
                        // each only when the marker that stopped the previous loop is exactly that
                        // section's key. Example, prefixes omitted: [PERIOD_TO_DATE, A, B,
                        // CURRENT_PERIOD, A, B, PRIOR_PERIOD, A, C] gives keys [A,B],
                        // currentPeriodKeys [A,B] and priorPeriodKeys [A,C].
                        if (keyIdx < keyElements.size() && levelKey.equals(RELATIVE_TIME_CURRENT_PERIOD_KEY)) {
                            keyIdx++;
                            keysList.clear();
                            for (; keyIdx < keyElements.size(); keyIdx++) {
                                levelKey = ((Element)keyElements.get(keyIdx)).getText();
                                if (levelKey.contains(RELATIVE_TIME_MEM_KEY)) {
                                    break;
                                }
                                keysList.add(levelKey);
                            }
                            if (keysList.size() > 0) {
                                currentPeriodKeys = keysList.toArray(new String[keysList.size()]);
                            }
                        }
                        if (keyIdx < keyElements.size() && levelKey.equals(RELATIVE_TIME_PRIOR_PERIOD_KEY)) {
                            keyIdx++;
                            keysList.clear();
                            for (; keyIdx < keyElements.size(); keyIdx++) {
                                levelKey = ((Element)keyElements.get(keyIdx)).getText();
                                if (levelKey.contains(RELATIVE_TIME_MEM_KEY)) {
                                    break;
                                }
                                keysList.add(levelKey);
                            }
                            if (keysList.size() > 0) {
                                priorPeriodKeys = keysList.toArray(new String[keysList.size()]);
                            }
                        }
                        if (keyIdx < keyElements.size() && levelKey.equals(RELATIVE_TIME_NEXT_PERIOD_KEY)) {
                            keyIdx++;
                            keysList.clear();
                            for (; keyIdx < keyElements.size(); keyIdx++) {
                                levelKey = ((Element)keyElements.get(keyIdx)).getText();
                                if (levelKey.contains(RELATIVE_TIME_MEM_KEY)) {
                                    break;
                                }
                                keysList.add(levelKey);
                            }
                            if (keysList.size() > 0) {
                                nextPeriodKeys = keysList.toArray(new String[keysList.size()]);
                            }
                        }
                    }
                }
            }
            selectAttributes = new ArrayList<SelectAttribute>();
            sortAttributes = new ArrayList<SortAttribute>();

            // For a roots request the query uses only the root level's attributes, and the full
            // level list is built into separate lists so that it does not widen that query. A
            // children request builds the full level list into the query lists and takes the MUN's
            // level as the requested one.
            if(queryOperationElement.getName().equals(QUERY_HIERARCHY_ROOTS_ELEMENT_NAME)) {
                reqLevelInfo = getRootLevelAttributesAndName(rolapModelElement, hierarchyName, selectAttributes,
                       sortAttributes);

                List<SelectAttribute> selectAttr = new ArrayList<SelectAttribute>();
                List<SortAttribute> sortAttr = new ArrayList<SortAttribute>();
                levelInfos =  getLevelAttributesAndName(rolapModelElement, hierarchyName, selectAttr, sortAttr);
            } else {
                levelInfos =  getLevelAttributesAndName(rolapModelElement, hierarchyName, selectAttributes, sortAttributes);

                reqLevelInfo = getLevelInfo(levelNameFromMUN, levelInfos);
            }


            // Set last, so it stays null when parsing returned early for a calculated member.
            requestEnvironment = planEnv.getRequestEnvironment();
        }

        public String getDimensionName() {
            return dimensionName;
        }

        public String getHierarchyName() {
            return hierarchyName;
        }

        public int getRelativeTimeMemberType() {
            return relativeTimeMemberType;
        }

        public String[] getKeys() {
            return keys;
        }

        public String[] getCurrentPeriodKeys() {
            return currentPeriodKeys;
        }

        public String[] getPriorPeriodKeys() {
            return priorPeriodKeys;
        }

        public String[] getNextPeriodKeys() {
            return nextPeriodKeys;
        }

        public LevelInfo getReqLevelInfo() {
            return reqLevelInfo;
        }

        public List<SelectAttribute> getSelectAttributes() {
            return selectAttributes;
        }

        public List<SortAttribute>  getSortAttributes() {
            return sortAttributes;
        }

        public String getLevelNameFromMUN() {
            return levelNameFromMUN;
        }

        public LevelInfo[] getLevelInfos() {
            return levelInfos;
        }

        public String getParentPath() {
            return parentPath;
        }

        public boolean getIsCubingServicesCompatible() {
            return isCubingServicesCompatible;
        }

        public boolean getIsFillerInheritsCaptionFromParent() {
            return isFillerInheritsCaptionFromParent;
        }

        public boolean getIsCalcMember() {
            return isCalcMember;
        }

        public String[] getReqLevelQueryItems() {
            //Returns the requested level's query items, only when keys were given
            String[] queryItems = null;
            if((keys != null)) {
                queryItems = reqLevelInfo.getLevelQueryItems();
            }
            return queryItems;
        }

        public RequestEnvironment getRequestEnvironment() {
            return requestEnvironment;
        }

        /**
         * Each call returns a new planning environment, so a period query sets its tree as root
         * there and not on the request's main environment.
         */
        public PlanningEnvironment getNewPlanningEnvironment() {
            return QueryPlanner.setupEnvironment(requestEnvironment);
        }

        public ExecutionEnvironment getExecutionEnvironmet() {
            return requestEnvironment.getExecutionEnvironment();
        }

        public String getRelModelPath() {
            return relationalModelPath;
        }

        public Element getModelHierarchyElement() {
            return hierarchyElement;
        }

        public RequestLocales getRequestLocales() {
            return requestLocales;
        }

        public int[] getRange() {
            return range;
        }

        public boolean getHierarchyHasAllMember() {
            return hierHasAllMember;
        }

        public boolean getIsRecursiveHierarchy() {
            return isRecursiveHierarchy;
        }
    }

    /**
     * Finds the current period member among the child-level members and its prior and next
     * neighbours, crossing into the prior or next period's children at the edges. Computed once
     * per addRelativeTimeMembers call and read only through the getters.
     */
    class CurrentPeriodInfo {
        private final MemberInfo currentPeriod;
        private final int currentPeriodIdx;
        private final MemberInfo priorPeriod;
        private final MemberInfo nextPeriod;

        CurrentPeriodInfo(RequestInfo reqInfo, LevelInfo childrenLevelInfo, List<MemberInfo> siblings, boolean isAllOrRootLevel) {
            // Each list is null when RequestInfo found no keys for that period, that is, when the
            // expanded member carried no such section.
            List<MemberInfo> currentPeriodChildren = getPeriodChildren(reqInfo, reqInfo.getCurrentPeriodKeys(), childrenLevelInfo);
            List<MemberInfo> priorPeriodChildren = getPeriodChildren(reqInfo, reqInfo.getPriorPeriodKeys(), childrenLevelInfo);
            List<MemberInfo> nextPeriodChildren = getPeriodChildren(reqInfo, reqInfo.getNextPeriodKeys(), childrenLevelInfo);

            int currentPeriodMemberIdx = -1;
            MemberInfo currentPeriodMemberInfo = null;
            MemberInfo priorPeriodMemberInfo = null;
            MemberInfo nextPeriodMemberInfo = null;

            // When a relative-time member is expanded, the current period's children are queried,
            // and the prior or next member may come from the neighbouring periods. Example:
            // current-period children [P1,P2,P3] with P1 current and prior-period children [Q1,Q2]
            // give prior Q2 and next P2.
            if (currentPeriodChildren != null && currentPeriodChildren.size() > 0) {
                currentPeriodMemberInfo = getCurrentPeriodMember(reqInfo.getRelModelPath(), reqInfo.getRelativeTimeMemberType(),
                    reqInfo.getRequestEnvironment().getExecutionEnvironment(),
                    reqInfo.getRequestEnvironment(),
                    childrenLevelInfo, reqInfo.getLevelInfos(), currentPeriodChildren);
                currentPeriodMemberIdx = getCurrentPeriodMemberIndex(currentPeriodMemberInfo, currentPeriodChildren);
                if (isShowRelativeTimePriorPeriodMembers(reqInfo.getModelHierarchyElement())) {
                    if (currentPeriodMemberIdx == 0 && priorPeriodChildren != null) {
                        priorPeriodMemberInfo = priorPeriodChildren.get(priorPeriodChildren.size() - 1);
                    } else if (currentPeriodMemberIdx > 0) {
                        priorPeriodMemberInfo = currentPeriodChildren.get(currentPeriodMemberIdx - 1);
                    }
                }
                if (isShowRelativeTimeNextPeriodMembers(reqInfo.getModelHierarchyElement())) {
                    if (currentPeriodMemberIdx == currentPeriodChildren.size() - 1 && nextPeriodChildren != null) {
                        nextPeriodMemberInfo = nextPeriodChildren.get(0);
                    } else if (currentPeriodMemberIdx < (currentPeriodChildren.size() - 1)) {
                        nextPeriodMemberInfo = currentPeriodChildren.get(currentPeriodMemberIdx + 1);
                    }
                }
            } else if (isAllOrRootLevel) {
                // At the root the siblings themselves are searched, and a prior or next member
                // exists only inside that list.
                currentPeriodMemberInfo = getCurrentPeriodMember(reqInfo.getRelModelPath(), reqInfo.getRelativeTimeMemberType(),
                    reqInfo.getRequestEnvironment().getExecutionEnvironment(), reqInfo.getRequestEnvironment(),
                    childrenLevelInfo, reqInfo.getLevelInfos(), siblings);
                currentPeriodMemberIdx = getCurrentPeriodMemberIndex(currentPeriodMemberInfo, siblings);
                if (isShowRelativeTimePriorPeriodMembers(reqInfo.getModelHierarchyElement())) {
                    if (currentPeriodMemberIdx > 0) {
                        priorPeriodMemberInfo = siblings.get(currentPeriodMemberIdx - 1);
                    }
                }
                if (isShowRelativeTimeNextPeriodMembers(reqInfo.getModelHierarchyElement())) {
                    if (currentPeriodMemberIdx < (siblings.size() - 1)) {
                        nextPeriodMemberInfo = siblings.get(currentPeriodMemberIdx + 1);
                    }
                }
            }

            // When neither branch ran, all three members are null and the index is -1.
            currentPeriod = currentPeriodMemberInfo;
            currentPeriodIdx = currentPeriodMemberIdx;
            priorPeriod = priorPeriodMemberInfo;
            nextPeriod = nextPeriodMemberInfo;
        }

        /**
         * Finds the first level at or below the child level that has a current-period expression.
         * With none, or with one only on a deeper level, the last member of the list is the
         * current one. Otherwise the expression is evaluated and the member whose name equals the
         * result is returned; an empty result or no match throws. Example: levels [Year, Quarter,
         * Month] with an expression only on Month, listing quarters, give the last quarter.
         */
        private MemberInfo getCurrentPeriodMember(String relModelPath, int rtMemberType, ExecutionEnvironment execEnv,
            RequestEnvironment reqEnv, LevelInfo levelInfo, LevelInfo[] levelInfos, List<MemberInfo> memberInfos) {
            String cpExpression = null;
            int levelIdx = levelInfo.getLevelNumber();
            for (; levelIdx <= (levelInfos.length - 1); levelIdx++) {
                cpExpression = levelInfos[levelIdx].getCurrentPeriodExpression();
                if (cpExpression != null && !cpExpression.isEmpty()) {
                    break;
                }
            }
            if (cpExpression == null || cpExpression.isEmpty()) {
                return memberInfos.get(memberInfos.size() - 1);
            }
            if (levelIdx > levelInfo.getLevelNumber()) {
                return memberInfos.get(memberInfos.size() - 1);
            }

            String cpMemberName = getCurrentPeriodMemberName(relModelPath, execEnv, reqEnv, cpExpression, levelInfos[levelIdx]);
            if (cpMemberName == null || cpMemberName.isEmpty()) {
                throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidCurrentPeriodExpression,
                    levelInfos[levelIdx].getLevelName());
            }
            MemberInfo cpMemberInfo = null;
            for (MemberInfo memInfo : memberInfos) {
                if (memInfo.getName().equals(cpMemberName)) {
                    cpMemberInfo = memInfo;
                    break;
                }
            }
            if (cpMemberInfo == null) {
                throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidCurrentPeriodExpression,
                    levelInfos[levelIdx].getLevelName());
            }

            return cpMemberInfo;
        }

        /**
         * Evaluates the expression in a one-column query on a fresh planning environment and reads
         * the first row; when the value parses as a unique name, only its last part is kept. No
         * dataset or no row throws an invalid-current-period error.
         */
        private String getCurrentPeriodMemberName(String relModelPath, ExecutionEnvironment execEnv,
            RequestEnvironment reqEnv, String cpExpression, LevelInfo levelInfo) {
            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);

            List<SelectAttribute> selAttrList = new ArrayList<SelectAttribute>();
            selAttrList.add(new SelectAttribute("cpMember", cpExpression));

            List<SortAttribute> sortAttrList = new ArrayList<SortAttribute>();

            RSAPIDataset dataSet = createV5QueryandGetDataset(relModelPath, planEnv,
                null, selAttrList, sortAttrList, null);
            if (dataSet == null) {
                throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidCurrentPeriodExpression,
                    levelInfo.getLevelName());
            }

            IROLAPQueryResultIterator rsIter =
                ROLAPQueryResultIteratorFactory.getIterator(dataSet, execEnv);
            try {
                if (!rsIter.hasNext()) {
                    throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidCurrentPeriodExpression,
                        levelInfo.getLevelName());
                }
                IValue[] values = rsIter.next().getColumns();
                IValue v = values[0];
                String cpMemberName = v.toString();
                String[] parts = UniqueNameParser.parseNoThrow(cpMemberName);
                if(parts != null && parts.length > 0) {
                    cpMemberName = parts[parts.length-1];
                }

                return cpMemberName;
            } finally {
                rsIter.close();
            }
        }

        /**
         * Queries the requested level's members filtered by the given period keys, or returns null
         * when periodKeys is null. The list is built by getChildrenMemberNames, so names follow
         * the same rules as the main child list.
         */
        private List<MemberInfo> getPeriodChildren(RequestInfo reqInfo, String[] periodKeys,
            LevelInfo childrenLevelInfo) {
            List<MemberInfo>  periodChildren = null;
            if (periodKeys != null) {
                RSAPIDataset ppDataset = createV5QueryandGetDataset(reqInfo.getRelModelPath(), 
                    reqInfo.getNewPlanningEnvironment(), periodKeys, reqInfo.getSelectAttributes(), 
                    reqInfo.getSortAttributes(), reqInfo.getReqLevelQueryItems());
                if (ppDataset != null) {
                    IROLAPQueryResultIterator ppResultIterator = 
                        ROLAPQueryResultIteratorFactory.getIterator(ppDataset, reqInfo.getRequestEnvironment().getExecutionEnvironment());
                    try {
                        periodChildren = getChildrenMemberNames(ppResultIterator, reqInfo.getParentPath(), 
                            childrenLevelInfo, reqInfo.getLevelInfos(), reqInfo.getIsCubingServicesCompatible(), 
                            reqInfo.getIsFillerInheritsCaptionFromParent());
                    } finally {
                        ppResultIterator.close();
                    }
                }
            }
            return periodChildren;
        }

        /**
         * Position of the member with the same name, ignoring case, or -1 for a null member or no
         * match.
         */
        private int getCurrentPeriodMemberIndex(MemberInfo cpMemberInfo, List<MemberInfo> levelSiblings) {
            if (cpMemberInfo == null) {
                return -1;
            }
            for (int i = 0; i < levelSiblings.size(); i++) {
                MemberInfo memInfo = levelSiblings.get(i);
                if (memInfo.getName().equalsIgnoreCase(cpMemberInfo.getName())) {
                    return i;
                }
            }
            return -1;
        }

        public MemberInfo getCurrentPeriod() {
            return currentPeriod;
        }

        public int getCurrentPeriodIndex() {
            return currentPeriodIdx;
        }

        public MemberInfo getPriorPeriod() {
            return priorPeriod;
        }

        public MemberInfo getNextPeriod() {
            return nextPeriod;
        }
    }

    /**
     * Holds the model default locale: the connection element's modelDefaultLocale text or, when
     * that is absent, the run locale as a string. The operation element must contain a connection
     * child.
     */
    class RequestLocales{
        private static final String CONNECTION = "connection";

        String modelDefaultLocale;

        RequestLocales(RequestEnvironment reqEnv, Element operationElement) {
            Element connectionElement = operationElement.element(CONNECTION);
            String runLocale = LocaleConverter.localeToStr(reqEnv.getRunLocale());

            Element modelDefaultLocaleElement = connectionElement.element(MODELDEFAULTLOCALE);
            if(modelDefaultLocaleElement != null) {
                modelDefaultLocale = modelDefaultLocaleElement.getText();
            } else {
                modelDefaultLocale = runLocale;
            }
        }

        public String  getModelDefaultLocale() {
            return modelDefaultLocale;
        }

    }



    /**
     * One selected model attribute and the column it takes in the query result. Equality and hash
     * cover only name and query item, so contains checks ignore the column index, which LevelInfo
     * assigns the first time the attribute is registered.
     */
    class SelectAttribute {

        private static final int NUMBER_31 = 31;
        String name;
        String queryItem;
        int columnIndex;

        SelectAttribute(String theName,
            String qryItem) {
            name = theName;
            queryItem = qryItem;
        }

        public int getColumnIndex() {
            return columnIndex;
        }

        public void setColumnIndex(int colIdx) {
            columnIndex = colIdx;
        }

        public String getName() {
            return name;
        }

        public String getQueryItem() {
            return queryItem;
        }

        @Override
        public boolean equals(Object obj) {
            if ((obj == null) || !(obj instanceof SelectAttribute)) {
                return false;
            }

            SelectAttribute that = (SelectAttribute)obj;
            return (this.getName().equals(that.getName())
                && this.getQueryItem().equals(that.getQueryItem()));
        }

        @Override
        public int hashCode() {
            int hash = NUMBER_31 + this.getName().hashCode();
            hash = (hash * NUMBER_31) + this.getQueryItem().hashCode();
            return hash;
        }

    }

    /**
     * Sort on a data item by name. The direction is kept as given; createV5QuerySet turns only
     * 'desc' into descending.
     */
    class SortAttribute {
        String name;
        String sortDirection;

        SortAttribute(String theName,
                String theSortDirection) {
            name = theName;
            sortDirection = theSortDirection;
        }

        public String getName() {
            return name;
        }

        public String getSortDirection() {
            return sortDirection;
        }
    }

    /**
     * Column layout of one level in a member query: its key, name, caption and description
     * columns, the query items of its keys, its type and its optional current-period expression.
     * The constructor registers the level's attributes into the shared select list, giving each
     * new one the next column index, and adds the level's sort attributes.
     */
    class LevelInfo {
        int levelNumber;
        String levelName;
        int levelType;
        int[] levelKeyColumnIndices;
        int nameColumnIndex;
        /**
         * -1 until a default or caption attribute sets it; the name column defaults to 0.
         */
        int captionColumnIndex = -1;
        int descriptionColumnIndex = -1;
        String currentPeriodExpression;
        String[] levelQueryItems;
        boolean[] munKeys;

        LevelInfo(List<SelectAttribute> selectAttributes, List<SortAttribute> sortAttributes, Element dimensionElement,
            Map<String, SelectAttribute> attributesMap, Element levelRefElement, int levelNumber) {
            Element levelElement = getLevelElement(dimensionElement, levelRefElement.attributeValue(NAME));
            if (levelElement == null) {
                throw new XQERuntimeException(XQEMessageKeys.ROL_CannotFindLevel,
                    levelRefElement.attributeValue(NAME), levelRefElement.getParent().attributeValue(NAME),
                    dimensionElement.attributeValue(NAME));
            }
            // Example with one shared attribute map: level 0 with key A and default B, then level
            // 1 with keys A and C and default D, assign the columns A=0, B=1, C=2 and D=3. Level
            // 1's key columns are then [0, 2], and its name and caption column is 3.
            List levelKeyRefList = levelElement.elements(LEVEL_KEY_REF_ELEMENT_NAME);
            List relatedAttributeRefList = levelElement.elements(RELATEDATTRIBUTEREF_ELEMENT_NAME);
            List orderAttributeRefList = levelElement.elements(ORDERATTRIBUTEREF_ELEMENT_NAME);
            Element defaultAttributeRefElement = levelElement.element(DEFAULTATTRIBUTEREF_ELEMENT_NAME);
            Element captionAttributeRefElement = levelElement.element(CAPTIONATTRIBUTEREF_ELEMENT_NAME);
            Element descriptionAttributeRefElement = levelElement.element(DESCRIPTIONATTRIBUTEREF_ELEMENT_NAME);
            Element currentPeriodExpressionElement = levelElement.element(CURRENTPERIODEXPRESSION_ELEMENT_NAME);

            // A key whose attribute is missing from the map leaves a null query item and column 0
            // at its position.
            levelQueryItems = new String[levelKeyRefList.size()];
            this.levelName = levelElement.attributeValue(NAME);
            this.levelNumber = levelNumber;
            if (levelKeyRefList != null) {
                levelKeyColumnIndices = new int[levelKeyRefList.size()];
                for (int index = 0; index < levelKeyRefList.size(); index++) {
                    Element leveKeyRefElement = (Element)levelKeyRefList.get(index);
                    String attributeName = leveKeyRefElement.attributeValue(NAME);
                    SelectAttribute sa = attributesMap.get(attributeName);
                    if (sa != null && !selectAttributes.contains(sa)) {
                        sa.setColumnIndex(selectAttributes.size());
                        selectAttributes.add(sa);
                        levelKeyColumnIndices[index] = sa.getColumnIndex();
                        levelQueryItems[index] = sa.getQueryItem();
                    } else if (sa != null && selectAttributes.contains(sa)) {
                        levelKeyColumnIndices[index] = sa.getColumnIndex();
                        levelQueryItems[index] = sa.getQueryItem();
                    }
                    if (sa != null) {
                        if (!selectAttributes.contains(sa)) {
                            sa.setColumnIndex(selectAttributes.size());
                            selectAttributes.add(sa);
                        }
                        levelKeyColumnIndices[index] = sa.getColumnIndex();
                        levelQueryItems[index] = sa.getQueryItem();
                    }
                }

                if (defaultAttributeRefElement != null) {
                    String defaultAttributeName = defaultAttributeRefElement.attributeValue(NAME);
                    SelectAttribute sa = attributesMap.get(defaultAttributeName);
                    if (sa != null && !selectAttributes.contains(sa)) {
                        sa.setColumnIndex(selectAttributes.size());
                        selectAttributes.add(sa);
                        nameColumnIndex = sa.getColumnIndex();
                    } else if (sa != null && selectAttributes.contains(sa)) {
                        nameColumnIndex = sa.getColumnIndex();
                    }
                    // The default attribute serves as both name and caption unless a caption
                    // attribute follows.
                    captionColumnIndex = nameColumnIndex;
                }

                if (captionAttributeRefElement != null) {
                    String captionAttributeName = captionAttributeRefElement.attributeValue(NAME);
                    SelectAttribute sa =  attributesMap.get(captionAttributeName);
                    if (sa != null && !selectAttributes.contains(sa)) {
                        sa.setColumnIndex(selectAttributes.size());
                        selectAttributes.add(sa);
                        captionColumnIndex = sa.getColumnIndex();
                    } else if (sa != null && selectAttributes.contains(sa)) {
                        captionColumnIndex = sa.getColumnIndex();
                    }
                }

                if (descriptionAttributeRefElement != null) {
                    String descriptionAttributeName = descriptionAttributeRefElement.attributeValue(NAME);
                    SelectAttribute sa = attributesMap.get(descriptionAttributeName);
                    if (sa != null && !selectAttributes.contains(sa)) {
                        sa.setColumnIndex(selectAttributes.size());
                        selectAttributes.add(sa);
                        descriptionColumnIndex = sa.getColumnIndex();
                    } else if (sa != null && selectAttributes.contains(sa)) {
                        descriptionColumnIndex = sa.getColumnIndex();
                    }
                }
            }

            if (relatedAttributeRefList != null) {
                for(int index = 0; index < relatedAttributeRefList.size(); index++) {
                    Element relatedAttributeRefElement = (Element)relatedAttributeRefList.get(index);
                    String attributeName = relatedAttributeRefElement.attributeValue(NAME);
                    SelectAttribute sa = attributesMap.get(attributeName);
                    if (sa != null && !selectAttributes.contains(sa)) {
                        sa.setColumnIndex(selectAttributes.size());
                        selectAttributes.add(sa);
                    }
                }
            }

            // Explicit order attributes sort the level. Without them it is sorted ascending by its
            // caption attribute, or else by its default attribute.
            if (orderAttributeRefList != null && orderAttributeRefList.size() > 0) {
                for(int index = 0; index < orderAttributeRefList.size(); index++) {
                    Element orderAttributeRefElement = (Element)orderAttributeRefList.get(index);
                    String name = orderAttributeRefElement.attributeValue(NAME);
                    String order = orderAttributeRefElement.attributeValue(ORDER_ATTRIBUTE_NAME);
                    SortAttribute sortAttribute = new SortAttribute(name, order);
                    sortAttributes.add(sortAttribute);
                    SelectAttribute sa = attributesMap.get(name);
                    if (sa != null && !selectAttributes.contains(sa)) {
                        sa.setColumnIndex(selectAttributes.size());
                        selectAttributes.add(sa);
                    }
                }
            } else if (captionAttributeRefElement != null) {
                String attributeName = captionAttributeRefElement.attributeValue(NAME);
                SelectAttribute sa = attributesMap.get(attributeName);
                if (sa != null) {
                    String name = sa.getName();
                    SortAttribute sortAttribute = new SortAttribute(name, "asc");
                    sortAttributes.add(sortAttribute);
                }
            } else if (defaultAttributeRefElement != null) {
                String attributeName = defaultAttributeRefElement.attributeValue(NAME);
                SelectAttribute sa = attributesMap.get(attributeName);
                if (sa != null) {
                    String name = sa.getName();
                    SortAttribute sortAttribute = new SortAttribute(name, "asc");
                    sortAttributes.add(sortAttribute);
                }

            }

            // Level type from the level's type attribute, resolved by ROLAPLevel.getType together
            // with whether the dimension's type is 'time'.
            levelType = getLevelType(dimensionElement, levelElement);

            if (currentPeriodExpressionElement != null) {
                this.currentPeriodExpression = currentPeriodExpressionElement.getText();
            }
        }

        private int getLevelType(Element dimensionElement, Element levelElement) {
            boolean isTypeDmension = false;
            String dimensionType = dimensionElement.attributeValue(TYPE);
            if (TIME_ATTRIBUTE_VALUE.equals(dimensionType)) {
                isTypeDmension = true;
            }

            String levelTypeStr = levelElement.attributeValue(TYPE);
            return ROLAPLevel.getType(levelTypeStr,isTypeDmension);
        }

        public int getLevelNumber() {
            return levelNumber;
        }

        public  String[] getLevelQueryItems() {
            return levelQueryItems;
        }

        public String getLevelName() {
            return levelName;
        }

        public int getLevelType() {
            return levelType;
        }

        public int[] getLevelKeyColumnIndices() {
            return levelKeyColumnIndices;
        }

        public int getNameColumnIndex() {
            return nameColumnIndex;
        }

        public int getCaptionColumnIndex() {
            return captionColumnIndex;
        }
        /**
        * Sets which level keys are used in the member unique name key identifier.
        *
        * @param keysToUse
        */
        public void setMUNKeys(boolean[]  keysToUse)
        {
            munKeys = keysToUse;
        }

        public boolean[] getMUNKeys()
        {
            return munKeys;
        }

        public String getCurrentPeriodExpression() {
            return this.currentPeriodExpression;
        }
    }

    /**
     * Result of validating one standalone expression, echoed back by
     * generateStandaloneExpressionElement.
     */
    class ExpressionInfo {
        boolean hasError;
        String message;
        String id;

        ExpressionInfo(String strId, boolean bHasError, String strMessage) {
            hasError = bHasError;
            id = strId;
            message = strMessage;
        }

        public boolean isHasError() {
            return hasError;
        }

        public String getMessage() {
            return message;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * One member as it will be written to the response: name, caption, path, level keys, and the
     * two model items of its MUN. Level keys are wrapped in a new ROLAPMember.LevelKeys on every
     * set.
     */
    public class MemberInfo {
        String name;
        String caption;
        ROLAPMember.LevelKeys levelKeys;
        String path;
        String[] firstModelItem;
        String[] secondModelItem;

        public MemberInfo(String theCaption) {
            caption = theCaption;
        }

        /**
         * Builds a member from virtual cube metadata. A caption that cannot be read falls back to
         * the name. The path is the parent's unique name minus its first two parsed parts, joined
         * with the name. Extended calculated members get RELATIVE_TIME_MEM_KEY as their key, all
         * others VIRTUAL_MEM_KEY. Virtual results never pass through setModelInfo, so both model
         * items are filled here.
         */
        public MemberInfo(Member member) {
            try {
                caption = member.getCaption();
            } catch (Exception e) {
                caption = member.getName();
            }

            setName(member.getName());

            if (member.getParent() == null) {
                setPath(UniqueNameGenerator.createUniqueName(name));
            } else {
                String parentPath = member.getParentUniqueName();
                String[] parentParts = null;
                String[] parentName = null;
                parentParts = UniqueNameParser.parseNoThrow(parentPath);
                if(parentParts != null) {
                    parentName = new String[parentParts.length -2];
                    System.arraycopy(parentParts, 2, parentName, 0, parentName.length);
                } else {
                    parentName = new String[]{parentPath};
                }
                setPath(UniqueNameGenerator.join(UniqueNameGenerator.createUniqueName(parentName), UniqueNameGenerator.createUniqueName(name)));
            }

            StringValue value = DataValueFactory.createStringValue();
            if (member.isExtendedCalculatedMember()) {
                value.set(RELATIVE_TIME_MEM_KEY);
            } else {
                value.set(VIRTUAL_MEM_KEY);
            }
            setLevelKeys(new IValue[]{value});

            ILevel virtualLevel = member.getLevel();
            String dimName = member.getHierarchy().getDimension().getName();
            String hierName = member.getHierarchy().getName();

            // Parent-child hierarchies, and members without a level, leave the level out of the
            // first model item.
            if (virtualLevel== null || virtualLevel.getHierarchy().isParentChild()) {
                firstModelItem = new String[]{dimName, hierName};
            } else {
                firstModelItem = new String[]{dimName, hierName, virtualLevel.getName()};
            }
            secondModelItem = new String[]{dimName, hierName};
        }

        /**
         * Same as the Member constructor, except that the caption is read without a fallback and
         * the key is always VIRTUAL_MEM_KEY.
         */
        public MemberInfo(IMember member) {
            caption = member.getCaption();

            setName(member.getName());

            if (member.getParent() == null) {
                setPath(UniqueNameGenerator.createUniqueName(name));
            } else {
                String parentPath = member.getParentUniqueName();
                String[] parentParts = null;
                String[] parentName = null;
                parentParts = UniqueNameParser.parseNoThrow(parentPath);
                if(parentParts != null) {
                    parentName = new String[parentParts.length -2];
                    System.arraycopy(parentParts, 2, parentName, 0, parentName.length);
                } else {
                    parentName = new String[]{parentPath};
                }
                setPath(UniqueNameGenerator.join(UniqueNameGenerator.createUniqueName(parentName), UniqueNameGenerator.createUniqueName(name)));
            }
            StringValue value = DataValueFactory.createStringValue();
            value.set(VIRTUAL_MEM_KEY);
            setLevelKeys(new IValue[]{value});

            ILevel virtualLevel = member.getLevel();
            String dimName = member.getHierarchy().getDimension().getName();
            String hierName = member.getHierarchy().getName();

            if (virtualLevel== null || virtualLevel.getHierarchy().isParentChild()) {
                firstModelItem = new String[]{dimName, hierName};
            } else {
                firstModelItem = new String[]{dimName, hierName, virtualLevel.getName()};
            }

            secondModelItem = new String[]{dimName, hierName};
        }

        public void setName(String theName) {
            name = theName;
        }

        public String getName() {
            return name;
        }

        public void setPath(String thePath) {
            path = thePath;
        }

        public String getPath() {
            return path;
        }

        public String getCaption() {
            return caption;
        }

        public void setLevelKeys(IValue[] lvKeys) {
            levelKeys = new ROLAPMember.LevelKeys(lvKeys);
        }

        public ROLAPMember.LevelKeys getLevelKeys() {
            return levelKeys;
        }

        public void setFirstModelItem(String[] modelItem) {
            firstModelItem = modelItem;
        }

        public String[] getFirstModelItem() {
            return firstModelItem;
        }

        public void setSecondModelItem(String[] modelItem) {
            secondModelItem = modelItem;
        }

        public String[] getSecondModelItem() {
            return secondModelItem;
        }

        /**
         * Joins the key values whose flag is set, separated by '?'. A '?' inside a value is
         * doubled, and null values become blank. Example: flags [false, true, true] with keys [A,
         * 'x?y', null] give 'x??y?'. Null flags give null. Level keys must already be set and hold
         * at least as many values as there are flags.
         */
        public String getMUNKeyIdentifier(boolean[] bMUNKeys) {
            if(bMUNKeys == null)
                return null;

            StringBuilder result = new StringBuilder();
            boolean foundIdentifier = false;

            IValue[] mKeyValues = levelKeys.getKeyValues();

            for (int i = 0; i < bMUNKeys.length; i++) {
                String idValue = BLANK;

                if(bMUNKeys[i]) {

                    if (mKeyValues[i] == null || mKeyValues[i].isNull()) {
                        idValue = BLANK;
                    } else {
                        idValue = mKeyValues[i].toString();
                    }
                    idValue = StringUtils.replace(idValue, "?", "??");

                    if (foundIdentifier) {
                        result.append("?");
                    } else {
                        foundIdentifier = true;
                    }
                    result.append(idValue);
                }
            }
            return result.toString();
        }
    }
}
