/*
 * Base for a query sent to a V5 provider. Subclasses supply the name, the measures offset,
 * execution and query-set building. This class holds an optional pushdown manager and tuple filter
 * sets, and decides whether tracing is on.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.trace.XQETrace;

public abstract class V5ProviderQuery
{
	
	
	public abstract String getName();
	
	public abstract int getMeasuresOffset();
	
	public abstract void setMeasuresOffset(int offset);

	public abstract V5ProviderQueryResult execute(ExecutionEnvironment env);
	
	public abstract V5QuerySet buildV5QuerySet(PlanningEnvironment planEnv);
	public abstract V5QuerySet createV5QuerySet(PlanningEnvironment planEnv);
	
	public boolean isPushdownQuery() 
	{
		// A query counts as pushdown exactly when a manager is set; setting null turns it back
		// off.
		return mPushdownManager != null;
	}

	public void setPushdownManager(PushdownManager manager) 
	{
		this.mPushdownManager = manager;
	}
	
	public void setTupleFilterExpression(Set[] filterExpression){
	    tupleFiltersExpressions = filterExpression;
	}

	/**
	 * True when the planning trace has flag 1 on, or when flag 512 is on in the execution
	 * environment's trace. The planning trace is checked for flag 512 only when that environment
	 * has no trace.
	 */
	protected boolean isTraceEnabled(PlanningEnvironment planEnv)
	{
		boolean traceEnabled = planEnv.getTrace().isEnable(1);
		
		XQETrace execEnvTrace = planEnv.getRequestEnvironment().getExecutionEnvironment().getTrace();
		if (execEnvTrace != null) {
			return traceEnabled || execEnvTrace.isEnable(512);
		}
		else {
			return traceEnabled || planEnv.getTrace().isEnable(512);
		}
	}

	protected PushdownManager mPushdownManager;
	
	protected Set[] tupleFiltersExpressions;	
}
