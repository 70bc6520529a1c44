/*
 * Turns master-detail optimization decisions into localized messages and sends them to up to two
 * places: the execution environment's MDO nag list when the request's maximum severity level
 * equals the key-transformation level, and the INFO trace logger when that logger is on. Each
 * method whose name starts with log, apart from logToXQELog, computes both flags once at entry and
 * skips all lookups and message building when neither holds. logDetailDataItemNotProjected adds to
 * the nag list whenever either flag holds. Message text comes from XQEMessages keys filled with
 * query, QRD and link names in the current product locale.
 */
package com.norbevia.xqe.transformation.v5tocogsql.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.rsapi.IRSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.Governors;

import java.util.List;
import java.util.Locale;

public class MDOLogger {

    // HELPERS (Start)
    private static final String NEWLINE = "\r\n";
    /**
     * One static logger for the MasterDetailOptimization component at INFO level; both the
     * on-check and the write use it, so turning its INFO output on or off switches every trace
     * message here.
     */
    private static final XQELogger TRACE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MasterDetailOptimization", LogLevel.INFO);

    public static boolean isMDODiagnosticOn(IPlanningEnvironment planningEnvironment) {

        // True when the shared trace logger is on at INFO; callers use this to decide whether
        // logToXQELog is called.
        return TRACE_LOGGER.isOn(LogLevel.INFO);
    }

    public static boolean isKeyTransformationSeverity(IPlanningEnvironment planningEnvironment) {

        int maxSeverityLevel = planningEnvironment.getRequestEnvironment().getMaxSeverityLevel();
        // Equality test, not a threshold: if the maximum severity level is any value other than
        // SEVERITY_KEY_TRANSF_INT, higher or lower, this returns false.
        return (maxSeverityLevel == ResponseMessage.SEVERITY_KEY_TRANSF_INT);
    }

    // HELPERS (End)

    public static void logMDOFeedback(PlanningEnvironment planningEnvironment, IXQEQueryNode masterDetailLink, MasterDetailLink link) {

        // Both flags are read once; if neither holds, the method returns without reading the
        // governor or building any message.
        boolean isKeyTransformation = isKeyTransformationSeverity(planningEnvironment);
        boolean isMDODiagnosticOn = isMDODiagnosticOn(planningEnvironment);

        if (isKeyTransformation || isMDODiagnosticOn) {
            // Gather information:
            String logMsg1 = null;
            String logMsg2 = null;
            // The governor value comes from the masterDetailLink node's governors, while the link
            // argument supplies only the parameter-link test and the detail query name; a null
            // governor value would throw at value.toString().
            Governors.MasterDetailOptimization value = masterDetailLink.getGovernors().getMasterDetailOptimization();
            // One locale is fetched per call and used for both messages, so they share a language.
            Locale locale = XQEMessages.getCurrProductLocale();

            // First message says what is the current setting of the governor:
            logMsg1 = XQEMessages.getMessage(XQEMessageKeys.MDO_GovernorValue, locale, value.toString());

            // Second message (optional) warns that optimization is not supported for a data item to parameter link
            // when governor value is CACHE_RELATIONAL_DETAIL_QUERY
            if (value.equals(Governors.MasterDetailOptimization.CACHE_RELATIONAL_DETAIL_QUERY) && link.isParameterLink()) { // Parameter link case
                // Reached only when the governor is CACHE_RELATIONAL_DETAIL_QUERY and the link is
                // a parameter link; in every other case logMsg2 stays null and just the governor
                // message is sent.
                IMessageKey.Param1 message = XQEMessageKeys.MDO_NotSupportedForDataItemToParameterLink;
                String detailQueryName = link.getDetailQueryName();
                logMsg2 = XQEMessages.getMessage(message, locale, detailQueryName);
            }

            // Log Message(s) to XQELog or XQE Messages
            if (isKeyTransformation) {
                // The governor message is added before the optional warning, and the trace log
                // below gets them in the same order.
                planningEnvironment.getExecutionEnvironment().addMDONag(logMsg1);
                if (logMsg2 != null) {
                    planningEnvironment.getExecutionEnvironment().addMDONag(logMsg2);
                }
            }
            if (isMDODiagnosticOn) {
                logToXQELog(logMsg1);
                if (logMsg2 != null) {
                    logToXQELog(logMsg2);
                }
            }
        }
    }

