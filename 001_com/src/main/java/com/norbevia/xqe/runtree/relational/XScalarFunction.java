/*
 * Evaluates a scalar function, either built in or user defined, over the values of its child
 * expressions, with each child supplying one argument in order. capture or
 * restoreAttributeProperty looks the function up through FunctionManager by name. open then
 * resolves the result type once. executeImpl passes this node to the function as the parameter
 * evaluator, so the function pulls its arguments through getParameter, which runs the matching
 * child each time it is asked. A result type that is still variant is narrowed from the actual
 * argument types and cached in dataType.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction.OnErrorPolicy;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.function.udf.UDScalarFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XScalarFunction extends XExpression implements IParameterEvaluator
{
	private static final long serialVersionUID = 1L;

	// XML fields
	private static final String ATTRIBUTE_DATATYPE = "dataType";
	private static final String ATTRIBUTE_FUNCTION = "function";
	private static final String ATTRIBUTE_ISUDF = "isUDF";
	private static final String ATTRIBUTE_ON_ERROR_POLICY = "onErrorPolicy";
	private static final String VALUE_TRUE = "true";

	protected IScalarFunction function;
	protected OnErrorPolicy onErrorPolicy;

	@Override
	public void open(XDataContext context, IRowsetInfo rowsetInfo)
	{
		super.open(context, rowsetInfo);
		// calculate and cache the result type
		getDataType(rowsetInfo, -1);
	}
	/**
	 * When the cached type is still variant, each child is evaluated to learn its actual type, the
	 * function validates those types, and dataType is replaced by the derived result type, so
	 * later calls skip this branch unless the function again returns a variant type.
	 */
	@Override
	protected IValue executeImpl(XDataContext context)
	{
		if (dataType.isVariant())
		{
			IDataType[] argTypes = new IDataType[this.getParameterCount()];
			for (int i = 0; i < this.getParameterCount(); i++)
			{
				argTypes[i] = getParameter(context, i).getDataType();
			}
			function.validateArgumentTypesImpl(argTypes);
			dataType = function.getResultDataType(argTypes);
		}
		// The context supplies a value object for this node and type; function.execute writes the
		// result into it, and that same object is returned.
		IValue value = context.getValue(this, this.dataType);
		function.execute(context, this, value);
		return value;
	}

	/**
	 * Each child node is one argument, so the count is simply the number of children.
	 */
	public int getParameterCount()
	{
		return getNumberChildren();
	}

	/**
	 * Nothing is cached here: each call executes the child again, so asking twice for the same
	 * index evaluates it twice.
	 */
	public IValue getParameter(XDataContext context, int index)
	{
		return ((XExpression)getChild(index)).execute(context);
	}

	/**
	 * Evaluates the children in order from 0 to n-1 and returns an empty array when there are
	 * none.
	 */
	public IValue[] getParameters(XDataContext context)
	{
		int nChildren = getNumberChildren();
		IValue[] pValues = new IValue[nChildren];
		for (int i=0; i<nChildren; i++)
		{
			pValues[i] = getParameter(context, i);
		}
		return pValues;
	}
	public String getParameterName(int index)
	{
		return ((XExpression)getChild(index)).getName(null, index);
	}
	public boolean isParameterLiteral(int index)
	{
		// 501019 is the literal node type
		return (getChild(index).getType() == XNodeTypeEnum.XLITERAL);
	}
	public IDataType getParameterType(int index)
	{
		return ((XExpression)getChild(index)).getDataType();
	}
	public int getType()
	{
		return (XNodeTypeEnum.XSCALARFUNCTION);
	}

	/**
	 * The function's string form with the index appended; for example, a function whose string
	 * form is "UPPER" at index 2 gives "UPPER2".
	 */
	public String getNameImpl(IRowsetInfo rowsetInfo, int index)
	{
		return (function.toString() + index);
	}

	public void setFunction(IScalarFunction theFunction)
	{
		function = theFunction;
	}

	public IFunction getFunction()
	{
		return function;
	}

	/**
	 * The function name is always written, while the on-error policy, data type and UDF flag are
	 * written only when set, using the same attribute names that capture reads.
	 */
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		trace.attribute(ATTRIBUTE_FUNCTION, function.toString());
		if (onErrorPolicy != null)
		{
			trace.attribute(ATTRIBUTE_ON_ERROR_POLICY, onErrorPolicy.getOnErrorPolicyValue());
		}
		if (dataType != null)
		{
			trace.attribute(ATTRIBUTE_DATATYPE, dataType.toString());
		}
		if (function instanceof UDScalarFunction)
		{
			trace.attribute(ATTRIBUTE_ISUDF, VALUE_TRUE);
		}
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}

	/**
	 * The function and dataType attributes are required, because a missing one makes
	 * attribute(...) return null before getStringValue or getValue is called. super.capture must
	 * run before the lookup, because the UDF argument types are sized from the captured child
	 * count.
	 */
	public void capture(PlanningEnvironment env, Element inputNode)
	{
		String fName = inputNode.attribute(ATTRIBUTE_FUNCTION).getStringValue();
		boolean isUDF = false;

		Attribute isUDFattr = inputNode.attribute(ATTRIBUTE_ISUDF);
		if (isUDFattr != null)
		{
			isUDF = isUDFattr.getValue().equalsIgnoreCase(VALUE_TRUE);
		}

		String onErrorPolicyValue = inputNode.attributeValue(ATTRIBUTE_ON_ERROR_POLICY);
		// Only the exact ERROR or NULL policy values are recognised; any other value, or a missing
		// attribute, leaves onErrorPolicy unchanged.
		if (OnErrorPolicy.ERROR.getOnErrorPolicyValue().equals(onErrorPolicyValue))
		{
			this.onErrorPolicy = OnErrorPolicy.ERROR;
		}
		else if (OnErrorPolicy.NULL.getOnErrorPolicyValue().equals(onErrorPolicyValue))
		{
			this.onErrorPolicy = OnErrorPolicy.NULL;
		}

		super.capture(env, inputNode);

		int nChildren = getNumberChildren();

		if (isUDF)
		{
			// A user-defined function is looked up with one variant type per argument; for
			// example, three children give three variant types, so the lookup does not depend on
			// the concrete argument types.
			IDataType[] argTypes = new IDataType[nChildren];
			for (int i=0; i< argTypes.length; i++)
			{
				argTypes[i] = DataTypeFactory.getVariantType();
			}
			function = (IScalarFunction)FunctionManager.getUserDefinedFunction(fName, argTypes);
		}
		else
		{
			function = (IScalarFunction)FunctionManager.getBuiltinFunction(fName);
		}

		// An unknown name stops capture with the function name as the exception message.
		if (function == null)
		{
			throw new UnsupportedOperationException(fName);
		}

		setDataType(DataTypeFactory.getType(inputNode.attribute(ATTRIBUTE_DATATYPE).getValue()));
	}

	/**
	 * Returns the cached type unless it is variant. In that case each child reports its type for
	 * its own position, the function derives the result type from that array, and the result is
	 * cached so that later calls return early.
	 */
	public IDataType getDataType( IRowsetInfo rowsetInfo, int index )
	{
		// 22 is the variant type code; only then the result type depends on the arguments
		if (dataType.getCCLTypeCode() != DataTypeCode.CCLDTYPEVARIANT)
			return dataType;

		IDataType[] arguments = new IDataType[getNumberChildren()];
		for (int i = 0; i < getNumberChildren(); i++)
		{
			arguments[i] = ((IXExpression)getChild(i)).getDataType(rowsetInfo, i);
		}
		dataType = getFunction().getResultDataType(arguments);
		return dataType;
	}

	public IDataSource getDataSource()
	{
		return null;
	}

	/**
	 * Nothing is written when no function is set; otherwise the name goes out as a property and
	 * the UDF flag as an attribute.
	 */
	@Override
	protected void persistAttributeProperties(XQEPersistContext ctx)
	{
		super.persistAttributeProperties(ctx);
        if (function != null)
        {
		    ctx.property(ATTRIBUTE_FUNCTION, function.toString());
		    if (function instanceof UDScalarFunction)
	        {
		        ctx.attribute(ATTRIBUTE_ISUDF, VALUE_TRUE);
	        }	        
        }
	}

	/**
	 * The isUDF flag is read directly from the element, so the result does not depend on the order
	 * in which attributes are restored. A user-defined function is looked up with null argument
	 * types rather than the per-child variant types that capture uses.
	 */
	@Override
	protected void restoreAttributeProperty(XQERestoreContext ctx,
			Attribute att, Element inputNode)
	{
		String attname = att.getName();
		if (attname.equals(ATTRIBUTE_FUNCTION))
		{
			Object val;
			boolean isUDF = false;
			Attribute isUDFattr = inputNode.attribute(ATTRIBUTE_ISUDF);
			if (isUDFattr != null)
			{
				isUDF = isUDFattr.getValue().equalsIgnoreCase(VALUE_TRUE);
			}

			val = ctx.attributeValue(att);
			String fname = (String)val;

			if (isUDF)
			{
				IDataType[] argTypes = null;
				function = (IScalarFunction)FunctionManager.getUserDefinedFunction(fname, argTypes);
			}
			else
			{
				function = (IScalarFunction)FunctionManager.getBuiltinFunction(fname);
			}
		}
		else
		{
			// Every attribute other than the function name is restored by the superclass.
			super.restoreAttributeProperty(ctx, att, inputNode);
		}
	}
	@Override
	protected void restoreChildren(XQERestoreContext ctx, Element node)
	{
		super.restoreChildren(ctx, node);
	}
	public OnErrorPolicy getOnErrorPolicy()
	{
		return onErrorPolicy;
	}

	public void setOnErrorPolicy(OnErrorPolicy oep)
	{
		this.onErrorPolicy = oep;
	}

}
