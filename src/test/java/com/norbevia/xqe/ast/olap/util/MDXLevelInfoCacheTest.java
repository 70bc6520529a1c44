package com.norbevia.xqe.ast.olap.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;

/**
 * The level info cache of the planning environment, used the way a calculated member definition
 * plans its context: the calculation is registered as nested, planning it builds new nodes, and
 * it is removed when done.
 */
class MDXLevelInfoCacheTest
{
  @Test
  void nestedCalculationOutlivesNodesCreatedWhilePlanningIt()
  {
    RequestEnvironment reqEnv = new RequestEnvironment();
    reqEnv.setEnvFactory(new EnvironmentFactory());
    PlanningEnvironment env = QueryPlanner.setupEnvironment(reqEnv, false);
    IXQENodeFactory factory = env.getNodeFactory();
    MDXLevelInfoCache cache = env.getLevelInfoCache();
    MDXCalculatedMemberDefinition calc = (MDXCalculatedMemberDefinition) factory.createNode(1005);
    IHierarchy hierarchy = new ShellHierarchy("Products", 1, null);

    // The context entry goes in before the calculation is marked nested, in the order a calculated
    // member definition plans its context.
    cache.addCalcMemContextLevelInfoCache(calc, hierarchy, null);
    cache.addNestedCalculation(calc, hierarchy);
    // Building another node while the calculation is nested must not drop its cache entry. The
    // lookup below checks that the entry is still there.
    factory.createNode(1005);

    assertNotNull(cache.getCalcMemContextLevelInfoCache(calc, hierarchy));
    // Once the calculation is removed, the nested list is empty again.
    cache.removeNestedCalculation(calc, hierarchy);
    assertTrue(cache.getNestedCalculation().isEmpty());
  }
}