    public static void logMDOWillBeApplied(PlanningEnvironment environment, List<IXQEQueryNode> masterDetailFilters) {

        boolean isKeyTransformation = isKeyTransformationSeverity(environment);
        boolean isMDODiagnosticOn = isMDODiagnosticOn(environment);

        if (isKeyTransformation || isMDODiagnosticOn) {
            // Gather information:
            String logMsg = null;

            // Only the first filter is read, so the list must hold at least one entry, otherwise
            // get(0) throws IndexOutOfBoundsException; the filter must also have a
            // comparison-expression child, because the next lines call methods on it.
            IXQEQueryNode filter = masterDetailFilters.get(0);
            // Side effect tied to logging: useQueryReuse is set on this node only when one of the
            // two flags holds, so with both off the node is left unchanged.
            IXQEQueryNode comparisonNode = filter.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);

            // Set Property "useQueryReuse" to TRUE. It indicates that this MDO will generate query reuse node.
            comparisonNode.setPropertyValue("useQueryReuse", Boolean.TRUE);

            // Get Link Name from Property:
            String linkName = (String)comparisonNode.getPropertyValue("masterDetailLinkName");
            // The link name read from the comparison node is resolved through the request's
            // master-detail provider; a link must exist under that name, as its getters are called
            // directly.
            MasterDetailProvider mdProvider = environment.getRequestEnvironment().getMasterDetailProvider();
            MasterDetailLink mdLink = mdProvider.getLink(linkName);

            // Get Names for Message:
            String detailQueryName = mdLink.getDetailQueryNameOrig();
            // The four names fill the message in this order: detail query, detail QRD, master
            // query, master QRD.
            String detailQrdName = mdLink.getDetailQrdName();
            String masterQueryName = mdLink.getMasterQueryNameOrig();
            String masterQrdName = mdLink.getMasterQrdName();

            // Get Message:
            IMessageKey.Param4 message = XQEMessageKeys.MDO_EnabledOnDetailDataItem;
            Locale locale = XQEMessages.getCurrProductLocale();
            logMsg = XQEMessages.getMessage(message, locale, detailQueryName, detailQrdName, masterQueryName, masterQrdName);

            // The message is built whenever either flag holds; each sink then checks its own flag,
            // so with only diagnostics on the message is built and traced but not added as a nag.
            if (isKeyTransformation) {
                environment.getExecutionEnvironment().addMDONag(logMsg);
            }
            if (isMDODiagnosticOn) {
                logToXQELog(logMsg);
            }
        }
    }

    public static void logDetailDataItemNotProjected(PlanningEnvironment environment, IXQEQueryNode comparisonNode) {
        // Check Severity:
        boolean isKeyTransformation = isKeyTransformationSeverity(environment);
        boolean isMDODiagnosticOn = isMDODiagnosticOn(environment);

        // Here either flag leads to the nag list; the trace logger is never written by this
        // method.
        if (isKeyTransformation || isMDODiagnosticOn) {

            // Property Value "masterDetailLinkName" may be absent on the comparison node:
            Object property = comparisonNode.getPropertyValue("masterDetailLinkName");
            // A missing masterDetailLinkName property ends the method with no message, so a
            // comparison node that is not tied to a link is accepted.
            if (property != null) {
                String linkName = (String)property;
                // Gather information:
                MasterDetailProvider mdProvider = environment.getRequestEnvironment().getMasterDetailProvider();
                MasterDetailLink mdLink = mdProvider.getLink(linkName);
                String linkNameForMessage = mdLink.getNameForMessage();
                String detailItemNameForMessage = mdLink.getDetailNameForMessage();
                String detailQueryName = mdLink.getDetailQueryNameOrig();
                String detailQrdName = mdLink.getDetailQrdName();

                IMessageKey.Param4 message = XQEMessageKeys.MDO_DisabledDetailDataItemMustBeProjected;
                Locale locale = XQEMessages.getCurrProductLocale();
                // Arguments go in order detail query, detail QRD, detail item name, link name,
                // matching the four-parameter key.
                String logMsg = XQEMessages.getMessage(message, locale, detailQueryName, detailQrdName, detailItemNameForMessage,
                        linkNameForMessage);
                environment.getExecutionEnvironment().addMDONag(logMsg);
            }
        }
    }

    public static void logMDODisabledAllDataItemMustBeProjected(PlanningEnvironment planningEnvironment, List<IXQEQueryNode> masterDetailFilters) {

        // Check Severity:
        boolean isKeyTransformation = isKeyTransformationSeverity(planningEnvironment);
        boolean isMDODiagnosticOn = isMDODiagnosticOn(planningEnvironment);

        if (isKeyTransformation || isMDODiagnosticOn) {

            RequestEnvironment requestEnvironment = planningEnvironment.getRequestEnvironment();

            IXQEQueryNode masterDetailFilter = masterDetailFilters.get(0); // All the filters should have the same comparison node.
            // The link name is read from the first filter's comparison child, so the list must be
            // non-empty and that child must exist and carry the property.
            IXQEQueryNode comparisonNode = masterDetailFilter.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);

            // Get Link Name from Property "masterDetailLinkName":
            String linkName = (String)comparisonNode.getPropertyValue("masterDetailLinkName");

            // Resolved through the request environment's master-detail provider, the same lookup
            // path logMDOWillBeApplied uses.
            MasterDetailLink mdLink = requestEnvironment.getMasterDetailProvider().getLink(linkName);

            // Get detail query and qrd names:
            String detailQueryName = mdLink.getDetailQueryNameOrig();
            String detailQrdName = mdLink.getDetailQrdName();

            // Get message:
            Locale locale = XQEMessages.getCurrProductLocale();
            IMessageKey.Param2 message = XQEMessageKeys.MDO_DisabledAllDetailDataItemMustBeProjected;
            // Only the detail side is named here: detail query name and detail QRD name fill the
            // two-parameter key.
            String logMsg = XQEMessages.getMessage(message, locale, detailQueryName, detailQrdName);

            // Log Message to XQELog or XQE Messages
            if (isKeyTransformation) {
                planningEnvironment.getExecutionEnvironment().addMDONag(logMsg);
            }
            if (isMDODiagnosticOn) {
                logToXQELog(logMsg);

            }
        }
    }

    public static void logMDODisabledNoDataItemToDataItemLink(PlanningEnvironment planningEnvironment, RQPDetailFilterList filterList) {

        // Check Severity:
        boolean isKeyTransformation = isKeyTransformationSeverity(planningEnvironment);
        boolean isMDODiagnosticOn = isMDODiagnosticOn(planningEnvironment);

        if (isKeyTransformation || isMDODiagnosticOn) {
            // The query name comes from the RQPQUERY ancestor of the filter list, which must
            // therefore sit inside an RQP query node.
            RQPQuery rqpQuery = (RQPQuery)filterList.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
            Locale locale = XQEMessages.getCurrProductLocale();
            String logMsg = XQEMessages.getMessage(XQEMessageKeys.MDO_DisabledNoDataItemToDataItemLink, locale, rqpQuery.getName());

            // Log Message to XQELog or XQE Messages
            if (isKeyTransformation) {
                planningEnvironment.getExecutionEnvironment().addMDONag(logMsg);
            }
            if (isMDODiagnosticOn) {
                logToXQELog(logMsg);
            }
        }
    }

    public static void logMDODisabledLocalCacheNo(PlanningEnvironment planningEnvironment, IXQEQueryNode rqpSQL) {

        // Check Severity:
        boolean isKeyTransformation = isKeyTransformationSeverity(planningEnvironment);
        boolean isMDODiagnosticOn = isMDODiagnosticOn(planningEnvironment);

        if (isKeyTransformation || isMDODiagnosticOn) {
            // The name reported is the dataset's referenced query name, found from the SQL node's
            // DATASET ancestor.
            IRSAPIDataset dataSet = (IRSAPIDataset)rqpSQL.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
            String queryName = dataSet.getRefQueryName();

            Locale locale = XQEMessages.getCurrProductLocale();
            String logMsg = XQEMessages.getMessage(XQEMessageKeys.MDO_DisabledLocalCacheNo, locale, queryName);

            // Log Message to XQELog or XQE Messages
            if (isKeyTransformation) {
                planningEnvironment.getExecutionEnvironment().addMDONag(logMsg);
            }
            if (isMDODiagnosticOn) {
                logToXQELog(logMsg);
            }
        }
    }

    public static void logMDODisabledQueryReuseSwitchFalse(PlanningEnvironment planningEnvironment) {
        // Check Severity:
        boolean isKeyTransformation = isKeyTransformationSeverity(planningEnvironment);
        boolean isMDODiagnosticOn = isMDODiagnosticOn(planningEnvironment);

        if (isKeyTransformation || isMDODiagnosticOn) {
            Locale locale = XQEMessages.getCurrProductLocale();
            // This message key takes no names; only the locale is passed.
            String logMsg = XQEMessages.getMessage(XQEMessageKeys.MDO_DisabledQueryReuseSwitchFalse, locale);

            // Log Message to XQELog or XQE Messages
            if (isKeyTransformation) {
                planningEnvironment.getExecutionEnvironment().addMDONag(logMsg);
            }
            if (isMDODiagnosticOn) {
                logToXQELog(logMsg);
            }
        }
    }

    public static void logMDODisabledNotGroupBy(PlanningEnvironment planningEnvironment, RQPQuery rqpQuery) {
        // Check Severity:
        boolean isKeyTransformation = isKeyTransformationSeverity(planningEnvironment);
        boolean isMDODiagnosticOn = isMDODiagnosticOn(planningEnvironment);

        if (isKeyTransformation || isMDODiagnosticOn) {
            // Reports the query's own name together with the dataset's name, whereas the parameter
            // and UDF variants below use the dataset's referenced query name.
            IRSAPIDataset dataSet = (IRSAPIDataset)rqpQuery.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
            Locale locale = XQEMessages.getCurrProductLocale();
            String logMsg = XQEMessages.getMessage(XQEMessageKeys.MDO_DisabledDueToNonGrouped, locale, rqpQuery.getName(), dataSet.getName());

            // Log Message to XQELog or XQE Messages
            if (isKeyTransformation) {
                planningEnvironment.getExecutionEnvironment().addMDONag(logMsg);
            }
            if (isMDODiagnosticOn) {
                logToXQELog(logMsg);
            }
        }
    }

    public static void logMDODisabledParameters(PlanningEnvironment planningEnvironment, IXQEQueryNode rqpNode) {
        // Check Severity:
        boolean isKeyTransformation = isKeyTransformationSeverity(planningEnvironment);
        boolean isMDODiagnosticOn = isMDODiagnosticOn(planningEnvironment);

        if (isKeyTransformation || isMDODiagnosticOn) {
            // The dataset is found as the DATASET ancestor of the RQP node passed in, so that node
            // must lie inside a dataset.
            IRSAPIDataset dataSet = (IRSAPIDataset)rqpNode.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
            Locale locale = XQEMessages.getCurrProductLocale();
            // Same argument pair as the UDF case: referenced query name, then dataset name.
            String logMsg = XQEMessages.getMessage(XQEMessageKeys.MDO_DisabledDueToParameter, locale, dataSet.getRefQueryName(), dataSet.getName());

            // Log Message to XQELog or XQE Messages
            if (isKeyTransformation) {
                planningEnvironment.getExecutionEnvironment().addMDONag(logMsg);
            }
            if (isMDODiagnosticOn) {
                logToXQELog(logMsg);
            }
        }
    }

    public static void logMDODisabledUDF(PlanningEnvironment planningEnvironment, IXQEQueryNode rqpSqlNode) {

        // Check Severity:
        boolean isKeyTransformation = isKeyTransformationSeverity(planningEnvironment);
        boolean isMDODiagnosticOn = isMDODiagnosticOn(planningEnvironment);

        if (isKeyTransformation || isMDODiagnosticOn) {
            IRSAPIDataset dataSet = (IRSAPIDataset)rqpSqlNode.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
            Locale locale = XQEMessages.getCurrProductLocale();
            String logMsg = XQEMessages.getMessage(XQEMessageKeys.MDO_DisabledDueToUDF, locale, dataSet.getRefQueryName(), dataSet.getName());

            // Log Message to XQELog or XQE Messages
            if (isKeyTransformation) {
                planningEnvironment.getExecutionEnvironment().addMDONag(logMsg);
            }
            if (isMDODiagnosticOn) {
                logToXQELog(logMsg);
            }
        }
    }

    public static void logMDONorbeviaSQL(PlanningEnvironment planningEnvironment, RSAPIDataset rsapiDataset, String norbeviaSQL) {

        // Check Severity:
        boolean isKeyTransformation = isKeyTransformationSeverity(planningEnvironment);
        boolean isMDODiagnosticOn = isMDODiagnosticOn(planningEnvironment);

        if (isKeyTransformation || isMDODiagnosticOn) {
            // Prepare to log:
            String logMsg = null;
            if ((null != rsapiDataset) && rsapiDataset.getSqlToMessageFolder()) {
                IMessageKey.Param3 message = XQEMessageKeys.MDO_NorbeviaSQL;
                String queryName = rsapiDataset.getRefQueryName();
                String qrdName = rsapiDataset.getName();
                StringBuilder temp = new StringBuilder();
                // A leading CRLF puts the SQL on its own line inside the message: SQL text SELECT
                // 1 becomes CRLF followed by SELECT 1 before it fills the third slot after query
                // name and QRD name.
                temp.append("\r\n"); // need new line
                temp.append(norbeviaSQL);
                norbeviaSQL = temp.toString();

                Locale locale = XQEMessages.getCurrProductLocale();
                logMsg = XQEMessages.getMessage(message, locale, queryName, qrdName, norbeviaSQL);
            }
            // Log:
            if (logMsg != null) {
                if (isKeyTransformation) {
                    planningEnvironment.getExecutionEnvironment().addMDONag(logMsg);
                }
                if (isMDODiagnosticOn) {
                    logToXQELog(logMsg);
                }
            }
        }
    }

    /**
     * Takes the interface type, unlike logMDONorbeviaSQL, so any planning environment and dataset
     * implementation can be passed.
     */
    public static void logMDONativeSQL(IPlanningEnvironment planningEnvironment, IRSAPIDataset rsapiDataset, String nativeSQL) {

        // Check Severity:
        boolean isKeyTransformation = isKeyTransformationSeverity(planningEnvironment);
        boolean isMDODiagnosticOn = isMDODiagnosticOn(planningEnvironment);

        if (isKeyTransformation || isMDODiagnosticOn) {
            // Prepare to Log:
            String logMsg = null;
            // Same rule as for Norbevia SQL: a null dataset or a disabled folder flag means no
            // message at all.
            if ((null != rsapiDataset) && rsapiDataset.getSqlToMessageFolder()) {
                IMessageKey.Param3 message = XQEMessageKeys.MDO_NativeSQL;
                // Query name is the dataset's referenced query and QRD name is the dataset's own
                // name, the same pair used for the Norbevia SQL message.
                String queryName = rsapiDataset.getRefQueryName();
                String qrdName = rsapiDataset.getName();
                StringBuilder temp = new StringBuilder();
                temp.append("\r\n"); // need new line
                temp.append(nativeSQL);
                nativeSQL = temp.toString();

                Locale locale = XQEMessages.getCurrProductLocale();
                // The CRLF-prefixed native SQL goes into the third slot of MDO_NativeSQL after the
                // two names.
                logMsg = XQEMessages.getMessage(message, locale, queryName, qrdName, nativeSQL);
            }
            // Log:
            if (logMsg != null) {
                if (isKeyTransformation) {
                    planningEnvironment.getExecutionEnvironment().addMDONag(logMsg);
                }
                if (isMDODiagnosticOn) {
                    logToXQELog(logMsg);
                }
            }
        }
    }

    /**
     * Writes at INFO with no check of its own; the log methods above call it only after
     * isMDODiagnosticOn returned true.
     */
    public static void logToXQELog(String text) {

        TRACE_LOGGER.log(LogLevel.INFO, text);
    }
}
