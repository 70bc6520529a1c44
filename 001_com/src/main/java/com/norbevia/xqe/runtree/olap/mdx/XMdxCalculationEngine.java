/*
 * Builds a calculation engine that uses this node as its hook, and returns it wrapped in a
 * CubicsValue. The engine then calls back before and after each calculated member it runs. Those
 * callbacks open and close a trace span on the trace reached through the interpreter context's
 * data context, so each pre call should be matched by a later post call.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ICalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ICalculationEngineHook;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.trace.XQETrace;

public class XMdxCalculationEngine extends XMdxNode implements ICalculationEngineHook {

	private static final long serialVersionUID = 1L;
	
	@Override
	public int getType() {
		return XNodeTypeEnum.XMDXCALCULATIONENGINE;
	}
	

	@Override
	protected IValue executeImpl(XDataContext context) {
		// generate a calculation engine with this node as its hook
		ICalculationEngine calculationEngine = new CalculationEngine(this);
        
		CubicsValue cval = new CubicsValue(calculationEngine);

		return cval;
	}
	/**
	 * Opens the trace span that postExecuteCalculatedMember closes; the member and set arguments
	 * are not used.
	 */
	public void preExecuteCalculatedMember(CalculatedMember cm, CrossJoinedSet calcSet, InterpreterContext interpreterContext){
        XQETrace trace = interpreterContext.getXDataContext().getEnvironment().getTrace();
        beginTrace(trace);
	}
	public void postExecuteCalculatedMember(CalculatedMember cm, IResultSet rs, InterpreterContext interpreterContext){
        XQETrace trace = interpreterContext.getXDataContext().getEnvironment().getTrace();
        // The result set is wrapped in a CubicsValue so endTrace can record it as the span's
        // value.
        endTrace(trace, new CubicsValue (rs));
	}

}
