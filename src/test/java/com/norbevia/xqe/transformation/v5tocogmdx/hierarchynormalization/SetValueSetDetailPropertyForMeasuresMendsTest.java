/*
 * Checks SetValueSetDetailPropertyForMeasures on a value set that refers to data item Amount, is
 * marked report detail, and has automatic detail turned off. Its only child is a bound identifier
 * for the cube measure Amount. The measure is registered in the measures dimension of a
 * CubeWrapper backed by a proxy connection. The value set sits on an edge flagged as normalized
 * under an MDX query. The rule is expected to accept the node and then throw
 * XQEOlapUnsupportedQueryException from apply.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.metadata.provider.Measure;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.util.Governors;

class SetValueSetDetailPropertyForMeasuresMendsTest
{
    @Test
    void anExplicitDetailOnAMeasureIsRejected()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        PlanningEnvironment env = QueryPlanner.setupEnvironment(reqEnv, false);
        IXQENodeFactory factory = env.getNodeFactory();
        // The proxy connection returns its first argument from any method whose name starts with
        // initialiseObject and null from every other method, so objects handed to initialisation
        // come back unchanged.
        MetadataConnection connection = (MetadataConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { MetadataConnection.class },
            (proxy, method, args) -> method.getName().startsWith("initialiseObject") ? args[0] : null);
        CubeWrapper cube = new CubeWrapper(connection, new Governors());
        // Amount is then added as a member of level 0 in the default hierarchy of the measures
        // dimension that the wrapper creates; the second argument is null.
        Measure measureOfModel = new Measure("Amount");
        ((Level) cube.createAndReturnMeasuresDimension().getDefaultHierarchy().getLevel(0)).addMember(measureOfModel, null);

        IXQEQueryNode query = factory.createNode(OLAPNodeTypeEnum.MDX_QUERY);
        IXQEQueryNode edge = factory.createNode(V5NodeTypeEnum.EDGE);
        // The edge property is set to the string true.
        edge.setPropertyValue("hierarchyNormalizationDone", "true");
        query.addChild(edge);
        // detail='true' on the data item Amount, as SetValueSetDetailProperty leaves its value set
        V5ValueSet valueSet = (V5ValueSet) factory.createNode(V5NodeTypeEnum.VALUESET);
        valueSet.setRefDataItemProperty("Amount");
        valueSet.setIsReportDetail(true);
        // Detail is explicit rather than automatic; the test expects such a detail on a measure to
        // be refused.
        valueSet.setDetailAutomatic(false);
        V5BoundModelIdentifier measure = (V5BoundModelIdentifier) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        measure.setMetadata(measureOfModel);
        valueSet.addChild(measure);
        edge.addChild(valueSet);
        SetValueSetDetailPropertyForMeasures rule = new SetValueSetDetailPropertyForMeasures();

        assertTrue(rule.passesNodeCondition(valueSet, env));
        assertThrows(XQEOlapUnsupportedQueryException.class, () -> rule.apply(valueSet, env));
    }
}
