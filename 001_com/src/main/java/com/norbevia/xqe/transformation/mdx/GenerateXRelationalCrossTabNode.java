/*
 * In pass 0, places an XRelationalCrosstab node above each qualifying XMdxLocal and moves the
 * tabular dataset it names under that node. passesQueryCondition admits only non-DMR XMdxLocal
 * nodes that have a relational data source and a tabular result set name. passesNodeCondition
 * skips a node whose parent is already the crosstab, so no second crosstab is added. apply
 * searches the enclosing query set for an RSAPI dataset with that name and moves the first match.
 * If nothing matches, it clears the name instead. A nag listing the queries and SQL is recorded
 * only when the request's severity level allows it.
 */
package com.norbevia.xqe.transformation.mdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.NagXTabRelationalSubquery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;

/**
 *
 * GenerateXRelationalCrossTabNode adds an XRelationalCrosstab node
 * as the parent of an XMdxLocal node.
 *
 */

public class GenerateXRelationalCrossTabNode extends Transformation
{

    // Logging messages
    private static final String APPLY_MESSAGE = "GenerateXRelationalCrosstab will add XRelationalCrosstab as a parent of XMdxLocal";

    /**
     * GenerateXRelationalCrossTabNode constructor
     */
    public GenerateXRelationalCrossTabNode()
    {
        mName = "Generate The XRelationalCrosstab node, the runtree node that will " +
                        "run the tabular stream query to prime the cache for relational crosstabs.";
        mPassNumbers = new int[]{ 0 };

        // Look for an XMdxLocal node
        mTypes = new int[]{ XNodeTypeEnum.XMDXLOCAL };
    }

    /**
     * The exchange is done first and the XMdxLocal is then added back as a child, which leaves the
     * crosstab between the parent and the XMdxLocal.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQEQueryNode parentNode = node.getParent();
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode relationalCrosstabNode = nodeFactory.createNode(XNodeTypeEnum.XRELATIONALCROSSTAB);

        // add the crosstab node as the parent of xmdxlocal
        parentNode.exchangeChildNode(node, relationalCrosstabNode, false);
        relationalCrosstabNode.addChild(node);

        // get the subquery
        XMdxLocal mdxLocal = (XMdxLocal)node;
        String resultName = mdxLocal.getTabularResultSetName();
        // The query set is found by walking up from the XMdxLocal, and this walk now passes
        // through the new crosstab node.
        V5QuerySet querySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        IXQEQueryNode[] datasets = querySet.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
        for (IXQEQueryNode dataset : datasets)
        {
            RSAPIDataset rsapiDataset = (RSAPIDataset)dataset;
            // Names are compared with exact, case-sensitive equality. The return stops at the
            // first match, so at most one dataset is moved.
            if (rsapiDataset.getName().equals(resultName))
            {
                // Move the dataset node
                IXQEQueryNode detached = rsapiDataset.detach();
                relationalCrosstabNode.addChild(detached);
                // The nag is built from the dataset after the move, so it reads the dataset's own
                // SQL and any native SQL nodes beneath it.
                addSQLNags(environment,mdxLocal,rsapiDataset);
                return;
            }
        }

        // No matching dataset was found; clear the tabular result set name
        mdxLocal.setTabularResultSetName(null);
    }


    /**
     * Records which report query was served by which relational subquery, together with its SQL
     * text. Each XSql node found under the dataset adds one native SQL entry.
     */
    private void addSQLNags(PlanningEnvironment planningEnv, XMdxLocal mdxLocal, RSAPIDataset subqueryDataset)
    {
        RequestEnvironment requestEnv = planningEnv.getRequestEnvironment();
        // The method stops early when the request's maximum severity level is below
        // SEVERITY_KEY_TRANSF_INT, so no nag is built in that case.
        if (requestEnv.getMaxSeverityLevel() < ResponseMessage.SEVERITY_KEY_TRANSF_INT)
            return;

        String reportQuery = mdxLocal.getMDXQuery().getRefQueryProperty();
        String norbeviaSQL = subqueryDataset.getNorbeviaSQL();

        NagXTabRelationalSubquery nag = new NagXTabRelationalSubquery();
        nag.setReportQueryName(reportQuery);
        nag.setActualQueryName(subqueryDataset.getName());
        nag.setNorbeviaSQL(norbeviaSQL);
        for (IXQEQueryNode nativeSql : DMRUtilities.findNativeSqlNodes(subqueryDataset))
            nag.addNativeSQL(((XSql)nativeSql).getSqlText());

        planningEnv.getExecutionEnvironment().addNag(nag);
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // The crosstab becomes the XMdxLocal's parent after apply, so this check rejects an
        // XMdxLocal that has already been wrapped.
        if (node.getParent().getType() == XNodeTypeEnum.XRELATIONALCROSSTAB)
        {
            traceQueryCondition(false, "GenerateXRelationalCrosstab is not applied as the XRelationalCrosstab node already exists.", trace);
            return false;
        }

        traceQueryCondition(true, APPLY_MESSAGE, trace);
        return true;
    }


    /**
     * The checks run in a fixed order, and the first one that fails writes its reason to the
     * trace. The null data source check comes before isRelational so that method is never called
     * on null.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XMdxLocal mdxLocal = (XMdxLocal)node;

        XQETrace trace = environment.getTrace();
        if (mdxLocal.isDMR())
        {
            traceQueryCondition(false, "GenerateXRelationalCrosstab is not applied since the query is DMR.", trace);
            return false;
        }

        IDataSource dataSource = mdxLocal.getDataSource();
        if (dataSource == null)
        {
            traceQueryCondition(false, "GenerateXRelationalCrosstab is not applied for the MDX Interpreter Test Suite", trace);
            return false;
        }

        if (!dataSource.isRelational())
        {
            traceQueryCondition(false, "GenerateXRelationalCrosstab is not applied since the query is OLAP.", trace);
            return false;
        }

        // The name is also null after apply has cleared it because no dataset matched.
        if (mdxLocal.getTabularResultSetName() == null)
        {
            traceQueryCondition(false, "GenerateXRelationalCrosstab is not applied as the tabular result does not exist.", trace);
            return false;
        }

        traceQueryCondition(true, APPLY_MESSAGE, trace);
        return true;
    }
}
