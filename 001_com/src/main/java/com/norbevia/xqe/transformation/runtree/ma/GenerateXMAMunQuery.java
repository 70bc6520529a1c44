/*
 * Replaces an MA MUN query node with an executable XMAMunQuery whose properties hold the MUN
 * string and three parts extracted from it: model, logical and physical. The node condition
 * accepts every candidate. The splitting is delegated to UniqueNameGenerator, so the parsing rules
 * live there and not in this class.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMunQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMAMunQuery;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;

/**
 * Genarate an executable mun query node.
 */
public class GenerateXMAMunQuery extends Transformation {

    public final static String MODEL_SEPERATOR = "->";
    public final static String LOGICAL_SEPERATOR = ":";
    
    public GenerateXMAMunQuery() {
        mName = "Genarate an executable mun query node.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { MANodeTypeEnum.MA_MUN_QUERY };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        // Accepts unconditionally; the trace call only records the decision.
        XQETrace trace = environment.getTrace();

        traceQueryCondition(true,  
                            "A Mun Query node.",
                            trace);
        return true;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();   
        XMAMunQuery xMunQuery = (XMAMunQuery) nodeFactory.createXNode(XNodeTypeEnum.XMAMUNQUERY);
        MAMunQuery munQuery = (MAMunQuery) node;
        // Properties are set before the exchange, so the executable node already holds them when
        // it enters the tree.
        parseMUN(xMunQuery, munQuery.getMUN());
        node.exchange(xMunQuery);
    }
    
    /**
     * Stores the MUN and its model, logical and physical parts as properties.
     * 
     * @param query
     *          XMAMunQuery node
     * @param mun
     *          to be parsed
     */
    private void parseMUN(XMAMunQuery query, String mun) {
        // Stores the untouched MUN alongside its parts, so consumers can use either the whole name
        // or a single part without parsing it again.
        query.setPropertyValue("mun", mun);
        query.setPropertyValue("model", UniqueNameGenerator.extractLeftPartFromNorbeviaMUN(mun));
        query.setPropertyValue("logical", UniqueNameGenerator.extractLogicalPartFromNorbeviaMUN(mun));
        query.setPropertyValue("physical", UniqueNameGenerator.extractPhysicalPartFromNorbeviaMUN(mun));
    }

}
