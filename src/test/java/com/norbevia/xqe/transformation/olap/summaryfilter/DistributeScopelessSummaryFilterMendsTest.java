/*
 * Checks that a summary filter with no children, applied to a query whose only edge holds one
 * summary over a hierarchy's default member, produces exactly one node of type 1141 in the query.
 */
package com.norbevia.xqe.transformation.olap.summaryfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.shell.ShellCube;
import com.norbevia.xqe.metadata.shell.ShellDimension;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/** A report-scoped summary filter with no scopes, placed on the query's edges. */
class DistributeScopelessSummaryFilterMendsTest
{
    @Test
    void anEdgeWithOnlyAReportSummaryStillGetsTheFilter()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        PlanningEnvironment env = QueryPlanner.setupEnvironment(reqEnv, false);
        IXQENodeFactory factory = env.getNodeFactory();
        IHierarchy products = new ShellHierarchy("Products", 1, new ShellDimension("Products", new ShellCube("Sales")));
        MDXQuery query = (MDXQuery) factory.createNode(1002);
        IXQEQueryNode edge = factory.createNode(1006);
        IXQEQueryNode summary = factory.createNode(1080);
        // The summary wraps a set built from the default member of Products, and it is the only
        // child of the edge.
        summary.addChild(MDXBuilder.buildMDXSetExpr(factory, MDXBuilder.buildMDXDefaultMemberExpr(factory, products)));
        edge.addChild(summary);
        query.addChild(edge);
        // The filter is added as a child of the query with no children of its own.
        IXQEQueryNode filter = factory.createNode(1011);
        query.addChild(filter);

        new DistributeScopelessSummaryFilter().apply(filter, env);

        // Exactly one such node is expected anywhere under the query.
        assertEquals(1, query.getDescendantsOfType(1141, false).length);
    }
}
