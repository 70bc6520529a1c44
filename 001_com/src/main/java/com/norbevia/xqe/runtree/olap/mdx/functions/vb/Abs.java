/*
 * Implements the MDX Abs function over a block of cells. execute takes one argument block and
 * builds a result block shaped by it. For each cell, doExecute turns the raw cell (String, Double,
 * Integer or Value) into a number, and the Value overload of abs then takes its magnitude. Cells
 * that cannot be read as numbers either raise X01490 or become the error value. When the result
 * has empty cells, the data source's null behaviour decides whether the block default becomes
 * zero.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.vb;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

public class Abs implements Function {

	private static final String ABS_FUNCTION_NAME = "Abs";
	private static final String ZERO = "zero";
	/**
	 * Error trace logger
	 */
	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
			"Exception", LogLevel.ERROR);

	public Class<?> getSubjectType() {
		return null;
	}

	public Class<?>[][] getArguments() {
		return new Class[][]{new Class[] {Double.class}};
	}

	public int getMaxNumberOfArguments() {
		return Integer.MAX_VALUE;
	}

	public Class<?> getReturnType() {
		return Double.class;
	}

	public String getName() {
		return ABS_FUNCTION_NAME;
	}

	public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {

		int paramCount = parameterFetcher.getParameterCount();
		// Passing more than one argument raises X01517, which names 1 as the allowed count.
		if (paramCount > 1) {
			throw new InterpreterException("X01517", new String[]{
					"1", getName()});
		}

		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
		Block valueParamB = (Block) parameterFetcher.getParameter(0);
		valueParamB.getValues(interpreterContext);

		Block[] wrkBlocks = new Block[] {valueParamB};
        //size of the created block is base block, so there will be no leafs if all values are null. For this reason math functions will return
        //zero cells (default value) in such a case
		Block block = new Block(interpreterContext, wrkBlocks);
		IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks);
		while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();
			// Each iteration yields one cell per working block, so blockObj[0] is the argument's
			// cell. Its converted magnitude is stored at the iterator's current position.
			Value resultValue = doExecute(parameterFetcher, blockObj[0]);
			block.add(blockIter, resultValue);
		}
        if(block.hasEmptyCells()){
            // Reads the data source setting null.vb.math.function, falling back to ZERO. Only
            // under ZERO do empty cells read as 0.0 through the block default; otherwise the
            // default is left as it is.
            NullBehavior absNull = NullBehavior.getDataSourceNullBehavior(interpreterContext, "null.vb.math.function", NullBehavior.ZERO); //$NON-NLS-1$
            if(absNull == NullBehavior.ZERO){
                Value v = DataValueFactory.createDoubleValue();
                v.set(0d);
                v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
                block.setDefaultValue(v);
            }
        }

		return block;
	}

	private Value doExecute(ParameterFetcher parameterFetcher, Object value) throws InterpreterException {
		// Raw String, Double and Integer cells are first loaded into this double with the default
		// number format, so their result carries that format. A Value cell keeps its own format
		// instead.
		Value nodes = DataValueFactory.createDoubleValue();
		nodes.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
		if (value instanceof String) {
			try {
				nodes.set((String) value);
			} catch (Exception e) {
				// A string the double value cannot parse, for example "abc", is reported as X01490
				// expecting a numeric type, with the parse failure kept as the cause.
				String paramString = ParameterFetcher.getParameterName(value);
				throw new InterpreterException("X01490", new String[]{
						paramString, getName(), "CMP_TYPENUMERIC"}, 1L, e);
			}
		} else if (value instanceof Double) {
			Double val = (Double) value;
			nodes.set(val);
		} else if (value instanceof Integer) {
			Integer val = (Integer) value;
			nodes.set(val);
		} else if(value instanceof Value){
			Value v = (Value)value;
			if(v.isNull()){
				String paramString = ParameterFetcher.getParameterName(value);
				throw new InterpreterException("X01490", new String[]{
						paramString, getName(), "CMP_TYPENUMERIC"});
			}
			// A non-null Value in a non-OK state is not converted. A fresh double value takes on
			// that state, so the condition passes through to the result cell.
			if(!v.isOK()){
				Value resultValue = DataValueFactory.createDoubleValue();
				resultValue.setState(v.getState());
				return resultValue;
			}
			return abs(v);
		} else {
			String paramString = ParameterFetcher.getParameterName(value);
			throw new InterpreterException("X01490", new String[]{
					paramString, getName(), "CMP_TYPENUMERIC"});
		}
		return abs(nodes);
	}

	/**
	 * ABS
	 * 
	 * <p>
	 * This function returns the absolute value of a number.
	 * </p>
	 * 
	 * @param value
	 *            The number
	 * @return The absolute value as a Double
	 */
	public Double abs(Double value) {
		return new Double(Math.abs(value.doubleValue()));
	}

	/**
	 * ABS
	 * 
	 * <p>
	 * This function returns the absolute value of a number.
	 * </p>
	 * 
	 * @param value
	 *            The Value
	 * @return A value containing the result
	 */
	public Value abs(Value value) {
		double d = 0d;
		try {
			// If the value cannot yield a double, the failure is logged and the shared error value
			// is returned instead of throwing. For example, an input of -3.5 gives 3.5 with the
			// input's format id.
			d = value.getDouble();
		} catch (Exception e) {
			mErrorLogger.log(e);
			return TextValue.ERROR_VALUE;
		}
		Value v = DataValueFactory.createDoubleValue();
		FormatId resultFormatId = value.getFormatId();
		v.setFormatId(resultFormatId);
		v.set(Math.abs(d));
		return v;
	}
}
