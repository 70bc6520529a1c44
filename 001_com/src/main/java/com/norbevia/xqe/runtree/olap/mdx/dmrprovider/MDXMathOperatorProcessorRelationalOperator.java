/*
 * Evaluates one arithmetic operator on MDX values through the relational scalar operators.
 * setFunctionCode fixes the operator code and the number of operand slots, and addParameter fills
 * those slots. getResult picks the operator, checks the operand types, and runs it in a temporary
 * data context that is pushed and then popped. Division by zero and decimal overflow come back as
 * states on the typed result; every other failure comes back as the error value.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueRuntimeException;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.function.ArgumentList;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.function.operator.Add;
import com.norbevia.xqe.function.operator.Divide;
import com.norbevia.xqe.function.operator.Multiply;
import com.norbevia.xqe.function.operator.Negate;
import com.norbevia.xqe.function.operator.Subtract;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.functions.IMDXFunctionProcessor;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetProcessor;

/**
 * This class implements a processor handling a mathematical operation within an MDX expression
 * by means of the relational scalar operators.
 */
public class MDXMathOperatorProcessorRelationalOperator implements IMDXFunctionProcessor
{

	/**
	 * Operand slots; their count, set by setFunctionCode, decides how many operand types are
	 * checked and passed to the operator.
	 */
	protected Value[] values;
	protected int opCode;

	public MDXMathOperatorProcessorRelationalOperator()
	{

	}

	@Override
	public void setFunctionCode(int functionCode, int sizeofvalues)
	{
		this.opCode = functionCode;
		values = new Value[sizeofvalues];
		for (int i = 0; i < sizeofvalues; i++)
		{
			values[i] = null;
		}
	}

	@Override
	public Object addParameter(InterpreterContext interpreterContext, Object value)
	{
		// The first call fills slot 0 and each later call writes slot 1.
		if (values[0] == null)
		{
			values[0] = (Value) value;
		}
		else
		{
			values[1] = (Value) value;
		}

		return null;
	}

	@Override
	public Object getResult(InterpreterContext interpreterContext)
	{
		// With a one-slot array only the first operand's type is read, which is what the unary
		// case uses.
		IDataType oDataTypes[] = new IDataType[values.length];
		oDataTypes[0] = values[0].getDataType();
		if (values.length > 1)
		{
			oDataTypes[1] = values[1].getDataType();
		}

		IDataType retType = null;
		ArgumentList args = new ArgumentList();
		args.set(values);

		ScalarFunction op = null;
		if (opCode == ResultSetProcessor.PLUS_OPERATOR)
		{
			op = new Add();
		}
		else if (opCode == ResultSetProcessor.MINUS_OPERATOR)
		{
			op = new Subtract();
		}
		else if (opCode == ResultSetProcessor.MULTIPLY_OPERATOR)
		{
			op = new Multiply();
		}
		else if (opCode == ResultSetProcessor.DIVIDE_OPERATOR)
		{
			op = new Divide();
		}
		else if (opCode == -1)
		{
			op = new Negate();
		}

		// A type mismatch returns the error value before any data context is pushed.
		if (!op.validArgumentTypes(oDataTypes))
		{
			return TextValue.ERROR_VALUE;
		}

		retType = op.getResultDataType(oDataTypes);

		if (retType == null)
		{
			return TextValue.ERROR_VALUE;
		}

		// Create a temporary data context
		XDataContext context = interpreterContext.getXDataContext().getEnvironment()
				.pushDataContext();

		// Create the result value
		IValue v = retType.createValue();

		// Try to execute function
		try
		{
			// execute writes its result into v, whose type was derived from the operand types
			// above.
			op.execute(context, args, v);
		}
		catch (ValueRuntimeException e)
		{

			IMessageKey k = e.getMessageKey();

			// Divide by zero is a soft error
			if (k == XQEMessageKeys.DAT_DivisionByZero)
			{
				((Value) v).setState(ValueState.DIV_BY_ZERO);
				return v;
			}
			else if (k == XQEMessageKeys.DAT_DecimalOverflowError)
			{
				((Value) v).setState(ValueState.OVERFLOW);
				return v;
			}

			v = TextValue.ERROR_VALUE;
			return v;
		}
		finally
		{
			// Pops the temporary context on every return after the push, including the soft-error
			// returns.
			if (null != context)
			{
				interpreterContext.getXDataContext().getEnvironment().popDataContext(context);
			}
		}

		return v;
	}
}
