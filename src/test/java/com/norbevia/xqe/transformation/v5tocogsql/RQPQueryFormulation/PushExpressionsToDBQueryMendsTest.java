/*
 * Checks that PushExpressionsToDBQuery declines a detail filter whose condition references a
 * non-fact item first and a fact item second, both from query subject QS. A minimal RQP query is
 * assembled from an empty join path, the filter list and an RM query named QS, and the planning
 * root is a query set. The push-filters switch is turned on only around the check and set back to
 * false in a finally block. The configuration comes from a singleton manager, so the change would
 * otherwise reach later tests.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;

class PushExpressionsToDBQueryMendsTest
{
    /**
     * Configuration key of the push-filters switch that the test turns on around its assertion.
     */
    private static final String PUSH_FILTERS = "queryPlanning.qsPushFiltersToInnerQuery[@enabled]";

    @Test
    void detailFilterOnAFactAfterANonFactIsNotPushed()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        PlanningEnvironment env = QueryPlanner.setupEnvironment(reqEnv, false);
        IXQENodeFactory factory = env.getNodeFactory();
        // The planning root is set to a query set node before the rule is asked.
        env.setRoot(factory.createNode(V5NodeTypeEnum.QUERYSET));
        // A proxy that answers null to every method; it only serves as the one query subject both
        // items return.
        IQuerySubject qs = (IQuerySubject) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IQuerySubject.class }, (proxy, method, args) -> null);

        // [QS].[Name] = 'x' and [QS].[Amount] > 5, with Amount a fact
        IXQEQueryNode condition = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        // Order matters here: the non-fact identifier is the first operand and the fact identifier
        // the second.
        condition.addChild(identifier(factory, qs, false));
        condition.addChild(identifier(factory, qs, true));
        IXQEQueryNode filter = factory.createNode(V5NodeTypeEnum.DETAILFILTER);
        filter.addChild(condition);
        IXQEQueryNode filters = factory.createNode(RQPNodeTypeEnum.RQPDETAILFILTERLIST);
        filters.addChild(filter);
        RQPJoinPath joinPath = (RQPJoinPath) factory.createNode(RQPNodeTypeEnum.RQPJOINPATH);
        // An empty join path list, so the query has no joins.
        joinPath.setJoinPath(new ArrayList<>());
        RMQuery rmQuery = (RMQuery) factory.createNode(RQPNodeTypeEnum.RMSQLASVIEW);
        // The name matches the QS that both identifiers resolve to.
        rmQuery.setName("QS");
        IXQEQueryNode rmQueries = factory.createNode(RQPNodeTypeEnum.RMQUERYLIST);
        rmQueries.addChild(rmQuery);
        IXQEQueryNode rqpQuery = factory.createNode(RQPNodeTypeEnum.RQPQUERY);
        rqpQuery.addChild(joinPath);
        rqpQuery.addChild(filters);
        rqpQuery.addChild(rmQueries);

        // The configuration is fetched from the manager's singleton instance, so the change is
        // shared beyond this test.
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        config.setProperty(PUSH_FILTERS, true);
        try
        {
            assertFalse(new PushExpressionsToDBQuery().passesNodeCondition(filter, env));
        }
        finally
        {
            // Runs whether or not the assertion fails, and sets the switch to false rather than to
            // its earlier value.
            config.setProperty(PUSH_FILTERS, false);
        }
    }

    /**
     * Builds a bound identifier resolved to QS. Its IQueryItem proxy answers getObjectType with
     * QUERY_ITEM, getQuerySubject with qs and isFact with the given flag, and returns null for
     * everything else.
     */
    private static V5BoundModelIdentifier identifier(IXQENodeFactory factory, IQuerySubject qs, boolean fact)
    {
        IQueryItem item = (IQueryItem) Proxy.newProxyInstance(PushExpressionsToDBQueryMendsTest.class.getClassLoader(),
            new Class<?>[] { IQueryItem.class }, (proxy, method, args) -> switch (method.getName())
            {
                case "getObjectType" -> MetadataType.QUERY_ITEM;
                case "getQuerySubject" -> qs;
                case "isFact" -> fact;
                default -> null;
            });
        V5BoundModelIdentifier identifier = (V5BoundModelIdentifier) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        identifier.setMetadata(item);
        identifier.setResolvedQSName("QS");
        return identifier;
    }
}
