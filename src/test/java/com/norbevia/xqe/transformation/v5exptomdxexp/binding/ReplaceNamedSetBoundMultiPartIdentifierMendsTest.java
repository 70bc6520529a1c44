/*
 * Checks ReplaceNamedSetBoundMultiPartIdentifier on a bound identifier whose metadata is a
 * CalculationWrapper around a named set calculation, and which is flagged as not expandable. The
 * identifier is expected to pass the node condition, and apply is then expected to throw
 * XQEOlapUnsupportedQueryException. The calculation is a dynamic proxy, so only the methods it
 * answers decide the result.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.binding;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.wrapper.CalculationWrapper;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

class ReplaceNamedSetBoundMultiPartIdentifierMendsTest
{
  @Test
  void wrappedNamedSetCalculationThatCouldNotExpandFailsAsUnsupported()
  {
    RequestEnvironment reqEnv = new RequestEnvironment();
    reqEnv.setEnvFactory(new EnvironmentFactory());
    PlanningEnvironment env = QueryPlanner.setupEnvironment(reqEnv, false);
    IXQENodeFactory factory = env.getNodeFactory();
    // the provider's calculation, as a cube wrapper wraps it
    ICalculation calculation = (ICalculation) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { ICalculation.class }, (proxy, method, args) ->
            method.getName().equals("getCalcType") ? "namedSet"
            : method.getName().equals("getObjectType") ? MetadataType.CALCULATION : null);
    V5BoundModelIdentifier identifier = (V5BoundModelIdentifier) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
    identifier.setMetadata(new CalculationWrapper(calculation));
    // Sets the flag under the key exposed by ExpandNamedSetBoundMultiPartIdentifier, with the
    // string value true.
    identifier.setPropertyValue(ExpandNamedSetBoundMultiPartIdentifier.UNABLE_TO_EXPAND_NAMED_SET, "true");
    IXQEQueryNode set = factory.createNode(OLAPNodeTypeEnum.MDX_SET);
    // The identifier gets a set as its parent before the rule sees it.
    set.addChild(identifier);
    ReplaceNamedSetBoundMultiPartIdentifier rule = new ReplaceNamedSetBoundMultiPartIdentifier();

    assertTrue(rule.passesNodeCondition(identifier, env));
    assertThrows(XQEOlapUnsupportedQueryException.class, () -> rule.apply(identifier, env));
  }
}
