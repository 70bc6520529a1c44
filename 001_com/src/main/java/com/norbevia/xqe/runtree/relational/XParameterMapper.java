/*
 * Binds named query parameters to columns of a child result set, so that each row pulled through
 * this node refreshes every parameter's value from its mapped column. The parameter list comes
 * from the compile tree in capture, from setParameters, or from restoreElementProperty. The
 * parameters are registered in the data context both when the inner result set is built and when
 * each iterator is created. Executing the node wraps an inner result set that runs child 0 once,
 * then hands out iterators that delegate row fetching to the child's iterator.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

import org.dom4j.Element;

public class XParameterMapper extends XTabularResultSet {

	private static final long serialVersionUID = 1L;

	private static final String ELEMENT_PARAMETERS = "Parameters";

	private static final String ATTRIBUTE_NAME = "name";

	private static final String ATTRIBUTE_COLUMNNO = "columnNo";

	private static final String ATTRIBUTE_DATATYPE = "dataType";

	/**
	 * Shared by the node, its inner result set and every iterator; iterators write row values into
	 * these same Parameter objects.
	 */
	private Parameter[] parameters;

	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	protected IValue executeImpl(XDataContext context)
	{
		// The inner result set executes child 0 inside its own constructor, so the child runs as
		// soon as this node does.
		return new TabularHybridResultSet(context, new XParameterMapperResultSet(context), this.getId());
	}

	public void dumpExtraInfo(XQETrace out, boolean addElementRefs) {
		super.dumpExtraInfo(out, addElementRefs);

		out.beginElement("Parameters");
		for (Parameter parm : parameters) {
			out.beginElement("Parameter");
			out.attribute(ATTRIBUTE_NAME, parm.getName());
			out.attribute(ATTRIBUTE_COLUMNNO, parm.getColumnNo());
			out.attribute(ATTRIBUTE_DATATYPE, parm.getDataType());
			out.endElement();
		}
		out.endElement();
	}

	public int getType()
	{
		return XNodeTypeEnum.XPARAMETERMAPPER;
	}

	/**
	 * Capture information from the compile tree.
	 */	
	public void capture(PlanningEnvironment env, Element inputNode)
	{
		// The first child element of the input node holds one element per parameter, each with
		// name, columnNo and dataType attributes.
		List <Element> children = inputNode.elements();
		Element params = children.get(0);

		@SuppressWarnings("unchecked")
		List <Element> parms = params.elements();
		parameters = new Parameter[parms.size()];
		int i = 0;
		for (Element p : parms) {
			String name = p.attributeValue(ATTRIBUTE_NAME);
			// A missing or non-numeric columnNo makes Integer.valueOf throw NumberFormatException.
			Integer columnNo = Integer.valueOf(p.attributeValue(ATTRIBUTE_COLUMNNO));
			IDataType dataType = DataTypeFactory.getType(p.attributeValue(ATTRIBUTE_DATATYPE));
			parameters[i++] = new Parameter(name, columnNo.intValue(), dataType);
		}
		super.capture(env, inputNode, 1);
	}

	public void setParameters(Parameter[] p)
	{
		parameters = p;
	}

	private final class XParameterMapperResultSet extends XResultSetBase implements ITabularResultSet
	{
		private IHybridResultSet iResultSet;

		XParameterMapperResultSet(XDataContext context)
		{
			super(context, XParameterMapper.this.getId());	

			// Parameters are put in the context before child 0 runs, so the child's execution can
			// find them by name.
			for (Parameter param : parameters) {
				context.setParameter(param.getName(), param);
			}

			iResultSet = (IHybridResultSet)((IExecutable)XParameterMapper.this.getChild(0)).execute(this.getDataContext());			
			// This node reports the child's rowset info unchanged, because it passes the child's
			// rows through as they are.
			super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());
		}

		public ITabularIterator getTabularIterator()
		{
			return new XParameterMapperIterator(getDataContext());
		}

		public void releaseImpl() {
			if (iResultSet != null) {
				iResultSet.release();
				iResultSet = null;
			}
			rowsetInfo = null;
		}

		private final class XParameterMapperIterator extends XTabularIterator
		{
			private ITabularIterator tabIt;

			private IRow row;

			private XParameterMapperIterator(XDataContext context)
			{
				super(context, XParameterMapper.this.getId());	
				// Registered again on the iterator's own context, which need not be the one the
				// result set was built with.
				for (Parameter param : parameters) {
					context.setParameter(param.getName(), param);
				}

				// If the child iterator cannot be obtained, this iterator is released and the
				// exception rethrown; the finally block stops the timer in both cases.
				try {
					startTimer();
					tabIt = iResultSet.getTabularIterator();
				} catch (RuntimeException t) {
					release();
					throw t;
				} finally {
					stopTimer();
				}
			}

			public Object nextImpl()
			{
				// Cancellation is checked before every row, not only once at the start.
				if (this.context.isCanceled()) {
					throw new OperationCanceledException(this.context.getCancelSource());
				}
				this.row = (IRow)tabIt.next();
				// A null row ends the iteration; the parameters keep the values of the last row
				// returned.
				if (row == null)
					return null;
				// Each parameter is cleared before its value is added, so it holds only the
				// current row's value. For example, a parameter with columnNo 2 takes
				// row.getColumn(2) of each row in turn.
				for (Parameter param : parameters) {
					param.clearParameterValueItems();
					param.addValue(row.getColumn(param.getColumnNo()));
				}
				// Counts only rows actually returned, not the final null.
				nRows ++;
				return row;
			}

			public long getIndex()
			{
				return tabIt.getIndex();
			}

			public void release()
			{
				if (tabIt != null) {
					// A failure to release is logged rather than thrown, and tabIt is nulled in
					// every case, so a second release call skips the child iterator.
					try {
						tabIt.release();
					} catch (Exception ex) {
						mErrorLogger.log(ex);
					} finally {
						tabIt = null;
					}
				}

				super.release();
			}
		}
	}

	@Override
	protected void persistElementProperties(XQEPersistContext ctx) {
		super.persistElementProperties(ctx);
		// Only a non-null parameter array is written; restoreElementProperty reads it back under
		// the same "Parameters" name.
		if (parameters != null)
			ctx.elementProperty(ELEMENT_PARAMETERS, parameters);
	}
	
    @Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		String pname = node.attributeValue("pname");
		if (pname.equals(ELEMENT_PARAMETERS)) {
			Object val = ctx.elementValue(node);
			parameters = (Parameter[]) val;
		} else {
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}
}
