package com.norbevia.xqe.ast.rqp;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.norbevia.xqe.ast.XQEUberNodeFactory;

import org.junit.jupiter.api.Test;

/** RQP nodes as a restored plan names them to the planner's node factory. */
class RQPNodeFactoryMendsTest
{
    /** An RQP node name gives that node, as the planning environment's factory restores it. */
    @Test
    void createsAnRQPNodeByItsName()
    {
        XQEUberNodeFactory factory = new XQEUberNodeFactory();
        factory.addNodeFactory(new RQPNodeFactory());
        assertInstanceOf(RQPQuery.class, factory.createNodeByName("RQPQuery"));
    }
}
