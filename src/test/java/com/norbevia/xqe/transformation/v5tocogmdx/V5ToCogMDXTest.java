/*
 * Tests for the V5 to CogMDX planning rules and utilities, each run on a small tree from a fresh
 * environment's node factory. Hierarchy and level metadata come from reflection proxies built by a
 * local helper, and the rewrite test checks those proxies by identity. One test checks a search
 * that climbs toward the root, one checks the text of a validation error, and one checks how a
 * bound hierarchy reference is rewritten.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.v5exptomdxexp.validation.ValidateIfInThenElse;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.UpdateBoundHierarchyToLevels;

/** The V5 to CogMDX planning rules, on plain input. */
class V5ToCogMDXTest
{
    private PlanningEnvironment env;
    private IXQENodeFactory factory;

    @BeforeEach
    void setUp()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        env = QueryPlanner.setupEnvironment(reqEnv, false);
        factory = env.getNodeFactory();
    }

    /** A metadata stand-in of the given interface that answers getLevels and Object's methods only. */
    @SuppressWarnings("unchecked")
    private static <T> T metadata(Class<T> type, List<ILevel> levels)
    {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "getLevels": return levels;
                // Equality is identity, so two proxies never compare equal, and assertSame can
                // confirm that the exact level object was carried over.
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return type.getSimpleName();
                // Any other method gets null back, and a method with a primitive return type would
                // then fail with a NullPointerException in the proxy machinery.
                default: return null;
            }
        });
    }

    @Test
    void referenceNotFoundUpToTheRootEndsTheSearch()
    {
        IXQEQueryNode root = factory.createNode(101050);
        IXQEQueryNode group = factory.createNode(101050);
        root.addChild(group);
        // The group holds a node of the searched type, but no name of that node matches "missing".
        group.addChild(factory.createNode(101057));

        // The search climbs from group through root, then stops with null instead of failing past
        // the top.
        assertNull(V5ToCogMDXUtilities.getReferencedNodeOfType(101057, group, "missing", "summary", false));
    }

    @Test
    void ifInThenElseUnderAValueSetGivesTheUnsupportedExpressionError()
    {
        V5ValueSet valueSet = (V5ValueSet) factory.createNode(101057);
        // This name has to show up in the error, so the message can point to the data item.
        valueSet.setRefDataItemProperty("Product line");
        IXQEQueryNode ifThenElse = factory.createNode(201017);
        valueSet.addChild(ifThenElse);

        XQERuntimeException e = assertThrows(XQERuntimeException.class,
            () -> new ValidateIfInThenElse().apply(ifThenElse, env));
        // String.valueOf turns a null message into the text "null", so the check fails cleanly
        // instead of throwing; the message is also given as the failure text.
        assertTrue(String.valueOf(e.getMessage()).contains("Product line"), e.getMessage());
    }

    @Test
    void hierarchyFilterWithoutMemberReferencesIsSplitOverEveryLevel()
    {
        ILevel year = metadata(ILevel.class, null);
        ILevel month = metadata(ILevel.class, null);
        // The hierarchy returns its two levels in order, year first and month second.
        IHierarchy hierarchy = metadata(IHierarchy.class, Arrays.asList(year, month));

        IXQEQueryNode filter = factory.createNode(1010);
        IXQEQueryNode expression = factory.createNode(201004);
        filter.addChild(expression);
        V5BoundModelIdentifier boundId = (V5BoundModelIdentifier) factory.createNode(201116);
        boundId.setMetadata(hierarchy);
        expression.addChild(boundId);

        // The bound identifier has no member references under it, so the whole expression is
        // rewritten level by level.
        UpdateBoundHierarchyToLevels.updateBoundHierarchyToLevels(factory, boundId, expression);

        // The expression is replaced inside filter, so the result is read from filter's first
        // child.
        IXQEQueryNode or = filter.getChild(0);
        assertEquals(201003, or.getType());
        // Each branch keeps the same order as getLevels: the first wraps year and the second wraps
        // month, each on its own bound identifier.
        assertSame(year, ((V5BoundModelIdentifier) or.getChild(0).getChild(0)).getMetadata());
        assertSame(month, ((V5BoundModelIdentifier) or.getChild(1).getChild(0)).getMetadata());
    }
}
