package com.norbevia.xqe.runtree.olap.mdx.metadata;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.mockprovider.IMockMetadata;
import com.norbevia.xqe.runtree.olap.mdx.mockprovider.NoddyCube;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class DimensionMendsTest
{
    /** A dimension Geo of regions Europe and America, each with one city; every city is named "Geo 1". */
    static class Geo implements IMockMetadata
    {
        public String getCubeName() { return "Sales"; }
        public int getDimensionCount() { return 1; }
        public String getDimensionName(int dimIndex) { return "Geo"; }
        public String getDimensionPrefix(int dimIndex) { return "Geo"; }
        public String[] getLevelNames(NoddyCube cube, int dimIndex) { return new String[] {"Region", "City"}; }
        public int getLevelCardinality(NoddyCube cube, int dimIndex, int levelIndex) { return 2; }
        public String[] getRootMemberNames(NoddyCube cube, int dimIndex) { return new String[] {"Europe", "America"}; }
    }

    /** The city found below America is America's, not Europe's city of the same name. */
    @Test
    void findsTheDescendantBelowTheGivenParent() throws Exception
    {
        // Loading a level's members asks the request's environment for its cancel manager: none here.
        ExecutionEnvironmentContext ctx = ExecutionEnvironmentContext.enter((IExecutionEnvironment) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {IExecutionEnvironment.class}, (p, m, a) -> null));
        NoddyCube cube = new NoddyCube("Sales", "Noddy Catalog", new Geo()) {
            @Override
            public int getNextRandom(int low, int high) { return 1; }
        };
        Dimension geo = (Dimension) cube.getDimension(0);
        IMember america = geo.getDefaultHierarchy().getLevel(0).getMembers().get(1);
        try {
            assertSame(america, geo.findDescendant(america, "Geo 1").getParent());
        }
        finally {
            ctx.exit();
        }
    }
}
