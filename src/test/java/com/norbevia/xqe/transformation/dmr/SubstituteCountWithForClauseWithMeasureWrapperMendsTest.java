/*
 * Checks that rewriting COUNT over a measure inside a detail filter gives the measure node an
 * aggregate of total without changing the measure wrapper it started with. The cube wrapper sits
 * on a proxy connection, and the Revenue measure is added to the cube's measures dimension. The
 * query places the cube under the source and the COUNT under a detail filter, and then the rule
 * runs on the COUNT node.
 */
package com.norbevia.xqe.transformation.dmr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.metadata.provider.Measure;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.util.Governors;

class SubstituteCountWithForClauseWithMeasureWrapperMendsTest
{
    @Test
    void countInAFilterLeavesTheSharedMeasureAggregateAlone()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        PlanningEnvironment env = QueryPlanner.setupEnvironment(reqEnv, false);
        IXQENodeFactory factory = env.getNodeFactory();
        // The proxy returns the first argument of any method whose name starts with
        // initialiseObject, and null for every other call.
        MetadataConnection connection = (MetadataConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { MetadataConnection.class },
            (proxy, method, args) -> method.getName().startsWith("initialiseObject") ? args[0] : null);
        CubeWrapper cube = new CubeWrapper(connection, new Governors());
        // The measure becomes a member of level 0 of the default hierarchy of the measures
        // dimension created on the cube.
        Measure measureOfModel = new Measure("Revenue");
        ((Level) cube.createAndReturnMeasuresDimension().getDefaultHierarchy().getLevel(0)).addMember(measureOfModel, null);
        MeasureWrapper revenue = new MeasureWrapper(measureOfModel);

        IXQEQueryNode query = factory.createNode(V5NodeTypeEnum.QUERY);
        IXQEQueryNode source = factory.createNode(V5NodeTypeEnum.SOURCE);
        MDXFromCube fromCube = (MDXFromCube) factory.createNode(OLAPNodeTypeEnum.MDX_FROM_CUBE);
        fromCube.setPropertyValue(MDXFromCube.PROP_CUSTOM_ICUBE, cube);
        source.addChild(fromCube);
        query.addChild(source);
        V5BoundModelIdentifier measure = (V5BoundModelIdentifier) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        measure.setMetadata(revenue);
        V5ValueSummaryFunction count = (V5ValueSummaryFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
        count.setSubType(V5AggregateFunctionSubtype.SUBTYPE_COUNT);
        count.addChild(measure);
        count.addChild(factory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE));
        IXQEQueryNode filter = factory.createNode(V5NodeTypeEnum.DETAILFILTER);
        filter.addChild(count);
        query.addChild(filter);

        new SubstituteCountWithForClauseWithMeasureWrapper().apply(count, env);

        // Together the two assertions mean that the measure node ends with a MeasureWrapper other
        // than revenue. The original keeps no aggregate attribute, so other holders of it are
        // unaffected, while the node's own wrapper carries total.
        assertNull(revenue.getV5AggregateAttribute());
        assertEquals("total", ((MeasureWrapper) measure.getMetadata()).getV5AggregateAttribute());
    }
}
