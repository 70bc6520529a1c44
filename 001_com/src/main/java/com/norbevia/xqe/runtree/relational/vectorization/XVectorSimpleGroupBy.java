/*
 * Computes aggregates over all of its child's rows as a single group and returns one result row.
 * capture builds the node from a planning element whose child elements must come in this order:
 * vector context, output list, function list, then input. When executed, the result set runs the
 * child first, then builds an intermediate schema with one column per set function and an output
 * schema with one column per output expression. The iterator's first nextBatch drains every input
 * batch into the function states and emits the one row; every later call returns a batch marked
 * eod.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeFactory;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class XVectorSimpleGroupBy extends XTabularResultSet {

	private static final long serialVersionUID = 1L;

	protected static final String ELEMENT_OUTPUTLIST = "OutputList";

	protected static final String ELEMENT_FUNCTIONLIST = "FunctionList";

	protected static final String ELEMENT_COLUMN = "Column";

	protected static final String ATTRIBUTE_COLUMNNO = "columnNo";

	/**
	 * Expressions evaluated over the intermediate function-result row; output column i is copied
	 * from the temporary batch column given by outputList[i].getColumnNo().
	 */
	protected XVectorExpression[] outputList;

	/**
	 * Set functions, where the function at index i produces column Ci of the intermediate rowset
	 * and writes its result into column i of the temporary batch.
	 */
	protected XVectorSetFunction[] functionList;

	@Override
	protected IValue executeImpl(XDataContext context) {
		return new TabularHybridResultSet(context, new XVectorSimpleGroupByResultSet(context), this.getId());
	}

	@Override
	public int getType() {
		return XNodeTypeEnum.XVECTORSIMPLEGROUPBY;
	}

	@Override
	public XVectorContext getVectorizationContext() {
		return vContext;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
		vContext.dumpInfo(trace);
		trace.beginElement(ELEMENT_OUTPUTLIST);
		// Both lists must already be set, either by capture, by the setters or by restore, before
		// tracing.
		for (int i = 0; i < outputList.length; i++) {
			outputList[i].dump(trace);
		}
		trace.endElement();
		trace.beginElement(ELEMENT_FUNCTIONLIST);
		for (int i = 0; i < functionList.length; i++) {
			functionList[i].dump(trace);
		}
		trace.endElement();
	}

	/* 0: vectCtx; 1: outputList; 2: functionList; 3: input */
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		XNodeFactory nodeFactory = (XNodeFactory) env.getNodeFactory();
		Iterator<Element> it = inputNode.elements().iterator();
		// Children are read positionally, so an element with fewer than four children fails with
		// NoSuchElementException.
		Element child = it.next();
		vContext = new XVectorContext();
		vContext.capture(env, child);

		// get outputList
		child = it.next();
		List<Element> exprList = child.elements();
		outputList = new XVectorExpression[exprList.size()];
		for (int i = 0; i < exprList.size(); i++) {
			child = exprList.get(i);
			// The factory picks the node class from the element name, and the cast fails if that
			// class is not a vector expression.
			XVectorExpression xNode = (XVectorExpression) nodeFactory.createNodeByName(child.getName());
			xNode.capture(env, child);
			outputList[i] = xNode;
		}

		// get functionList
		child = it.next();
		exprList = child.elements();
		functionList = new XVectorSetFunction[exprList.size()];
		for (int i = 0; i < exprList.size(); i++) {
			child = exprList.get(i);
			XVectorSetFunction xNode = (XVectorSetFunction) nodeFactory.createNodeByName(child.getName());
			xNode.capture(env, child);
			functionList[i] = xNode;
		}

		// get child
		child = it.next();
		XNode xChild = (XNode) nodeFactory.createNodeByName(child.getName());
		xChild.capture(env, child);
		// The input becomes child 0, which the result set executes.
		addChild(xChild);
	}

	protected class XVectorSimpleGroupByResultSet extends XResultSetBase implements ITabularResultSet {

		private static final String C = "C";

		/**
		 * Result set of the child, owned here and released in releaseImpl.
		 */
		protected ITabularResultSet iResultSet;

		/**
		 * Intermediate schema that holds the set-function results; output expressions are opened
		 * against it.
		 */
		protected IRowsetInfo tRowsetInfo;

		public XVectorSimpleGroupByResultSet(XDataContext context) {
			super(context, XVectorSimpleGroupBy.this.getId());
			try {
				// The child must run first because both schemas and the function opens need its
				// rowset info.
				iResultSet = (ITabularResultSet) ((IExecutable) getChild(0)).execute(this.getDataContext());
				IRowsetInfo iRowsetInfo = iResultSet.getTabularRowsetInfo();
				int nColumns = 0;

				this.tRowsetInfo = new RowsetInfo();
				for (int i = 0; i < functionList.length; i++) {
					// nColumns advances in step with i, so two functions give columns C0 and C1.
					tRowsetInfo.addColumnInfo(new ColumnInfo(C + (nColumns++), functionList[i].getDataType(iRowsetInfo, -1)));
				}

				for (XVectorSetFunction xExpr : functionList) {
					// Functions are opened against the child's schema because aggregate reads the
					// child's input batches.
					xExpr.open(context, iRowsetInfo);
				}

				this.rowsetInfo = new RowsetInfo();
				for (int i = 0; i < outputList.length; i++) {
					this.rowsetInfo.addColumnInfo(new ColumnInfo(C + i, outputList[i].getDataType()));
				}

				for (XVectorExpression xExpr : outputList) {
					// Output expressions are opened against tRowsetInfo because they evaluate over
					// the temporary function-result batch, not the input.
					xExpr.open(context, tRowsetInfo);
				}
			} catch (RuntimeException e) {
				// Releases the child result set that was already executed, then rethrows.
				release();
				throw e;
			}
		}

		@Override
		public ITabularIterator getTabularIterator() {
			return new XVectorSimpleGroupByIterator(this.getDataContext());
		}

		@Override
		public void releaseImpl() {
			// The null guard and reset make a repeated release a no-op.
			if (iResultSet != null) {
				iResultSet.release();
				iResultSet = null;
			}
		}

		private final class XVectorSimpleGroupByIterator extends XVectorTabularIterator {

			private ITabularIterator tabIt;

			/**
			 * Set once the single result row has been emitted; later calls return only an eod
			 * batch.
			 */
			private boolean eod;

			/**
			 * Built on tRowsetInfo to hold the function results in row 0.
			 */
			private XVectorRowBatch tempRowBatch;

			private XVectorSimpleGroupByIterator(XDataContext context) {
				super(context, XVectorSimpleGroupBy.this.getId(), XVectorSimpleGroupByResultSet.this.rowsetInfo);
				try {
					startTimer();
					XVectorSimpleGroupBy.this.contextNo = XVectorSimpleGroupBy.this.getContextNo();
					tabIt = XVectorSimpleGroupByResultSet.this.iResultSet.getTabularIterator();
					this.tempRowBatch = XVectorRowBatchUtil.createRowBatch(XVectorSimpleGroupByResultSet.this.tRowsetInfo, context.getLocalCollator(), 1);
					this.batch = XVectorRowBatchUtil.createRowBatch(XVectorSimpleGroupBy.this.vContext, XVectorSimpleGroupByResultSet.this.rowsetInfo, context.getLocalCollator());

				} catch (RuntimeException e) {
					release();
					throw e;
				} finally {
					stopTimer();
				}
			}

			@Override
			public Object nextBatch() {
				// Cancellation is checked once per call, not once per input batch inside the loop
				// below.
				if (context.isCanceled()) {
					throw new OperationCanceledException(context.getCancelSource());
				}
				// Fresh states are fetched on each call, but only the first call aggregates,
				// because eod is set after it.
				XVectorSetFunction.AggregateState[] aggrState = new XVectorSetFunction.AggregateState[functionList.length];
				for (int i = 0; i < functionList.length; i++) {
					aggrState[i] = functionList[i].getAggregateState();
				}
				batch.reset();
				if (!eod) {
					while (true) {
						// An empty input returns an eod batch at once, so getResult runs on
						// untouched states and one row is still emitted.
						XVectorRowBatch inputBatch = (XVectorRowBatch) tabIt.nextBatch();
						if (inputBatch.eod) {
							eod = true;
							tempRowBatch.reset();
							for (int i = 0; i < functionList.length; i++) {
								functionList[i].getResult(context, tempRowBatch, i, aggrState[i]);
							}
							for (int i = 0; i < outputList.length; i++) {
								outputList[i].evaluate(context, tempRowBatch);
							}
							for (int i = 0; i < outputList.length; i++) {
								// batch.size is 0 after reset, so row 0 of each computed column is
								// copied into output row 0.
								this.batch.columns[i].assign(this.batch.size, tempRowBatch.columns[outputList[i].getColumnNo()], 0);
							}
							this.batch.size++;
							// add 1 row
							break;
						}
						// Only batches without the eod flag reach the aggregation.
						for (int i = 0; i < functionList.length; i++) {
							functionList[i].aggregate(context, aggrState[i], inputBatch);
						}

					}
				} else {
					this.batch.eod = true;
				}
				return this.batch;
			}

			@Override
			public long getIndex() {
				// Progress is reported through the child iterator's index.
				return tabIt.getIndex();
			}

			@Override
			public void release() {
				if (tabIt != null) {
					try {
						// Failures are logged and the field is still cleared, so super.release
						// always runs.
						tabIt.release();
					} catch (Exception ex) {
						mErrorLogger.log(ex);
					} finally {
						tabIt = null;
					}
				}
				super.release();
			}

			@Override
			public Object getVectorizationContext() {
				return XVectorSimpleGroupBy.this.vContext;
			}

		}

	}

	public void setOutputList(XVectorExpression[] theOutputList) {
		this.outputList = theOutputList;
	}

	public void setFunctionList(XVectorSetFunction[] theFunctionList) {
		this.functionList = theFunctionList;
	}

	@Override
	protected void persistElementProperties(XQEPersistContext ctx) {
		super.persistElementProperties(ctx);

		// Null lists are skipped, so a node whose lists were never set can still be persisted.
		if (this.outputList != null) {
			ctx.elementProperty(ELEMENT_OUTPUTLIST, this.outputList);
		}
		if (this.functionList != null) {
			ctx.elementProperty(ELEMENT_FUNCTIONLIST, this.functionList);
		}
	}

	@Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		Object val;
		String pname;
		// The pname attribute selects which list to restore; any other name is passed up to the
		// superclass.
		pname = node.attributeValue("pname");
		if (pname.equals(ELEMENT_OUTPUTLIST)) {
			val = ctx.elementValue(node);
			this.outputList = (XVectorExpression[]) val;
		} else if (pname.equals(ELEMENT_FUNCTIONLIST)) {
			val = ctx.elementValue(node);
			this.functionList = (XVectorSetFunction[]) val;
		}

		else {
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}

}
