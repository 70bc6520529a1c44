/*
 * Node for the functions query type: capture passes the element to buildSubtree with false, and
 * isMemberQuery is fixed to false whatever the parent class returns.
 */
package com.norbevia.xqe.ast.ma;

import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.dom4j.Element;

public class MAFunctionsQuery extends MAQuery {
    @Override
    public int getType() {
        return MANodeTypeEnum.MA_FUNCTIONS_QUERY;
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        buildSubtree(env, inputNode, false);
    }

    @Override
    public boolean isMemberQuery() {
        return false;
    }
}
