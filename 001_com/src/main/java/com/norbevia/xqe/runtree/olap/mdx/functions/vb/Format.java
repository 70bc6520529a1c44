/*
 * Implements the MDX Format function by pairing cells of the value block with cells of the
 * format-string block and emitting a text cell for each pair. execute demands exactly two
 * arguments and iterates both blocks together. It hands each pair to format, whose output is added
 * at the iterator's position.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.vb;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

public class Format implements Function {

	private static final String FORMAT_FUNCTION_NAME = "Format";

	public Class<?> getSubjectType() {
		return null;
	}

	public Class<?>[][] getArguments() {
		return new Class[][]{new Class[] {String.class, String.class}, new Class[] {Double.class, String.class}};
	}

	public int getMaxNumberOfArguments() {
		return Integer.MAX_VALUE;
	}

	public Class<?> getReturnType() {
		return String.class;
	}

	public String getName() {
		return FORMAT_FUNCTION_NAME;
	}

	public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {

		int paramCount = parameterFetcher.getParameterCount();
		// Any count other than two, including one, raises X01517.
		if (paramCount != 2) {
			throw new InterpreterException("X01517", new String[]{
					"2", getName()});
		}

		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
		Block valueToFormatB = (Block) parameterFetcher.getParameter(0);

		valueToFormatB.getValues(interpreterContext);

		Block formatStrB = (Block) parameterFetcher.getParameter(1);
		Block[] wrkBlocks = new Block[] {valueToFormatB, formatStrB};
		Block block = new Block(interpreterContext, wrkBlocks);

		BlockIterator blockIter = new BlockIterator(wrkBlocks);
		while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();
			// blockObj holds one cell per working block, in the order of wrkBlocks: index 0 is the
			// value and index 1 is the format string.
			IValue formattedValue = format((IValue)blockObj[0], (IValue)blockObj[1]);
			block.add(blockIter, formattedValue);
		}
		return block;
	}
	
	private IValue format(IValue valueToFormat, IValue formatStr) throws InterpreterException{
		// A missing value produces a null result cell rather than an error.
		if(valueToFormat == null){
			return null;
		}
		//only timestamp values are supported; the format string is not applied
		if(!(valueToFormat instanceof TimestampValue)){
			// Anything but a timestamp, such as a number, raises X01434 naming the date type.
			throw new InterpreterException("X01434", new String[]{valueToFormat.toString(), "CMP_TYPEDATE"});
		}
		TimestampValue timeStampVal = (TimestampValue)valueToFormat;
		// The text is the timestamp's own toString form, wrapped in a new string value.
		String formattedStr = timeStampVal.toString();
		StringValue v = DataValueFactory.createStringValue();
		v.set(formattedStr);
		return v;
	}
}
