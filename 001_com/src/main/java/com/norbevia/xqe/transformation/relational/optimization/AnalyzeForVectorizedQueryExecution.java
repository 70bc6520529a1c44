package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.LinkedList;
import java.util.List;

/**
 * Decide whether the execution can be vectorized. The transformation is only
 * applied when VQE is enabled, either by the configuration parameters or by
 * the query governor, and when the node has not been analyzed before.
 * 
 */
public final class AnalyzeForVectorizedQueryExecution extends RQETransformation
{
    private static final String MODULE = "module";
    private static final String VQE_ENABLED = "queryExecution.vectorizedQueryExecution[@enabled]";
    private static final String VQE_FOR_MODULES_ENABLED = "queryExecution.vectorizedQueryExecution.modules[@enabled]";
    private static final String VQE_FOR_PACKAGES_ENABLED = "queryExecution.vectorizedQueryExecution.packages[@enabled]";

    /**
     * Constructor.
     */
    public AnalyzeForVectorizedQueryExecution()
    {
        super();

        mName = "Analyze for vectorized query execution.";
        mMode = QTEAbstractTransformation.Mode.INDEXED;
        mPassNumbers = new int[] { 11 };
        mTypes = new int[] { LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE };
    }

    /**
     * Decide whether the execution can be vectorized. The main purpose of this
     * transformation is to attach the "vectorizable" property to the node. In
     * case the query is not vectorizable we provide appropriate logging.
     * 
     * @param node
     *            query node.
     * @param penv
     *            planning environment.
     */
    public void apply(IXQEQueryNode node, IPlanningEnvironment penv)
    {
        // Collects the reasons the child is not vectorizable. The list is filled by isVectorizable
        // and read only for logging.
        List<String> unsupportedFeatures = new LinkedList<String>();

        // check whether execution can be vectorized
        node.setPropertyValue(
            "vectorizable", 
            ((ISQLQueryNode)node.getChild(0)).isVectorizable(unsupportedFeatures));

        XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryProcessing", LogLevel.TRACE);

        // The message is built only when there are reasons to report and trace logging is on.
        if (unsupportedFeatures.size() != 0 && logger.isOn(LogLevel.TRACE))
        {
            RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);

            StringBuilder sb = new StringBuilder();
            sb.append("VQE enabled but query is not vectorizable");

            // The report name and query name are each added only when present. With a report name
            // and no query name, the text ends in "/".
            if (penv.getRequestEnvironment() != null && penv.getRequestEnvironment().getReportName() != null)
            {
                sb.append(" for report and query: ");
                sb.append(penv.getRequestEnvironment().getReportName());
                sb.append("/");

                if (rsapiDataset != null && rsapiDataset.getRefQueryName() != null)
                {
                    sb.append(rsapiDataset.getRefQueryName());
                }
            }
            else if (rsapiDataset != null && rsapiDataset.getRefQueryName() != null)
            {
                sb.append(" for query: ");
                sb.append(rsapiDataset.getRefQueryName());
            }

            sb.append(". Reason: ");

            logger.log(sb.toString() + SQLQueryNode.getUnsupportedReason(unsupportedFeatures));
        }
    }

    /**
     * Check whether this transformation should be applied or not. This
     * transformation should be applied in case VQE can be enabled or disabled
     * explicitly. In all other cases the transformation should be skipped.
     * 
     * @param node
     *            query node.
     * @param penv
     *            planning environment.
     * @return <code>true</code> in case execution need to be analyzed,
     *         otherwise <code>false</code>.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment penv)
    {
        XQETrace trace = penv.getTrace();
        MultiRequestContext mrContext = penv.getMultiRequestContext();

        // get the enclosing query set
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

        // Load config items
        boolean vqeEnabled = mrContext.fetchBooleanConfiguration(
            VQE_ENABLED, 
            false);

        boolean vqeForModulesEnabled = mrContext.fetchBooleanConfiguration(
            VQE_FOR_MODULES_ENABLED, 
            false);

        boolean vqeForPackagesEnabled = mrContext.fetchBooleanConfiguration(
            VQE_FOR_PACKAGES_ENABLED, 
            false);
        
        // check whether add this transformation
        boolean status = node.getChild(0).getType() != LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE
                && node.getPropertyValue("vectorizable") == null;

        // check whether VQE enabled
        if (status)
        {
            // The global setting wins when it is true. Otherwise the module or package setting
            // applies, chosen by the query set's model type. Without a query set, the result stays
            // false.
            status = vqeEnabled;

            if (!status && querySet != null)
            {
                String modelType = querySet.getModelType();
                
                if (modelType != null && modelType.equals(MODULE))
                {
                    status = vqeForModulesEnabled;
                }
                else
                {
                    status = vqeForPackagesEnabled;
                }
            }

            // the VQE governor overrides the configuration
            V5QuerySet v5QuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
            if (v5QuerySet != null)
            {
                Governors gov = v5QuerySet.getGovernorOfRetrieveDatasetV5Query();
                if (gov != null)
                {
                    // A non-null governor value replaces the configuration result in either
                    // direction. A null value leaves the configuration result in force.
                    Boolean vectorizationGovernor = gov.getUseVectorizedQueryExecution();
                    if (vectorizationGovernor != null)
                    {
                        status = vectorizationGovernor;

                        XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryProcessing",
                            LogLevel.TRACE);

                        if (status)
                        {
                            logger.log("Vectorization is enabled via a query hint useVectorizedQueryExecution.");
                        }
                        else
                        {
                            logger.log("Vectorization is disabled via a query hint useVectorizedQueryExecution.");
                        }
                    }
                }
            }
        }

        // The trace always reports true, even though the returned status may be false.
        traceQueryCondition(true, "No Query Condition", trace);
        return status;
    }
}
