/*
 * Runs a user-defined procedure that returns a rowset, using the node's children as its arguments.
 * capture resolves the procedure from the function attribute and the children's data types, then
 * takes the rowset description from the returned row type. At execution the node passes itself as
 * the parameter evaluator, so the procedure pulls argument values on demand.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.IProcedure;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XProcedure extends XTabularResultSet implements
		IParameterEvaluator, IVectorContext
{
	private static final long serialVersionUID = 1L;
	private static final String ATTRIBUTE_FUNCTION = "function";

	private IProcedure function;
	private IRowsetInfo rowsetInfo;

	protected IValue executeImpl(XDataContext context)
	{
		// Passing this node lets the procedure evaluate only the parameters it asks for.
		return function.execute(context, this, rowsetInfo);
	}

	public void setFunction(IProcedure theFunction)
	{
		function = theFunction;
	}

	public void setRowsetInfo(IRowsetInfo theRowsetInfo)
	{
		rowsetInfo = theRowsetInfo;
	}

	public int getType()
	{
		return XNodeTypeEnum.XPROCEDURE;
	}

	public void capture(PlanningEnvironment env, Element inputNode)
	{
		// With no configuration elements, every child element becomes an argument node.
		super.capture(env, inputNode, 0);
		int nChildren = getNumberChildren();

		String fName = inputNode.attributeValue(ATTRIBUTE_FUNCTION);
		IDataType[] argTypes = new IDataType[nChildren];

		for (int i = 0; i < nChildren; i++)
		{
			argTypes[i] = ((IXExpression) getChild(i)).getDataType();
		}

		// The lookup uses both the name and the argument types; the result is cast to IProcedure,
		// and its result type is cast to RowType.
		function = (IProcedure) FunctionManager.getUserDefinedProcedure(fName,
				argTypes);
		RowType dType = (RowType) function.getResultDataType(argTypes);
		rowsetInfo = dType.getRowsetInfo();
	}

	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		trace.attribute(ATTRIBUTE_FUNCTION, function.getName());
	}

	public int getParameterCount()
	{
		return getNumberChildren();
	}

	public IValue getParameter(XDataContext context, int index)
			throws XQERuntimeException
	{
		// Each call executes the child again, so asking twice for the same parameter evaluates it
		// twice.
		return ((IExecutable) getChild(index)).execute(context);
	}

	public IValue[] getParameters(XDataContext context)
	{
		int nChildren = getNumberChildren();
		IValue[] pValues = new IValue[nChildren];
		for (int i = 0; i < nChildren; i++)
		{
			pValues[i] = getParameter(context, i);
		}
		return pValues;
	}

	public String getParameterName(int index)
	{
		// No names, literal flags or types are reported for parameters; callers get null or false.
		return null;
	}

	public boolean isParameterLiteral(int index)
	{
		return false;
	}

	public IDataType getParameterType(int index)
	{
		return null;
	}

	public IRowsetInfo getRowsetInfo()
	{
		return rowsetInfo;
	}

	public IFunction getFunction()
	{
		return function;
	}

	@Override
	public IDataSource getDataSource() {
		return null;
	}

	@Override
	protected void persistAttributeProperties(XQEPersistContext ctx) {
		super.persistAttributeProperties(ctx);
	}

	@Override
	protected void persistElementProperties(XQEPersistContext ctx) {
		// function and rowsetInfo are not written or read here; only superclass properties take
		// part.
		super.persistElementProperties(ctx);
	}

	@Override
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
		super.restoreAttributeProperty(ctx, att, inputNode);
	}

	@Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		super.restoreElementProperty(ctx, node, inputNode);
	}

	@Override
	public SQLAbstractFunction.OnErrorPolicy getOnErrorPolicy()
	{
		// Procedures define no error policy, so asking for one throws.
		throw new UnsupportedOperationException();
	}
}
