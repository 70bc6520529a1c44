/*
 * Validation-only variant of DataExecutor. It switches on expression validation in the planning
 * environment and the validate flag in the request environment, both built by the superclass.
 * execute runs no query and returns a ValidateResultSet built from the spec's offset and limit.
 */
package com.ibm.bi.qs.xqe.v5;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QuerySpec;
import com.ibm.bi.qs.service.IQSResultSet;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.qs.xqe.results.ValidateResultSet;

public class ValidateExecutor extends DataExecutor {

    public ValidateExecutor(QuerySpec querySpec, DataSet dataset, ServletRequestContext servletRequestContext) {
        super(querySpec, dataset, servletRequestContext);
    }

    @Override
    protected PlanningEnvironment setupPlanningEnvironment(RequestEnvironment reqEnv) {
        PlanningEnvironment planEnv = super.setupPlanningEnvironment(reqEnv);
        planEnv.setValidateExpressions(true);
        return planEnv;
    }

    @Override
    protected RequestEnvironment setupRequestEnvironment() {
        RequestEnvironment reqEnv = super.setupRequestEnvironment();
        reqEnv.setValidateRequest(true);
        return reqEnv;
    }

    @Override
    public IQSResultSet execute() {
        // The limit may be null and is passed on unchanged.
        return new ValidateResultSet(getQuerySpec().getOffset(), getQuerySpec().getLimit());
    }

}
